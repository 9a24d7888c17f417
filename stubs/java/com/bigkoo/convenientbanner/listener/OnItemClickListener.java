/* Stand-in for ConvenientBanner (not served): a tap on the banner page at the given index. */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
