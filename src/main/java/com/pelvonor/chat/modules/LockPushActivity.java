/*
 * Shows a new-message notice over the lock screen. onCreate sets window flags that turn the screen
 * on, keep it on and show it above the keyguard, then fills the count text from the intent.
 * onNewIntent repeats that for a later push and also takes a screen-bright wake lock. Tapping the
 * background opens ChatActivity for the current intent's identify, and the close icon finishes.
 * onStop and onDestroy release the lock.
 */
package com.pelvonor.chat.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.tencent.qcloud.timchat.ui.ChatActivity;

/**
 * 锁屏推送
 */
public class LockPushActivity extends Activity implements View.OnClickListener {

    private ImageView imageView_close;
    /**
     * Bound to tv_msg, this shows the message count text.
     */
    private TextView textView_close;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_push);
        imageView_close = findViewById(R.id.iv_close);
        textView_close = findViewById(R.id.tv_msg);
        imageView_close.setOnClickListener(this);
        // Without a count extra the text keeps its layout value; a count of 3 gives a sentence
        // with 3 and the application name. onNewIntent builds the same text, so the two must
        // change together.
        if (getIntent()!=null && getIntent().hasExtra("count")){
            int count = getIntent().getIntExtra("count",0);
            String content = "您收到了"+count+"条"+getString(R.string.application_name)+"新消息";
            textView_close.setText(content);
        }
        findViewById(R.id.root).setOnClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The newest push is the one a tap opens.
        setIntent(intent);
        acquireWakeLock();
        if (intent!=null && intent.hasExtra("count")){
            int count = intent.getIntExtra("count",0);
            String content = "您收到了"+count+"条"+getString(R.string.application_name)+"新消息";
            textView_close.setText(content);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once covered (by the chat it opens, say) the screen may sleep again. Whenever this screen
        // shows, FLAG_KEEP_SCREEN_ON keeps it on, and the next push takes the lock again.
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.iv_close:
                finish();
                break;
            case R.id.root:
                // With no identify in the current intent the tap does nothing; this notice is not
                // finished when the chat opens.
                if (getIntent()!=null && getIntent().hasExtra("identify")){
                    String identify = getIntent().getStringExtra("identify");
                    Intent intent = new Intent(MyApplication.applicationContext,ChatActivity.class);
                    intent.putExtra("identify",identify);
                    // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already in the task instead
                    // of stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
        }
    }

    public void acquireWakeLock() {
        // The null check means repeated pushes hold at most one lock.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Acquired with no timeout, so the screen stays bright until releaseWakeLock runs in
            // onStop.
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SmsSyncService.sync() wakelock.");
            mWakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // Clearing the field makes the call from onDestroy after onStop do nothing, and lets the
        // next acquireWakeLock create a fresh lock.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = null;
    }
}
