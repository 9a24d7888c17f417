/* Stand-in for the Baidu Location SDK (not served): location result callback. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
