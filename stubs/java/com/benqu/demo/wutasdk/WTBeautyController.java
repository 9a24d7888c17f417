/* Stand-in for the WuTa beauty SDK wrapper (not served): holds the beauty panel and ignores sticker changes. */
package com.benqu.demo.wutasdk;

import androidx.fragment.app.DialogFragment;

public class WTBeautyController {
    private DialogFragment panel;

    /** Takes the app's own BeautyDialogFragment (assumed to be a DialogFragment). */
    public void set(DialogFragment panel) {
        this.panel = panel;
    }

    public void onStickerChanged(int giftId, String stickerName) {
    }
}
