package com.pelvonor.chat.modules.invite;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pelvonor.chat.model.InviteUserList;
import com.pelvonor.chat.modules.invite.adapter.InviteUserAdapter;

import org.json.JSONObject;

import java.util.List;

/**
 * The invite list ("邀请列表"): the users the current user has invited (the inviter_user list),
 * paged; pull to refresh, scroll to load more. A row opens the user's homepage.
 */
public class InviteUserFragment extends InviteListFragment {

    private final InviteUserAdapter mAdapter = new InviteUserAdapter();

    public InviteUserFragment() {
        super("inviter_user", "还没有邀请的好友");
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return mAdapter;
    }

    @Override
    protected boolean showRows(JSONObject response, boolean firstPage) {
        InviteUserList userList = JSON.parseObject(response.toString(), InviteUserList.class);
        List<InviteUserList.InviterUserBean> list = userList == null ? null : userList.getInviter_user();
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
