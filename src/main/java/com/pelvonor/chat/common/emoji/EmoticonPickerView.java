package com.pelvonor.chat.common.emoji;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The emoji picker of the input dialogs: the {@link NewEmotionPickerView} grid, reporting each
 * pick to the listener given in {@link #show(IEmoticonSelectedListener)} (the delete button as
 * {@link NewEmotionPickerView#KEY_DEL}).
 */
public class EmoticonPickerView extends NewEmotionPickerView {

    public EmoticonPickerView(Context context) {
        super(context);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sends the picks to listener from now on; null stops reporting them.
     */
    public void show(IEmoticonSelectedListener listener) {
        setOnSelectedListener(listener == null ? null : listener::onEmojiSelected);
    }
}
