/*
 * Lets the user pick a gender and returns it to the caller. Tapping a card stores its code in
 * gender, restyles both cards and enables ok. Tapping ok sets RESULT_OK with that code under
 * RESULT_GENDER_INTEGER and finishes.
 */
package com.pelvonor.chat.modules;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.utils.OtherUtils;

public class GenderSelectActivity extends BaseActivity {
    /**
     * The value under this key is the int 1 for the boyLayout card or 2 for the girlLayout card.
     */
    public final static String RESULT_GENDER_INTEGER = "selectedGender";
    /**
     * Starts at 0 and holds the last tapped card's code; ok returns whatever it holds.
     */
    private int gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gender);
        hideStatusBar();
        TextView title = findViewById(R.id.title);
        title.setText("选择性别");
        findViewById(R.id.backBtn).setVisibility(View.GONE);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        ConstraintLayout topLayout = findViewById(R.id.topLayout);
        // Pins the top bar to the parent's top and, on KitKat and later, adds the status bar
        // height as its top margin.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = OtherUtils.getStatusBarHeight(this);
        }
        topLayout.setLayoutParams(layoutParams);
        initView();

    }

    private void initView() {
        ImageView boyPhoto = findViewById(R.id.boyPhoto);
        TextView boyHint = findViewById(R.id.boyHint);
        ImageView boyCheckButton = findViewById(R.id.boyCheckButton);
        ImageView girlPhoto = findViewById(R.id.girlPhoto);
        TextView girlHint = findViewById(R.id.girlHint);
        ImageView girlCheckButton = findViewById(R.id.girlCheckButton);
        View ok = findViewById(R.id.ok);

        // One listener serves all three views, switching on the tapped view's id.
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.boyLayout:
                    // Each branch restyles both cards, so the other card loses its selected image
                    // and check mark; tapping the same card again leaves the same state.
                    gender = 1;
                    boyPhoto.setImageResource(R.drawable.boy_photo_sele);
                    boyHint.setTextColor(ContextCompat.getColor(this, R.color.gray_3));
                    boyCheckButton.setImageResource(R.drawable.cz_zf_selected);
                    girlPhoto.setImageResource(R.drawable.girl_photo);
                    girlHint.setTextColor(ContextCompat.getColor(this, R.color.gray_9));
                    girlCheckButton.setImageBitmap(null);
                    ok.setEnabled(true);
                    break;
                case R.id.girlLayout:
                    gender = 2;
                    boyPhoto.setImageResource(R.drawable.boy_photo);
                    boyHint.setTextColor(ContextCompat.getColor(this, R.color.gray_9));
                    boyCheckButton.setImageBitmap(null);
                    girlPhoto.setImageResource(R.drawable.girl_photo_sele);
                    girlHint.setTextColor(ContextCompat.getColor(this, R.color.gray_3));
                    girlCheckButton.setImageResource(R.drawable.cz_zf_selected);
                    ok.setEnabled(true);
                    break;
                case R.id.ok:
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_GENDER_INTEGER, gender));
                    // Finishes after the result is set, running any shared-element exit transition
                    // the activity has.
                    supportFinishAfterTransition();
                    break;
            }

        };

        ok.setOnClickListener(onClickListener);
        findViewById(R.id.boyLayout).setOnClickListener(onClickListener);
        findViewById(R.id.girlLayout).setOnClickListener(onClickListener);

    }


    /**
     * Empty so the back key cannot close the screen without a result.
     */
    @Override
    public void onBackPressed() {
    }
}
