/*
 * Shows a single-wheel picker pinned to the bottom of the screen at full width, with a title, a
 * cancel button and a save button. The full constructor stores the items, the starting position
 * and the starting value, and onCreate then builds the views from them. Each wheel selection
 * overwrites the stored value. Save hands that value to the listener registered through
 * setOnDialogClickListener, which must be set before the user taps save for anything to happen.
 */
package com.pelvonor.chat.modules.me.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvonor.chat.R;

import java.util.List;

public class BottomDialog extends Dialog {

    private IOnDialogClickListener mIOnDialogClickListener;
    private Context mContext;
    private WheelView mWheelView;
    private TextView mCancel;
    private TextView mSave;
    private List<String> dataList;
    private String mSelectedContemt;
    private int mSelectedPosition;
    private TextView mTtile;
    private String mSelectedTitle;

    public BottomDialog(Context context) {
        super(context);
        mContext = context;
    }

    public BottomDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public BottomDialog(Context context, int themeResId, List<String> dataList, String selectedContent, int mSelectedPosition, String selectedTitle) {
        super(context, themeResId);
        mContext = context;
        this.dataList = dataList;
        this.mSelectedPosition = mSelectedPosition;
        // Position -1 means nothing is preselected, so the value falls back to the first item.
        // dataList must then be non-empty, because get(0) throws on an empty list.
        if (mSelectedPosition == -1) {
            mSelectedContemt = dataList.get(0);
        } else {
            mSelectedContemt = selectedContent;
        }
        this.mSelectedTitle = selectedTitle;

    }

    public void setOnDialogClickListener(IOnDialogClickListener mIOnDialogClickListener) {
        this.mIOnDialogClickListener = mIOnDialogClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custmview_wheel_view);

        setCanceledOnTouchOutside(false);

        mCancel = findViewById(R.id.bottom_dialog_cancel);
        mSave = findViewById(R.id.bottom_dialog_save);
        mTtile = findViewById(R.id.bottom_dialog_title);
        mWheelView = findViewById(R.id.wheel_view_wv);

        mWheelView.setOffset(2);
        mWheelView.setItems(dataList);
        mWheelView.setSeletion(mSelectedPosition);
        mTtile.setText(mSelectedTitle);
        mWheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mSelectedContemt = item;
            }
        });

        mCancel.setOnClickListener(view -> dismiss());

        // Save does not dismiss the dialog. It only reports the current value, and it does nothing
        // when no listener is set or no value has been chosen.
        mSave.setOnClickListener(view -> {
            if (mIOnDialogClickListener != null) {
                if (mSelectedContemt != null) {
                    mIOnDialogClickListener.onSaveListener(mSelectedContemt);
                }
            }
        });

        WindowManager.LayoutParams lp;

        Window w = getWindow();

        lp = w.getAttributes();

        lp.gravity = Gravity.BOTTOM;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        w.setAttributes(lp);

    }

    public interface IOnDialogClickListener {
        void onSaveListener(String selectedContent);
    }
}
