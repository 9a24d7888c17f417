package com.pelvonor.chat.common.emoji;

/**
 * Told which emoji or sticker the user picked.
 */
public interface IEmoticonSelectedListener {

    /**
     * An emoji was picked.
     *
     * @param key the emoji's text key, or NewEmotionPickerView.KEY_DEL for the delete button
     */
    void onEmojiSelected(String key);

    /**
     * A sticker was picked.
     *
     * @param categoryName the sticker's category
     * @param stickerName  the sticker's name within the category
     */
    void onStickerSelected(String categoryName, String stickerName);
}
