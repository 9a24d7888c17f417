package com.pelvonor.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A second preference file for the video-chat and first-recharge flags, kept apart from
 * {@link PreferenceManager}'s "saveInfo" file. Built like it: init once from the application,
 * getInstance afterwards, and every setter commits at once.
 */
public class PreferenceManager2 {

    private static PreferenceManager2 mPreferenceManager;
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor editor;

    private static final String PREFERENCE_NAME = "saveInfo2";

    private static final String _AVCHAT_MASK_ = "_avchat_mask_";//视频面具开关
    private static final String _AVCHAT_MASK_TIPS_ = "_avchat_mask_tips_";//开启面具前的提示
    private static final String _FIRST_PAY_CLOSE_ = "_first_pay_close_";//首充礼包入口已关闭

    private PreferenceManager2(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
    }

    public static synchronized void init(Context context) {
        if (null == mPreferenceManager) {
            mPreferenceManager = new PreferenceManager2(context);
        }
    }

    public static synchronized PreferenceManager2 getInstance() {
        if (null == mPreferenceManager) {
            throw new RuntimeException("please init first!");
        }
        return mPreferenceManager;
    }

    /**
     * Whether the video mask is on; off until the server accepts a switch.
     */
    public void setAvchatMask(boolean mask) {
        editor.putBoolean(_AVCHAT_MASK_, mask).commit();
    }

    public boolean getAvchatMask() {
        return mSharedPreferences.getBoolean(_AVCHAT_MASK_, false);
    }

    /**
     * Whether turning the mask on first shows the tip dialog; true until the user ticks
     * "don't show again".
     */
    public void setAvchatMaskTips(boolean tips) {
        editor.putBoolean(_AVCHAT_MASK_TIPS_, tips).commit();
    }

    public boolean getAvchatMaskTips() {
        return mSharedPreferences.getBoolean(_AVCHAT_MASK_TIPS_, true);
    }

    /**
     * Whether the user closed the first-recharge gift entry; cleared on logout and on a gender
     * change so the entry shows again.
     */
    public void setFirstPayClose(boolean close) {
        editor.putBoolean(_FIRST_PAY_CLOSE_, close).commit();
    }

    public boolean getFirstPayClose() {
        return mSharedPreferences.getBoolean(_FIRST_PAY_CLOSE_, false);
    }
}
