/*
 * Shows a centered, dimmed update prompt with an update button and an optional cancel button, and
 * reports the choice through OnSelectedListener. The constructor applies the window attributes,
 * inflates the layout and wires both buttons, so show or showLoad can be called right away. show
 * decides whether cancel is available and resizes the update button through its ConstraintLayout
 * parameters. Each button dismisses the dialog before notifying the listener, and without a
 * listener a click only dismisses.
 */
package com.pelvonor.chat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvonor.chat.utils.OtherUtils;

public class NewVersionDialog extends AppCompatDialog {

    private TextView versionNameView;
    private TextView tipsView;
    private View cancelButton;
    private TextView updateButton;
    private OnSelectedListener onSelectedListener;

    public NewVersionDialog(Context context) {
        super(context, 0);
        // Window settings are applied before the content view is set, and the findViewById calls
        // must follow setContentView because they search the inflated layout.
        setWindowAttributes();
        setContentView(R.layout.dialog_new_version);
        versionNameView = findViewById(R.id.versionName);
        tipsView = findViewById(R.id.tips);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> {
            dismiss();
            // The listener hears SELECT_ID_NEGATIVE only after the dialog is already dismissed.
            if (onSelectedListener != null)
                onSelectedListener.onSelected(OnSelectedListener.SELECT_ID_NEGATIVE);
        });
        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(view -> {
            dismiss();
            if (onSelectedListener != null)
                onSelectedListener.onSelected(OnSelectedListener.SELECT_ID_POSITIVE);
        });
    }

    private void setWindowAttributes() {
        Window window = getWindow();
        // Dims what is behind the dialog to 60 percent and sets a transparent background with zero
        // decor padding, so only the layout's own shape shows.
        window.setDimAmount(0.6f);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The dialog wraps its content in both directions and sits in the center of the screen.
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.UniversalDialogAnimationStyle);
        // Below KitKat none of the system bar settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the translucent flags are cleared, and the content is laid
                // out behind transparent status and navigation bars that the window draws itself.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                // 控制状态栏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(0);
                getWindow().setNavigationBarColor(0);
            } else {
                // On KitKat only the translucent bar flags are available for the see-through
                // effect.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    public void showLoad(String tips) {
        // Calls show first with an empty version in non-forced mode, then hides the version line,
        // so the cancel button stays and the dialog remains cancelable.
        show("", tips, false);
        versionNameView.setVisibility(View.GONE);
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tipsView.setTextColor(getContext().getResources().getColor(R.color.gray_3));
        updateButton.setText("加载");
    }

    public void show(String version, String content, boolean forcedUpdate) {
        // A forced update cannot be dismissed with back or a touch outside.
        setCancelable(!forcedUpdate);
        tipsView.setText(content);
        versionNameView.setText(getContext().getString(R.string.new_version_, version));
        ConstraintLayout.LayoutParams buttonLayoutParam = ((ConstraintLayout.LayoutParams) updateButton.getLayoutParams());
        if (forcedUpdate) {
            cancelButton.setVisibility(View.GONE);
            // A width of 0 lets ConstraintLayout size the button from its constraints, and its
            // left and start edges are anchored to topBg in place of the hidden cancel button.
            buttonLayoutParam.width = 0;
            buttonLayoutParam.leftToLeft = R.id.topBg;
            buttonLayoutParam.startToStart = R.id.topBg;
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            // Non-forced mode restores a fixed 104 dp width and clears the anchors left by an
            // earlier forced call, so the same dialog can be shown again in either mode.
            buttonLayoutParam.width = OtherUtils.dpToPx(104);
            buttonLayoutParam.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            buttonLayoutParam.startToStart = ConstraintLayout.LayoutParams.UNSET;
        }
        // Setting the params again applies the edited width and constraints.
        updateButton.setLayoutParams(buttonLayoutParam);
        show();
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    interface OnSelectedListener {
        /**
         * IDs passed to onSelected: 0 for the cancel button, 1 for the update button.
         */
        int SELECT_ID_NEGATIVE = 0, SELECT_ID_POSITIVE = 1;

        void onSelected(int selectId);
    }
}
