package com.pelvonor.chat.thridparty.ilive;

/**
 * Callback for login completion, carrying the isSign flag, and for a phone login that failed.
 */
public interface OnLoginListener {
    void onComplete(boolean isSign);

    default void onFailed() {
    }
}
