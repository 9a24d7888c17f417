package server;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device stand-in that tests and the start command run the app on, under Robolectric: it
 * launches the activities the app starts (one task, with CLEAR_TOP, SINGLE_TOP, launchMode), pauses the one
 * below, destroys finished ones and hands their result back to the activity that asked for it,
 * keeps the main looper running in step with real time, and prints the screens, dialogs and
 * toasts the app shows. Intents for other apps (settings, browser) are printed and dropped.
 */
public class Device {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Dialog shownDialog;
    private Toast shownToast;
    private long lastPump = System.currentTimeMillis();
    private ShadowActivity.PermissionsRequest answered;
    /** How the user answers a permission request: true allows, false denies, null leaves it open. */
    public Boolean permissionAnswer = true;

    /**
     * A crash on a thread of the app is printed: the crash reporter the app installs (Bugly) would
     * end the whole process, which here is the test run.
     */
    private static final Thread.UncaughtExceptionHandler CRASH_PRINTER = (thread, error) -> {
        ApiServer.log("device: the app crashed on thread " + thread.getName());
        error.printStackTrace(System.out);
    };

    /** A phone with the app freshly installed, in a new process. */
    public Device() {
        freshProcess();
        // what a phone has and Robolectric leaves unset
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0c3a9b7d2468");
        connectNetwork();
    }

    /** The phone joins a wifi network (the app's network callbacks hear it). */
    private void connectNetwork() {
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
    }

    /**
     * Robolectric makes a new Application for each test, but the app's singletons and statics
     * outlive it (one JVM): set them as a new process of a fresh install has them. MqttConnector
     * starts again on this Application before the network is set up, so its checker sees it.
     */
    private void freshProcess() {
        try {
            com.pelvonor.chat.PreferenceManager.getInstance().clear();
            com.torvalia.qingshu.http.RequestUtil.Companion.getInstance().refreshParams();
            set(com.pelvonor.chat.UserHelper.class, null, "isLogout", false);
            set(com.pelvonor.chat.UserHelper.class, com.pelvonor.chat.UserHelper.getInstance(), "alertShowClass", "");
            set(com.pelvonor.chat.CheckUpdateVersionHelper.class, null, "checked", false);
            com.pelvonor.chat.MyApplication.hasHeartBeat = false;
            // a fresh install has no chat database and has not loaded its conversations yet
            com.pelvonor.chat.db.ChatRepository.getInstance().setLoadingData(false);
            // nor is a fetch of them under way (a request cancelled at the last test's end never clears this flag)
            set(com.pelvonor.chat.common.im.other.LKMessageSend.class, com.pelvonor.chat.common.im.other.LKMessageSend.getInstance(), "updating", false);
            // nor a call under way (one an earlier test left ringing keeps the call controller busy)
            java.lang.reflect.Field calls = com.pelvonor.chat.modules.avchat.manager.AVChatController.class.getDeclaredField("instance");
            calls.setAccessible(true);
            if (calls.get(null) != null) {
                com.pelvonor.chat.modules.avchat.manager.AVChatController.getInstance().mAvChatStatus =
                        com.pelvonor.chat.modules.avchat.manager.AVChatController.AVChatStatus.eAVChatIdle;
            }
            java.lang.reflect.Field stores = Class.forName("io.realm.RealmStore").getDeclaredField("STORES");
            stores.setAccessible(true);
            ((java.util.Map<?, ?>) stores.get(null)).clear();
            // no room entered yet: the room controller as a new process makes it
            com.pelvonor.chat.modules.room.manager.RoomController room = com.pelvonor.chat.modules.room.manager.RoomController.getInstance();
            java.lang.reflect.Constructor<?> make = room.getClass().getDeclaredConstructor();
            make.setAccessible(true);
            Object fresh = make.newInstance();
            for (java.lang.reflect.Field field : room.getClass().getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(room, field.get(fresh));
                }
            }
            com.torvalia.qingshu.mqtt.MqttConnector mqtt = com.torvalia.qingshu.mqtt.MqttConnector.Companion.getInstance();
            // nor has it subscribed a room's topic yet (the connector subscribes these again on each connect)
            java.lang.reflect.Field topics = mqtt.getClass().getDeclaredField("externalTopics");
            topics.setAccessible(true);
            ((java.util.Set<?>) topics.get(mqtt)).clear();
            java.lang.reflect.Field application = mqtt.getClass().getDeclaredField("application");
            application.setAccessible(true);
            if (application.get(mqtt) != app) {
                startMqtt();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MqttConnector starts again on this Application, reading the login as MyApplication's start does. */
    private void startMqtt() throws ReflectiveOperationException {
        com.torvalia.qingshu.mqtt.MqttConnector mqtt = com.torvalia.qingshu.mqtt.MqttConnector.Companion.getInstance();
        mqtt.disconnect$chat();
        set(mqtt.getClass(), mqtt, "isInit", false);
        // nor is it fetching its connection data (a request cancelled at the last test's end never clears this flag)
        set(mqtt.getClass(), mqtt, "gettingChatServerData", false);
        mqtt.init(app);
    }

    /** The value of a field that the owner's own class declares, private ones too. */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Signs in as the account of this phone (created on first use), as an earlier session's login
     * leaves the app: launchApp() then opens MainActivity. Returns the user's record in the store.
     */
    public com.alibaba.fastjson.JSONObject signIn(Store store, String phone, int gender) {
        com.alibaba.fastjson.JSONObject user = store.userFor("phone:" + phone, gender);
        com.pelvonor.chat.PreferenceManager.getInstance().setFirstInstall(false);
        com.pelvonor.chat.PreferenceManager.getInstance().setUserId(user.getIntValue("uid"));
        com.pelvonor.chat.PreferenceManager.getInstance().setUserToken(user.getString("token"));
        com.torvalia.qingshu.http.RequestUtil.Companion.getInstance().refreshParams();
        try {
            // the app's process starts with this login stored, so its MQTT connector knows it
            startMqtt();
            connectNetwork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    /** On the login dialog shown, logs in by phone with the code the server texts to it, as a user does. */
    public void phoneLoginFromDialog(Store store, String phone) {
        dialog().findViewById(com.pelvonor.chat.R.id.login_dialog_phone).performClick();
        Activity login = waitFor(com.pelvonor.chat.modules.PhoneLoginActivity.class, 20_000);
        ((android.widget.EditText) login.findViewById(com.pelvonor.chat.R.id.et_phoneNum)).setText(phone);
        login.findViewById(com.pelvonor.chat.R.id.tv_get_code).performClick();
        if (!runUntil(() -> store.smsCodes.containsKey(phone), 20_000)) {
            throw new AssertionError("no code texted to " + phone);
        }
        ((android.widget.EditText) login.findViewById(com.pelvonor.chat.R.id.et_code)).setText(store.smsCodes.get(phone));
        login.findViewById(com.pelvonor.chat.R.id.tv_phoneLogin_sure).performClick();
    }

    /**
     * Signs a new test account in (a phone starting with 233), starts the app from its launcher and runs it
     * until the screen of the class shows; returns the user's record in the store.
     */
    public com.alibaba.fastjson.JSONObject launchSignedIn(Store store, int gender, Class<? extends Activity> screen) {
        com.alibaba.fastjson.JSONObject user = signIn(store, "233" + Store.randomDigits(8), gender);
        launchApp();
        if (waitFor(screen, 20_000) == null) {
            throw new AssertionError("the app did not reach " + screen.getSimpleName() + " but " + top());
        }
        return user;
    }

    /** Answers a request to the server as another client would: the route with its query, e.g. "user/info?" + auth(user). */
    public static String get(String route) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The query that signs a request as the user. */
    public static String auth(com.alibaba.fastjson.JSONObject user) {
        return "_uid=" + user.get("uid") + "&token=" + user.get("token");
    }

    /** Starts an activity as the launcher would. */
    public Activity launch(Intent intent) {
        start(intent, null, false);
        pump();
        return top();
    }

    /** Starts the app from its launcher icon (the manifest's MAIN/LAUNCHER activity). */
    public Activity launchApp() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Makes the top screen again from its saved state, as the system does after a rotation. */
    public Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until the condition holds; false when the time ran out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Takes the step, then runs the app until each of the app's requests made meanwhile whose address holds the
     * part has been answered (false when the time ran out).
     */
    public boolean runUntilAnswered(String part, Runnable step, long timeoutMillis) {
        java.util.Set<com.android.volley.Request<?>> open = java.util.concurrent.ConcurrentHashMap.newKeySet();
        com.android.volley.RequestQueue.RequestEventListener listener = (request, event) -> {
            if (request.getUrl().contains(part) && event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.add(request);
            } else if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.remove(request);
            }
        };
        com.android.volley.RequestQueue queue = com.pelvonor.chat.http.MySingleton.getInstance().getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            step.run();
            return runUntil(open::isEmpty, timeoutMillis);
        } finally {
            queue.removeRequestEventListener(listener);
        }
    }

    /** Runs the app until an activity of the class is on top, and returns it (null on time-out). */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        runUntil(() -> type.isInstance(top()), timeoutMillis);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    /** Moves the app's clock on at once (timers and heartbeats fire), then runs it. */
    public void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        pump();
    }

    /** The dialog shown last, while it shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the toast shown last, or "". */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        return toast.getView() != null ? String.join(" ", texts(toast.getView())) : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Closes every screen. */
    public void shutDown() {
        while (!stack.isEmpty()) {
            Screen screen = stack.remove(stack.size() - 1);
            try {
                screen.controller.pause().stop().destroy();
            } catch (RuntimeException ignore) {
                // a screen that failed to close leaves nothing to hand on
            }
        }
        // requests still under way would answer into the next test's app, which a new process never hears
        com.pelvonor.chat.http.MySingleton.getInstance().getRequestQueue().cancelAll(request -> true);
        // and so would those of the app's other queue (RequestUtil's), tagged with the Application
        com.torvalia.qingshu.http.RequestUtil.Companion.getInstance().cancelAll(app);
    }

    /** One step: time moves on, started activities launch, finished ones close, news is printed. */
    public void pump() {
        if (Thread.getDefaultUncaughtExceptionHandler() != CRASH_PRINTER) {
            Thread.setDefaultUncaughtExceptionHandler(CRASH_PRINTER);
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Math.max(1, now - lastPump), TimeUnit.MILLISECONDS);
        lastPump = now;
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                forResult.add(next);
            }
            for (Intent intent : started) {
                boolean wantsResult = forResult.stream().anyMatch(r -> r.intent.filterEquals(intent));
                start(intent, top(), wantsResult);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
                    close(i);
                    changed = true;
                }
            }
            changed |= answerPermissionRequest();
            shadowOf(Looper.getMainLooper()).idle();
            if (!changed) {
                break;
            }
        }
        report();
    }

    private boolean answerPermissionRequest() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answered || permissionAnswer == null) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (permissionAnswer) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        ApiServer.log("device: user " + (permissionAnswer ? "allows " : "denies ") + String.join(",", request.requestedPermissions));
        // handed back as the system does, so the activity takes its next request too
        Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return true;
    }

    private void start(Intent intent, Activity caller, boolean wantsResult) {
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                return;
            }
            ApiServer.log("device: hands to another app: " + intent.getAction() + " " + intent.getData());
            return;
        }
        int flags = intent.getFlags() | launchModeFlags(intent);
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : stack) {
                screen.controller.get().finish();
            }
        } else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            // CLEAR_TOP looks for the screen down the task, SINGLE_TOP alone at the top one only
            int lowest = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ? 0 : stack.size() - 1;
            for (int i = stack.size() - 1; i >= Math.max(lowest, 0); i--) {
                Activity activity = stack.get(i).controller.get();
                if (type.isInstance(activity) && !activity.isFinishing()) {
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        // as Android: the screens above finish, the screen gets the intent and comes back
                        // (paused around it when on top, else resumed as the next pump closes those above)
                        for (int j = stack.size() - 1; j > i; j--) {
                            stack.get(j).controller.get().finish();
                        }
                        if (i == stack.size() - 1) {
                            stack.get(i).controller.pause().newIntent(intent).resume();
                        } else {
                            stack.get(i).controller.newIntent(intent);
                        }
                        ApiServer.log("device: screen " + type.getSimpleName() + " (again)");
                        return;
                    }
                    for (int j = stack.size() - 1; j > i; j--) {
                        close(j);
                    }
                    close(i);
                    break;
                }
            }
        }
        Activity below = top();
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Screen(controller, wantsResult ? caller : null, intent));
        ApiServer.log("device: screen " + type.getSimpleName());
        controller.setup();
    }

    /** What the manifest's launch mode of the screen means in this one task: singleTop SINGLE_TOP, singleTask (and singleInstance) CLEAR_TOP with it. */
    private int launchModeFlags(Intent intent) {
        try {
            int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            if (mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
                return Intent.FLAG_ACTIVITY_SINGLE_TOP;
            }
            return mode == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE ? 0 : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void close(int index) {
        Screen screen = stack.remove(index);
        Activity activity = screen.controller.get();
        boolean wasTop = index == stack.size();
        try {
            screen.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            ApiServer.log("device: closing " + activity.getClass().getSimpleName() + " failed: " + e);
        }
        if (screen.caller != null && stack.stream().anyMatch(s -> s.controller.get() == screen.caller)) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(screen.caller).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).controller.restart().resume();
            ApiServer.log("device: back to " + top().getClass().getSimpleName());
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void report() {
        Dialog dialog = dialog();
        if (dialog != null && dialog != shownDialog && dialog.getWindow() != null) {
            ApiServer.log("device: dialog " + dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView()));
        }
        shownDialog = dialog;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            ApiServer.log("device: toast " + toast());
        }
        shownToast = toast;
    }

    /** The first view of the type at or under the view, or null. */
    public static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown text view under the view whose text is the text, or null. */
    public static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under the view, as a user taps a button or row by its label. */
    public static void click(View view, String text) {
        View hit = find(view, text);
        if (hit == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(view));
        }
        hit.performClick();
    }

    /** The texts a view shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
