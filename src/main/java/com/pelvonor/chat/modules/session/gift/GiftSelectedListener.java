/*
 * Callback that receives the selected gift's absolute index and its intro text.
 */
package com.pelvonor.chat.modules.session.gift;

public interface GiftSelectedListener {
    void onGiftSelected(int selected, String intro);
}
