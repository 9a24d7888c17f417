package com.pelvonor.chat.modules.invite;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pelvonor.chat.model.InviteLogList;
import com.pelvonor.chat.modules.invite.adapter.InviteTodayDetailAdapter;

import org.json.JSONObject;

import java.util.List;

/**
 * The invite income detail ("收益明细"): what the current user earned from the users they invited,
 * one row per entry of the inviter_log list, newest first, paged; pull to refresh, scroll to load
 * more.
 */
public class InviteTodayDetailFragment extends InviteListFragment {

    private final InviteTodayDetailAdapter mAdapter = new InviteTodayDetailAdapter();

    public InviteTodayDetailFragment() {
        super("inviter_log", "暂无收益明细");
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return mAdapter;
    }

    @Override
    protected boolean showRows(JSONObject response, boolean firstPage) {
        InviteLogList logList = JSON.parseObject(response.toString(), InviteLogList.class);
        List<InviteLogList.InviterLogBean> list = logList == null ? null : logList.getInviter_log();
        if (firstPage) {
            mAdapter.clear();
        }
        if (list == null || list.isEmpty()) {
            return false;
        }
        mAdapter.addAll(list);
        return true;
    }
}
