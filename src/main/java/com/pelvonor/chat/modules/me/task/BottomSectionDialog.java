/*
 * Shows a two-wheel range picker at the bottom of the screen, where the second wheel's choices
 * depend on the first. The full constructor splits a start至end string into the two starting
 * values. onCreate fills both wheels from separate copies of the same list and preselects those
 * values. Picking on the first wheel rebuilds the second wheel's list, and picking on either wheel
 * updates firstItem or secondItem. Save passes both values to the listener unless the pair is a
 * set start with a 不限 end.
 */
package com.pelvonor.chat.modules.me.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonor.chat.R;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BottomSectionDialog extends Dialog {

    private IOnDialogClickListener mIOnDialogClickListener;
    private Context mContext;
    private WheelView<String> mSecondWheel;
    private TextView mCancel;
    private TextView mSave;
    private TextView mTtile;
    private String firstItem;
    private String secondItem;
    private WheelView<String> mFirstWheel;
    private int firstPostion;
    private int type;
    private String mSelectedTitle;
    private HashMap<String, List<String>> map;
    private List<String> firstDataList = new ArrayList<>();
    private List<String> secondDataList = new ArrayList<>();

    public BottomSectionDialog(Context context) {
        super(context);
        mContext = context;
    }

    public BottomSectionDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    public BottomSectionDialog(Context context, int themeResId, List<String> dataList, String selectedTime, String selectedTitle) {
        super(context, themeResId);
        mContext = context;
        firstDataList.addAll(dataList);
        secondDataList.addAll(dataList);
        // Splitting on 至 turns "A至B" into firstItem A and secondItem B, and a lone "A" into A and
        // 不限. firstItem is still null at the second test, so any one-part string takes that
        // branch. Only a string made solely of 至 separators splits to nothing and yields 不限 for
        // both. selectedTime must not be null.
        String[] split = selectedTime.split("至");
        if (split.length > 1) {
            firstItem = split[0];
            secondItem = split[1];
        } else if (split.length > 0 && TextUtils.isEmpty(firstItem)) {
            firstItem = split[0];
            secondItem = "不限";

        } else {
            firstItem = "不限";
            secondItem = "不限";
        }
        this.mSelectedTitle = selectedTitle;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must precede setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custmview_double_wheel_view);

        setCanceledOnTouchOutside(false);

        initView();

        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();

        style.textSize = 14;
        style.selectedTextSize = 16;
        style.textColor = mContext.getResources().getColor(R.color.gray_c);
        style.selectedTextColor = mContext.getResources().getColor(R.color.pink_1);
        style.holoBorderColor = mContext.getResources().getColor(R.color.gray_c);
        mFirstWheel.setStyle(style);
        mFirstWheel.setWheelAdapter(new ArrayWheelAdapter(mContext));
        // The selection is set before the data. indexOf returns -1 when firstItem is not in the
        // list. The second wheel is set the same way with secondItem.
        mFirstWheel.setSelection(firstDataList.indexOf(firstItem));
        mFirstWheel.setWheelData(firstDataList);
        mFirstWheel.setWheelSize(3);


        mSecondWheel.setWheelAdapter(new ArrayWheelAdapter(mContext));
        mSecondWheel.setSelection(secondDataList.indexOf(secondItem));
        mSecondWheel.setWheelSize(3);
        mSecondWheel.setStyle(style);
        mSecondWheel.setWheelData(secondDataList);

        mFirstWheel.setOnWheelItemSelectedListener((position, o) -> {
            firstItem = o;
            secondDataList.clear();
            firstPostion = position;
            // Position 0 is treated as the 不限 entry, so the second wheel is cut down to just 不限.
            // Any other pick keeps the first list from the picked item to the end, so the end
            // cannot come before the start. For example, with [不限, 1, 2, 3], picking 2 leaves [2,
            // 3].
            if (firstPostion == 0) {
                //选了不限只能启用不限
                secondDataList.add("不限");
            } else {
                int index = firstDataList.indexOf(o);
                for (; index < firstDataList.size(); index++) {
                    secondDataList.add(firstDataList.get(index));
                }
            }
            // The second wheel is reloaded from the top after each first-wheel pick. secondItem
            // keeps its previous value until the second wheel reports a selection.
            mSecondWheel.resetDataFromTop(secondDataList);
        });
        mSecondWheel.setOnWheelItemSelectedListener((position, o) -> {
            secondItem = o;
        });

        initWindow();

    }

    private void initWindow() {
        WindowManager.LayoutParams lp;

        Window w = getWindow();

        lp = w.getAttributes();

        lp.gravity = Gravity.BOTTOM;

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        w.setAttributes(lp);
    }

    private void initView() {
        mCancel = findViewById(R.id.bottom_dialog_cancel);
        mSave = findViewById(R.id.bottom_dialog_save);
        mTtile = findViewById(R.id.bottom_dialog_title);
        mFirstWheel = findViewById(R.id.wheel_view_wv_first);
        mSecondWheel = findViewById(R.id.wheel_view_wv_second);
        mTtile.setText(mSelectedTitle);
        mCancel.setOnClickListener(view -> dismiss());
        mSave.setOnClickListener(view -> {
                    // A set start paired with a 不限 end is blocked here: a toast is shown and the
                    // dialog stays open. A 不限 start with any end, or two set values, go to the
                    // listener, and this handler never dismisses the dialog.
                    if (!"不限".equals(firstItem) && "不限".equals(secondItem)) {
                        Toast.makeText(mContext, "数据初始化中，请稍后", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mIOnDialogClickListener != null) {
                        mIOnDialogClickListener.onSaveListener(firstItem, secondItem);
                    }
                }
        );
    }

    public void setOnDialogClickListener(IOnDialogClickListener mIOnDialogClickListener) {
        this.mIOnDialogClickListener = mIOnDialogClickListener;
    }

    public interface IOnDialogClickListener {
        void onSaveListener(String firstItem, String secondItem);
    }
}
