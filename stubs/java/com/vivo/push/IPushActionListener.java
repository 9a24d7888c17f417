/* Stand-in for vivo push SDK (not served): state callback; 0 means success. */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
