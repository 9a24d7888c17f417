package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.benqu.demo.wutasdk.WTBeautyController;
import com.pelvonor.chat.R;

/**
 * Bottom panel of the beauty camera (WuTa). The controller given by setBeautyCallback is the one
 * the camera's beauty settings go through; the beauty SDK offers no setting to the app, so the
 * panel shows only its title. A touch outside closes it.
 */
public class BeautyDialogFragment extends DialogFragment {

    private WTBeautyController beautyCallback;

    public void setBeautyCallback(WTBeautyController beautyCallback) {
        this.beautyCallback = beautyCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(requireActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * density + 0.5f);
        panel.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(requireActivity());
        title.setText("美颜");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(panel);

        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = R.style.beautyDialogAnim;
            window.setAttributes(params);
        }
        return dialog;
    }
}
