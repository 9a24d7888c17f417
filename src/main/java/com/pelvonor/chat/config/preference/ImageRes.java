/*
 * Maps user levels, ward tiers, roles and tag labels to Android resource ids, strings, asset
 * paths, numbers and ARGB color triples for display. Every member is static, and no call order is
 * needed: each method takes one raw value and returns one result. Most ward methods share one
 * pattern: a switch turns "1", "2" and "3" into indices 0, 1 and 2 of a local array built on each
 * call, and turns anything else into a fallback. Level methods index an array directly, divide the
 * level by ten to pick a band, or test fixed inclusive ranges. A switch on a null String throws
 * NullPointerException unless the method checks for null first.
 */
package com.pelvonor.chat.config.preference;

import android.content.Context;

import com.pelvonor.chat.R;

/**
 * Holds only static lookup tables and static helpers, so callers use it without creating an
 * instance. The public arrays are final references, but their elements can still be reassigned by
 * any caller, which would change the results for every later reader.
 */
public class ImageRes {
    /**
     * Has 37 entries, so valid indices are 0 to 36, and every entry is the same drawable. Any
     * in-range index gives that one image, and an index outside 0 to 36 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] imageLiveLevelRes={
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,
            R.drawable.zhibo_level_1,

    };
    /**
     * Has 224 entries (indices 0 to 223), all the same drawable. An in-range index always gives
     * that image, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public static  final int[] imageWealthRes={
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,
            R.drawable.caifu_level_1,

    };
    /**
     * Has 51 entries, so getFransGroupLevel accepts levels 0 to 50. Every entry is the same
     * drawable.
     */
    public static final int[] fansGroupLevel={
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0,
            R.drawable.tab_fst_0
    };
    /**
     * Six icons read by getFansGroupIcon, one for each band of ten levels: index 0 covers levels 0
     * to 9, index 5 covers levels 50 to 59.
     */
    private static int[] fansGroupIcon = {
            R.drawable.icon_fst_touxiang_1,
            R.drawable.icon_fst_touxiang_10,
            R.drawable.icon_fst_touxiang_20,
            R.drawable.icon_fst_touxiang_30,
            R.drawable.icon_fst_touxiang_40,
            R.drawable.icon_fst_touxiang_50
    };
    /**
     * Six icons read by getFansGroupVoiceRoomIcon. They use the same band-of-ten indexing as
     * fansGroupIcon, so the two arrays must keep the same length to cover the same levels.
     */
    private static int[] fansGroupVoiceRoomIcon = {
            R.drawable.yy_fst_1,
            R.drawable.yy_fst_2,
            R.drawable.yy_fst_3,
            R.drawable.yy_fst_4,
            R.drawable.yy_fst_5,
            R.drawable.yy_fst_6
    };
    /**
     * Picks the band by integer division. For example, level 37 gives 37/10 = 3, the fourth icon.
     * Levels 60 and up give index 6 or more and throw ArrayIndexOutOfBoundsException. Java
     * division truncates toward zero, so -1 to -9 still give index 0, while -10 gives -1 and
     * throws.
     */
    public static int getFansGroupIcon(int level){
        return fansGroupIcon[level/10];
    }
    /**
     * Uses the same level/10 banding as getFansGroupIcon against a six-entry array. Level 59 gives
     * index 5, the last icon, and level 60 throws ArrayIndexOutOfBoundsException.
     */
    public static int getFansGroupVoiceRoomIcon(int level) {
        return fansGroupVoiceRoomIcon[level/10];
    }
    /**
     * Uses the level itself as the index into fansGroupLevel. It accepts only 0 to 50, and any
     * other value throws ArrayIndexOutOfBoundsException.
     */
    public static int getFransGroupLevel(int level) {  return  fansGroupLevel[level]; }

    /**
     * Turns the string "0" to "3" into an index, and any other text into -1. A null argument
     * throws NullPointerException from the switch.
     */
    public static int getVipLevel(String vipAlgo) {
        int ret = -1;
        switch (vipAlgo){
            case "0":
                ret = 0;
                break;
            case "1":
                ret = 1;
                break;
            case "2":
                ret = 2;
                break;
            case "3":
                ret = 3;
                break;
            default:
                ret = -1;
        }
        // Entries 1 to 3 are the same drawable. So "1", "2" and "3" all return icon_vip_2.
        int[] vipRes = {R.drawable.icon_vip_0, R.drawable.icon_vip_2, R.drawable.icon_vip_2, R.drawable.icon_vip_2};
        // Both -1 (unknown text) and 0 return icon_vip_0 directly, so the array is only read with
        // indices 1 to 3.
        if (ret == -1 || ret == 0)
            return R.drawable.icon_vip_0;
        else
            return vipRes[ret];
    }

    /**
     * Maps "1" to "3" onto three message backgrounds. Any other non-null text returns
     * bg_qp_default, for example "4" or "". Null throws NullPointerException.
     */
    public static int getWardMsgBg(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] bgRoomRes = {R.drawable.bg_qp_shh_1, R.drawable.bg_qp_shh_2, R.drawable.bg_qp_shh_3};
        // The -1 check comes before the array access, so an unknown value never reaches bgRoomRes
        // with a negative index.
        return ret == -1 ? R.drawable.bg_qp_default : bgRoomRes[ret];
    }

    /**
     * For "1" to "3" it returns one of three drawables. Any other non-null text returns
     * R.color.transparent, a color resource id, not a drawable, so the caller must accept either
     * kind of id.
     */
    public static int getLiveRoomConnectMicWardRes(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] bgRoomRes = {R.drawable.lm_shh_1, R.drawable.lm_shh_2, R.drawable.lm_shh_3};
        // Example: "2" becomes index 1 and returns lm_shh_2, while "0" becomes -1 and returns the
        // transparent color id.
        return ret == -1 ? R.color.transparent : bgRoomRes[ret];
    }

    /**
     * Uses the same mapping as getLiveRoomConnectMicWardRes but a different set of drawables.
     * Unknown non-null text gives R.color.transparent, and null throws NullPointerException.
     */
    public static int getLiveRoomAudienceListWardRes(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] bgRoomRes = {R.drawable.gj_shh_1, R.drawable.gj_shh_2, R.drawable.gj_shh_3};
        return ret == -1 ? R.color.transparent : bgRoomRes[ret];
    }

    /**
     * Unlike the other ward lookups, unknown text here falls back to its own drawable, yy_shh_0,
     * not to a transparent color. Example: "3" gives yy_shh_3, and "x" gives yy_shh_0.
     */
    public static int getVoiceWardLevel(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] wardRes = {R.drawable.yy_shh_1, R.drawable.yy_shh_2, R.drawable.yy_shh_3};
        return ret == -1 ? R.drawable.yy_shh_0 : wardRes[ret];
    }

    /**
     * Returns a color resource id for the name shadow of ward tiers "1" to "3". For any other
     * non-null text it returns R.color.transparent.
     */
    public static int getWardMsgNameShadowColor(String ward) {
        int ret = -1;
        switch (ward) {
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] colorRes = {R.color.ward_msg_name_shadow_color1, R.color.ward_msg_name_shadow_color2, R.color.ward_msg_name_shadow_color3};
        return ret == -1 ? R.color.transparent : colorRes[ret];
    }

    /**
     * Returns 0 whatever the argument is. It never reads ward, so even null is accepted without an
     * exception.
     */
    public static int getWardLevel(String ward) {
        return 0;
    }

    /**
     * Every branch of the switch assigns ret, so its starting value is never what gets returned.
     * "1" to "3" give the three ward text colors, and other non-null text gives
     * R.color.transparent.
     */
    public static int getWardTextColor(String ward) {
        int ret = 3;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] colorRes = {R.color.ward_text_color1, R.color.ward_text_color2, R.color.ward_text_color3};
        return ret == -1 ? R.color.transparent : colorRes[ret];
    }

    /**
     * For "1" to "3" it resolves a string resource through the given Context. Any other non-null
     * text returns an empty string without touching context, so context may be null only in that
     * case.
     */
    public static String getWardName(String ward,Context context) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] wardNameIds = {R.string.protect_open_1, R.string.protect_open_2, R.string.protect_open_3};
        return ret == -1 ? "" : context.getResources().getString(wardNameIds[ret]);
    }

    /**
     * Known tiers load a string resource through context. Any other non-null text returns a
     * literal that is written in the code, not a resource, so that fallback is not localized by
     * the resource system.
     */
    public static String getWardRoomInString(String ward,Context context) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] stringIds = {R.string.ward_room_in_1, R.string.ward_room_in_2, R.string.ward_room_in_3};
        return ret == -1 ? "进入本房间" : context.getResources().getString(stringIds[ret]);
    }

    /**
     * Returns an asset path, not a resource id. Unknown non-null text gets the same path as tier
     * "1", so callers cannot tell an unknown tier from tier "1" by the result.
     */
    public static String getProtectRotateUrl(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        // The three paths differ only in the digit before .webp. This keeps the array order in
        // line with the switch indices 0 to 2.
        String[] strings = {"/assets/api/room/ward/in_level_1.webp",
                "/assets/api/room/ward/in_level_2.webp",
                "/assets/api/room/ward/in_level_3.webp"
        };
        return ret == -1 ? "/assets/api/room/ward/in_level_1.webp" : strings[ret];
    }

    /**
     * "1" and "2" both return 3780, "3" returns 4270, and any other non-null text returns 3000.
     * Null throws NullPointerException.
     */
    public static int getProtectDuration(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] strings = {3780,
                3780,
                4270
        };
        return ret == -1 ? 3000 : strings[ret];
    }

    /**
     * Maps tiers "1" to "3" to three backgrounds. Any other non-null text returns pic_bg_zj.
     */
    public static int getWardRoomInBg(String ward) {
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                ret = -1;
        }
        int[] bgIds = {R.drawable.bg_sh_room_in_1, R.drawable.bg_sh_room_in_2, R.drawable.bg_sh_room_in_3};
        return ret == -1 ? R.drawable.pic_bg_zj : bgIds[ret];
    }

    /**
     * Returns a two-element int array. "1" gives {74, 46}, "2" and "3" give {80, 55}, and any
     * other non-null text gives wardSizes, also {80, 55}.
     */
    public static int[] getProtectRotateSize(String ward) {
        int[] wardSizes = {80, 55};
        int ret = -1;
        switch (ward){
            case "1":
                ret = 0;
                break;
            case "2":
                ret = 1;
                break;
            case "3":
                ret = 2;
                break;
            default:
                // The default here is 3, not -1, because index 3 of sizes holds the fallback pair.
                // So every non-null input reaches a valid slot.
                ret = 3;
        }
        // The array literals are evaluated on each call, so every call returns a new array. A
        // caller can change the returned pair without affecting later calls.
        int[][] sizes = {{74, 46}, {80, 55}, {80, 55}, wardSizes};
        return sizes[ret];
    }

    /**
     * Returns the room_tag_rm color for null, for the two labels listed together, and for any
     * unmatched text. The other listed labels pick their own text colors, and the key "gray_c"
     * picks R.color.gray_c.
     */
    public static int getRoomTagColor (String stringType) {
        int colorId = R.color.room_tag_rm_text_color;
        // The null check must come before the switch, which would otherwise throw
        // NullPointerException on a null String.
        if (stringType == null) {
            return colorId;
        }
        switch (stringType) {
            case "热门":
            case "全部":
                colorId = R.color.room_tag_rm_text_color;
                break;
            case "音乐":
                colorId = R.color.room_tag_yy_text_color;
                break;
            case "交友":
                colorId = R.color.room_tag_jy_text_color;
                break;
            case "娱乐":
                colorId = R.color.room_tag_yl_text_color;
                break;
            case "闲聊":
                colorId = R.color.room_tag_xl_text_color;
                break;
            case "陪玩":
                colorId = R.color.room_tag_pw_text_color;
                break;
            case "相亲":
                colorId = R.color.room_tag_xq_text_color;
                break;
            case "gray_c":
                colorId = R.color.gray_c;
                break;
        }
        return colorId;
    }

    /**
     * The starting value is the same drawable as the "娱乐" case. So null, that label and any
     * unmatched text all return index_room_label_yl_normal.
     */
    public static int getRoomTagBgColor (String stringType) {
        int colorId = R.drawable.index_room_label_yl_normal;
        if (stringType == null) {
            return colorId;
        }
        switch (stringType) {
            case "音乐":
                colorId = R.drawable.index_room_label_yy_normal;
                break;
            case "交友":
                colorId = R.drawable.index_room_label_jy_normal;
                break;
            case "娱乐":
                colorId = R.drawable.index_room_label_yl_normal;
                break;
            case "闲聊":
                colorId = R.drawable.index_room_label_xl_normal;
                break;
            case "陪玩":
                colorId = R.drawable.index_room_label_pw_normal;
                break;
            case "相亲":
                colorId = R.drawable.index_room_label_xq_normal;
                break;
            // This key is matched as plain text like the labels above, and it returns a
            // rounded-background drawable in place of a label drawable.
            case "gray_f7":
                colorId = R.drawable.bg_f7f7f7_r15;
                break;
        }
        return colorId;
    }


    /**
     * Returns the selected-state counterpart of getRoomTagBgColor for the same labels. It has no
     * "gray_f7" case, so that key, null and any unmatched text return
     * index_room_label_yl_selected.
     */
    public static int getRoomTagSelBgColor (String stringType) {
        int colorId = R.drawable.index_room_label_yl_selected;
        if (stringType == null) {
            return colorId;
        }
        switch (stringType) {
            case "音乐":
                colorId = R.drawable.index_room_label_yy_selected;
                break;
            case "交友":
                colorId = R.drawable.index_room_label_jy_selected;
                break;
            case "娱乐":
                colorId = R.drawable.index_room_label_yl_selected;
                break;
            case "闲聊":
                colorId = R.drawable.index_room_label_xl_selected;
                break;
            case "陪玩":
                colorId = R.drawable.index_room_label_pw_selected;
                break;
            case "相亲":
                colorId = R.drawable.index_room_label_xq_selected;
                break;
        }
        return colorId;
    }

    /**
     * Four labels each return their own colored selected background. Null and any other text
     * return the custom selected drawable, so the method never throws on its input.
     */
    public static int getTagBgColor (String str) {
        if (str == null) {
            return R.drawable.me_edit_information_label_custom_selected;
        }
        switch (str) {
            case "性格":
                return R.drawable.me_edit_information_label_orange_selected;
            case "爱好":
                return  R.drawable.me_edit_information_label_green_selected;
            case "外形":
                return  R.drawable.me_edit_information_label_blue_selected;
            case "技能":
                return  R.drawable.me_edit_information_label_red_selected;
            default:
                return R.drawable.me_edit_information_label_custom_selected;
        }
    }

    /**
     * Same label mapping as getTagBgColor, but for the editing backgrounds. Null and unmatched
     * labels return me_edit_information_label_custom_bg.
     */
    public static int getTagEditBgColor (String str) {
        if (str == null) {
            return R.drawable.me_edit_information_label_custom_bg;
        }

        switch (str) {
            case "性格":
                return R.drawable.me_edit_information_label_orange_bg;
            case "爱好":
                return  R.drawable.me_edit_information_label_green_bg;
            case "外形":
                return  R.drawable.me_edit_information_label_blue_bg;
            case "技能":
                return  R.drawable.me_edit_information_label_red_bg;
            default:
                return R.drawable.me_edit_information_label_custom_bg;
        }
    }

    /**
     * Returns three opaque ARGB ints (0xff alpha) for the border gradient, picked by inclusive
     * level range. Below 60 or above 9999 it returns {0, 0, 0}, three fully transparent values.
     * Example: level 75 is in 70 to 79 and returns the second triple.
     */
    public static int[] getUserCardBorderGradientViewColorList(int level) {
        int[] colorList = {0, 0, 0};
        if (60 <= level && level <= 69) {
            colorList = new int[]{0xffffac95, 0xfffffd96, 0xffff672b};
        } else if (70 <= level && level <= 79) {
            colorList = new int[]{0xffff9fc9, 0xfff1f1f1, 0xffff4caf};
        } else if (80 <= level && level <= 89) {
            colorList = new int[]{0xff9578ff, 0xfff9ff97, 0xff624fff};
        } else if (90 <= level && level <= 99) {
            colorList = new int[]{0xffff9f6b, 0xfffff9a3, 0xffff5148};
        } else if (100 <= level && level <= 119) {
            // The 100–119, 120–149 and 150–9999 branches hold the same triple, so any level from
            // 100 to 9999 gives identical colors.
            colorList = new int[]{0xffffbd49, 0xfffff9a3, 0xffcd8003};
        } else if (120 <= level && level <= 149) {
            colorList = new int[]{0xffffbd49, 0xfffff9a3, 0xffcd8003};
        } else if (150 <= level && level <= 9999) {
            colorList = new int[]{0xffffbd49, 0xfffff9a3, 0xffcd8003};
        }
        // Each call builds a new array, even for the {0, 0, 0} default. A caller may change the
        // result without affecting other calls.
        return colorList;
    }

    /**
     * Works like getUserCardBorderGradientViewColorList, with the same ranges but different
     * triples. Levels outside 60 to 9999 return {0, 0, 0}, and 100 to 9999 all share one triple.
     */
    public static int[] getRoomUserInBorderGradientViewColorList(int level) {
        int[] colorList = {0, 0, 0};
        if (60 <= level && level <= 69) {
            colorList = new int[]{0xffff995d, 0xffffffff, 0xffff7b1c};
        } else if (70 <= level && level <= 79) {
            colorList = new int[]{0xffff8cf2, 0xffffffff, 0xffdc00a3};
        } else if (80 <= level && level <= 89) {
            colorList = new int[]{0xffb19cff, 0xfffff879, 0xff6f21ff};
        } else if (90 <= level && level <= 99) {
            colorList = new int[]{0xfffd9e93, 0xfffff879, 0xffcb1a14};
        } else if (100 <= level && level <= 119) {
            colorList = new int[]{0xffffbd49, 0xfffffcd8, 0xffcd8003};
        } else if (120 <= level && level <= 149) {
            colorList = new int[]{0xffffbd49, 0xfffffcd8, 0xffcd8003};
        } else if (150 <= level && level <= 9999) {
            colorList = new int[]{0xffffbd49, 0xfffffcd8, 0xffcd8003};
        }
        return colorList;
    }

    /**
     * Two role strings map to their own icons, and any other non-null role returns image_default.
     * There is no null check, so a null role throws NullPointerException from the switch.
     */
    public static int getRoleDrawable (String role) {
        switch (role) {
            case "new_star": {
                return R.drawable.icon_new_star;
            }
            case "super_admin": {
                return R.drawable.icon_super_admin;
            }
            default:
                return R.drawable.image_default;
        }

    }

    /**
     * Starts with pic_djrc_bg1, so levels below 20 and above 9999 get the same background as 20 to
     * 29. Each band of ten from 30 to 99 steps up one image. Example: level 45 falls in 40 to 49
     * and returns pic_djrc_bg3.
     */
    public static int getRoomUserInBg(int level) {
        int backgroundRes = R.drawable.pic_djrc_bg1;
        if (20 <= level && level <= 29) {
            backgroundRes = R.drawable.pic_djrc_bg1;
        } else if (30 <= level && level <= 39) {
            backgroundRes = R.drawable.pic_djrc_bg2;
        } else if (40 <= level && level <= 49) {
            backgroundRes = R.drawable.pic_djrc_bg3;
        } else if (50 <= level && level <= 59) {
            backgroundRes = R.drawable.pic_djrc_bg4;
        } else if (60 <= level && level <= 69) {
            backgroundRes = R.drawable.pic_djrc_bg5;
        } else if (70 <= level && level <= 79) {
            backgroundRes = R.drawable.pic_djrc_bg6;
        } else if (80 <= level && level <= 89) {
            backgroundRes = R.drawable.pic_djrc_bg7;
        } else if (90 <= level && level <= 99) {
            backgroundRes = R.drawable.pic_djrc_bg8;
        } else if (100 <= level && level <= 119) {
            // The last three ranges all return pic_djrc_bg9, so every level from 100 to 9999
            // shares one background.
            backgroundRes = R.drawable.pic_djrc_bg9;
        } else if (120 <= level && level <= 149) {
            backgroundRes = R.drawable.pic_djrc_bg9;
        } else if (150 <= level && level <= 9999) {
            backgroundRes = R.drawable.pic_djrc_bg9;
        }
        return backgroundRes;
    }

    /**
     * Returns 0 whatever the level is. Android treats 0 as no resource, so a caller must not pass
     * this result to a resource lookup that expects a real id.
     */
    public static int getUserCardHeadBg(int level) {
        return 0;
    }
}
