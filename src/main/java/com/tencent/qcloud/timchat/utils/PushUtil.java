package com.tencent.qcloud.timchat.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.modules.LockPushActivity;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows a system notification for a private message while the app is in the background. Made
 * once at start ({@link #getInstance()}), it watches LKMessageEvent; a message of another user
 * that the server marks for pushing (push 1) is shown when the user has private message
 * notifications on (the setting chat push notice), with sound and vibration as the user's
 * settings say. One notification per conversation, replaced by the next message; a tap opens the
 * chat. While the screen is off, LockPushActivity also shows over the lock screen how many messages
 * came since it went off.
 */
public class PushUtil implements Observer {

    private static final String TAG = "PushUtil";

    private static final String CHANNEL_ID = "private_chat";

    private static volatile PushUtil instance;

    private int lockCount;

    private PushUtil() {
        LKMessageEvent.getInstance().addObserver(this);
        MyApplication.applicationContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lockCount = 0;
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public static PushUtil getInstance() {
        if (instance == null) {
            synchronized (PushUtil.class) {
                if (instance == null) {
                    instance = new PushUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof LKMessage)) {
            return;
        }
        LKMessage message = (LKMessage) arg;
        if (message.getMsg_type() == LKMessageType.typing || message.getPush() != 1) {
            return;
        }
        if (message.getFrom_uid() == 0 || message.getFrom_uid() == PreferenceManager.getInstance().getUserId()) {
            return;
        }
        if (PreferenceManager.getInstance().getChatPushNotice() != 1 || OtherUtils.isAppOnForeground()) {
            return;
        }
        try {
            showNotification(MyApplication.applicationContext, message);
        } catch (RuntimeException e) {
            Log.e(TAG, "showNotification: " + e);
        }
    }

    private void showNotification(Context context, LKMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean sound = PreferenceManager.getInstance().getSettingVoiceNotice();
        boolean vibrate = PreferenceManager.getInstance().getSettingVibrationNotice();
        // A channel keeps the sound and vibration it was made with, so each choice has its own.
        String channelId = CHANNEL_ID + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.im_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(vibrate);
            if (!sound) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }

        String uid = String.valueOf(message.getMsg_uid());
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", uid);
        if (!TextUtils.isEmpty(message.getNickname())) {
            intent.putExtra("nickname", message.getNickname());
        }
        if (!TextUtils.isEmpty(message.getAvatar())) {
            intent.putExtra("avatar", message.getAvatar());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        int id = (int) message.getMsg_uid();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

        int icon = context.getApplicationInfo().icon;
        String title = !TextUtils.isEmpty(message.getNickname()) ? message.getNickname()
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(LKMessageSave.summaryOf(message))
                .setWhen(message.getTimestamp() > 0 ? message.getTimestamp() : System.currentTimeMillis())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        manager.notify(TAG, id, notification);

        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null || power.isInteractive()) {
            lockCount = 0;
            return;
        }
        Intent lock = new Intent(context, LockPushActivity.class);
        lock.putExtra("count", ++lockCount);
        lock.putExtra("identify", uid);
        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(lock);
    }
}
