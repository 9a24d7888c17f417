/* Stand-in for Qiniu PLDroidPlayer (not served): error callback (the app passes a one-argument lambda returning boolean). */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
