/* Stand-in for ConvenientBanner (not served): makes a page holder (a Holder) for each banner page. */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<Holder> {
    Holder createHolder();
}
