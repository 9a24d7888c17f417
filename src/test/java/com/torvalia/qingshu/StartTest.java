package com.torvalia.qingshu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.db.Migration;
import com.pelvonor.chat.modules.me.MeFragment;
import com.pelvonor.common.db.RealmManager;
import com.torvalia.qingshu.modules.index.IndexBlindDateFragment;
import com.torvalia.qingshu.modules.index.IndexMessageFragment;
import com.torvalia.qingshu.modules.index.IndexRecommendFragment;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host of the app after login with its four tabs (the launcher is in LaunchJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityShowsEachTab() {
        // signed in, as SplashActivity leaves it before it opens MainActivity
        PreferenceManager.getInstance().setUserId(1);
        RealmManager.init(RuntimeEnvironment.getApplication(), "chat_1.realm", AppHelper.getDatabaseCachePathDir(), new Migration());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(main, IndexBlindDateFragment.class);
        int[] tabs = {R.id.recommendTab, R.id.messageTab, R.id.meTab};
        Class<?>[] fragments = {IndexRecommendFragment.class, IndexMessageFragment.class, MeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(main, fragments[i]);
        }
    }

    private static void assertShown(MainActivity main, Class<?> type) {
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            shown |= type.isInstance(f) && f.isVisible();
        }
        assertTrue(type.getSimpleName() + " is shown", shown);
    }
}
