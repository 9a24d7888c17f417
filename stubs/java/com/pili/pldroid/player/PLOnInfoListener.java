/* Stand-in for Qiniu PLDroidPlayer (not served): info callback (the app passes a two-argument lambda). */
package com.pili.pldroid.player;

public interface PLOnInfoListener {
    void onInfo(int what, int extra);
}
