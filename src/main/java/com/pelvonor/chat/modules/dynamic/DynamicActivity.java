/*
 * Shows one user's posts by hosting a DynamicListFragment in fragment_container. The user comes
 * from the "uid" extra and falls back to the logged-in user. The add-post controls appear only
 * when that user is the logged-in one. Results of activities started here are passed on to the
 * fragment by hand.
 */
package com.pelvonor.chat.modules.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;

public class DynamicActivity extends BaseActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_DETAIL = 1000;

    /**
     * -1 means no uid was supplied; parseIntent replaces it with the logged-in user's id before
     * anything else reads it.
     */
    private int uid = -1;
    private String nickname;
    private DynamicListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_activity);
        parseIntent(getIntent());

        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none is found. Otherwise a second list would stack in the container.
        fragment = (DynamicListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = DynamicListFragment.getInstance(uid);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commitAllowingStateLoss();
        }

        initView();
    }

    private void parseIntent(Intent intent) {
        if (intent != null) {
            // getIntExtra returns -1 when the extra is missing, which triggers the fallback below.
            // A supplied 0 is kept as is.
            uid = intent.getIntExtra("uid", -1);
            nickname = intent.getStringExtra("nickname");
        }
        if (uid == -1) {
            uid = PreferenceManager.getInstance().getUserId();
        }
    }

    private void initView() {
        String title = "动态";
        // With a nickname, the title becomes the nickname followed by a suffix; with no nickname,
        // the default title stays.
        if (!TextUtils.isEmpty(nickname)) {
            title = nickname + "的动态";
        }
        TextView tvtitle = findViewById(R.id.title);
        tvtitle.setText(title);
        findViewById(R.id.backBtn).setOnClickListener(this);

        findViewById(R.id.topBarRightBtn).setOnClickListener(this);
        // The top-bar button and the addDynamic button are shown only when the viewed uid equals
        // the logged-in user's id, so only owners can add posts.
        findViewById(R.id.topBarRightBtn).setVisibility(uid == PreferenceManager.getInstance().getUserId() ? View.VISIBLE : View.GONE);

        findViewById(R.id.addDynamic).setOnClickListener(this);
        findViewById(R.id.addDynamic).setVisibility(uid == PreferenceManager.getInstance().getUserId() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addDynamic:
            case R.id.topBarRightBtn:
                // Both add controls open the same screen with request code 0.
                Intent addDynamic = new Intent(this, DynamicAddActivity.class);
                startActivityForResult(addDynamic, 0);
                break;
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, including the add-post result, so the fragment can react. The
        // isAdded check skips forwarding while the fragment is detached.
        if (fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
