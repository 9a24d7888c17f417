package com.pelvonor.chat.customview.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.PrizeBean;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

/**
 * Shows the prizes a reward claim (a rank reward) brought: each prize's picture with its name and
 * count, and an OK button that closes the dialog.
 */
public class ReceiveRewardDialog extends Dialog {

    public ReceiveRewardDialog(Activity activity, List<PrizeBean> prize) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_receive_reward);
        setCanceledOnTouchOutside(true);
        LinearLayout listView = findViewById(R.id.receive_reward_list);
        if (prize != null) {
            for (PrizeBean bean : prize) {
                listView.addView(createPrizeView(activity, bean));
            }
        }
        findViewById(R.id.receive_reward_ok).setOnClickListener(v -> dismiss());
    }

    private LinearLayout createPrizeView(Activity activity, PrizeBean bean) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = OtherUtils.dpToPx(8);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(margin, 0, margin, 0);
        item.setLayoutParams(itemParams);

        SimpleDraweeView image = new SimpleDraweeView(activity);
        int size = OtherUtils.dpToPx(56);
        item.addView(image, new LinearLayout.LayoutParams(size, size));
        if (!TextUtils.isEmpty(bean.getFilename())) {
            image.setImageURI(OtherUtils.getFileUrl(bean.getFilename()));
        }

        TextView name = new TextView(activity);
        name.setTextSize(13);
        name.setTextColor(0xFF333333);
        name.setGravity(Gravity.CENTER);
        String text = bean.getName() == null ? "" : bean.getName();
        if (!TextUtils.isEmpty(bean.getNum())) {
            text += " x" + bean.getNum();
        }
        name.setText(text);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = OtherUtils.dpToPx(6);
        item.addView(name, nameParams);
        return item;
    }
}
