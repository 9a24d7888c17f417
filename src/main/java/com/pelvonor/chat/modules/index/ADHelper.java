/*
 * Builds an auto-paging image banner from a list of ads, and turns a tap on an ad into in-app
 * navigation chosen by the ad's action string. The one-argument-context getBanner makes a banner
 * that fills the width and wraps its height, then hands it to the other overload. That overload
 * sets the page holders, the indicator dots and a click listener. The listener maps the tapped
 * page's position to the ad at the same position and passes that ad's custom data to setClick.
 * setClick compares the action, ignoring case, against a fixed set of strings; a null or unknown
 * action does nothing.
 */
package com.pelvonor.chat.modules.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.modules.me.TradeUnionActivity;
import com.torvalia.qingshu.modules.me.TradeUnionGetActivity;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.Ad_list;
import com.torvalia.qingshu.util.RoomInUtil;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.AuthNameActivity2;
import com.torvalia.qingshu.modules.me.EditInformationActivity;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.activities.RoomTaskActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;

public class ADHelper {
    private static ADHelper _instance;

    /**
     * Lazily creates the shared instance on the first call; every later call returns that same
     * object.
     */
    public static ADHelper getInstance() {
        if (_instance == null)
            _instance = new ADHelper();
        return _instance;
    }

    /**
     * Always returns the newly created banner. If any list or the context is null, the other
     * overload returns null, that result is ignored, and the banner comes back with no pages set.
     */
    public ConvenientBanner getBanner(Context context, ArrayList<Ad_list.AdListBean> adListBeens, ArrayList<String> listImageUrl) {
        ConvenientBanner cb = new ConvenientBanner(context);
        cb.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        getBanner(cb, context, adListBeens, listImageUrl);
        return cb;
    }

    public ConvenientBanner getBanner(ConvenientBanner cb, Context context, ArrayList<Ad_list.AdListBean> adListBeens, ArrayList<String> listImageUrl) {
        // Leaves cb untouched and returns null when any input is missing, so callers of this
        // overload must check for null.
        if (cb == null || context == null || adListBeens == null || listImageUrl == null)
            return null;
        // Each page gets a fresh LocalImageHolderView, which is fed the entries of listImageUrl.
        CBViewHolderCreator holderCreator = new CBViewHolderCreator<LocalImageHolderView>() {
            @Override
            public LocalImageHolderView createHolder() {
                return new LocalImageHolderView();
            }
        };
        OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The page position is used directly as an index into adListBeens, so both lists
                // must be in the same order and at least as long. For example, tapping the third
                // image (index 2) runs the action of adListBeens.get(2).
                setClick(context, adListBeens.get(index).getCustom());
            }
        };
        // The indicator array gives the dot for an unselected page first and the dot for the
        // focused page second; the dots sit aligned to the parent's right edge.
        cb.setPages(holderCreator, listImageUrl).setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT).setOnItemClickListener(onItemClickListener);
        return cb;
    }

    /**
     * custom must be non-null. Because matching ignores case, "URL" and "url" take the same
     * branch. Branches that read params skip themselves when params is null.
     */
    public void setClick(Context context, Ad_list.AdListBean.CustomBean custom) {
        String action = custom.getAction();
        Ad_list.AdListBean.CustomBean.ParamsBean params = custom.getParams();
        if (action == null)
            return;
        if (action.equalsIgnoreCase("url")) {
            if (params != null && params.getLink() != null) {
                // Opens only when a link is present; the title is passed through even if it is
                // null.
                MyWebView.getInstance().setTitle(params.getTitle()).setUrl(params.getLink()).show(context);
            }
        } else if (action.equalsIgnoreCase("pay")) {
            Intent intent = new Intent(context, RechargeActivity.class);
            // Tags the recharge screen with the VIDEO_LIST_ACTIVITY entry point value under the
            // "from" extra.
            intent.putExtra("from", CreateInType.VIDEO_LIST_ACTIVITY.getValue());
            context.startActivity(intent);
        } else if (action.equalsIgnoreCase("update")) {
            // The loading popup appears before the manual check starts. The next line casts the
            // context, so this action needs an Activity context.
            PopLoading.getInstance().setText(context.getString(R.string.check_tips)).show(context);
            CheckUpdateVersionHelper.checkUpdateManual((Activity) context);
        } else if (action.equalsIgnoreCase("kf")) {
            OtherUtils.openQQ(context, UserHelper.getInstance().getUser().getStaff_uid());
        } else if (action.equalsIgnoreCase("user/homepage")) {
            if (params != null && params.getId() != null) {
                Intent intent = new Intent(context, HomepageActivity.class);
                // The id is sent as an Integer extra under "uid".
                intent.putExtra("uid", Integer.valueOf(params.getId()));
                context.startActivity(intent);
            }
        } else if (action.equalsIgnoreCase("live/room")) {
            if (params != null && params.getId() != null) {
                RoomInUtil.INSTANCE.roomIn(context, params.getId());
            }
        } else if (action.equalsIgnoreCase("withdraw")) {
            context.startActivity(new Intent(context, ExchargeActivity.class));
        } else if (action.equalsIgnoreCase("user/profile/edit")) {
            context.startActivity(new Intent(context, EditInformationActivity.class));
        } else if (action.equalsIgnoreCase("user/auth/card")) {
            context.startActivity(new Intent(context, AuthNameActivity2.class));
        } else if (action.equalsIgnoreCase("tips")) {
            // The dialog gets the params' title and link as they are, even if either is null.
            if (params != null) {
                PKHelpDialog helpDialog = new PKHelpDialog(context);
                helpDialog.show(params.getTitle(), params.getLink());
            }
        } else if (action.equalsIgnoreCase("length_task")) {
            // Opens the room task screen with "index" set to 1.
            context.startActivity(new Intent(context, RoomTaskActivity.class).putExtra("index", 1));
        } else if (action.equalsIgnoreCase("trade_union_promote")) {
            context.startActivity(new Intent(context, TradeUnionGetActivity.class));
        } else if (action.equalsIgnoreCase("trade_union")) {
            context.startActivity(new Intent(context, TradeUnionActivity.class));
        }
    }

}
