package com.tencent.qcloud.timchat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.base.BaseLazyLoadFragment;
import com.torvalia.qingshu.modules.index.ContactsChildAcitivity;
import com.torvalia.qingshu.modules.index.LoveMeAndMeLoveActivity;
import com.selrolix.recyclerview2.LoadStatus;
import com.selrolix.recyclerview2.RecyclerView2;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.adapter.LKConversationAdapter;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.model.LKConversation;
import com.pelvonor.chat.common.im.other.LKMessageSend;
import com.pelvonor.chat.common.im.presenter.LKConversationPresenter;
import com.pelvonor.chat.common.util.string.StringUtil;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.interfaces.IOnDbSaveListener;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Msg_top_ann;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 会话界面
 */
public class ConversationFragment extends BaseLazyLoadFragment implements View.OnClickListener {
    private final String TAG = "ConversationFragment";

    private ImageView loading;

    private View notifyBar;


    private TextView notifyBarText;
    private RecyclerView2 listView;
    private LKConversation conversationList = new LKConversation();

    private LKConversationAdapter adapter;
    private LKConversationPresenter presenter;
    private int isFree = -1;

    public static final int REQUEST_CODE_NOTICE = 101;

    private View view;

    private RelativeLayout conversation_loading_layout;
    private ImageView conversation_loading_image;
    private AnimationDrawable animationDrawable;

    public ConversationFragment() {
        // Required empty public constructor
        setTitle("消息");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findView();
        initTopNotice();
        notifyDataSetChanged();

        getNoticeUnreadCount();
    }

    private TextView tv_notice_unread_count;

    private void findView() {
        if (view == null)
            return;

        tv_notice_unread_count = view.findViewById(R.id.tv_notice_unread_count);
        view.findViewById(R.id.tv_sp).setOnClickListener(this);
        view.findViewById(R.id.tv_plp).setOnClickListener(this);
        view.findViewById(R.id.tv_lxr).setOnClickListener(this);
        view.findViewById(R.id.fl_tz).setOnClickListener(this);

        notifyBar = view.findViewById(R.id.status_notify_bar);
        notifyBarText = view.findViewById(R.id.status_desc_label);
        notifyBar.setVisibility(View.GONE);

        msg_top_notify = view.findViewById(R.id.msg_top_notify);
        msg_top_notify_title = view.findViewById(R.id.msg_top_notify_title);
        msg_top_notify_close_btn = view.findViewById(R.id.msg_top_notify_close_btn);

        msg_top_notify.setOnClickListener(this);
        msg_top_notify_close_btn.setOnClickListener(this);
    }

    private RelativeLayout msg_top_notify;
    private TextView msg_top_notify_title;
    private ImageView msg_top_notify_close_btn;
    private Msg_top_ann msg_top_ann;

    private void initTopNotice() {
        String url = ApiUtils.getApiUserInfo("msg_top_ann|user_setting");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                User user = JSON.parseObject(response.toString(), User.class);
                showTopNotice(user);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void showTopNotice(User user) {
        if (user == null || user.getMsg_top_ann() == null || user.getMsg_top_ann().getId() <= 0) {
            return;
        }

        msg_top_ann = user.getMsg_top_ann();

        int userId = PreferenceManager.getInstance().getUserId();
        PreferenceManager.getInstance().setMsgTopNotifyId(userId, user.getMsg_top_ann().getId());
        boolean isVisible = PreferenceManager.getInstance().getMsgTopNotifyVisibility(userId, PreferenceManager.getInstance().getMsgTopNotifyId(userId));
        if (isVisible) {
            msg_top_notify.setVisibility(View.VISIBLE);
            msg_top_notify_title.setText(user.getMsg_top_ann().getContent());
        }
    }

    private void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (adapter.getItemCount() == 0) {
                listView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA);
            } else
                listView.setLoadStatus(LoadStatus.STATUS_NORMAL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_conversation, container, false);
            conversation_loading_layout = view.findViewById(R.id.conversation_loading_layout);
            conversation_loading_image = view.findViewById(R.id.conversation_loading_image);
            listView = view.findViewById(R.id.recyclerView);
            if (conversationList.getChat_list() == null) {
                LKConversation.ChatListBean chat_list = new LKConversation.ChatListBean();
                chat_list.setList(new ArrayList<>());
                conversationList.setChat_list(chat_list);
            }
            adapter = new LKConversationAdapter(getActivity(), R.layout.item_conversation, conversationList.getChat_list().getList());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            listView.setLayoutManager(layoutManager);

            SimpleItemAnimator animator = (SimpleItemAnimator) listView.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
            animator.setChangeDuration(0);

            listView.setEnablePullToRefresh(false);
            listView.setEnableLoadMore(false);
            listView.setAdapter(adapter);
            listView.setOnLoadStatusChangedListener(status -> {
                if (status == LoadStatus.STATUS_REFRESHING) {
                    getMoreChatMessage();
                }
                return null;
            });

            adapter.setOnItemClickListener(new LKConversationAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    enterChatActivity(position);
                }

                @Override
                public void onItemLongClick(int position) {
                    menuItemSelected(position);
                }
            });
        }
        presenter = new LKConversationPresenter(this);
        if (ChatRepository.getInstance().isLoadingData()) {  //判断是否在加载数据
            initView();
            updateUnread();
            conversation_loading_layout.setVisibility(View.GONE);
        } else {
            conversation_loading_layout.setVisibility(View.VISIBLE);
            conversation_loading_image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.loading_img_anim));
            animationDrawable = (AnimationDrawable) conversation_loading_image.getDrawable();
            animationDrawable.start();

        }
        getMoreChatMessage();
        return view;
    }

    private boolean isLoadNoticeUnreadCount = false;

    private void getNoticeUnreadCount() {
        if (isLoadNoticeUnreadCount)
            return;

        isLoadNoticeUnreadCount = true;
        String url = ApiUtils.getApiUserInfo("new_notice_count");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                User user = JSON.parseObject(response.toString(), User.class);
                String new_notice_count = user.getNew_notice_count();
                PreferenceManager.getInstance().setNoticeUnreadCount(Integer.valueOf(new_notice_count));
                updateNoticeUnreadCount();
            }

            isLoadNoticeUnreadCount = false;
        }, error -> {
            isLoadNoticeUnreadCount = false;
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * 未读数
     **/
    public void updateNoticeUnreadCount() {
        int unreadCount = PreferenceManager.getInstance().getNoticeUnreadCount();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity)
            ((MainActivity) activity).updateNoticeUnreadCount();
        if (tv_notice_unread_count != null) {
            if (unreadCount > 0) {
                String str = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
                tv_notice_unread_count.setText(str);
                tv_notice_unread_count.setVisibility(View.VISIBLE);
            } else
                tv_notice_unread_count.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceManager.getInstance().getUserId() == 9999) {
            LKMessageSend.getInstance().updateChatMessage(getActivity());
        }
        getNoticeUnreadCount();
    }

    public void initView() {
        if (conversationList == null || conversationList.getChat_list() == null || conversationList.getChat_list().getList() == null) {
            return;
        }
        conversationList.getChat_list().getList().clear();
        List<LKChatMessage> chatMessageList = ChatRepository.getInstance().getChatMesageListByOrder(500); //按顺序取出会话列表
        if (!chatMessageList.isEmpty()) {
            conversationList.getChat_list().getList().addAll(chatMessageList);
        }
        notifyDataSetChanged();
    }

    /**
     * 更新会话列表里的会话
     *
     * @param lkChatMessage
     */
    public void updateMessage(LKChatMessage lkChatMessage) {
        if (lkChatMessage == null) {
            return;
        }
        boolean isContained = false;
        for (LKChatMessage chatMessage : conversationList.getChat_list().getList()) {
            if (chatMessage.getUid() == lkChatMessage.getUid()) {
                updateNewMessage(lkChatMessage, chatMessage);
                isContained = true;
                break;
            }
        }
        if (!isContained) {
            addNewMessage(lkChatMessage);
        }
    }

    /**
     * 查看消息后更新信息
     */
    public void updateMessageInfo(String[] array) {
        if (array == null || array.length <= 2) {
            return;
        }
        for (int i = 0; i < conversationList.getChat_list().getList().size(); i++) {
            if (conversationList.getChat_list().getList().get(i).getUid() == Long.parseLong(array[0])) {
                if (array[1].equals("avator")) {
                    conversationList.getChat_list().getList().get(i).setAvatar(array[2]);
                } else if (array[1].equals("nickname")) {
                    conversationList.getChat_list().getList().get(i).setNickname(array[2]);
                } else if (array[1].equals("unread")) {
                    conversationList.getChat_list().getList().get(i).setUnreads(0);
                    updateUnread();
                } else if (array[1].equals("remove")) {
                    conversationList.getChat_list().getList().get(i).setLast_time(0);
                    conversationList.getChat_list().getList().get(i).getLast_msg().setContent("");
                    conversationList.getChat_list().getList().get(i).setUnreads(0);
                    updateUnread();
                } else if (array[1].equals("draft")) {
                    if (!StringUtil.isEmpty(array[2])) {
                        conversationList.getChat_list().getList().get(i).getLast_msg().setDraft(array[2]);
                    } else {
                        conversationList.getChat_list().getList().get(i).getLast_msg().setDraft(null);
                        String last_msg = ChatRepository.getInstance().getChatMessageLastMessage(Long.parseLong(array[0]));
                        conversationList.getChat_list().getList().get(i).getLast_msg().setContent(last_msg);
                    }

                }
                adapter.notifyItemChanged(i);
                break;

            }
        }
    }

    /**
     * 添加新会话
     *
     * @param userInfo
     */
    private void addNewMessage(LKChatMessage userInfo) {
        if (userInfo == null) {
            return;
        }
        if (!userInfo.isCan_sort() && userInfo.getSort() == 9999999) {  //9999999 放在首位
            conversationList.getChat_list().getList().add(0, userInfo);
            adapter.notifyItemChanged(0);
            return;
        }
        if (!userInfo.isCan_sort() && userInfo.getSort() == 9999998) {  //9999998 不加入列表
            return;
        }
        // 插入到第一个未置顶的会话之前
        int addPosition = 0;
        Iterator<LKChatMessage> iterator = conversationList.getChat_list().getList().iterator();
        while (iterator.hasNext() && iterator.next().getSort() != 0) {
            addPosition++;
        }
        conversationList.getChat_list().getList().add(addPosition, userInfo);
        notifyDataSetChanged();
    }

    /**
     * 当有新聊天信息时更新会话列表
     *
     * @param lkChatMessage
     * @param existingMessage
     */
    private void updateNewMessage(LKChatMessage lkChatMessage, LKChatMessage existingMessage) {
        long updated_at_old = existingMessage.getUpdated_at();
        existingMessage.setUnreads(lkChatMessage.getUnreads());
        existingMessage.getLast_msg().setContent(lkChatMessage.getLast_msg().getContent());
        existingMessage.setLast_time(lkChatMessage.getLast_time());
        existingMessage.setUpdated_at(lkChatMessage.getUpdated_at());

        ChatRepository.getInstance().updateChatMessageById(existingMessage, -1, new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {         //时间戳没有变新时不改变会话列表当中数据的排序
                if (existingMessage.getUpdated_at() <= updated_at_old) {
                    return;

                }
                for (int i = 0; i < conversationList.getChat_list().getList().size(); i++) {  //删除之前的数据
                    if (existingMessage.getUid() == conversationList.getChat_list().getList().get(i).getUid()) {
                        conversationList.getChat_list().getList().remove(i);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
                if (conversationList.getChat_list().getList().size() == 0) {
                    conversationList.getChat_list().getList().add(existingMessage);
                    notifyDataSetChanged();
                    return;
                }

                if (existingMessage.getSort() > 0) {
                    if (existingMessage.isCan_sort()) {     //置顶
                        if (conversationList.getChat_list().getList().size() > 0) {
                            if (!conversationList.getChat_list().getList().get(0).isCan_sort()) {
                                conversationList.getChat_list().getList().add(1, existingMessage);
                                notifyDataSetChanged();
                            } else {
                                conversationList.getChat_list().getList().add(0, existingMessage);
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        conversationList.getChat_list().getList().add(0, existingMessage);
                        notifyDataSetChanged();
                    }
                } else {
                    for (int j = 0; j < conversationList.getChat_list().getList().size(); j++) {
                        if (conversationList.getChat_list().getList().get(j).getSort() == 0) {
                            conversationList.getChat_list().getList().add(j, existingMessage);
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    conversationList.getChat_list().getList().add(existingMessage);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void savFail() {

            }
        });

    }

    /**
     * 清空所有会话
     */
    public void clearAllConversation() {
        PopConfirmView.getInstance().setText(getContext().getString(R.string.clear_confirm)).
                setTitle(getContext().getString(R.string.clear_title)).setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversationList == null) {
                    return;
                }
                presenter.removeALLMessage(getActivity());
            }
        }).show(getContext());

    }

    /**
     * 长按会话里的item移除聊天记录，只是清除当前聊天页面的那个用户的聊天记录
     *
     * @param uid
     */
    public void removeMessage(final long uid) {
        if (conversationList.getChat_list() == null || conversationList.getChat_list().getList().size() == 0) {
            return;
        }

        ChatRepository.getInstance().delChatMessageById(uid, new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {
                updateUnread();
                initView();
            }

            @Override
            public void savFail() {
                ToastUtils.getInstance().showToast(getActivity(), "删除失败，请稍后再试");
                Log.e(TAG, "  removeMessage delChatMessageById savFail");
            }
        });
        ChatRepository.getInstance().delMessage(uid, new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {
                updateUnread();
                initView();
            }

            @Override
            public void savFail() {
                ToastUtils.getInstance().showToast(getActivity(), "删除失败，请稍后再试");
                Log.e(TAG, "  removeMessage delMessage savFail");
            }
        });

    }

    /**
     * 清空所有会话
     */
    public void removeALLMessage() {
        if (conversationList.getChat_list().getList().size() == 0) {
            return;
        }
        ChatRepository.getInstance().delAllChatMessage(new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {
                updateUnread();
                initView();
            }

            @Override
            public void savFail() {
                ToastUtils.getInstance().showToast(getActivity(), "删除失败，请稍后再试");
                Log.e(TAG, "  removeALLMessage delAllChatMessage savFail");
            }
        });
        ChatRepository.getInstance().delAllMessage(new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {
            }

            @Override
            public void savFail() {
                Log.e(TAG, "  removeALLMessage delAllMessage savFail");
            }
        });

    }

    /**
     * 根据收到的信息更新底部导航栏的未读信息数
     */
    private void updateUnread() {

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMsgUnread(hasUnreadMessage());
        }
    }

    /**
     * 检测未读数
     */
    private int hasUnreadMessage() {
        int amount = 0;
        for (LKChatMessage conversation : conversationList.getChat_list().getList()) {
        }

        List<com.pelvonor.chat.db.models.LKChatMessage> list = ChatRepository.getInstance().getChatMesageListByUnread();
        if (list != null) {
            for (com.pelvonor.chat.db.models.LKChatMessage message : list) {
                amount += message.getUnreads();
            }
        }
        return amount;
    }

    /**
     * 进入聊天页面
     *
     * @param position
     */

    private void enterChatActivity(int position) {
        if (conversationList.getChat_list().getList() == null || conversationList.getChat_list().getList().size() == 0) {
            return;
        }
        LKChatMessage lkChatMessage = conversationList.getChat_list().getList().get(position);
        if ("-3".equals(lkChatMessage.getChat_type())) {
            LoveMeAndMeLoveActivity.Companion.to(getContext());
        } else if (lkChatMessage.getChat_type().equals("friend_apply")) {
            String text_id = lkChatMessage.getChat_text_id();
            String from = lkChatMessage.getTo_uid();
            ContactsChildAcitivity.Companion.to(getActivity(), 1, text_id, from);
        } else {
            ChatActivity.navToChat(getActivity(), String.valueOf(lkChatMessage.getUid()), lkChatMessage.getNickname(), lkChatMessage.getAvatar());
        }
    }

    /**
     * 长按菜单
     *
     * @param position
     */
    private void menuItemSelected(final int position) {
        if (conversationList.getChat_list().getList() == null || conversationList.getChat_list().getList().size() == 0) {
            return;
        }

        final LKChatMessage lkChatMessage = conversationList.getChat_list().getList().get(position);
        if (!lkChatMessage.isCan_sort()) {
            return;
        }

        PopMenuView menuView = PopMenuView.getInstance();
        menuView.addMenu(lkChatMessage.getSort() == 0 ? getActivity().getString(R.string.conversation_top) : getActivity().getString(R.string.conversation_top_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.setChatSort(getActivity(), lkChatMessage.getSort() == 0 ? 1 : 0, lkChatMessage.getUid(), lkChatMessage);
                }

            }
        });
        menuView.addMenu(getActivity().getString(R.string.conversation_del), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.removeMessage(getActivity(), lkChatMessage.getUid());
                }
            }
        });
        menuView.show(getActivity());
    }

    private void save(final String key, final boolean value) {
        String url = ApiUtils.getApiUserSettingCreate("&key=" + key + "&value=" + (value ? "1" : "0"));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    MySingleton.showErrorCode(getContext(), response);
                    isFree = value ? 1 : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.getInstance().showToast(getActivity(), getActivity().getResources().getString(R.string.chat_status_error));
                }
            }
        }, error -> {
            ToastUtils.getInstance().showToast(getActivity(), getActivity().getResources().getString(R.string.chat_status_error));
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }


    private void getMoreChatMessage() {
        if (conversationList.getChat_list() == null || conversationList.getChat_list().getList() == null || conversationList.getChat_list().getList().size() == 0) {
            listView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA);
            return;
        }
        List<LKChatMessage> lkChatMessages = conversationList.getChat_list().getList();
        long updated_at = lkChatMessages.get(lkChatMessages.size() - 1).getUpdated_at();

        List<LKChatMessage> chatMessageList = ChatRepository.getInstance().getChatListByTimeOrder(updated_at, 500); //按时间顺序取出后续的会话
        if (!chatMessageList.isEmpty() && chatMessageList.size() != 0) {
            int oldSize = conversationList.getChat_list().getList().size();
            for (LKChatMessage chatMessage : chatMessageList) {
                if (!conversationList.getChat_list().getList().contains(chatMessage)) {
                    conversationList.getChat_list().getList().add(chatMessage);
                }
            }
            if (oldSize != conversationList.getChat_list().getList().size()) {
                notifyDataSetChanged();
                updateUnread();
            }
        }
        listView.setLoadStatus(LoadStatus.STATUS_NORMAL);
    }

    public void loadFinish() {
        if (conversation_loading_image.getDrawable() != null) {
            ((AnimationDrawable) conversation_loading_image.getDrawable()).stop();
        }
        conversation_loading_layout.setVisibility(View.GONE);
        initView();
        updateUnread();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.stop();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_top_notify:
                MyWebView.getInstance().setTitle(msg_top_ann.getContent()).setUrl(msg_top_ann.getType_id()).show(getActivity());
                break;
            case R.id.msg_top_notify_close_btn:
                int userId = PreferenceManager.getInstance().getUserId();
                PreferenceManager.getInstance().setMsgTopNotifyVisibility(userId, PreferenceManager.getInstance().getMsgTopNotifyId(userId), false);
                msg_top_notify.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_NOTICE && resultCode == Activity.RESULT_OK) {
            getNoticeUnreadCount();
        }
    }
}
