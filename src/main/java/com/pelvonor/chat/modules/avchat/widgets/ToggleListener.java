package com.pelvonor.chat.modules.avchat.widgets;

import android.view.View;

/**
 * Told when a toggle button changes state.
 */
public interface ToggleListener {

    /**
     * The toggle was switched on.
     *
     * @param v the toggle's view
     */
    void toggleOn(View v);

    /**
     * The toggle was switched off.
     *
     * @param v the toggle's view
     */
    void toggleOff(View v);

    /**
     * The toggle was disabled.
     *
     * @param v the toggle's view
     */
    void toggleDisable(View v);
}
