package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.modules.avchat.Clickable;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Text of a notice with clickable options. The source is either plain text, or a JSON object with
 * "content" (text in which each "[##]" stands for the next option) and "custom" (the options, an
 * array or a string holding the array, each {"title", "action", "params"}). Each "[##]" is shown as
 * the option's title, and a tap on it runs the option's action (see {@link Clickable.ClickType}).
 */
public class NoticeText {

    private static final String PLACEHOLDER = "[##]";

    private String text;
    private final List<JSONObject> options = new ArrayList<>();

    public NoticeText(String source) {
        text = source == null ? "" : source;
        try {
            Object parsed = JSON.parse(text);
            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                if (json.containsKey("content")) {
                    text = json.getString("content") == null ? "" : json.getString("content");
                    Object custom = json.get("custom");
                    JSONArray array = null;
                    if (custom instanceof JSONArray) {
                        array = (JSONArray) custom;
                    } else if (custom instanceof String) {
                        Object inner = JSON.parse((String) custom);
                        if (inner instanceof JSONArray) {
                            array = (JSONArray) inner;
                        }
                    }
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            Object option = array.get(i);
                            if (option instanceof JSONObject) {
                                options.add((JSONObject) option);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Not JSON: the source is the text itself.
        }
        // A bot answer from the history holds the whole message object (content and custom) as
        // its content.
        if (options.isEmpty() && text.trim().startsWith("{") && !text.trim().equals(source)) {
            NoticeText inner = new NoticeText(text.trim());
            text = inner.text;
            options.addAll(inner.options);
        }
    }

    /**
     * The text as shown, with every "[##]" that has an option replaced by the option's title.
     */
    public String getContent() {
        StringBuilder builder = new StringBuilder();
        build(builder, null);
        return builder.toString();
    }

    /**
     * The text as shown, with emoji, and each option title clickable in the given color.
     *
     * @param context  context of the view that shows it
     * @param image    an image put in front of the text, or null for none
     * @param colorRes color resource of the option titles
     */
    public SpannableStringBuilder getSpannableString(Context context, Bitmap image, int colorRes) {
        StringBuilder builder = new StringBuilder();
        List<int[]> ranges = new ArrayList<>();
        build(builder, ranges);
        String display = builder.toString();
        SpannableString spannable = MoonUtil.makeSpannableStringTags(context, display, 0.6f, 0);
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            JSONObject option = options.get(i);
            Clickable.ClickType type = clickTypeOf(option.getString("action"));
            if (type == null || range[0] == range[1]) {
                continue;
            }
            JSONObject params = option.getJSONObject("params");
            spannable.setSpan(new Clickable(context, type, option.getString("title"), params, colorRes),
                    range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (image != null) {
            // The image is scaled to the height of a line of text.
            Drawable drawable = new BitmapDrawable(context.getResources(), image);
            int height = OtherUtils.dpToPx(16);
            int width = image.getHeight() > 0 ? image.getWidth() * height / image.getHeight() : height;
            drawable.setBounds(0, 0, width, height);
            result.append(" ");
            result.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.append(" ");
        }
        result.append(spannable);
        return result;
    }

    /**
     * Writes the display text; when ranges is given, adds the [start, end) range of each
     * option's title in option order.
     */
    private void build(StringBuilder builder, List<int[]> ranges) {
        int from = 0;
        int optionIndex = 0;
        while (true) {
            int index = text.indexOf(PLACEHOLDER, from);
            if (index == -1 || optionIndex >= options.size()) {
                builder.append(text.substring(from));
                return;
            }
            builder.append(text, from, index);
            String title = options.get(optionIndex).getString("title");
            if (title == null) {
                title = "";
            }
            int start = builder.length();
            builder.append(title);
            if (ranges != null) {
                ranges.add(new int[]{start, builder.length()});
            }
            optionIndex++;
            from = index + PLACEHOLDER.length();
        }
    }

    private static Clickable.ClickType clickTypeOf(String action) {
        if (action == null) {
            return null;
        }
        for (Clickable.ClickType type : Clickable.ClickType.values()) {
            if (type.getKey().equalsIgnoreCase(action)) {
                return type;
            }
        }
        return null;
    }
}
