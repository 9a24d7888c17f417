/*
 * Builds the backgrounds and text colors used to draw tag chips, storing results in static
 * HashMaps keyed by tag text. Each tag maps to a TagColorModel holding a main color and a text
 * color, and unknown tags fall back to a default model. The background and color methods read the
 * same model, so a chip's fill, outline and text match. Backgrounds are StateListDrawables with a
 * filled shape for the checked state and a transparent outlined shape otherwise. Live-room tags
 * use their own cache, gradient fills and mixed corner radii.
 */
package com.pelvonor.chat.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class TagUtils {
    /**
     * A 100dp radius exceeds half the height of any chip shorter than 200dp, so GradientDrawable
     * clamps it and the ends come out fully rounded.
     */
    private static final float RADIUS = ScreenUtil.dip2px(100);
    private static final int STROKE = ScreenUtil.dip2px(0.5f);
    private static final TagColorModel DEFAULT_TEXT_COLOR_MODEL = new TagColorModel(0xFFFF9DE8, Color.WHITE);
    /**
     * Keyed by the exact tag text, so a lookup matches only the identical string.
     */
    private static final Map<String, TagColorModel> TEXT_COLOR_MODEL_LIST = new HashMap<>();
    private static final Map<String, Drawable> CACHE_DRAWABLES = new HashMap<>();
    private static final Map<String, ColorStateList> CACHE_COLOR_STATE_LISTS = new HashMap<>();
    private static final Map<String, Drawable> LIVE_LIST_DRAWABLES = new HashMap<>();

    static {
        TEXT_COLOR_MODEL_LIST.put("热门", new TagColorModel(0xFFFF4D81, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("交友", new TagColorModel(0xFFFF98B6, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("电台", new TagColorModel(0xFFFFA587, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("听歌", new TagColorModel(0xFF6CDEC0, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("找女朋友", new TagColorModel(0XFFFF9696, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("王者荣耀", new TagColorModel(0XFFFFC459, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("刺激战场", new TagColorModel(0xFF78D477, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("连睡", new TagColorModel(0XFF7CD5FF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("活跃", new TagColorModel(0XFFFF4D81, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("同城", new TagColorModel(0XFF83ADFF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("新人", new TagColorModel(0XFF4CD6AF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("求撩", new TagColorModel(0XFFFDBF5B, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("音乐", new TagColorModel(0XFF4CD6AF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("情感", new TagColorModel(0XFF97BAFF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("游戏", new TagColorModel(0xFFB2A7FF, Color.WHITE));
        TEXT_COLOR_MODEL_LIST.put("真心话", new TagColorModel(0xFFFF98B6, Color.WHITE));
    }

    /**
     * Resolves the tag's color model, using the default model when the tag is not listed, then
     * builds a two-state background from its main color.
     */
    public static Drawable getTagBackgroundDrawable(String tag) {
        Drawable drawable = CACHE_DRAWABLES.get(tag);
        if (drawable != null) {
            return drawable;
        }

        TagColorModel tagColorModel = TEXT_COLOR_MODEL_LIST.get(tag);
        if (tagColorModel == null) {
            tagColorModel = DEFAULT_TEXT_COLOR_MODEL;
        }

        // Checked state: a solid fill in the main color.
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(RADIUS);
        shape.setColor(tagColorModel.mainColor);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, shape);

        // Default state: a transparent fill with a 0.5dp stroke in the main color.
        shape = new GradientDrawable();
        shape.setCornerRadius(RADIUS);
        shape.setColor(Color.TRANSPARENT);
        shape.setStroke(STROKE, tagColorModel.mainColor);
        // This entry must come after the checked one, because StateListDrawable uses the first
        // matching state set and an empty set matches every state.
        stateListDrawable.addState(new int[]{}, shape);
        CACHE_DRAWABLES.put(tag, drawable);
        return stateListDrawable;
    }

    /**
     * Row order matches the color array given to ColorStateList: checked first, because the empty
     * row matches any state.
     */
    private static final int[][] STATES = new int[][]{
            new int[]{android.R.attr.state_checked}, // checked
            new int[]{}, // default

    };

    public static ColorStateList getTagColors(String tag) {
        ColorStateList drawable = CACHE_COLOR_STATE_LISTS.get(tag);
        if (drawable != null) {
            return drawable;
        }
        TagColorModel tagColorModel = TEXT_COLOR_MODEL_LIST.get(tag);
        if (tagColorModel == null) {
            tagColorModel = DEFAULT_TEXT_COLOR_MODEL;
        }

        // Checked text uses textColor over the filled background, and unchecked text uses
        // mainColor to match the outline. An unknown tag gets white when checked and 0xFFFF9DE8
        // otherwise.
        ColorStateList colorStateList = new ColorStateList(
                STATES,
                new int[]{
                        tagColorModel.textColor,
                        tagColorModel.mainColor
                }
        );

        CACHE_COLOR_STATE_LISTS.put(tag, colorStateList);
        return colorStateList;
    }

    private final static int LIVE_LIST_DRAWABLE_STROKE = ScreenUtil.dip2px(0.5f);
    /**
     * Four x/y pairs in top-left, top-right, bottom-right, bottom-left order (6, 2, 6, 2 dp), so
     * diagonally opposite corners get the larger rounding.
     */
    private final static float[] LIVE_LIST_DRAWABLE_RADIUS = new float[]{
            OtherUtils.dpToPx(6), OtherUtils.dpToPx(6),
            OtherUtils.dpToPx(2), OtherUtils.dpToPx(2),
            OtherUtils.dpToPx(6), OtherUtils.dpToPx(6),
            OtherUtils.dpToPx(2), OtherUtils.dpToPx(2)
    };

    /**
     * The tag must be non-null: a null value passes the cache lookup and the equals check, then
     * the switch below throws NullPointerException.
     */
    public static Drawable getLiveRoomTag(String tag) {
        Drawable drawable = LIVE_LIST_DRAWABLES.get(tag);
        if (drawable != null) {
            return drawable;
        }
        // This one tag loads a packaged drawable resource instead of a generated background.
        if("生日快乐".equals(tag)){
            drawable = ContextCompat.getDrawable(MyApplication.getInstance(),R.drawable.tab_srkl);
        }else{
            StateListDrawable stateListDrawable = new StateListDrawable();
            GradientDrawable checkedDrawable = new GradientDrawable();
            // Checked state: a two-color linear gradient from left to right. The case groups below
            // choose the color pair, and any tag not listed gets the default pair.
            checkedDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            checkedDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            checkedDrawable.setCornerRadii(LIVE_LIST_DRAWABLE_RADIUS);
            switch (tag) {
                case "速配":
                    checkedDrawable.setColors(new int[]{0xFFFF4D81, 0xFFFFA940});
                    break;
                case "娇萌可爱":
                case "甜美萝莉":
                case "温柔娴静":
                    checkedDrawable.setColors(new int[]{0xFFA677FF, 0xFFFF83AD});
                    break;
                case "萌新求罩":
                case "妩媚女友":
                case "性感小猫":
                    checkedDrawable.setColors(new int[]{0xFF8084FF, 0xFF4CD8FF});
                    break;
                default:
                    checkedDrawable.setColors(new int[]{0xFF00BFD9, 0xFF18F0CC});
            }
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);

            // Unchecked state: a transparent fill with a 0.5dp white outline and the same corner
            // radii.
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setCornerRadii(LIVE_LIST_DRAWABLE_RADIUS);
            normalDrawable.setColor(Color.TRANSPARENT);
            normalDrawable.setStroke(LIVE_LIST_DRAWABLE_STROKE, Color.WHITE);

            stateListDrawable.addState(new int[]{}, normalDrawable);

            drawable = stateListDrawable;
        }
        // Both branches store their result here, so each tag is built or loaded once and every
        // later caller gets the same Drawable instance.
        LIVE_LIST_DRAWABLES.put(tag, drawable);
        return drawable;
    }

    /**
     * Both fields are set only in the constructor.
     */
    private static class TagColorModel {
        int mainColor;
        int textColor;

        TagColorModel(int mainColor, int textColor) {
            this.mainColor = mainColor;
            this.textColor = textColor;
        }
    }
}
