package com.tencent.qcloud.timchat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.emoji.EmoticonPickerView;
import com.pelvonor.chat.common.emoji.NewEmotionPickerView;
import com.pelvonor.chat.common.im.IInterface.LKCallBack;
import com.pelvonor.chat.common.im.IInterface.LKChatView;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.common.im.model.ApplyFriendMessage;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.model.LKCustomAVChatMessage;
import com.pelvonor.chat.common.im.model.LKCustomArtificialMessage;
import com.pelvonor.chat.common.im.model.LKCustomFAQMessage;
import com.pelvonor.chat.common.im.model.LKCustomGifFaceMessage;
import com.pelvonor.chat.common.im.model.LKCustomGiftMessage;
import com.pelvonor.chat.common.im.model.LKCustomMessage;
import com.pelvonor.chat.common.im.model.LKCustomNoticeMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivatePhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivateVideoMessage;
import com.pelvonor.chat.common.im.model.LKCustomStaffPhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomSystemMessage;
import com.pelvonor.chat.common.im.model.LKCustomTextMessage;
import com.pelvonor.chat.common.im.model.LKCustomTipMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.model.LKVoiceMessage;
import com.pelvonor.chat.common.im.model.Message;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.common.im.other.LkMessageUtil;
import com.pelvonor.chat.common.im.presenter.LKChatPresenter;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.avchat.GiftPopwindow;
import com.pelvonor.chat.modules.avchat.manager.AVChatController;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.modules.avchat.manager.AVChatHelper;
import com.pelvonor.chat.CreateInType;
import com.torvalia.qingshu.modules.room.BlindDateInviteDialog;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.me.PhotoListActivity;
import com.pelvonor.chat.modules.me.VideoListActivity;
import com.pelvonor.chat.task.AliOSS;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.model.NoticeText;
import com.pelvonor.chat.customview.ClickableMovementMethod;
import com.tencent.qcloud.timchat.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The one-to-one chat screen: the messages with one other user (the conversation "identify",
 * that user's uid) and an input bar to send text.
 * <p>
 * Opened with {@link #navToChat(Context, String)} or
 * {@link #navToChat(Context, String, String, String)}; the extras are "identify", "nickname" and
 * "avatar" (the other user's name and avatar for the title and the rows; without them the stored
 * conversation or the messages supply them).
 * <p>
 * The messages come through {@link LKChatPresenter}: first the stored ones, then the ones the
 * server has beyond them, then every new message of this conversation as it arrives (the
 * presenter watches {@link LKMessageEvent}). Scrolling to the top loads older history. The list
 * is kept in time order, each message once (by its message id or server chat_text_id).
 * <p>
 * Text is sent as a paid chat message ({@code coin/text}, content
 * {@code {"type":"text","content":...}}), the same route the presenter sends voice messages on:
 * the message shows at once as being sent, and is then stored as sent or failed. In the
 * customer-service conversation ({@value #CUSTOMER_SERVICE_UID}) text goes to the service's
 * automatic answer instead ({@link LKChatPresenter#getAutoAnswer(String, Long)}). While typing,
 * a typing notice goes to the other user at most every {@value #TYPING_NOTICE_INTERVAL_MS} ms,
 * and the other user's notice shows in the title for a while.
 * <p>
 * The rows show each message as text: its content, or for pictures, gifts, voice and the like
 * their short summary. Besides text (with emoji from the emoji panel), the input bar records a
 * voice message while "按住说话" is held (sent by the presenter, the file uploaded after), and the
 * "more" menu sends a gift (the gift panel, GiftPopwindow: gift-log/create, which the server
 * turns into a gift message to both users), a picture from the phone (uploaded, then sent as
 * type picture), or an own private photo or video (picked in PhotoListActivity /
 * VideoListActivity) on the same route, and starts a video or voice call (AVChatController) or
 * invites the other user to a blind date; in the customer-service conversation it hands over to a
 * staff member instead of the calls. The background of {@link LKChatView} is not offered here yet.
 */
public class ChatActivity extends BaseActivity implements LKChatView {

    private static final String TAG = "ChatActivity";

    private static final String EXTRA_IDENTIFY = "identify";
    private static final String EXTRA_NICKNAME = "nickname";
    private static final String EXTRA_AVATAR = "avatar";

    /**
     * The conversation with the customer-service bot.
     */
    private static final long CUSTOMER_SERVICE_UID = 9999;

    /**
     * A time line is shown above a message that comes this long after the one before it.
     */
    private static final long TIME_LINE_GAP_MS = 5 * 60 * 1000;

    private static final long TYPING_NOTICE_INTERVAL_MS = 5000;
    private static final long TYPING_SHOWN_MS = 5000;

    /**
     * The send answer's error code for "no network".
     */
    private static final int ERROR_CODE_NO_NETWORK = 4;

    private static final int REQUEST_PRIVATE_PHOTO = 111;
    private static final int REQUEST_PRIVATE_VIDEO = 112;

    /**
     * A voice message shorter than this (seconds) is not sent.
     */
    private static final long VOICE_MIN_SECONDS = 1;

    private String identify;
    private long uid;
    private String nickname;
    private String avatar;

    private LKChatPresenter presenter;

    /**
     * The shown messages, oldest first.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;

    /**
     * Whether scrolling to the top may load older history; false while a page is being loaded
     * and after the history has run out.
     */
    private boolean isLoadMore = true;
    /**
     * True from asking for older history until a page arrives; the list then keeps its place.
     */
    private boolean loadingMore;

    /**
     * Index of the chosen gift number in the gift panel's number list.
     */
    private int mGitNumber;

    private long lastTypingNoticeAt;
    private boolean typingShown;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideTyping = () -> {
        typingShown = false;
        updateTitle();
    };

    private TextView titleView;
    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private EditText inputView;
    private TextView sendButton;
    private EmoticonPickerView emoticonPicker;
    private GiftPopwindow giftPopwindow;

    private MediaRecorder recorder;
    private File voiceFile;
    private long voiceStartedAt;

    public static void navToChat(Context context, String identify) {
        navToChat(context, identify, null, null);
    }

    /**
     * Opens the chat with the user identify (a uid), showing nickname and avatar for that user.
     * Without an id nothing opens.
     */
    public static void navToChat(Context context, String identify, String nickname, String avatar) {
        if (context == null || TextUtils.isEmpty(identify)) {
            return;
        }
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_IDENTIFY, identify);
        if (nickname != null) {
            intent.putExtra(EXTRA_NICKNAME, nickname);
        }
        if (avatar != null) {
            intent.putExtra(EXTRA_AVATAR, avatar);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        initViews();
        if (!readIntent(getIntent())) {
            finish();
            return;
        }
        openConversation();
    }

    /**
     * A chat opened again (CLEAR_TOP | SINGLE_TOP) for another user switches to that user.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newIdentify = intent == null ? null : intent.getStringExtra(EXTRA_IDENTIFY);
        if (TextUtils.isEmpty(newIdentify) || newIdentify.equals(identify)) {
            return;
        }
        String oldIdentify = identify;
        long oldUid = uid;
        String oldNickname = nickname;
        String oldAvatar = avatar;
        if (!readIntent(intent)) {
            identify = oldIdentify;
            uid = oldUid;
            nickname = oldNickname;
            avatar = oldAvatar;
            return;
        }
        setIntent(intent);
        closeConversation();
        inputView.setText("");
        openConversation();
    }

    @Override
    protected void onDestroy() {
        cancelSendVoice();
        if (giftPopwindow != null) {
            giftPopwindow.dismiss();
            giftPopwindow.dismissLocalMsg();
        }
        closeConversation();
        super.onDestroy();
    }

    private void initViews() {
        titleView = findViewById(R.id.chat_title);
        findViewById(R.id.chat_back).setOnClickListener(v -> finish());

        listView = findViewById(R.id.chat_message_list);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadMore();
                }
            }

            /**
             * A drag at the top also loads, for a list too short to scroll.
             */
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !recyclerView.canScrollVertically(-1)) {
                    loadMore();
                }
            }
        });

        inputView = findViewById(R.id.chat_input);
        sendButton = findViewById(R.id.chat_send);
        sendButton.setOnClickListener(v -> sendText());
        inputView.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEND || enter) {
                sendText();
                return true;
            }
            return false;
        });
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.toString().trim().length() > 0;
                sendButton.setEnabled(hasText);
                sendButton.setAlpha(hasText ? 1f : 0.5f);
                if (hasText) {
                    sendTypingNotice();
                }
            }
        });
        sendButton.setAlpha(0.5f);
        findViewById(R.id.chat_voice).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startSendVoice();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                endSendVoice();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                cancelSendVoice();
            }
            return true;
        });
        emoticonPicker = findViewById(R.id.chat_emoticon_picker);
        findViewById(R.id.chat_emoji).setOnClickListener(v -> {
            boolean show = emoticonPicker.getVisibility() != View.VISIBLE;
            emoticonPicker.setVisibility(show ? View.VISIBLE : View.GONE);
            emoticonPicker.show(show ? new com.pelvonor.chat.common.emoji.IEmoticonSelectedListener() {
                @Override
                public void onEmojiSelected(String key) {
                    if (NewEmotionPickerView.KEY_DEL.equals(key)) {
                        inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } else {
                        inputView.getText().replace(Math.max(0, inputView.getSelectionStart()), Math.max(0, inputView.getSelectionEnd()), key);
                    }
                }

                @Override
                public void onStickerSelected(String categoryName, String stickerName) {
                }
            } : null);
        });
        findViewById(R.id.chat_more).setOnClickListener(v -> (uid == CUSTOMER_SERVICE_UID
                ? PopMenuView.getInstance().addMenu("人工客服", item -> sendHelp())
                : PopMenuView.getInstance().addMenu("视频通话", item -> sendAVChatVideo())
                        .addMenu("语音通话", item -> sendAVChatVoice())
                        .addMenu("邀请相亲", item -> inviteBlindDate()))
                .addMenu("发送礼物", item -> sendGift())
                .addMenu("发送图片", item -> sendPhotoMessage())
                .addMenu("发送私照", item -> sendPrivatePhoto())
                .addMenu("发送视频", item -> sendPrivateVideo())
                .addMenu(getString(R.string.cancel), item -> {
                })
                .show(this));
    }

    /**
     * The own private photo or video picked (its id first in "ids") goes to the other user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int[] ids = data == null ? null : data.getIntArrayExtra("ids");
        if (resultCode != RESULT_OK || ids == null || ids.length == 0 || ids[0] <= 0) {
            return;
        }
        boolean photo = requestCode == REQUEST_PRIVATE_PHOTO;
        if (!photo && requestCode != REQUEST_PRIVATE_VIDEO) {
            return;
        }
        LKMessage message = ownMessage(photo ? LKMessageType.private_photo : LKMessageType.private_video);
        JSONObject content = new JSONObject();
        try {
            content.put("type", photo ? "private_photo" : "private_video");
            content.put(photo ? "photo_id" : "video_id", ids[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (photo) {
            Photo picked = new Photo();
            picked.setId(ids[0]);
            picked.setFilename(data.getStringExtra("path"));
            message.setPhoto(picked);
            sendContent(new LKCustomPrivatePhotoMessage(message), content);
        } else {
            Video picked = new Video();
            picked.setId(ids[0]);
            message.setVideo(picked);
            sendContent(new LKCustomPrivateVideoMessage(message), content);
        }
    }

    /**
     * Takes the conversation from the intent; false when it names no valid user.
     */
    private boolean readIntent(Intent intent) {
        String id = intent == null ? null : intent.getStringExtra(EXTRA_IDENTIFY);
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "no identify");
            return false;
        }
        try {
            uid = Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad identify " + id);
            return false;
        }
        identify = id.trim();
        nickname = intent.getStringExtra(EXTRA_NICKNAME);
        avatar = intent.getStringExtra(EXTRA_AVATAR);
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(avatar)) {
            LKChatMessage conversation = findConversation(uid);
            if (conversation != null) {
                if (TextUtils.isEmpty(nickname)) {
                    nickname = conversation.getNickname();
                }
                if (TextUtils.isEmpty(avatar)) {
                    avatar = conversation.getAvatar();
                }
            }
        }
        return true;
    }

    private void openConversation() {
        messages.clear();
        adapter.notifyDataSetChanged();
        isLoadMore = true;
        loadingMore = false;
        typingShown = false;
        lastTypingNoticeAt = 0;
        updateTitle();

        presenter = new LKChatPresenter(this, this, identify);
        presenter.getLocalMessage(uid);
        presenter.getOfflineMessage(uid);
        if (uid == CUSTOMER_SERVICE_UID) {
            // the bot greets with the questions it can answer
            presenter.getCustomer();
        }
    }

    private void closeConversation() {
        handler.removeCallbacks(hideTyping);
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
    }

    private void updateTitle() {
        if (titleView == null) {
            return;
        }
        if (typingShown) {
            titleView.setText(new LKCustomMessage(new LKMessage()).getSummary());
        } else if (!TextUtils.isEmpty(nickname)) {
            titleView.setText(nickname);
        } else if (uid == CUSTOMER_SERVICE_UID) {
            titleView.setText(getString(R.string.customer));
        } else {
            titleView.setText(identify);
        }
    }

    // ------------------------------------------------------------------ list

    private void loadMore() {
        if (!isLoadMore || presenter == null || messages.isEmpty()) {
            return;
        }
        isLoadMore = false;
        loadingMore = true;
        presenter.getMoreMessage(uid, new ArrayList<>(messages));
    }

    /**
     * Puts messages of this conversation into the list: a message already shown (same message id
     * or chat_text_id) is replaced, the others are added; the list stays in time order.
     *
     * @return how many were added
     */
    private int merge(List<LKMessage> batch) {
        int added = 0;
        if (batch == null) {
            return 0;
        }
        for (LKMessage lkMessage : batch) {
            if (lkMessage == null || lkMessage.getMsg_uid() != uid) {
                continue;
            }
            Message message = wrap(lkMessage);
            if (message == null) {
                continue;
            }
            if (TextUtils.isEmpty(nickname) && !message.isSelf() && !TextUtils.isEmpty(lkMessage.getNickname())) {
                nickname = lkMessage.getNickname();
                updateTitle();
            }
            int index = indexOf(lkMessage);
            if (index >= 0) {
                messages.set(index, message);
            } else {
                messages.add(message);
                added++;
            }
        }
        refresh();
        return added;
    }

    /**
     * Puts the list back in time order (a sent message takes the server's time) and draws it
     * again.
     */
    private void refresh() {
        Collections.sort(messages, (a, b) -> Long.compare(a.getMessage().getTimestamp(), b.getMessage().getTimestamp()));
        adapter.notifyDataSetChanged();
    }

    private int indexOf(LKMessage lkMessage) {
        String msgId = lkMessage.getServer_msg_id();
        String textId = lkMessage.getChat_text_id();
        for (int i = 0; i < messages.size(); i++) {
            LKMessage shown = messages.get(i).getMessage();
            if (shown == lkMessage) {
                return i;
            }
            if (!TextUtils.isEmpty(msgId) && msgId.equals(shown.getServer_msg_id())) {
                return i;
            }
            if (!TextUtils.isEmpty(textId) && textId.equals(shown.getChat_text_id())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The message kind of a stored or received message; null for kinds that are not rows of the
     * list (typing notices and friend requests).
     */
    private static Message wrap(LKMessage m) {
        switch (m.getMsg_type()) {
            case LKMessageType.typing:
                return null;
            case LKMessageType.apply_friend:
                return null;
            case LKMessageType.text:
                return new LKCustomTextMessage(m);
            case LKMessageType.gift:
                return new LKCustomGiftMessage(m);
            case LKMessageType.av_chat:
                return new LKCustomAVChatMessage(m);
            case LKMessageType.private_photo:
                return new LKCustomPrivatePhotoMessage(m);
            case LKMessageType.private_video:
                return new LKCustomPrivateVideoMessage(m);
            case LKMessageType.tip:
                return new LKCustomTipMessage(m);
            case LKMessageType.audio:
                return new LKVoiceMessage(m);
            case LKMessageType.gif_face:
                return new LKCustomGifFaceMessage(m);
            case LKMessageType.custom:
                return new LKCustomSystemMessage(m);
            case LKMessageType.picture:
                return new LKCustomStaffPhotoMessage(m);
            case LKMessageType.customer:
                return new LKCustomFAQMessage(m);
            case LKMessageType.service:
                return new LKCustomArtificialMessage(m);
            default:
                return new LKCustomNoticeMessage(m);
        }
    }

    /**
     * Kinds shown as a centred line rather than a bubble.
     */
    private static boolean isSystemLine(Message message) {
        return message instanceof LKCustomTipMessage || message instanceof LKCustomNoticeMessage;
    }

    /**
     * The text a row shows for a message.
     */
    private static String rowText(Message message) {
        LKMessage m = message.getMessage();
        String text;
        switch (m.getMsg_type()) {
            case LKMessageType.text:
            case LKMessageType.av_chat:
            case LKMessageType.service:
                text = m.getMsg_content();
                break;
            case LKMessageType.customer:
                text = m.getMsg_content() == null ? null : new NoticeText(m.getMsg_content()).getContent();
                break;
            default:
                text = message.getSummary();
                break;
        }
        if (TextUtils.isEmpty(text)) {
            text = message.getSummary();
        }
        if (TextUtils.isEmpty(text)) {
            text = m.getMsg_content();
        }
        return text == null ? "" : text;
    }

    /**
     * The text of kinds that carry action links (bot answers, staff and custom messages), with
     * each link clickable (Clickable opens what its action names); other kinds as they are.
     */
    private CharSequence linked(Message message, String text) {
        LKMessage m = message.getMessage();
        String source = m.getMsg_type() == LKMessageType.custom ? m.getCustom_content()
                : m.getMsg_type() == LKMessageType.customer || m.getMsg_type() == LKMessageType.service ? m.getMsg_content() : null;
        return source == null ? text : new NoticeText(source).getSpannableString(this, null, R.color.has_guard_bg_color);
    }

    private void scrollToLast() {
        if (!messages.isEmpty()) {
            listView.scrollToPosition(messages.size() - 1);
        }
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sends the text of the input box and empties it.
     */
    @Override
    public void sendText() {
        String text = inputView.getText().toString();
        if (text.trim().isEmpty()) {
            return;
        }
        inputView.setText("");
        if (uid == CUSTOMER_SERVICE_UID) {
            LKChatPresenter.getAutoAnswer(text, uid);
            return;
        }
        sendTextMessage(text);
    }

    private void sendTextMessage(String text) {
        final LKCustomTextMessage textMessage = new LKCustomTextMessage(text, uid, nickname, avatar);
        final LKMessage message = textMessage.getMessage();
        message.setState(LKMessageStatus.Sending);
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(UUID.randomUUID().toString());

        JSONObject content = new JSONObject();
        try {
            content.put("type", "text");
            content.put("content", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendContent(textMessage, content);
    }

    /**
     * An own message of the kind to the other user, not yet sent.
     */
    private LKMessage ownMessage(int type) {
        LKMessage message = new LKMessage();
        message.setMsg_type(type);
        message.setState(LKMessageStatus.Sending);
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(UUID.randomUUID().toString());
        message.setFrom_uid(PreferenceManager.getInstance().getUserId());
        message.setTo_uid(uid);
        message.setMsg_uid(uid);
        message.setNickname(nickname);
        message.setAvatar(avatar);
        return message;
    }

    /**
     * Sends a message as a paid chat message (coin/text with the content {"type":...}): it shows
     * at once as being sent, and is then stored as sent or failed.
     */
    private void sendContent(final Message textMessage, JSONObject content) {
        final LKMessage message = textMessage.getMessage();
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content.toString());

        // Shown at once as being sent; the answer below updates the same message.
        LKMessageEvent.getInstance().onNewMessage(message);

        String url = ApiUtils.getApiCoinText("&to_uid=" + identify);
        LkMessageUtil.sendLKMessage(this, url, params, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "send text onError: " + errorCode + " " + errorMessage);
                if (errorCode == ERROR_CODE_NO_NETWORK) {
                    ToastUtils.getInstance().showToast(ChatActivity.this, getString(R.string.network_is_not_available));
                }
                message.setState(LKMessageStatus.SendFail);
                textMessage.save();
                messageSaved(message);
            }

            @Override
            public void onSuccess(JSONObject result) {
                applySendAnswer(message, result);
                textMessage.save();
                messageSaved(message);
            }
        });
    }

    /**
     * Tells the chat (a refresh of the shown messages) and the conversation list that a sent
     * message has its final state.
     */
    private static void messageSaved(LKMessage message) {
        LKMessageEvent.getInstance().onNewMessage(null);
        LKMessageSave messageSave = new LKMessageSave(message);
        LKChatMessageEvent.getInstance().onNewMessage(messageSave.getLKChatMessage());
    }

    /**
     * Marks a sent message as sent, taking the server's chat_text_id, created_at_ms and the
     * current user's coin log from the send answer when it has them.
     */
    private static void applySendAnswer(LKMessage message, JSONObject result) {
        message.setState(LKMessageStatus.SendSucc);
        if (result == null) {
            return;
        }
        JSONObject data = result.optJSONObject("data") != null ? result.optJSONObject("data") : result;
        String chatTextId = data.optString("chat_text_id", null);
        if (!TextUtils.isEmpty(chatTextId)) {
            message.setChat_text_id(chatTextId);
        }
        long createdAtMs = data.optLong("created_at_ms");
        if (createdAtMs > 0) {
            message.setTimestamp(createdAtMs);
        }
        JSONObject coinLogs = data.optJSONObject("coin_log");
        JSONObject mine = coinLogs == null ? null
                : coinLogs.optJSONObject(String.valueOf(PreferenceManager.getInstance().getUserId()));
        if (mine != null) {
            Coin_log coinLog = new Coin_log();
            coinLog.setCoins(mine.optLong("coins"));
            coinLog.setMoney(mine.optLong("money"));
            message.setCoin_log(coinLog);
        }
    }

    /**
     * Tells the other user that this one is typing, at most every
     * {@value #TYPING_NOTICE_INTERVAL_MS} ms.
     */
    private void sendTypingNotice() {
        if (presenter == null || uid == CUSTOMER_SERVICE_UID) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTypingNoticeAt < TYPING_NOTICE_INTERVAL_MS) {
            return;
        }
        lastTypingNoticeAt = now;
        LKMessage typing = new LKMessage();
        typing.setMsg_type(LKMessageType.typing);
        typing.setFrom_uid(PreferenceManager.getInstance().getUserId());
        typing.setTo_uid(uid);
        typing.setMsg_uid(uid);
        presenter.sendOnlineMessage(typing);
    }

    // ------------------------------------------------------------------ LKChatView

    /**
     * A new or changed message. Null means messages already shown changed (their send state), so
     * the rows are drawn again. Messages of other conversations are ignored; a typing notice of
     * the other user shows in the title; a message from the other user is reported read.
     */
    @Override
    public void showMessage(LKMessage message) {
        if (message == null) {
            refresh();
            return;
        }
        if (message.getMsg_uid() != uid) {
            return;
        }
        if (message.getMsg_type() == LKMessageType.typing) {
            if (message.getFrom_uid() == uid) {
                typingShown = true;
                updateTitle();
                handler.removeCallbacks(hideTyping);
                handler.postDelayed(hideTyping, TYPING_SHOWN_MS);
            }
            return;
        }
        merge(Collections.singletonList(message));
        scrollToLast();
        if (message.getFrom_uid() == uid) {
            if (typingShown) {
                handler.removeCallbacks(hideTyping);
                hideTyping.run();
            }
            if (presenter != null && !TextUtils.isEmpty(message.getChat_text_id())) {
                presenter.setMessageReaded(this, uid, message.getChat_text_id());
            }
        }
    }

    /**
     * A batch of stored or server messages: the first page when the chat opens, or older history
     * asked for by scrolling to the top (the list then keeps its place).
     */
    @Override
    public void showMessage(List<LKMessage> message, boolean fromHistroy) {
        boolean wasLoadingMore = loadingMore;
        loadingMore = false;
        int added = merge(message);
        if (wasLoadingMore) {
            isLoadMore = added > 0;
            if (added > 0) {
                listView.scrollToPosition(Math.min(added, messages.size() - 1));
            }
        } else {
            scrollToLast();
        }
    }

    /**
     * Messages the server had beyond the stored ones when the chat opened.
     */
    @Override
    public void showFirstMessage(List<LKMessage> message) {
        merge(message);
        scrollToLast();
    }

    /**
     * The history was deleted on the server: it goes from the device and the list too.
     */
    @Override
    public void deleteMessage() {
        ChatRepository.getInstance().delMessage(uid, null);
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToBttom() {
        scrollToLast();
    }

    @Override
    public void clearAllMessage() {
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getIdentify() {
        return identify;
    }

    /**
     * The server took the conversation as read: its stored unread count becomes 0, and the
     * conversation list's row and badge are told.
     */
    @Override
    public void readMessage(long uid) {
        LKChatMessage conversation = findConversation(uid);
        if (conversation != null && conversation.getUnreads() != 0) {
            conversation.setUnreads(0);
            ChatRepository.getInstance().updateChatMessageById(conversation, 0, null);
        }
        LKChatMessageEvent.getInstance().onMessageInfo(String.valueOf(uid), "unread", "");
    }

    @Override
    public void setInputText(String meassage) {
        inputView.setText(meassage == null ? "" : meassage);
        inputView.setSelection(inputView.getText().length());
    }

    /**
     * An answer of the customer-service bot.
     */
    @Override
    public void getAutoMessage(LKCustomFAQMessage meassage) {
        if (meassage == null) {
            return;
        }
        merge(Collections.singletonList(meassage.getMessage()));
        scrollToLast();
    }

    /**
     * The new messages have all been fetched: the conversation is reported read (to customer
     * service as well when this is its conversation).
     */
    @Override
    public void questMessageRead() {
        if (presenter == null) {
            return;
        }
        presenter.readMessageByUid(this, uid);
        if (identify.equals(PreferenceManager.getInstance().getStaffUid())) {
            presenter.setStaffMessageReaded(this, uid);
        }
    }

    /**
     * A message is on its way; its row already shows it as being sent.
     */
    @Override
    public void sending() {
        scrollToLast();
    }

    @Override
    public void selectedBG(boolean clickState) {
    }

    /**
     * Starts recording a voice message into a new file of the cache folder.
     */
    @Override
    public void startSendVoice() {
        cancelSendVoice();
        try {
            voiceFile = File.createTempFile("voice_", ".amr", getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            voiceStartedAt = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startSendVoice: " + e);
            cancelSendVoice();
        }
    }

    /**
     * Stops a recording under way and throws it away.
     */
    @Override
    public void cancelSendVoice() {
        stopRecorder();
        if (voiceFile != null) {
            voiceFile.delete();
            voiceFile = null;
        }
    }

    /**
     * Stops the recording and sends it (the presenter sends it, then uploads the file); one
     * shorter than {@value #VOICE_MIN_SECONDS} s is thrown away with a message.
     */
    @Override
    public void endSendVoice() {
        if (recorder == null || voiceFile == null) {
            return;
        }
        stopRecorder();
        long duration = (SystemClock.elapsedRealtime() - voiceStartedAt) / 1000;
        if (duration < VOICE_MIN_SECONDS) {
            ToastUtils.getInstance().showToast(this, "说话时间太短");
            cancelSendVoice();
            return;
        }
        if (presenter != null) {
            presenter.sendMessage(null, identify, duration, voiceFile.getAbsolutePath(), 1);
        }
        voiceFile = null;
    }

    private void stopRecorder() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecorder: " + e);
        }
        recorder.release();
        recorder = null;
    }

    /**
     * Opens the gift panel for the other user (its number list keeps its choice on this screen).
     */
    @Override
    public void sendGift() {
        if (giftPopwindow == null) {
            giftPopwindow = new GiftPopwindow(this, getWindow().getDecorView(), 0);
        }
        User other = new User();
        other.setUid((int) uid);
        giftPopwindow.show(other);
    }

    /**
     * Picks an own private photo to send (see onActivityResult).
     */
    @Override
    public void sendPrivatePhoto() {
        Intent intent = new Intent(this, PhotoListActivity.class);
        intent.putExtra("type", "select");
        intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
        startActivityForResult(intent, REQUEST_PRIVATE_PHOTO);
    }

    /**
     * Customer service: hands the conversation over to a staff member (help/worker), whose
     * greeting arrives as a message.
     */
    @Override
    public void sendHelp() {
        if (presenter != null) {
            presenter.getCustomerWorker();
        }
    }

    @Override
    public void sendStaffPhoto() {
    }

    /**
     * Picks a picture on the phone, uploads it and sends it as a picture message.
     */
    @Override
    public void sendPhotoMessage() {
        AppHelper.pickPhotos(this, 1, true, false, (items, photos) -> {
            if (items == null || items.isEmpty()) {
                return;
            }
            String path = items.get(0).path;
            String key = "temp/chat/picture/" + PreferenceManager.getInstance().getUserId() + "/" + new File(path).getName();
            AliOSS.getInstance(this).asyncPutObjectFromFile(key, path, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    handler.post(() -> sendPicture(key));
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    handler.post(() -> ToastUtils.getInstance().showToast(ChatActivity.this, "图片上传失败"));
                }
            });
        });
    }

    private void sendPicture(String key) {
        if (isFinishing()) {
            return;
        }
        LKMessage message = ownMessage(LKMessageType.picture);
        Photo photo = new Photo();
        photo.setFilename(key);
        message.setPhoto(photo);
        JSONObject content = new JSONObject();
        try {
            content.put("type", "picture");
            content.put("filename", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendContent(new LKCustomStaffPhotoMessage(message), content);
    }

    /**
     * Video-calls the other user; the call screen opens once the server rings them.
     */
    @Override
    public void sendAVChatVideo() {
        AVChatController.getInstance().startChat(this, identify, CreateInType.CHAT_ACTIVITY.getValue(), AVChatHelper.CHAT_TYPE_VIDEO, null);
    }

    /**
     * Voice-calls the other user, as {@link #sendAVChatVideo()}.
     */
    @Override
    public void sendAVChatVoice() {
        AVChatController.getInstance().startChat(this, identify, CreateInType.CHAT_ACTIVITY.getValue(), AVChatHelper.CHAT_TYPE_AUDIO, null);
    }

    /**
     * Invites the other user to a blind date (user/invite-date), as their home page does; the
     * inviter's dialog then waits for the answer.
     */
    @Override
    public void inviteBlindDate() {
        RequestUtil.Companion.getInstance().get("user/invite-date").addParam("to_uid", uid).start((data, code) -> {
            if (code == Request.ErrorCode.NO_ERROR) {
                User other = new User();
                other.setUid((int) uid);
                other.setNickname(nickname);
                other.setAvatar(avatar);
                BlindDateInviteDialog.Companion.inviterShow(other);
            }
            return null;
        });
    }

    /**
     * Picks an own private video to send (see onActivityResult).
     */
    @Override
    public void sendPrivateVideo() {
        Intent intent = new Intent(this, VideoListActivity.class);
        intent.putExtra("type", "select");
        intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
        startActivityForResult(intent, REQUEST_PRIVATE_VIDEO);
    }

    /**
     * This screen shows no coin, point or heart balances.
     */
    @Override
    public void refreshCoinsMoneyHeartView() {
    }

    // ------------------------------------------------------------------ used by others

    /**
     * Re-enables loading older history, e.g. after a failed request.
     */
    public void setIsLoadMore(boolean isLoadMore) {
        this.isLoadMore = isLoadMore;
        if (isLoadMore) {
            loadingMore = false;
        }
    }

    /**
     * Index of the chosen entry of the gift number list (AvchatGiftNumberAdapter).
     */
    public int getmGitNumber() {
        return mGitNumber;
    }

    public void setmGitNumber(int mGitNumber) {
        this.mGitNumber = mGitNumber;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The stored conversation with uid, or null.
     */
    private static LKChatMessage findConversation(long uid) {
        try {
            for (LKChatMessage conversation : ChatRepository.getInstance().getChatMesageListByOrder(Integer.MAX_VALUE)) {
                if (conversation.getUid() == uid) {
                    return conversation;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "findConversation: " + e);
        }
        return null;
    }

    private final class MessageAdapter extends RecyclerView.Adapter<RowHolder> {

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_activity_message_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            Message message = messages.get(position);
            LKMessage m = message.getMessage();

            long previous = position > 0 ? messages.get(position - 1).getMessage().getTimestamp() : 0;
            if (position == 0 || m.getTimestamp() - previous > TIME_LINE_GAP_MS) {
                holder.time.setText(TimeUtil.getTimeStrMill(m.getTimestamp()));
                holder.time.setVisibility(View.VISIBLE);
            } else {
                holder.time.setVisibility(View.GONE);
            }

            CharSequence text = linked(message, rowText(message));
            if (isSystemLine(message)) {
                holder.system.setText(text);
                holder.system.setVisibility(View.VISIBLE);
                holder.left.setVisibility(View.GONE);
                holder.right.setVisibility(View.GONE);
                holder.payStatus.setVisibility(View.GONE);
                return;
            }
            holder.system.setVisibility(View.GONE);
            boolean self = message.isSelf();
            if (self) {
                holder.left.setVisibility(View.GONE);
                holder.right.setVisibility(View.VISIBLE);
                holder.rightContent.setText(text);
                holder.rightAvatar.setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
                LKMessageStatus state = m.getState();
                holder.sending.setVisibility(state == LKMessageStatus.Sending ? View.VISIBLE : View.GONE);
                holder.error.setVisibility(state == LKMessageStatus.SendFail ? View.VISIBLE : View.GONE);
            } else {
                holder.right.setVisibility(View.GONE);
                holder.left.setVisibility(View.VISIBLE);
                holder.leftContent.setText(text);
                String otherAvatar = !TextUtils.isEmpty(avatar) ? avatar : m.getAvatar();
                holder.leftAvatar.setImageURI(OtherUtils.getFileUrl(otherAvatar));
            }
            bindPayStatus(holder, m, self);
        }

        /**
         * What the message cost (own message, coins) or earned (other's message, points) the
         * current user, under the bubble on its side.
         */
        private void bindPayStatus(RowHolder holder, LKMessage m, boolean self) {
            Coin_log coinLog = m.getCoin_log();
            String text = null;
            if (coinLog != null) {
                if (self && coinLog.getCoins() != 0) {
                    text = "-" + Math.abs(coinLog.getCoins()) + "金币";
                } else if (!self && coinLog.getMoney() != 0) {
                    text = "+" + Math.abs(coinLog.getMoney()) + "积分";
                }
            }
            if (text == null) {
                holder.payStatus.setVisibility(View.GONE);
                return;
            }
            holder.payStatus.setText(text);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.payStatus.getLayoutParams();
            params.gravity = self ? Gravity.END : Gravity.START;
            holder.payStatus.setLayoutParams(params);
            holder.payStatus.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView system;
        final View left;
        final SimpleDraweeView leftAvatar;
        final TextView leftContent;
        final View right;
        final SimpleDraweeView rightAvatar;
        final TextView rightContent;
        final ProgressBar sending;
        final ImageView error;
        final TextView payStatus;

        RowHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.chat_item_time);
            system = itemView.findViewById(R.id.chat_item_system);
            left = itemView.findViewById(R.id.chat_item_left);
            leftAvatar = itemView.findViewById(R.id.chat_item_left_avatar);
            leftContent = itemView.findViewById(R.id.chat_item_left_content);
            right = itemView.findViewById(R.id.chat_item_right);
            rightAvatar = itemView.findViewById(R.id.chat_item_right_avatar);
            rightContent = itemView.findViewById(R.id.chat_item_right_content);
            sending = itemView.findViewById(R.id.chat_item_sending);
            error = itemView.findViewById(R.id.chat_item_error);
            payStatus = itemView.findViewById(R.id.chat_item_pay_status);
            leftContent.setMovementMethod(ClickableMovementMethod.getInstance());
            rightContent.setMovementMethod(ClickableMovementMethod.getInstance());
            system.setMovementMethod(ClickableMovementMethod.getInstance());
        }
    }
}
