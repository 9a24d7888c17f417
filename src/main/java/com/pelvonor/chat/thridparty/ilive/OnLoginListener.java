package com.pelvonor.chat.thridparty.ilive;

/**
 * Single callback for login completion, carrying the isSign flag.
 */
public interface OnLoginListener {
    void onComplete(boolean isSign);
}
