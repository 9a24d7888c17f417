package com.pelvonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceManagerTest {

    private PreferenceManager prefs() {
        PreferenceManager.init(RuntimeEnvironment.getApplication());
        PreferenceManager prefs = PreferenceManager.getInstance();
        prefs.clear();
        return prefs;
    }

    @Test
    public void clearRestoresEveryDefault() {
        PreferenceManager prefs = prefs();
        prefs.setFirstInstall(false);
        prefs.setUserId(42);
        prefs.setUserToken("token");
        prefs.setGuest(true);
        prefs.clear();
        assertTrue(prefs.getFirstInstall());
        assertEquals(0, prefs.getUserId());
        assertEquals("", prefs.getUserToken());
        assertFalse(prefs.isGuest());
    }

    @Test
    public void topNoticesAreKeptPerIndexAndPosition() {
        PreferenceManager prefs = prefs();
        assertTrue(prefs.getMsgTopNotifyVisibility(1, 2));
        prefs.setMsgTopNotifyVisibility(1, 2, false);
        assertFalse(prefs.getMsgTopNotifyVisibility(1, 2));
        assertTrue(prefs.getMsgTopNotifyVisibility(2, 1));
        prefs.setMsgTopNotifyId(4, 7);
        assertEquals(7, prefs.getMsgTopNotifyId(4));
        assertEquals(0, prefs.getMsgTopNotifyId(5));
    }

    @Test
    public void voiceNoticeSetterAndGetterShareOneKey() {
        PreferenceManager prefs = prefs();
        assertFalse(prefs.getSettingVoiceNotice());
        prefs.setSettingVoideNotice(true);
        assertTrue(prefs.getSettingVoiceNotice());
    }
}
