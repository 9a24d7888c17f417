package com.pelvonor.chat.modules.homepage.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

/**
 * Sets or changes the remark name the signed-in user gives another user (shown instead of that
 * user's nickname). The layout passed in must hold the common edit views (common_edit_title,
 * common_edit_text, common_edit_cancel, common_edit_confirm). Confirm sends "user/set-remark"; an
 * empty name clears the remark. The listener gets the saved name once the server accepts it.
 */
public class SetRemarksDialog extends AppCompatDialog {

    private static final int MAX_LENGTH = 10;

    private final String uid;
    private final TextView titleView;
    private final EditText editText;
    private OnRemarksSuccessListener onRemarksSuccessListener;

    public SetRemarksDialog(Context context, String uid, int layoutId) {
        super(context, R.style.dialog);
        this.uid = uid;
        setContentView(layoutId);
        Window window = getWindow();
        if (window != null) {
            window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        titleView = findViewById(R.id.common_edit_title);
        editText = findViewById(R.id.common_edit_text);
        editText.setHint("请输入备注名");
        editText.setSingleLine();
        editText.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(MAX_LENGTH)});
        findViewById(R.id.common_edit_cancel).setOnClickListener(v -> {
            OtherUtils.hideSoftInputFromWindow(editText);
            dismiss();
        });
        findViewById(R.id.common_edit_confirm).setOnClickListener(v -> submit());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setEditText(String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    public void setOnRemarksSuccessListener(OnRemarksSuccessListener listener) {
        this.onRemarksSuccessListener = listener;
    }

    private void submit() {
        final String remarksName = editText.getText().toString().trim();
        final Context context = getContext();
        PopLoading.getInstance().setText("处理中").show(context);
        RequestUtil.Companion.getInstance().post("user/set-remark")
                .addParam("uid", uid)
                .addParam("remark_name", remarksName)
                .start((response, errorCode) -> {
                    PopLoading.getInstance().hide(context);
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        ToastUtils.getInstance().showToast(context, context.getString(R.string.set_success));
                        OtherUtils.hideSoftInputFromWindow(editText);
                        dismiss();
                        if (onRemarksSuccessListener != null) {
                            onRemarksSuccessListener.onSuccess(remarksName);
                        }
                    }
                    return null;
                });
    }

    public interface OnRemarksSuccessListener {
        void onSuccess(String remarksName);
    }
}
