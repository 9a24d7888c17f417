/*
 * Drives a one-to-one chat screen. It loads messages from the local ChatRepository and from the
 * server's msg_list endpoint, turns stored rows and server entries into LKMessage objects, and
 * hands them to an LKChatView. The constructor registers the presenter as an Observer of the
 * LKMessageEvent singleton, and stop() removes it; every event object is passed to the view in
 * between. Outgoing voice messages take three steps: a server request, then an upload to Alibaba
 * OSS, then the LkHandler, which saves the message and fires LKMessageEvent and
 * LKChatMessageEvent. The activity is held in a static field, so it is shared by every instance
 * and by the static getAutoAnswer.
 */
package com.pelvonor.chat.common.im.presenter;

import com.pelvonor.chat.model.CustomerDefault;
import com.pelvonor.chat.model.MsgListItem;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.common.im.model.LKCustomFAQMessage;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.google.gson.Gson;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKCallBack;
import com.pelvonor.chat.common.im.IInterface.LKChatView;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.model.LKCustomTextMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.model.LKServerMessage;
import com.pelvonor.chat.common.im.model.LKVoiceMessage;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.common.im.other.LkMessageUtil;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.interfaces.IOnDbSaveListener;
import com.pelvonor.chat.db.models.Message;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.task.AliOSS;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LKChatPresenter implements Observer {

    private  static  final  String TAG = LKChatPresenter.class.getSimpleName();
    private LKChatView view;
    /**
     * Overwritten by each constructor call, so it holds the activity of the most recently built
     * presenter. The static getAutoAnswer and every toast read it, so a presenter must have been
     * constructed before any of them run.
     */
    private static ChatActivity context;
    private LkHandler mHandler;
    /**
     * Peer id for this chat. payChat4Sound sends it as to_uid instead of its own to_uid argument.
     */
    private String identify;
    /**
     * The only message code that LkHandler handles. It is used for both outcomes of an OSS upload.
     */
    private final static int  _HANDLER_UPDATE_AUDIO_ALI_ = 0;


    /**
     * The handler is created here, so its callbacks run on the looper of the constructing thread.
     * Registering with the event singleton makes update() receive every posted message until
     * stop() is called.
     */
    public LKChatPresenter(ChatActivity context,LKChatView view ,String identify){
        this.context = context;
        this.view = view;
        this.identify = identify;
        mHandler = new LkHandler(context);
        LKMessageEvent.getInstance().addObserver(this);
    }

    /**
     * Without this call the event singleton keeps a reference to the presenter, and through it to
     * the view, and keeps feeding it messages.
     */
    public  void stop(){
        LKMessageEvent.getInstance().deleteObserver(this);
    }

    /**
     * Only LKMessageEvent notifications are handled. A null argument is forwarded to the view
     * unchanged, and this class posts null after saving or failing a message. Arguments of any
     * other type are ignored.
     */
    @Override
    public void update(java.util.Observable o, Object arg) {
        if (o instanceof LKMessageEvent) {
            if (arg instanceof LKMessage) {
                view.showMessage((LKMessage)arg);
            }else if (arg == null){
                view.showMessage((LKMessage)arg);
            }
        }
    }
    /**
     * Maps a status to the int kept in the database: SendSucc gives 1, SendFail gives 2, Sending
     * gives 0, and any other status gives -1.
     */
    public  static int getMessageState(LKMessageStatus status){
        if(status == LKMessageStatus.SendSucc){//发送成功
            return 1;
        }else if(status == LKMessageStatus.SendFail){//发送失败
            return 2;
        }else if(status == LKMessageStatus.Sending){//发送中
            return 0;
        }else{
            return -1;
        }
    }
    /**
     * Reverse of the static mapping, used when rebuilding stored rows. Any int other than 0, 1 or
     * 2 becomes SendSucc, so a stored -1 comes back as SendSucc rather than as the status it came
     * from.
     */
    private LKMessageStatus getMessageState(int state ){
        if(state == 1){
            return LKMessageStatus.SendSucc;
        }else if(state == 2){
            return LKMessageStatus.SendFail;
        }else if(state == 0){
            return LKMessageStatus.Sending;
        }else{
            return LKMessageStatus.SendSucc;
        }
    }

    /**
     * Asks the server to delete the whole text history with uid. The view is cleared only on
     * success. Every failure shows the no-network toast, whatever the error code.
     */
    public void deleteMessage(long uid) {
        String url = ApiUtils.getApiChatDelAllText("&to_uid="+uid);
        LkMessageUtil.sendLKMessage(url, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG," deleteMessage onError  var1:"+errorCode);
                ToastUtils.getInstance().showToast(context,context.getResources().getString(R.string.no_network_tips));
            }
            @Override
            public void onSuccess(JSONObject result) {
                view.deleteMessage();
            }
        });
    }
    /**
     * Clears the view first so the stored page replaces the shown list instead of adding to it. It
     * asks the repository for 10 rows for uid and converts each one with addLKMessage.
     */
    public void getLocalMessage(long uid){
        view.clearAllMessage();
        List<Message> localMessageList = ChatRepository.getInstance().getMesageList(uid, 10);
        List<LKMessage>  messageList = new ArrayList<>();
        for (Message localMessage : localMessageList) {
            messageList.add(addLKMessage(localMessage));
        }
        view.showMessage(messageList,false);
    }
    public void getOfflineMessage(long uid){
        // With a stored last message, only entries after its chat_text_id are requested and
        // isDbhasData is true. Without one, no cursor is sent and false tells getNewMessage it may
        // fall back to the full history.
        if(ChatRepository.getInstance().getLastMesage(uid) != null){
            getNewMessage(uid,ChatRepository.getInstance().getLastMesage(
                    uid).getChat_text_id(),true);
        }else{
            getNewMessage(uid,null,false);
        }
    }
    /**
     * Adds a local outgoing text with the customer-service name and the user's own avatar, then
     * asks help/answer for a reply. A random UUID stands in as the server id until the message is
     * saved.
     */
    public static void getAutoAnswer(String message,Long to_uid){
        final LKCustomTextMessage customTextMessage = new LKCustomTextMessage(message,9999,context.getString(R.string.customer), PreferenceManager.getInstance().getUserAvatar());
        final  LKMessage lkMessage = customTextMessage.getMessage();
        lkMessage.setState(LKMessageStatus.Sending);
        lkMessage.setTimestamp(System.currentTimeMillis());
        lkMessage.setServer_msg_id(UUID.randomUUID().toString());

        // This callback updates the same LKMessage object that was posted at the end of the
        // method. It always fires the null refresh event and the chat-list event, on success and
        // on failure alike.
        RequestUtil.Companion.getInstance().post("help/answer").addParam("content",message).addParam("to_uid",to_uid).start((resultResponse, errorCode) -> {
            Log.d("help/answer",resultResponse);
            if (errorCode == Request.ErrorCode.NO_ERROR) {

                lkMessage.setState(LKMessageStatus.SendSucc);
                try {
                    // The timestamp becomes the server's created_at_ms minus 150; for example,
                    // 5000 becomes 4850. If the response lacks that field or it does not parse,
                    // the exception is only printed and the local send time stays.
                    lkMessage.setTimestamp(Long.parseLong(com.alibaba.fastjson.JSON.parseObject(resultResponse).getJSONObject("data").get("created_at_ms").toString()) - 150);

                }catch (Exception e){
                    e.printStackTrace();
                }
                customTextMessage.save();

            }else{
                customTextMessage.setLKCustomTextMessageFail();
            }
            LKMessageEvent.getInstance().onNewMessage(null);
            LKMessageSave lKMessageSave = new LKMessageSave(lkMessage);
            LKChatMessageEvent.getInstance().onNewMessage(lKMessageSave.getLKChatMessage());
            return null;
        });

        // The message is posted while still Sending, before the request finishes, so the view
        // shows it at once.
        LKMessageEvent.getInstance().onNewMessage(lkMessage);


    }

    public void getCustomer(){
        // Each item of the returned message list becomes an FAQ message handed to the view. A
        // failed request is dropped silently.
        RequestUtil.Companion.getInstance().get("help/auto").start((resultResponse, errorCode) -> {

            if (errorCode == Request.ErrorCode.NO_ERROR) {
                CustomerDefault customerDefault = JSONUtil.fromJSON(resultResponse, CustomerDefault.class);
                for (MsgListItem x : customerDefault.getMsgList().getList()) {
                    view.getAutoMessage(new LKCustomFAQMessage(x));
                }
            }
            return null;
        });
    }
    public void getCustomerWorker(){
        RequestUtil.Companion.getInstance().get("help/worker").start((resultResponse, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                try {
                    JSONObject json = new JSONObject(resultResponse);
                    // Only responses whose top-level type and data.data_type both equal "text",
                    // ignoring case, are used; all others are ignored. JSON errors are only
                    // printed.
                    if(json.getString("type").equalsIgnoreCase("text") && json.getJSONObject("data").getString("data_type").equalsIgnoreCase("text")){
                        LKCustomTextMessage customTextMessage = new LKCustomTextMessage(json);
                        LKMessageSave lKMessageSave = new LKMessageSave(customTextMessage.getMessage());
                        // The chat-list event receives the saved form of the message first, then
                        // the view gets the message itself through LKMessageEvent.
                        LKChatMessageEvent.getInstance().onNewMessage(lKMessageSave.getLKChatMessage());
                        LKMessageEvent.getInstance().onNewMessage(customTextMessage.getMessage());

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        });
    }

    /**
     * The lastMessageTime parameter carries a chat_text_id cursor, because every caller passes
     * getChat_text_id(). all=0 asks for the newer or offline entries after that cursor.
     */
    private void getNewMessage(long user_id, String  lastMessageTime,boolean isDbhasData){
        String url = "msg_list&all=0&uid=" + user_id;
        if (lastMessageTime != null) {
            url += "&chat_text_id=" + lastMessageTime;
        }

        url = ApiUtils.getApiUserInfo(url);
        LkMessageUtil.sendLKMessage(url,  new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorVar, String errorMessage) {
                Log.e(TAG,"getNewMessage onError :"+errorVar);
            }
            @Override
            public void onSuccess(JSONObject data) {
                List<LKMessage> messageList = new ArrayList<>();
                // The response is parsed twice: fastjson builds typed beans here, and
                // addOfflineMessage re-reads the raw JSON by index for coin logs and custom data.
                LKServerMessage messages = JSON.parseObject(data.toString(),LKServerMessage.class);
                List<LKServerMessage.MsgListBean.PrivateChatBean> list = messages.getMsg_list().getList();
                // There are three outcomes. Entries came back: convert, store and show them. The
                // list is empty and nothing is stored: load the full history. The list is empty
                // and messages are stored: just mark as read. A null list does nothing.
                if(list != null  && list.size() != 0 ){
                    messageList.addAll(addOfflineMessage(messages.getMsg_list().getList(),data,new IOnDbSaveListener() {
                        @Override
                        public void saveSuccess() {
                            // Pages on the server's over flag. While it is "1", the fetch repeats
                            // from the last stored chat_text_id, which the save just advanced.
                            // Once it is anything else, the view asks the server to mark the chat
                            // read.
                            if ("1".equals(messages.getMsg_list().getOver())) {
                                getNewMessage(user_id, ChatRepository.getInstance().getLastMesage(
                                        user_id).getChat_text_id(),true);
                            }else {
                                //离线消息已取完，通知服务器已读
                                view.questMessageRead();
                            }
                        }
                        @Override
                        public void savFail() {

                        }
                    }));
                    // The converted list is shown right away. This does not wait for saveSuccess,
                    // so the view may show entries before the repository has stored them.
                    view.showFirstMessage(messageList);
                }else if (list != null && list.size() == 0 && !isDbhasData){
                    // No stored history and no new entries, so the whole history is fetched with
                    // all=1. The read request still goes out here if the repository already holds
                    // unread messages for this user.
                    getOldMessage(user_id);
                    if (ChatRepository.getInstance().queryChatMessageHasUnread(user_id)){
                        view.questMessageRead();
                    }
                }else if (list != null && list.size() == 0){
                    view.questMessageRead();
                }
            }
        });
    }
    //获取老消息
    public void getOldMessage(long user_id){
        // all=1 with no cursor asks for the full history. This fetch stores its entries with a
        // listener that does nothing, so no follow-up paging or read request happens.
        String url = "msg_list&all=1&uid=" + user_id;
        url = ApiUtils.getApiUserInfo(url);
        LkMessageUtil.sendLKMessage(url, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorVar, String errorMessage) {
                Log.e(TAG, "getOldMessage onError :" + errorVar);
            }

            @Override
            public void onSuccess(JSONObject data) {

                List<LKMessage> messageList = new ArrayList<>();
                LKServerMessage messages = JSON.parseObject(data.toString(), LKServerMessage.class);
                List<LKServerMessage.MsgListBean.PrivateChatBean> list = messages.getMsg_list().getList();
                if (list == null || list.size() == 0) {
                    return;
                }
                messageList.addAll(addOfflineMessage(messages.getMsg_list().getList(), data, new IOnDbSaveListener() {
                    @Override
                    public void saveSuccess() {
                    }

                    @Override
                    public void savFail() {
                    }
                }));
                view.showFirstMessage(messageList);
            }
        });
    }
    /**
     * Loads an older page of history from the server, starting at the lastMessageTime cursor,
     * which is a chat_text_id. When the cursor is null the request is the same as in
     * getOldMessage.
     */
    private void getOldMoreMessage(long user_id,  String  lastMessageTime){
        String url = "msg_list&all=1&uid=" + user_id;
        if (lastMessageTime != null) {
            url += "&chat_text_id=" + lastMessageTime;
        }
        url = ApiUtils.getApiUserInfo(url);
        LkMessageUtil.sendLKMessage(url, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorVar, String errorMessage) {
                Log.e(TAG, "getOldMessage onError :" + errorVar);
                // Re-enables load-more on the activity after a failed request so the user can try
                // again. The success path does not touch that flag.
                if(context != null && context instanceof ChatActivity){
                    context.setIsLoadMore(true);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                List<LKMessage> messageList = new ArrayList<>();
                LKServerMessage messages = JSON.parseObject(data.toString(), LKServerMessage.class);
                List<LKServerMessage.MsgListBean.PrivateChatBean> list = messages.getMsg_list().getList();
                // An empty page shows nothing and leaves the shown list unchanged.
                if (list == null || list.size() == 0) {
                    return;
                }
                messageList.addAll(addOfflineMessage(messages.getMsg_list().getList(), data, new IOnDbSaveListener() {
                    @Override
                    public void saveSuccess() {
                    }

                    @Override
                    public void savFail() {
                    }
                }));
                // Passes true, where the local paths pass false, when handing this page to the
                // view.
                view.showMessage(messageList,true);
            }
        });
    }
    /**
     * Rebuilds an LKMessage from a stored row. The common fields are copied first, then msg_type
     * picks the type-specific fields. The codes match those set in addOfflineMessage: 1 text, 2
     * gift, 3 voice or video call, 4 private photo, 5 private video, 15 audio, 16 gif, 17 custom,
     * 18 picture, 20 auto help.
     */
    private LKMessage addLKMessage(Message dbMessage){
        LKMessage lKMessage = new LKMessage();
        try {
            lKMessage.setServer_msg_id(dbMessage.getServer_msg_id());
            lKMessage.setChat_text_id(dbMessage.getChat_text_id());
            lKMessage.setNickname(dbMessage.getNickname());
            lKMessage.setAvatar(dbMessage.getAvatar());
            lKMessage.setMsg_type(dbMessage.getMsg_type());
            // The stored int goes through the private reverse mapping, so unknown values come back
            // as SendSucc.
            lKMessage.setState(getMessageState(dbMessage.getState()));
            lKMessage.setTimestamp(dbMessage.getTimestamp());
            lKMessage.setFrom_uid(dbMessage.getFrom_uid());
            lKMessage.setTo_uid(dbMessage.getTo_uid());
            lKMessage.setMsg_uid(dbMessage.getMsg_uid());

            // A type without a case, 0 for example, keeps only the common fields. Types 2 and 5
            // always get a Coin_log. Types 1, 4, 18, 15 and 16 get one only when coin or money is
            // not zero.
            switch (dbMessage.getMsg_type()) {
                case 1:
                    lKMessage.setMsg_content(dbMessage.getMsg_content());
                    if (dbMessage.getCoin() != 0 || dbMessage.getMoney() != 0) {
                        Coin_log coin_log = new Coin_log();
                        coin_log.setCoins(dbMessage.getCoin());
                        coin_log.setMoney(dbMessage.getMoney());
                        lKMessage.setCoin_log(coin_log);
                    }
                    break;
                case 2:
                    GiftList.GiftItem giftItem = new GiftList.GiftItem();
                    giftItem.setFilename(dbMessage.getGift_file_name());
                    giftItem.setName(dbMessage.getGift_name());
                    giftItem.setNumber(dbMessage.getGift_number());
                    lKMessage.setGift_log(giftItem);
                    Coin_log giftCoinLog = new Coin_log();
                    giftCoinLog.setCoins(dbMessage.getCoin());
                    giftCoinLog.setMoney(dbMessage.getMoney());
                    lKMessage.setCoin_log(giftCoinLog);
                    break;
                case 3:
                    lKMessage.setAv_chat_type(dbMessage.getAv_chat_type());
                    lKMessage.setMsg_content(dbMessage.getMsg_content());
                    break;
                case 18:
                    Photo picture = new Photo();
                    picture.setFilename(dbMessage.getPhoto_file_name());
                    lKMessage.setPhoto(picture);
                    // continues with the photo handling below
                case 4:
                    // Type 18 falls into this case too. The Photo built for it above is replaced
                    // by this one, which also reads the stored cover, id and uid.
                    Photo photo = new Photo();
                    photo.setFilename(dbMessage.getPhoto_file_name());
                    photo.setCover(dbMessage.getPhoto_cover());
                    photo.setId(dbMessage.getPhoto_id());
                    photo.setUid(dbMessage.getPhoto_uid());
                    lKMessage.setPhoto(photo);
                    if (dbMessage.getCoin() != 0 || dbMessage.getMoney() != 0) {
                        Coin_log photoCoinLog = new Coin_log();
                        photoCoinLog.setCoins(dbMessage.getCoin());
                        photoCoinLog.setMoney(dbMessage.getMoney());
                        lKMessage.setCoin_log(photoCoinLog);
                    }
                    break;
                case 5:
                    Video video = new Video();
                    video.setId(dbMessage.getVideo_id());
                    video.setUid(dbMessage.getVideo_uid());
                    video.setLength(dbMessage.getVideo_length());
                    video.setCover_filename(dbMessage.getVideo_cover_filename());
                    video.setCover(dbMessage.getVideo_cover());
                    video.setFilename(dbMessage.getVideo_filename());
                    lKMessage.setVideo(video);
                    Coin_log coin_log = new Coin_log();
                    coin_log.setCoins(dbMessage.getCoin());
                    coin_log.setMoney(dbMessage.getMoney());
                    lKMessage.setCoin_log(coin_log);
                    break;
                case 15:
                    lKMessage.setVoice_path(dbMessage.getVoice_path());
                    lKMessage.setVoice_duration(dbMessage.getVoice_Duration());
                    if (dbMessage.getCoin() == 0 && dbMessage.getMoney() == 0) {
                    } else {
                        Coin_log voiceCoinLog = new Coin_log();
                        voiceCoinLog.setCoins(dbMessage.getCoin());
                        voiceCoinLog.setMoney(dbMessage.getMoney());
                        lKMessage.setCoin_log(voiceCoinLog);
                    }
                    break;
                case 16:
                    lKMessage.setGif_file_name(dbMessage.getGif_file_name());
                    if (dbMessage.getCoin() == 0 && dbMessage.getMoney() == 0) {
                    } else {
                        Coin_log gifCoinLog = new Coin_log();
                        gifCoinLog.setCoins(dbMessage.getCoin());
                        gifCoinLog.setMoney(dbMessage.getMoney());
                        lKMessage.setCoin_log(gifCoinLog);
                    }
                    break;
                case 17:
                    lKMessage.setCustom_content(dbMessage.getCustom_content());
                    break;
                // Codes 20 and 21 both keep only msg_content. For auto-help messages this is the
                // JSON built in addOfflineMessage.
                case 20:
                case 21:
                    lKMessage.setMsg_content(dbMessage.getMsg_content());
                    break;
            }
        }catch (Exception e){
            // A failure part-way through still returns the partly filled message, not null.
            e.printStackTrace();
            Log.e(TAG,"addLKMessage Exception");
        }
        return lKMessage;
    }
    /**
     * Converts one server page into LKMessages and hands the result to the repository. The raw
     * data JSON is read alongside the parsed list for fields the beans do not carry. Each entry is
     * converted inside its own try, so a bad entry is dropped and the rest of the page is kept.
     */
    private List<LKMessage> addOfflineMessage(List<LKServerMessage.MsgListBean.PrivateChatBean> list , JSONObject data, IOnDbSaveListener onDbSaveListener){
        List<LKMessage> messageList = new ArrayList<>();
        try {
            for (int i = 0; i < list.size(); i++) {
                try {
                LKMessage lKMessage = new LKMessage();
                boolean isMe = false;
                // The sender id is compared as an int with the stored user id; a uid that is not
                // numeric throws and skips that entry.
                if (Integer.parseInt(list.get(i).getUid()) == PreferenceManager.getInstance().getUserId()) {
                    isMe  = true;
                } else {
                    isMe = false;
                }
                // Server entries carry no separate message id, so chat_text_id fills both ids.
                // Every server entry is marked SendSucc.
                lKMessage.setServer_msg_id(list.get(i).getChat_text_id());
                lKMessage.setChat_text_id(list.get(i).getChat_text_id());
                lKMessage.setNickname(list.get(i).getNickname());
                lKMessage.setAvatar(list.get(i).getAvatar());
                lKMessage.setState(LKMessageStatus.SendSucc);
                lKMessage.setTimestamp(list.get(i).getCreated_at_ms());
                lKMessage.setFrom_uid(Long.parseLong(list.get(i).getUid()));
                lKMessage.setTo_uid(Long.parseLong(list.get(i).getTo_uid()));
                // msg_uid is the other party. For example, if the current user is 7 and the entry
                // goes from 7 to 12, msg_uid is 12. If the entry goes from 12 to 7, msg_uid is
                // also 12.
                lKMessage.setMsg_uid(isMe ? lKMessage.getTo_uid() : lKMessage.getFrom_uid());


                // The raw JSON array is read by the same index as the parsed list, so both must
                // hold the same entries in the same order; a shorter raw array throws and skips
                // that entry.
                JSONArray jsonArray = data.getJSONObject("msg_list").getJSONArray("list");
                JSONObject obj = (JSONObject) jsonArray.get(i);
                // When data has a coin_log object, a Coin_log is attached even if it holds no
                // entry for the chosen key. It then keeps its default values.
                if (obj.getJSONObject("data").has("coin_log")) {
                    Coin_log coin_log = new Coin_log();
                    // The key is from_uid when the current user sent the entry and to_uid
                    // otherwise. For 7 sending to 12 the key is "7". money and coins are strings
                    // parsed as longs, and a missing one becomes 0.
                    if (obj.getJSONObject("data").getJSONObject("coin_log")
                            .has(String.valueOf(isMe ? lKMessage.getFrom_uid() : lKMessage.getTo_uid()))) {
                        JSONObject logObj = obj.getJSONObject("data").getJSONObject("coin_log").getJSONObject(String.valueOf(isMe ? lKMessage.getFrom_uid() : lKMessage.getTo_uid()));
                        coin_log.setMoney(logObj.has("money") ? Long.parseLong(logObj.getString("money")) : 0);
                        coin_log.setCoins(logObj.has("coins") ? Long.parseLong(logObj.getString("coins")) : 0);
                    }
                    lKMessage.setCoin_log(coin_log);
                }

                // Each server data_type maps to the int msg_type that the rest of the class and
                // the database use. An unknown data_type sets no type, so the entry is dropped
                // below.
                switch (list.get(i).getData().getData_type()) {
                    case "text":
                        lKMessage.setMsg_type(1);
                        lKMessage.setMsg_content(list.get(i).getData().getContent());
                        break;
                    case "gift":
                        lKMessage.setMsg_type(2);
                        GiftList.GiftItem giftItem = new GiftList.GiftItem();
                        giftItem.setFilename(list.get(i).getData().getFilename());
                        giftItem.setName(list.get(i).getData().getName());
                        // The gift number comes as a string and is parsed; a value that is not
                        // numeric skips that entry.
                        giftItem.setNumber(Integer.parseInt(list.get(i).getData().getNumber()));
                        lKMessage.setGift_log(giftItem);
                        break;
                    case "chat":
                        lKMessage.setMsg_type(3);
                        // A chat_type of "voice" gives 0 and any other value gives 1. A missing
                        // chat_type throws, which skips the entry.
                        lKMessage.setAv_chat_type(list.get(i).getData().getChat_type().equals("voice") ? 0 : 1);
                        lKMessage.setMsg_content(list.get(i).getData().getContent());
                        if(!list.get(i).getData().isAnswer()){
                            lKMessage.setFrom_uid(Long.parseLong(list.get(i).getUid()));
                            lKMessage.setTo_uid(Long.parseLong(list.get(i).getTo_uid()));
                            lKMessage.setMsg_uid(isMe ? lKMessage.getTo_uid() : lKMessage.getFrom_uid());
                        }else{
                            // For an answered call the ends are swapped and msg_uid takes the
                            // entry's to_uid. For example, an entry from 7 to 12 becomes from 12
                            // to 7 with msg_uid 12.
                            lKMessage.setFrom_uid(Long.parseLong(list.get(i).getTo_uid()));
                            lKMessage.setTo_uid(Long.parseLong(list.get(i).getUid()));
                            lKMessage.setMsg_uid(lKMessage.getFrom_uid());
                        }
                        break;
                    case "picture":
                        lKMessage.setMsg_type(18);
                        Photo photo = new Photo();
                        photo.setFilename(list.get(i).getData().getFilename());
                        lKMessage.setPhoto(photo);
                        break;
                    case "private_photo":
                        lKMessage.setMsg_type(4);
                        Photo privatePhoto = new Photo();
                        privatePhoto.setFilename(list.get(i).getData().getFilename());
                        privatePhoto.setCover(list.get(i).getData().getCover());
                        privatePhoto.setId(Integer.parseInt(list.get(i).getData().getId()));
                        lKMessage.setPhoto(privatePhoto);
                        break;
                    case "private_video":
                        lKMessage.setMsg_type(5);
                        Video video = new Video();
                        video.setId(Integer.parseInt(list.get(i).getData().getId()));
                        video.setLength(Integer.parseInt(list.get(i).getData().getLength()));
                        video.setCover_filename(list.get(i).getData().getCover_filename());
                        video.setCover(list.get(i).getData().getCover());
                        video.setFilename(list.get(i).getData().getFilename());
                        lKMessage.setVideo(video);
                        break;
                    case "audio":
                        lKMessage.setMsg_type(15);
                        lKMessage.setVoice_path(list.get(i).getData().getUrl());
                        lKMessage.setVoice_duration(list.get(i).getData().getDuration());
                        break;
                    case "gif_face":
                        lKMessage.setMsg_type(16);
                        lKMessage.setGif_file_name(list.get(i).getData().getFile_name());
                        break;
                    case "custom":
                        // The whole raw data object is stored as a string in custom_content.
                        // Without a data key the type stays 0 and the entry is dropped.
                        if(obj.has("data")){
                            lKMessage.setMsg_type(17);
                            lKMessage.setCustom_content(obj.getJSONObject("data").toString());
                        }
                        break;
                    case "auto_help":
                        // The auto-help text is the content line followed by one "[##]" marker per
                        // custom item, with a newline between markers. Content "Hi" with two items
                        // gives "Hi\n[##]\n[##]".
                        if(obj.has("data")){
                            lKMessage.setMsg_type(20);
                            StringBuilder content = new StringBuilder();
                            if(obj.getJSONObject("data").has("content")){
                                content.append(obj.getJSONObject("data").getString("content")+"\n");
                            }
                            if(obj.getJSONObject("data").has("custom")){
                                JSONArray customArray = obj.getJSONObject("data").getJSONArray("custom");
                                for (int j = 0; j < customArray.length(); j++){
                                    if(customArray.length() - 1 == j ){
                                        content.append("[##]");
                                    }else{
                                        content.append("[##]\n");
                                    }
                                }
                            }
                            // Kept in msg_content as a JSON object holding content, plus the
                            // custom array serialized by Gson when one exists. A failure while
                            // building it leaves whatever keys were already put.
                            JSONObject jsonObjectMessage = new JSONObject();
                            try {
                                jsonObjectMessage.put("content",content.toString().substring(0,content.length()));
                                if(obj.getJSONObject("data").has("custom")){
                                    jsonObjectMessage.put("custom",new Gson().toJson(obj.getJSONObject("data").getJSONArray("custom")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lKMessage.setMsg_content(jsonObjectMessage.toString());
                        }
                        break;
                }
                // msg_type still 0 means no case set it, so unknown types and custom or auto-help
                // entries without data never reach the view or the database.
                if (lKMessage.getMsg_type() != 0) {
                    messageList.add(lKMessage);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"addOfflineMessage entry Exception ");
                }
            }

            // The whole list is saved in one call, and only when a listener is given; every caller
            // here passes one. The returned list does not depend on the save succeeding.
            if (onDbSaveListener != null) {
                ChatRepository.getInstance().insertMessageList(messageList, onDbSaveListener);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"addOfflineMessage Exception ");
        }
        return messageList;
    }
    /**
     * messageList must not be empty, because its first element's timestamp is the bound for the
     * local query of 10 rows. The server is asked only when the repository has nothing older.
     */
    public void getMoreMessage(long uid,List<com.pelvonor.chat.common.im.model.Message> messageList) {
        List<LKMessage> messageListmore = new ArrayList<LKMessage>();
        List<Message> localMessageList = ChatRepository.getInstance().getMesageList(uid,
                messageList.get(0).getMessage().getTimestamp(), 10);
        if (localMessageList.size() == 0) {
            // A message that is not SendSucc may not carry a server chat_text_id, so the first
            // succeeded message is used as the cursor instead. For [Sending, SendFail, SendSucc
            // with id 55], the request starts at 55. If none succeeded, no cursor is sent.
            if(messageList.get(0).getMessage().getState() != LKMessageStatus.SendSucc){
                for(com.pelvonor.chat.common.im.model.Message message:messageList){
                    if(message.getMessage().getState()  == LKMessageStatus.SendSucc){
                        getOldMoreMessage(uid,message.getMessage().getChat_text_id());
                        return;
                    }
                }
                getOldMoreMessage(uid,null);
            }else{
                getOldMoreMessage(uid, messageList.get(0).getMessage().getChat_text_id());
            }
        } else {
            for (Message localMessage : localMessageList) {
                messageListmore.add(addLKMessage(localMessage));
            }
            view.showMessage(messageListmore, false);
        }
    }
    /**
     * Only the file name of audioPath is passed on, and it becomes the last part of the OSS key.
     * audioType becomes the state argument, and 0 stops with a no-network toast.
     */
    public void sendMessage( String text_id, String to_uid,long duration,String audioPath,int audioType) {
        File file = new File(audioPath);
        String audioName = file.getName();
        payChat4Sound(text_id,to_uid ,duration, audioPath, audioName,audioType);
    }
    /**
     * Marks every message from uid as read on the server. The view is updated only after success;
     * failures are only logged.
     */
    public void readMessageByUid(Context context,long uid) {
        String url = ApiUtils.getApiChatRead("&to_uid="+uid);
        LkMessageUtil.sendLKMessage(context,url, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG,"readMessageByUid onError :"+errorCode);
            }
            @Override
            public void onSuccess(JSONObject result) {
                view.readMessage(uid);
            }
        });
    }
    /**
     * Marks a single message, text_id, as read. Neither outcome reaches the view.
     */
    public void setMessageReaded(Context context,long uid,String text_id) {
        String url = ApiUtils.getApiChatText("&to_uid="+uid+"&text_id="+text_id);
        LkMessageUtil.sendLKMessage(context,url, new  LKCallBack<JSONObject>(){
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG," setMessageReaded onError "+errorCode);
            }
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG," setMessageReaded onSuccess ");
            }
        });
    }
    /**
     * Staff-chat read receipt. Like setMessageReaded, it only logs the outcome.
     */
    public void setStaffMessageReaded(Context context,long uid) {
        String url = ApiUtils.getApiStaffRead("&to_uid="+uid);
        LkMessageUtil.sendLKMessage(context,url, new  LKCallBack<JSONObject>(){
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG," setStaffMessageReaded onError "+errorCode);
            }
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG," setStaffMessageReaded onSuccess ");
            }
        });
    }

    /**
     * Sends a voice message in order: a server request first, then the OSS upload, then the
     * LkHandler. When the server request fails, nothing is uploaded.
     */
    private void payChat4Sound(final String text_id, final String to_uid, final long duration ,final String filePath,final String filename,final int state) {
        if (state == 0) {
            ToastUtils.getInstance().showToast(context,context.getString(R.string.no_network_tips));
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("type", "audio");
            data.put("url", "temp/chat/audio/" + PreferenceManager.getInstance().getUserId() + "/" + filename);
            data.put("duration", duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("content", data + "");

        final   LKVoiceMessage customVoiceMessage= new LKVoiceMessage(text_id,to_uid,duration,state);
        final   LKMessage voiceMessage = customVoiceMessage.getMessage();
        voiceMessage.setState(LKMessageStatus.Sending);

        // Uses the presenter's identify field as to_uid, not the to_uid argument, which only goes
        // into LKVoiceMessage.
        String url = ApiUtils.getApiCoinText("&to_uid=" + identify );
        LkMessageUtil.sendLKMessage(context,url, params, new LKCallBack<JSONObject>() {
            // The network toast shows only for ERROR_NO_NETWORK, but every error marks the message
            // failed, saves it and fires both events.
            @Override
            public void onError(int errorCode, String errorMessage) {
                if(errorCode == LkMessageUtil.ERROR_NO_NETWORK){
                    ToastUtils.getInstance().showToast(context,context.getString(R.string.network_is_not_available));
                }
                customVoiceMessage.setLKVoiceMessageFail();
                customVoiceMessage.save();
                LKMessageEvent.getInstance().onNewMessage(null);
                LKMessageSave lKMessageSave = new LKMessageSave(voiceMessage);
                LKChatMessageEvent.getInstance().onNewMessage(lKMessageSave.getLKChatMessage());
            }
            @Override
            public void onSuccess(final JSONObject result) {
                // The upload runs only after the server accepts the message. An upload failure
                // still marks the message failed, even though the server request already
                // succeeded.
                AliOSS.getInstance(context).asyncPutObjectFromFile("temp/chat/audio/" + PreferenceManager.getInstance().getUserId() + "/" + filename, filePath, new OSSCompletedCallback() {
                    @Override
                    public void onSuccess(OSSRequest request, OSSResult ossResult) {
                        // Both upload outcomes update the status here and leave saving and events
                        // to the handler. This runs them on the looper of the thread that created
                        // the presenter instead of the upload callback's thread.
                        if(mHandler != null){
                            customVoiceMessage.setLKVoiceMessageSuccess(result);
                            android.os.Message message = android.os.Message.obtain();
                            message.obj = customVoiceMessage;
                            message.what = _HANDLER_UPDATE_AUDIO_ALI_;
                            mHandler.sendMessage(message);
                        }
                    }
                    @Override
                    public void onFailure(OSSRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        if(mHandler != null){
                            customVoiceMessage.setLKVoiceMessageFail();

                            android.os.Message message = android.os.Message.obtain();
                            message.obj = customVoiceMessage;
                            message.what = _HANDLER_UPDATE_AUDIO_ALI_;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
        });

        // Posted while still Sending so the view shows the voice message before either network
        // step ends.
        LKMessageEvent.getInstance().onNewMessage(voiceMessage);

    }

    /**
     * Decodes base64Code with default flags and writes all bytes to targetPath, replacing any
     * existing file there.
     */
    public static void decoderBase64File(String base64Code, String targetPath) throws Exception {
        byte[] buffer = Base64.decode(base64Code,Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(targetPath);
        out.write(buffer);
        out.close();
    }
    public  void sendOnlineMessage(LKMessage message){

        // A typing notice to the message's other party with empty content. Both response listeners
        // ignore the result.
        String url = ApiUtils.getApiUserSend("&to_uid="+message.getMsg_uid()+"&type=typing&content=");
        JsonObjectRequest jsObjRequest  = new JsonObjectRequest(url , null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        // Volley starts with a 5000 ms timeout and allows 3 retries. With a backoff multiplier of
        // 1.0 the timeout doubles on each retry: 5 s, then 10 s, 20 s and 40 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 5, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Inner class, so it also reaches the presenter's events. It keeps only a weak reference to
     * the activity, so a queued message does not keep a closed activity alive.
     */
    private class LkHandler extends Handler {

        WeakReference<ChatActivity> chatActivity;

        LkHandler(ChatActivity activity){
            // The no-argument Handler constructor binds to the current thread's Looper, so the
            // presenter must be built on a thread that has one, such as the main thread.
            super();
            chatActivity = new WeakReference<ChatActivity>(activity);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Once the activity has been collected, pending upload results are dropped without
            // being saved or announced.
            if (chatActivity.get() == null)
                return;
            switch (msg.what) {
                case _HANDLER_UPDATE_AUDIO_ALI_:
                    // The message is saved before the events fire, so listeners that read from the
                    // database see the final status.
                    if (msg.obj instanceof LKVoiceMessage) {
                        ((LKVoiceMessage) msg.obj).save();
                        LKMessageEvent.getInstance().onNewMessage(null);
                        LKMessageSave lKMessageSave = new LKMessageSave(((LKVoiceMessage) msg.obj).getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lKMessageSave.getLKChatMessage());
                    }
                    break;
            }
        }
    }

}
