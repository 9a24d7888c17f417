package server;

import android.app.Activity;
import android.widget.EditText;


import com.pelvonor.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the server stand-in and the broker, launches the app from its
 * manifest launcher on the {@link Device} and uses it as a user would - allows the storage
 * permission, logs in by phone with the SMS code the server sent, picks a gender when asked - and
 * prints every screen it reaches, up to MainActivity's home tab. Run with
 * {@code mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static final long WAIT = 30_000;

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start();
        Device device = new Device();
        try {
            device.launchApp();
            Activity login = device.waitFor(com.pelvonor.chat.modules.LoginActivity.class, WAIT);
            if (login == null) {
                ApiServer.log("launch: stopped at " + describe(device.top()));
                return;
            }
            ApiServer.log("launch: " + describe(login));
            login.findViewById(R.id.btn_phone).performClick();
            Activity phone = device.waitFor(com.pelvonor.chat.modules.PhoneLoginActivity.class, WAIT);
            String number = "138" + Store.randomDigits(8);
            ((EditText) phone.findViewById(R.id.et_phoneNum)).setText(number);
            phone.findViewById(R.id.tv_get_code).performClick();
            device.runUntil(() -> server.store.smsCodes.containsKey(number), WAIT);
            ((EditText) phone.findViewById(R.id.et_code)).setText(server.store.smsCodes.get(number));
            phone.findViewById(R.id.tv_phoneLogin_sure).performClick();
            device.runUntil(() -> !(device.top() instanceof com.pelvonor.chat.modules.PhoneLoginActivity), WAIT);
            if (device.top() instanceof com.pelvonor.chat.modules.GenderSelectActivity) {
                ApiServer.log("launch: " + describe(device.top()));
                device.top().findViewById(R.id.boyLayout).performClick();
                device.top().findViewById(R.id.ok).performClick();
            }
            Activity main = device.waitFor(com.torvalia.qingshu.MainActivity.class, WAIT);
            device.runUntil(() -> false, 3000);
            ApiServer.log("launch: " + describe(main != null ? main : device.top()));
        } finally {
            device.shutDown();
            server.stop();
        }
    }

    private static String describe(Activity activity) {
        return activity == null ? "no screen" : activity.getClass().getSimpleName() + " "
                + Device.texts(activity.getWindow().getDecorView());
    }
}
