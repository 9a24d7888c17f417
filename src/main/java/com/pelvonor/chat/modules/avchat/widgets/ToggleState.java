package com.pelvonor.chat.modules.avchat.widgets;

/**
 * State of a toggle button of the call screen.
 */
public enum ToggleState {
    /** Switched off. */
    OFF,
    /** Switched on. */
    ON,
    /** Not usable. */
    DISABLE
}
