/*
 * Drives one live room session on top of RoomApiManager, whose backend (ApiType.ZEGO or
 * ApiType.TRTC) roomIn picks from the server's room_server value. Callers supply the activity, the
 * ViewLive windows and the room data through setActivity, initViews, initData and roomIn.
 * doBusiness then installs the engine callbacks, logs into the room and starts the TRTC side, and
 * logoutRoom tears that down again. The stream ids and uids of the host, the PK host and the two
 * guests decide which registered ViewLive shows each stream or user, while mStreamPlayLogMap
 * tracks which streams are retried after a play failure or replayed by rePlay. Flags for joined
 * publishing, own video and being on mic choose between the big, guest and small windows and
 * between remote-view and CDN playback, and while publishing a Handler loop samples capture volume
 * every 500 ms into a queue of at most ten readings.
 */
package com.pelvonor.chat.modules.room.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.model.StreamInfo;
import com.torvalia.roomlibrary.IRtcEngineEventHandler;
import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.roomlibrary.TRTCListener;
import com.torvalia.roomlibrary.callback.IZegoDeviceEventCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePlayerCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePublisherCallback;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.callback.IZegoRoomCallback;
import com.torvalia.roomlibrary.entity.AuxData;
import com.torvalia.roomlibrary.entity.ZegoPlayStreamQuality;
import com.torvalia.roomlibrary.entity.ZegoPublishStreamQuality;
import com.torvalia.roomlibrary.entity.ZegoStreamInfo;
import com.torvalia.roomlibrary.trtc.TRTCCloudDef;
import com.torvalia.roomlibrary.trtc.TRTCUserInfo;
import com.torvalia.wtbeautylibrary.camera.WTCameraController;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.modules.room.widgets.ViewLiveGroup;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomManager {
    /**
     * Delay before a failed login or re-login is tried again. loginRoom and reLoginRoom both post
     * their retry with it, so repeated failures keep retrying at 100 ms intervals until a login
     * succeeds, the engine reports a request-frequency-limit error, or logoutRoom clears
     * isRetryLogin.
     */
    private static final long RETRY_LOGIN_DELAY_MILLIS = 100L; // 延时重试登录房间
    /**
     * Set by initData and cleared to null by logoutRoom. It is the room passed to the login call,
     * joinChannel and trtcEnterRoom, and trtcOnFirstVideoFrame also compares remote user ids
     * against it to recognise the host.
     */
    private String roomId = null; // 房间Id
    private String roomType = null; // 房间类型
    /**
     * Compared as the exact strings "anchor" and "audience" throughout. A role that is neither
     * takes no branch in updateView or the login success callbacks, while loginRoom and
     * reLoginRoom use login role 1 for every value except "audience".
     */
    private String roomRole = null; // 房间角色（anchor:主播，audience:观众）
    private RoomStateInfo roomStateInfo;
    /**
     * Only startPlayOnMicList reads this: while it is ROOM_TALK, the guest streams are not started
     * from there.
     */
    private RoomStateType roomStateType = RoomStateType.STATE_UNKNOWN;
    /**
     * Carries only the delayed login retries, and logoutRoom removes everything queued on it.
     * Created with the no-argument constructor, it binds to the looper of the thread that
     * constructs this manager.
     */
    private Handler mHandler = new Handler();
    /**
     * Set at the start of loginRoom and cleared only by logoutRoom. Each retry runnable checks it
     * when it fires, so a retry already queued before logout does nothing. reLoginRoom does not
     * set it, so its retries run only while a session started by loginRoom is still active.
     */
    private boolean isRetryLogin = false;
    private String TAG = RoomManager.class.getSimpleName();
    private Activity mActivity;
    private ViewLiveGroup vlGroup;
    private ViewLive vlBigView; // 大窗口view
    private ViewLive maleGuestView; //男嘉宾
    private ViewLive femaleGuestView; //女嘉宾
    private ViewLive vlPKView;
    private ViewLive vlSmallViewPlay; //小播放view
    private ViewLive vlSmallViewPublish; //小推流view
    /**
     * Holds every window that initViews received except the PK view, in the order big, male guest,
     * female guest, small play, small publish. Stream-id and uid lookups, duplicate checks and
     * bulk releases walk this list, so the PK view is never found or freed through them.
     */
    private LinkedList<ViewLive> mListViewLive = new LinkedList<>();
    /**
     * Passed as the flag to startPublishing. publishStream and setPublishFlagJoinPublish both
     * reset it to 0, switchMicMod does nothing while it is 0, and changeToVoice tests it to choose
     * between keeping the current publish and republishing as voice.
     */
    private int mPublishFlag = 0; // 推流模式标记
    private String hostStreamId = null; // 主播的推流Id
    private String pkHostStreamId = null; // PK主播的推流Id
    private String maleStreamId = null; // 男嘉宾的推流Id
    private String femaleStreamId = null; // 女嘉宾的推流Id
    private String hostUid = null; // 主播的uid
    private String pkHostUid = null; // PK主播的uid
    private String maleUid = null; // 男嘉宾的uid
    private String femaleUid = null; // 女嘉宾的uid
    /**
     * The user's own publish stream id from roomStateInfo. setPublishStreamID copies it into
     * mPublishStreamID, and updateView skips a guest stream equal to it, so the user's own stream
     * is never pulled as a remote one.
     */
    private String streamId = null; // 自己的推流Id
    /**
     * Stream id actually used for publishing and for the local preview windows. publishStream, the
     * video start methods and changToLive all return early while it is empty, so
     * setPublishStreamID has to fill it first.
     */
    private String mPublishStreamID = null; // 预览流
    /**
     * Set to true by startPublishing even when the engine call fails. It is set to false by
     * stopPublish, by logoutRoom and by every loginRoom completion, and reLoginRoom reads it after
     * stopAllStream to decide whether an audience member republishes.
     */
    private boolean isPublishing = false; // 是否正在推流
    /**
     * Maps a stream id to the number of successful startPlay calls. A stream gets an entry of 0
     * when it is first seen, startPlay adds 1 on each success, and stopPlay or rePlayStop removes
     * it. The play-failure callback only retries streams that still have an entry, and rePlay
     * restarts exactly the streams listed here.
     */
    private HashMap<String, Integer> mStreamPlayLogMap = new HashMap<>(); // 拉流信息记录表
    /**
     * Together with the two guest entries below, read only by trtcOnFirstVideoFrame, which turns a
     * user id into the stream id it broadcasts after the first video frame. logoutRoom resets all
     * three to null.
     */
    private StreamInfo anchorStreamInfo;
    private StreamInfo maleGuestStreamInfo;
    private StreamInfo femaleGuestStreamInfo;
    /**
     * Compared with "qq" by isPlayTypeQQ. That match routes remote users through
     * trtcStartRemoteView instead of CDN pulls and makes trtcUpdateUserInfoList a no-op.
     */
    private String live_play_type; // 线路，qq(腾讯)、zego(即构)
    /**
     * Push URLs are built as live_push_prefix + stream id + live_push_suffix. For a prefix A,
     * stream s1 and suffix B, the URL handed to trtcStartPublishCDNStream is As1B.
     */
    private String live_push_prefix; // rtmp推流前缀
    private String live_push_suffix; // rtmp推流后缀
    /**
     * setupRemoteVideo concatenates prefix, stream id and suffix the same way as the push URL,
     * while the CDN play helpers pass the prefix, suffix and audio suffix to RoomApiManager
     * separately.
     */
    private String live_play_prefix; // 拉流前缀
    private String live_play_suffix; // 拉流后缀
    /**
     * Passed with audio-only plays. startPlay uses it for streams that should be heard but not
     * shown, and switchVideoPlay uses it when a stream leaves the small window outside joined
     * publishing.
     */
    private String live_audio_suffix; // 音频直播的拉流后缀
    /**
     * Read in roomIn from PreferenceManager. switchVideoPlay compares it with "0"; any other
     * value, null included, makes it stop and restart the new stream on the engine instead of only
     * rebinding the play view.
     */
    private String zego_enable_prefix;
    /**
     * Starts from MyApplication.wtEnabled and can be changed with setWtEnabled. When true,
     * switchCamera delegates to WTCameraController, trtcBegin sets up custom video capture, and
     * the TRTC preview helpers use the custom-capture calls instead of the built-in camera.
     */
    private boolean wtEnabled = MyApplication.wtEnabled;
    /**
     * Together with mCurrentPlayingVideoUid, names the remote video chosen for the small window. A
     * video counts as selected when either value is non-empty, because the remote-view path needs
     * only the uid and the engine play path only the stream id.
     */
    private String mCurrentPlayingVideoStreamID; // 小窗口当前播放的视频流
    private String mCurrentPlayingVideoUid; // 小窗口当前播放的视频uid
    /**
     * True between startVideo or startBlindDateVideo and endVideo or logoutRoom. updateView,
     * switchVideoPlay and cancelToLive use it to put the user's own preview back on screen.
     */
    private boolean mIsPublishingVideo = false; // 是否正在发送自己的视频
    /**
     * Becomes true once publishStream has run with a stream id, or once joinLive has run, and
     * false in rePlay and logoutRoom. While it is true, startPlay plays non-live streams without a
     * view; it is also passed to the engine play calls and to setupRemoteVideo.
     */
    private boolean mIsJoinPublish = false; // 是否已经进入连麦状态
    /**
     * Chooses whether the user's own video or the selected remote video occupies the visible small
     * window. switchVideoPlay clears it when it brings a remote video in, which is why updateView
     * and changeToLiveAudience save and restore it.
     */
    private boolean mIsShowPublishingVideo = false; // 是否显示自己发得视频
    private int publishQualityCount = 0;

    private int candyRainTTL = 0; // 糖果雨生存时长
    private String candyRainAsset = null; // 糖果雨素材
    private long candyRainStartTime = 0; // 糖果雨开始时间

    /**
     * Only 0 and 1 are used. Every local preview call passes mCameraFacing == 1 as its
     * front-camera argument, and switchCamera flips the value on the non-wt path.
     */
    private int mCameraFacing = 1; // 当前摄像头的状态  0:后置  1:前置
    /**
     * Set by pauseCamera and cleared by resumeCamera. Together with enableCamera, it makes
     * resumeCamera restart only a camera that pauseCamera actually stopped.
     */
    private boolean cameraPause = false; // 是否将相机暂停
    /**
     * Mirrors the last camera state requested by the publish and video methods. pauseCamera leaves
     * it true so resumeCamera knows the camera should come back.
     */
    private boolean enableCamera = false; // 是否启用相机

    /**
     * Newest readings sit at the tail. volumeRun caps the queue at ten entries and getVolumeQueue
     * drains it.
     */
    private ArrayDeque<String> volumeQueue = new ArrayDeque<>();
    /**
     * Kept separate from mHandler, so the cleanup of login retries in logoutRoom does not touch
     * the sampler; stopGetVolume is what stops it.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling sampler started by startGetVolume. It removes its own pending copy before
     * posting the next one, so only one instance stays scheduled even if startGetVolume posted it
     * again in the meantime.
     */
    private Runnable volumeRun = new Runnable() {
        @Override
        public void run() {
            // 每500毫秒记录一次采集音量，最多保留10条
            String volume = String.format(Locale.getDefault(), "%.2f", getCaptureSoundLevel());
            // With ten readings 500 ms apart, the queue covers about the last five seconds. Once
            // it holds ten entries, the oldest is dropped before the new one is added.
            if (volumeQueue.size() >= 10) {
                volumeQueue.pollFirst();
            }
            volumeQueue.offerLast(volume);
            handler.removeCallbacks(volumeRun);
            handler.postDelayed(volumeRun, 500);
        }
    };

    /**
     * Set for anchors in trtcBegin and by trtcUpMic and startBlindDateVideo, and cleared by
     * trtcDownMic and trtcEnd. While true, remote video is shown with trtcStartRemoteView instead
     * of CDN playback. The TRTC listener then handles user enter, exit and video events rather
     * than the user-list add and delete events.
     */
    private boolean mTrtcIsUpMic = false; // 是否开麦连麦状态
    /**
     * Set and cleared by the PK start and stop methods on the TRTC path, and reset in trtcBegin.
     * While it is true, trtcUpdateUserInfoList adds the PK host to the list it sends.
     */
    private boolean mTrtcIsPK = false; // 是否PK连接状态


    /**
     * Stores the room identity only; nothing starts until doBusiness. roomRole and roomType must
     * match the exact strings the rest of the class compares against.
     */
    public void initData(String roomId, String roomType, String roomRole) {
        this.roomId = roomId;
        this.roomType = roomType;
        this.roomRole = roomRole;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomType(String roomType) {
        this.roomType = roomType;
    }

    public String getRoomType() {
        return roomType;
    }

    public String getRoomRole() {
        return roomRole;
    }

    /**
     * True only for the exact type "voice"; trtcOnFirstVideoFrame uses it to skip the stream-id
     * lookup.
     */
    public boolean isVoiceRoom() {
        String type = getRoomType();
        return TextUtils.equals("voice", type);
    }

    public void setRoomStateInfo(RoomStateInfo roomStateInfo) {
        this.roomStateInfo = roomStateInfo;
    }

    public RoomStateInfo getRoomStateInfo() {
        return roomStateInfo;
    }

    public void setRoomStateType(RoomStateType roomStateType) {
        this.roomStateType = roomStateType;
    }

    public RoomStateType getRoomStateType() {
        return roomStateType;
    }

    /* 初始配置 */
    public void setWtEnabled(boolean wtEnabled) {
        this.wtEnabled = wtEnabled;
    }

    public String getHostStreamId() {
        return hostStreamId;
    }

    private void setHostStreamId(String streamId) {
        this.hostStreamId = streamId;
    }

    public String getPkHostStreamId() {
        return pkHostStreamId;
    }

    public void setPkHostStreamId(String streamId) {
        this.pkHostStreamId = streamId;
    }

    public String getMaleStreamId() {
        return maleStreamId;
    }

    public void setMaleStreamId(String streamId) {
        this.maleStreamId = streamId;
    }

    public String getFemaleStreamId() {
        return femaleStreamId;
    }

    public void setFemaleStreamId(String streamId) {
        this.femaleStreamId = streamId;
    }

    public String getHostUid() {
        return hostUid;
    }

    private void setHostUid(String uid) {
        this.hostUid = uid;
    }

    public String getPkHostUid() {
        return pkHostUid;
    }

    public void setPkHostUid(String uid) {
        this.pkHostUid = uid;
    }

    public String getMaleUid() {
        return maleUid;
    }

    public void setMaleUid(String uid) {
        this.maleUid = uid;
    }

    public String getFemaleUid() {
        return femaleUid;
    }

    public void setFemaleUid(String uid) {
        this.femaleUid = uid;
    }

    private String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getCurrentPlayingVideoStreamID() {
        return mCurrentPlayingVideoStreamID;
    }

    public void setCurrentPlayingVideoStreamID(String streamID) {
        this.mCurrentPlayingVideoStreamID = streamID;
    }

    public void setCurrentPlayingVideoUid(String uid) {
        this.mCurrentPlayingVideoUid = uid;
    }

    public boolean isPublishingVideo() {
        return mIsPublishingVideo;
    }

    public void setShowPublishingVideo(boolean isPublishingVideo) {
        this.mIsShowPublishingVideo = isPublishingVideo;
    }

    /**
     * True only when the server's live_play_type is exactly "qq".
     */
    private boolean isPlayTypeQQ() {
        return TextUtils.equals("qq", live_play_type);
    }

    public boolean isShowPublishingVideo() {
        return mIsShowPublishingVideo;
    }

    /* 登录直播间成功 */
    public void roomIn(RoomStateInfo roomStateInfo) {
        // Copies the host and own stream ids and uids from the server state; the host uid is the
        // state's numeric id turned into a string. Playback, publish URLs and the backend choice
        // all read the values set here.
        setRoomStateInfo(roomStateInfo);
        setHostStreamId(roomStateInfo.getRoom_stream_id());
        setHostUid(String.valueOf(roomStateInfo.getId()));
        setStreamId(roomStateInfo.getStream_id());

        // 融合腾讯特殊配置
        String liveConfig = roomStateInfo.getRoom_server(); // zego、qq
        this.live_push_prefix = roomStateInfo.getLive_push_prefix();
        this.live_push_suffix = roomStateInfo.getLive_push_suffix();
        this.live_play_type = roomStateInfo.getLive_play_type();
        PreferenceManager.getInstance().getZegoDataEnable();
        PreferenceManager.getInstance().getZegoDataDomain();
        this.zego_enable_prefix = PreferenceManager.getInstance().getZegoDataEnablePrefix();
        this.live_play_prefix = roomStateInfo.getLive_play_prefix();
        this.live_play_suffix = roomStateInfo.getLive_play_suffix();
        this.live_audio_suffix = roomStateInfo.getLive_audio_suffix(); // 音频直播间专用拉流后缀

        // Only "zego" and "qq" switch the backend; any other room_server value leaves the current
        // ApiType in place. The ZEGO branch also registers the current user id and the nickname
        // prefixed with "A#", the same registration loginRoom repeats when its login call returns
        // false.
        if (TextUtils.equals("zego", liveConfig)) {
            if (RoomApiManager.getApiType() != RoomApiManager.ApiType.ZEGO) {
                RoomApiManager.setApiType(RoomApiManager.ApiType.ZEGO);
            }
            // 初始化ZEGO的用户信息
            RoomApiManager.initUserInfo(String.valueOf(PreferenceManager.getInstance().getUserId()), "A#" + PreferenceManager.getInstance().getUserNickName());
        } else if (TextUtils.equals("qq", liveConfig)) {
            if (RoomApiManager.getApiType() != RoomApiManager.ApiType.TRTC) {
                RoomApiManager.setApiType(RoomApiManager.ApiType.TRTC);
            }
        }

        Log.w(TAG, "roomIn: room_server: " + liveConfig);

        // Uses mActivity as the context, so setActivity has to have been called first;
        // LocalBroadcastManager.getInstance needs a non-null context.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.yixin.qingshu.action.roomInSuccess"));
    }

    /**
     * The activity is used for broadcasts, permission requests, the display rotation and for
     * moving engine callbacks onto the UI thread.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Rebuilds mListViewLive from the non-null arguments. A null argument leaves the previous
     * field value in place but keeps that window out of the list. Registration order matters for
     * getFreeViewLive, which returns the first free window. The PK view is stored but never added
     * to the list.
     */
    public void initViews(ViewLive vlBigView, ViewLive maleGuestView, ViewLive femaleGuestView,
                          ViewLive vlPKView, LinearLayout vlContainer, ViewLive vlSmallViewPlay,
                          ViewLive vlSmallViewPublish, ViewLiveGroup vlGroup) {
        mListViewLive.clear();

        if (vlBigView != null) {
            this.vlBigView = vlBigView;
            mListViewLive.add(vlBigView);
        }

        if (maleGuestView != null) {
            this.maleGuestView = maleGuestView;
            mListViewLive.add(maleGuestView);
        }

        if (femaleGuestView != null) {
            this.femaleGuestView = femaleGuestView;
            mListViewLive.add(femaleGuestView);
        }

        if (vlSmallViewPlay != null) {
            this.vlSmallViewPlay = vlSmallViewPlay;
            // Closing the small play window hides it and asks the mic list to close that stream's
            // video. Any exception from the chain of room helpers is caught and printed, so the
            // window is hidden either way.
            vlSmallViewPlay.setOnCloseVideoListener(new ViewLive.CloseVideoListener() {
                @Override
                public void onCloseVideo() {
                    getVlSmallViewPlay().setVisibility(View.GONE);
                    try {
                        RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().closeVideoByStreamID(getVlSmallViewPlay().getStreamID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mListViewLive.add(vlSmallViewPlay);
        }
        if (vlSmallViewPublish != null) {
            this.vlSmallViewPublish = vlSmallViewPublish;
            // Closing the user's own small window hides it. Only when the room helper reports
            // video playing does it also end the video on that helper's current seat.
            vlSmallViewPublish.setOnCloseVideoListener(new ViewLive.CloseVideoListener() {
                @Override
                public void onCloseVideo() {
                    getVlSmallViewPublish().setVisibility(View.GONE);
                    try {
                        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                        if (baseRoomHelper != null && baseRoomHelper.isVideoPlaying()) {
                            baseRoomHelper.endVideo(baseRoomHelper.getSeat());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mListViewLive.add(vlSmallViewPublish);
        }

        if (vlGroup != null) {
            this.vlGroup = vlGroup;
            // Places the floating group 10 dp from the left. Its Y is two thirds of the screen
            // height, minus a quarter of the screen width times 16/9, minus the same 10 dp margin,
            // all in integer division. For a 1080 x 1920 screen where dpToPx(10) returns 30: 1920
            // / 3 * 2 = 1280, 1080 / 4 = 270 and 270 * 16 / 9 = 480, so y = 1280 - 480 - 30 = 770.
            int vlGroupDefaultX = OtherUtils.dpToPx(10);
            vlGroup.setPositionX(vlGroupDefaultX);
            int screenWidth = OtherUtils.getScreenWidth(MyApplication.applicationContext);
            int screenHeight = OtherUtils.getScreenHeight(MyApplication.applicationContext);
            int vlGroupDefaultY = screenHeight / 3 * 2 - (screenWidth / 4) * 16 / 9 - vlGroupDefaultX;
            vlGroup.setPositionY(vlGroupDefaultY);
        }

        if (vlPKView != null) {
            this.vlPKView = vlPKView;
        }
    }

    private ViewLive getVlBigView() {
        return vlBigView;
    }

    private ViewLive getVlPKView() {
        return vlPKView;
    }

    private ViewLive getVlSmallViewPlay() {
        return vlSmallViewPlay;
    }

    private ViewLive getVlSmallViewPublish() {
        return vlSmallViewPublish;
    }

    private ViewLiveGroup getVlGroup() {
        return vlGroup;
    }

    /**
     * These window helpers dereference the small and big views without null checks, so initViews
     * must have supplied them. Only one of the two small windows is visible at a time.
     */
    public void showBigView() {
        getVlSmallViewPublish().setVisibility(View.GONE);
        getVlSmallViewPlay().setVisibility(View.GONE);
        getVlBigView().setVisibility(View.VISIBLE);
    }

    private void showSmallViewPlay() {
        getVlSmallViewPublish().setVisibility(View.GONE);
        getVlSmallViewPlay().setVisibility(View.VISIBLE);
    }

    public void showSmallViewPublish() {
        getVlSmallViewPlay().setVisibility(View.GONE);
        getVlSmallViewPublish().setVisibility(View.VISIBLE);
    }

    /**
     * Full-screen mode hides the close icons on both small windows; changeViewToWindow below shows
     * them again.
     */
    public void changeViewToFullScreen() {
        getVlGroup().changeViewToFullScreen();
        getVlSmallViewPlay().hideCloseVideoIcon();
        getVlSmallViewPublish().hideCloseVideoIcon();
    }

    public void changeViewToWindow() {
        getVlGroup().changeViewToWindow();
        getVlSmallViewPlay().showCloseVideoIcon();
        getVlSmallViewPublish().showCloseVideoIcon();
    }

    /* 刷新View显示 */
    public void updateView() {
        // Re-binds every window to the current state. switchVideoPlay clears
        // mIsShowPublishingVideo when it brings a remote video into the small window, so the value
        // is saved here and written back at the end.
        boolean isShowPublishingVideo = mIsShowPublishingVideo;
        if ("live".equals(roomType)) {
            // A guest stream equal to the user's own publish stream is skipped, since that window
            // shows the local preview rather than a remote stream.
            if (!TextUtils.isEmpty(maleStreamId) && !TextUtils.equals(maleStreamId, getStreamId())) {
                Log.w(TAG, ": start play male stream(" + maleStreamId + ") maleUid(" + maleUid + ")");
                ViewLive maleView = this.maleGuestView;
                if (maleView != null) {
                    maleView.setVisibility(View.VISIBLE);
                    maleView.setUid(maleUid);
                    maleView.setStreamID(maleStreamId);
                    maleView.setPlayView(true);
                    updatePlayView(maleStreamId, maleView);
                    muteRemoteVideoStream(maleUid, false);
                    setupRemoteVideo(maleView, maleUid, maleStreamId, false, mIsJoinPublish);
                    handlePlaySucc(maleStreamId);
                    // On mic, or when the play type is "qq", the guest is shown through a TRTC
                    // remote view; otherwise the guest's CDN stream is restarted into the window.
                    // Each path stops the previous play before starting the new one into this
                    // window.
                    if (mTrtcIsUpMic || this.isPlayTypeQQ()) {
                        trtcStopRemoteView(maleUid);
                        trtcStartRemoteView(maleUid, maleView);
                    } else {
                        trtcStopPlayCDNStream(maleUid, maleStreamId);
                        trtcStartPlayCDNStream(maleUid, maleStreamId, maleView);
                    }
                }
            }
            if (!TextUtils.isEmpty(femaleStreamId) && !TextUtils.equals(femaleStreamId, getStreamId())) {
                Log.w(TAG, ": start play female stream(" + femaleStreamId + ") femaleUid(" + femaleUid + ")");
                ViewLive femaleView = this.femaleGuestView;
                if (femaleView != null) {
                    femaleView.setVisibility(View.VISIBLE);
                    femaleView.setUid(femaleUid);
                    femaleView.setStreamID(femaleStreamId);
                    femaleView.setPlayView(true);
                    updatePlayView(femaleStreamId, femaleView);
                    muteRemoteVideoStream(femaleUid, false);
                    setupRemoteVideo(femaleView, femaleUid, femaleStreamId, false, mIsJoinPublish);
                    handlePlaySucc(femaleStreamId);
                    if (mTrtcIsUpMic || this.isPlayTypeQQ()) {
                        trtcStopRemoteView(femaleUid);
                        trtcStartRemoteView(femaleUid, femaleView);
                    } else {
                        trtcStopPlayCDNStream(femaleUid, femaleStreamId);
                        trtcStartPlayCDNStream(femaleUid, femaleStreamId, femaleView);
                    }
                }
            }
            // The anchor's own stream is previewed in the big window, then the room container is
            // made visible and all loading indicators are hidden.
            if ("anchor".equals(roomRole)) {
                if (!TextUtils.isEmpty(mPublishStreamID)) {
                    ViewLive vlView = getVlBigView();
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setStreamID(mPublishStreamID);
                        vlView.setPublishView(true);
                        setPreviewView(vlView);
                        trtcStartLocalPreview(mCameraFacing == 1, vlView);
                    }
                    if (RoomController.getInstance().getBaseRoomHelper().getBaseRoomPresenter().getWidgetsHelper().getContainer().getVisibility() != View.VISIBLE) {
                        RoomController.getInstance().getBaseRoomHelper().getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.VISIBLE);
                    }
                    RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().hideAllLoading();
                }
            } else if ("audience".equals(roomRole)) {
                String hostStreamId = this.getHostStreamId();
                String hostUid = this.getHostUid();
                // Either the host stream id or the host uid is enough, since the remote-view path
                // needs only the uid while the CDN and engine paths need the stream id.
                if (!TextUtils.isEmpty(hostStreamId) || !TextUtils.isEmpty(hostUid)) {
                    Log.w(TAG, ": start play host stream(" + hostStreamId + ") hostUid(" + hostUid + ")");
                    ViewLive vlView = this.getVlBigView();
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setUid(hostUid);
                        vlView.setStreamID(hostStreamId);
                        vlView.setPlayView(true);
                        updatePlayView(hostStreamId, vlView);
                        muteRemoteVideoStream(hostUid, false);
                        setupRemoteVideo(vlView, hostUid, hostStreamId, false, mIsJoinPublish);
                        // handlePlaySucc calls equals on its argument, so it is only called with a
                        // stream id that is present.
                        if (!TextUtils.isEmpty(hostStreamId)) {
                            handlePlaySucc(hostStreamId);
                        }
                        // Same choice as for the guests, written as separate branches: a remote
                        // view when on mic or when the play type is "qq", the CDN stream
                        // otherwise.
                        if (mTrtcIsUpMic) {
                            trtcStopRemoteView(hostUid);
                            trtcStartRemoteView(hostUid, vlView);
                        } else if (this.isPlayTypeQQ()) {
                            trtcStopRemoteView(hostUid);
                            trtcStartRemoteView(hostUid, vlView);
                        } else {
                            trtcStopPlayCDNStream(hostUid, hostStreamId);
                            trtcStartPlayCDNStream(hostUid, hostStreamId, vlView);
                        }
                    }
                }

                // An audience member who publishes video sees their own preview in the guest
                // window chosen by the stored gender: 1 selects the male window, any other value
                // the female one. startBlindDateVideo uses the same rule.
                if (mIsPublishingVideo) {
                    ViewLive vlView = null;
                    if (PreferenceManager.getInstance().getUserGender() == 1) {
                        vlView = this.maleGuestView;
                    } else {
                        vlView = this.femaleGuestView;
                    }

                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setStreamID(mPublishStreamID);
                        vlView.setPublishView(true);
                        setPreviewView(vlView);
                        trtcStartLocalPreview(mCameraFacing == 1, vlView);
                    }
                }
            }
        } else {
            // In non-live rooms the anchor previews in the big window and remote video goes to the
            // small play window. Passing the current selection to switchVideoPlay with mute true
            // stops it and restarts it into that window.
            if ("anchor".equals(roomRole)) {
                if (mIsPublishingVideo) {
                    ViewLive vlView = getVlBigView();
                    if (vlView != null) {
                        vlView.setStreamID(mPublishStreamID);
                        vlView.setPublishView(true);
                        setPreviewView(vlView);
                        trtcStartLocalPreview(mCameraFacing == 1, vlView);
                    }
                }
                if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                    this.switchVideoPlay(mCurrentPlayingVideoUid, mCurrentPlayingVideoStreamID, true);
                }
                // Own video takes the visible window when it is both published and chosen for
                // display; otherwise the small play window is shown if a remote video is selected.
                if (mIsShowPublishingVideo && mIsPublishingVideo) {
                    this.showBigView();
                } else if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                    this.showSmallViewPlay();
                }
            } else if ("audience".equals(roomRole)) {
                // Audience members in non-live rooms use the small publish window for their own
                // preview, with the same visibility rule as the anchor branch above.
                if (mIsPublishingVideo) {
                    ViewLive vlView = getVlSmallViewPublish();
                    if (vlView != null) {
                        vlView.setStreamID(mPublishStreamID);
                        vlView.setPublishView(true);
                        setPreviewView(vlView);
                        trtcStartLocalPreview(mCameraFacing == 1, vlView);
                    }
                }
                if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                    this.switchVideoPlay(mCurrentPlayingVideoUid, mCurrentPlayingVideoStreamID, true);
                }
                if (mIsShowPublishingVideo && mIsPublishingVideo) {
                    this.showSmallViewPublish();
                } else if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                    this.showSmallViewPlay();
                }
            }
        }
        // Writes back the value saved at the top, so the switchVideoPlay calls above do not change
        // which video the user chose to show.
        this.mIsShowPublishingVideo = isShowPublishingVideo;
    }

    /* 开始直播间业务 */
    public void doBusiness() {
        // Installs the engine event handler before initAgoraEngine and every ZEGO callback before
        // loginRoom, then starts the TRTC side last. The client role starts at 2, the value
        // stopPublish also restores, and startPublishing later switches it to 1. The other numeric
        // settings pass unchanged to RoomApiManager.
        this.setIRtcEngineEventHandler();
        this.initAgoraEngine();
        this.setVideoSource();
        this.setChannelProfile(1);
        this.enableVideo();
        this.setVideoProfile();
        this.enableAudioVolumeIndication(1000, 3);
        this.setClientRole(2);
        this.setZegoRoomCallback();
        this.setZegoDeviceEventCallback();
        this.setZegoLivePublisherCallback();
        this.setZegoLivePlayerCallback();
        this.loginRoom();
        this.trtcBegin();
    }

    /* 进入直播间 */
    private void loginRoom() {
        // Starts a login and enables the retry loop. The completion callback always calls
        // joinChannel first, even on failure. On success it plays every stream already in the
        // room; on failure it schedules another loginRoom after RETRY_LOGIN_DELAY_MILLIS, unless
        // the error is a request-frequency limit or logout has cleared isRetryLogin.
        Log.w(TAG, "loginRoom");
        isRetryLogin = true;
        final int uid = PreferenceManager.getInstance().getUserId();
        int role = 1; // 1: 主播, 2: 观众
        // Login role 2 is used only for the exact role "audience"; anchors and any other value log
        // in with role 1.
        if (!"anchor".equals(roomRole) && "audience".equals(roomRole)) {
            role = 2;
        }
        boolean isSuccess = this.loginRoom(uid, this.roomId, role, new IZegoLoginCompletionCallback() {
            @Override
            public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList) {
                // 信令连接
                joinChannel(roomId, uid);

                Log.w(TAG, "onLoginCompletion: errorCode: " + errorCode);
                showZegoStreamInfo("1", streamList);

                // Each completion starts from an empty play log and marks publishing as stopped,
                // so the failure callback never retries streams from an earlier session.
                isPublishing = false;
                mStreamPlayLogMap.clear();

                if (errorCode == 0) {
                    // Marks the room as joined. handlePublishStop only retries a network-failed
                    // publish while this is set, and logoutRoom clears it.
                    RoomController.getInstance().setExistZegoRoom(true);
                    if ("anchor".equals(roomRole)) {
                        handleAnchorLoginRoomSuccess(streamList);
                        // handleAnchorLoginRoomSuccess only prepares the camera, mic and preview,
                        // so for a voice room the anchor also starts publishing right away with
                        // flag 0. For live rooms nothing here calls startPublishing.
                        if ("voice".equals(roomType)) {
                            // 语音房直接连麦推流
                            setPublishFlagJoinPublish();
                            startPublishing();
                        }
                    } else if ("audience".equals(roomRole)) {
                        handleAudienceLoginRoomSuccess(streamList);
                    }
                } else {
                    if ("anchor".equals(roomRole)) {
                        Log.w(TAG, ": onLoginRoom fail roomId(" + roomId + "), errorCode:" + errorCode);
                    } else if ("audience".equals(roomRole)) {
                        Log.w(TAG, ": onLoginRoom fail roomId(" + roomId + ") errorCode:" + errorCode);
                    }

                    if (!isReqFrequencyLimitError(errorCode)) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isRetryLogin) {
                                    loginRoom();
                                }
                            }
                        }, RETRY_LOGIN_DELAY_MILLIS);
                    }
                }
            }
        });

        // 若登录失败，则赋值初始UserInfo信息
        if (!isSuccess) {
            // When the login call returns false, the user info is registered again with the same
            // "A#" nickname used in roomIn.
            RoomApiManager.initUserInfo(String.valueOf(PreferenceManager.getInstance().getUserId()), "A#" + PreferenceManager.getInstance().getUserNickName());
        }

        Log.w(TAG, "loginRoom: " + isSuccess);
    }

    /* 重连接直播间 */
    private void reLoginRoom() {
        // Re-login used after a disconnect or a device error. All streams and the publish are
        // stopped first, then the room is joined again without calling joinChannel or touching
        // isRetryLogin. On success every listed stream is replayed, and the publish restarts for
        // anchors, or for audience members whose isPublishing is still true after stopAllStream.
        this.stopAllStream();

        Log.w(TAG, "reLoginRoom");
        int role = 1; // 1: 主播, 2: 观众
        if (!"anchor".equals(roomRole) && "audience".equals(roomRole)) {
            role = 2;
        }

        boolean isSuccess = this.loginRoom(PreferenceManager.getInstance().getUserId(), this.roomId, role, new IZegoLoginCompletionCallback() {
            @Override
            public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList) {
                Log.w(TAG, "onLoginCompletion: errorCode: " + errorCode);
                showZegoStreamInfo("2", streamList);

                mStreamPlayLogMap.clear();

                if (errorCode == 0) {
                    // The audience handler is used for every role here because it only plays the
                    // listed streams; the anchor handler would also rebuild the preview and send
                    // the anchor-login broadcast again.
                    handleAudienceLoginRoomSuccess(streamList);
                    if ("anchor".equals(roomRole)) {
                        startPublishing();
                    } else if ("audience".equals(roomRole)) {
                        if (isPublishing) {
                            // 听众连麦，需要重新推流
                            startPublishing();
                        }
                    }
                } else {
                    if ("anchor".equals(roomRole)) {
                        Log.w(TAG, ": onLoginRoom fail roomId(" + roomId + "), errorCode:" + errorCode);
                    } else if ("audience".equals(roomRole)) {
                        Log.w(TAG, ": onLoginRoom fail roomId(" + roomId + ") errorCode:" + errorCode);
                    }

                    // A retry calls reLoginRoom again, so each retry also stops all streams before
                    // joining. Retries stop once isRetryLogin is false, which is also the case
                    // when loginRoom never ran.
                    if (!isReqFrequencyLimitError(errorCode)) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isRetryLogin) {
                                    reLoginRoom();
                                }
                            }
                        }, RETRY_LOGIN_DELAY_MILLIS);
                    }
                }
            }
        });

        // 若登录失败，则赋值初始UserInfo信息
        if (!isSuccess) {
            RoomApiManager.initUserInfo(String.valueOf(PreferenceManager.getInstance().getUserId()), "A#" + PreferenceManager.getInstance().getUserNickName());
        }

        Log.w(TAG, "reLoginRoom: " + isSuccess);
    }

    private void setZegoLivePlayerCallback() {
        this.setZegoLivePlayerCallback(new IZegoLivePlayerCallback() {
            // Every state change is broadcast locally with its code and stream id before it is
            // handled. State 0 marks the stream as playing. Any failure frees the stream's window
            // and ends the loading indicator, and only while the stream is still in
            // mStreamPlayLogMap is startPlay called again, at once and without a delay.
            @Override
            public void onPlayStateUpdate(int stateCode, String streamID) {
                Log.w(TAG, ": onPlayStateUpdate(" + streamID + ") --stateCode:" + stateCode);

                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.PullStreamCallback").putExtra("stateCode", stateCode).putExtra("streamId", streamID));

                if (stateCode == 0) {
                    handlePlaySucc(streamID);
                } else if (stateCode == 12102001 && TextUtils.equals(streamID, getPkHostStreamId())) {
                    showToast("onPlay (" + streamID + "): " + stateCode);

                    releaseLiveView(streamID);
                    handlePlayFail();
                    if (mStreamPlayLogMap.get(streamID) != null) {
                        startPlay(streamID, true);
                    }
                } else {
                    showToast("onPlay (" + streamID + "): " + stateCode);

                    releaseLiveView(streamID);
                    handlePlayFail();
                    if (mStreamPlayLogMap.get(streamID) != null) {
                        startPlay(streamID);
                    }
                }
            }

            // The per-stream quality handler ignores the values it receives; only the stream id is
            // passed on to the room helper.
            @Override
            public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality streamQuality) {
                handlePlayQualityUpdate(streamID, streamQuality.quality, streamQuality.vnetFps, streamQuality.vkbps);

                playQualityUpdate(streamID);
            }

            @Override
            public void onVideoSizeChangedTo(String streamID, int width, int height) {
                handleVideoSizeChanged(streamID, width, height);
            }

            @Override
            public void onInviteJoinLiveRequest(int index, String fromUserID, String fromUserName, String roomID) {
            }

            @Override
            public void onRecvEndJoinLiveCommand(String fromUserID, String fromUserName, String roomID) {
            }
        });
    }

    private void setZegoLivePublisherCallback() {
        this.setZegoLivePublisherCallback(new IZegoLivePublisherCallback() {
            // Each publish state is broadcast locally first. State 0 is success; any other code
            // goes to handlePublishStop, which either retries the publish or frees the preview
            // window.
            @Override
            public void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo) {
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.PushStreamCallback").putExtra("stateCode", stateCode).putExtra("streamId", streamID));

                if (stateCode == 0) {
                    handlePublishSucc(streamID, streamInfo);
                } else {
                    handlePublishStop(stateCode, streamID);
                }
            }

            @Override
            public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality streamQuality) {
                handlePublishQualityUpdate(streamID, streamQuality.quality, streamQuality.vnetFps, streamQuality.vkbps);

                publishQualityUpdate(streamID);
            }

            @Override
            public void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
            }

            @Override
            public void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> streamInfo) {

            }

            @Override
            public AuxData onAuxCallback(int dataLen) {
                return null;
            }

            @Override
            public void onCaptureVideoSizeChangedTo(int width, int height) {

            }
        });
    }

    private void setZegoDeviceEventCallback() {
        this.setZegoDeviceEventCallback(new IZegoDeviceEventCallback() {
            // A device error logs out of the engine room and runs reLoginRoom, which stops all
            // streams and joins again. isRetryLogin is untouched, so retries still run while a
            // session started by loginRoom is active.
            @Override
            public void onDeviceError(String deviceName, int errorCode) {
                showToast("onDeviceErr code: " + errorCode + "\n str: " + deviceName);
                Log.w(TAG, "logoutRoom");
                apiLogoutRoom();
                reLoginRoom();
            }
        });
    }

    private void setZegoRoomCallback() {
        this.setZegoRoomCallback(new IZegoRoomCallback() {
            @Override
            public void onKickOut(int reason, String roomID) {
            }

            // Only a disconnect triggers a re-login; kicks, reconnects and temporary breaks are
            // ignored.
            @Override
            public void onDisconnect(int errorCode, String roomID) {
                Log.w(TAG, ": onDisconnected, roomID:" + roomID + ", errorCode:" + errorCode);
                reLoginRoom();
            }

            @Override
            public void onReconnect(int errorCode, String roomID) {
            }

            @Override
            public void onTempBroken(int errorCode, String roomID) {
            }

            @Override
            public void onStreamUpdated(int updateType, ZegoStreamInfo[] streamList, String roomID) {
                // Update types 2001 and 2002 add and delete streams; other types and empty or null
                // lists are ignored.
                if (streamList != null && streamList.length > 0) {
                    if (updateType == 2001) { // 新增流
                        handleStreamAdded(streamList, roomID);
                    } else if (updateType == 2002) { // 删除流
                        handleStreamDeleted(streamList, roomID);
                    }
                }
            }

            @Override
            public void onStreamExtraInfoUpdated(ZegoStreamInfo[] streamList, String roomID) {

            }

            @Override
            public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {

            }
        });
    }

    /**
     * Returns the first free window in registration order and makes it visible as a side effect,
     * or null when every window is busy. A busy window resets the candidate to null, so a full
     * list does not return its last entry. With the big window busy and the male guest window
     * free, for example, the male guest window is returned.
     */
    protected ViewLive getFreeViewLive() {
        ViewLive vlView = null;
        for (int i = 0, size = mListViewLive.size(); i < size; i++) {
            // 找到空闲的View
            vlView = mListViewLive.get(i);
            if (vlView.isFree()) {
                vlView.setVisibility(View.VISIBLE);
                break;
            } else {
                vlView = null;
            }
        }
        return vlView;
    }

    /**
     * A null list returns before anything happens, so neither the preview nor the anchor-login
     * broadcast runs. Otherwise the camera, mic and preview are prepared before any existing
     * stream is played. Each existing stream is registered with a play count of 0 so play failures
     * can retry it, and finally the anchor-login broadcast is sent with mActivity as context.
     */
    private void handleAnchorLoginRoomSuccess(ZegoStreamInfo[] streamList) {
        if (streamList == null) {
            return;
        }

        Log.w(TAG, ": onLoginRoom success(" + roomId + "), streamCounts:" + streamList.length);

        // 主动开始推流
        startPublish();

        if (streamList.length > 0) {
            // 已存在流
            for (ZegoStreamInfo info : streamList) {
                String streamID = info.streamID;
                // 记录拉流信息
                mStreamPlayLogMap.put(streamID, 0);
                // 播放流
                startPlay(streamID);
            }
        }
        // 主播登录成功
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.yixin.qingshu.action.anchorAnchorLoginRoomSuccess"));
    }

    /**
     * Registers and plays every listed stream like the anchor path, but without preparing a
     * publish. When the room has no streams on the ZEGO backend, handlePlayFail finishes the
     * loading indicator instead of leaving it waiting for a stream.
     */
    private void handleAudienceLoginRoomSuccess(ZegoStreamInfo[] streamList) {
        if (streamList == null) {
            return;
        }

        Log.w(TAG, ": onLoginRoom success(" + roomId + "), streamCounts:" + streamList.length);

        if (streamList.length > 0) {
            for (ZegoStreamInfo info : streamList) {
                String streamID = info.streamID;
                // 记录拉流信息
                mStreamPlayLogMap.put(streamID, 0);
                // 播放流
                startPlay(streamID);
            }
        } else {
            if (RoomApiManager.getApiType() == RoomApiManager.ApiType.ZEGO) {
                handlePlayFail();
            }
        }
    }

    /**
     * On API 23 and above, publishStream runs only when the camera and record-audio permissions
     * are both granted. If either is missing, both are requested with code 101 through mActivity,
     * or nothing happens when no activity is set; in both cases publishStream is not called here.
     */
    public void startPublish() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity != null) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 101);
                }
            } else {
                publishStream();
            }
        } else {
            publishStream();
        }
    }

    /* 开始推流 */
    private void publishStream() {
        // Prepares capture for publishing without starting the publish itself; startPublishing has
        // to follow. An empty own stream id stops everything at this point.
        this.setPublishStreamID();

        if (TextUtils.isEmpty(mPublishStreamID)) {
            return;
        }

        Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");

        // 开启流量自动控制
        this.enableTrafficControl(3, true);

        // 设置推流音视频相关配置, 开始视频采集预览
        boolean isLive = TextUtils.equals("live", getRoomType());
        // Live rooms use the front camera and show the preview in the big window. Voice rooms keep
        // the camera off and only enable the microphone.
        if (isLive) {
            this.setFrontCam(true);
        }
        this.enableCamera = isLive;
        this.enableCamera(isLive);
        this.enableMic(true);
        this.setPreviewViewMode(1);
        if (isLive) {
            ViewLive vlView = getVlBigView();
            if (vlView != null) {
                vlView.setVisibility(View.VISIBLE);
                vlView.setStreamID(mPublishStreamID);
                vlView.setPublishView(true);
                setPreviewView(vlView);
                this.startPreview();
            }
        }

        // 恢复推流标记
        this.mPublishFlag = 0;

        this.mIsJoinPublish = true;
    }

    /* 进入直播模式下的推流，用于麦位切换房间类型 */
    private void publishStreamJoinPublish() {
        // Same preparation as the live branch of publishStream, but every engine call sits inside
        // the big-window check, so without a big window only the stream id is set.
        this.setPublishStreamID();

        if (TextUtils.isEmpty(this.mPublishStreamID)) {
            return;
        }

        ViewLive vlView = getVlBigView();
        if (vlView != null) {
            Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");
            vlView.setVisibility(View.VISIBLE);
            vlView.setStreamID(this.mPublishStreamID);
            vlView.setPublishView(true);

            this.enableTrafficControl(3, true);
            this.setFrontCam(true);
            this.enableCamera = true;
            this.enableCamera(true);
            this.enableMic(true);
            this.setPreviewViewMode(1);
            this.setPreviewView(vlView);
            this.startPreview();

            this.setPublishFlagJoinPublish();
        }
    }

    /* 开始推流 */
    public void startPublishing() {
        // Switches to client role 1, enables echo cancellation and publishes mPublishStreamID with
        // the current flag. isPublishing is set even when the call returns false, and the volume
        // sampler restarts with an empty queue.
        this.setClientRole(1);
        this.enableAEC(true);
        boolean isSuccess = this.startPublishing(this.mPublishStreamID, "mPublishTitle", mPublishFlag);
        this.isPublishing = true;

        Log.w(TAG, ": start publishing(" + this.mPublishStreamID + ") mPublishFlag: " + this.mPublishFlag + " startPublishingSucc?: " + isSuccess);

        // 开启推流后开始获取采集音量
        startGetVolume();

        // Only for the "qq" room server, a successful start is announced with the same local
        // broadcast and state 0 that the publisher callback sends. This reads roomStateInfo, which
        // logoutRoom sets to null, so roomIn must have run for the current room.
        if (isSuccess && "qq".equals(roomStateInfo.getRoom_server())) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.PushStreamCallback").putExtra("stateCode", 0).putExtra("streamId", mPublishStreamID));
        }
    }

    private void setPublishFlagJoinPublish() {
        this.mPublishFlag = 0;
    }

    /**
     * mPublishStreamID is refreshed from the server-provided stream id each time a publish path
     * starts.
     */
    private void setPublishStreamID() {
        this.mPublishStreamID = this.getStreamId();
    }

    /* 发送方成功 */
    private void handlePublishSucc(String streamID, HashMap<String, Object> streamInfo) {
        // Sends the stream's share URLs as extra info only when a window holds this stream and
        // both an HLS and an RTMP URL exist. For hlsList {h1, h2} and rtmpList {r1}, the JSON
        // carries first "true", Hls h1 and rtmp r1. With only HLS URLs the list has one entry and
        // nothing is sent.
        Log.w(TAG, "handlePublishSucc: streamID: " + streamID);

        ViewLive vlView = this.getViewLiveByStreamID(streamID);
        List<String> list = getShareUrlList(streamInfo);
        if (vlView != null && list.size() >= 2) {
            Map<String, String> map = new HashMap<>();
            map.put("first", String.valueOf(true));
            map.put("Hls", list.get(0));
            map.put("rtmp", list.get(1));

            // 更新流参数
            this.updateStreamExtraInfo(JSON.toJSONString(map));
        }
    }

    /* 发送方失败 */
    private void handlePublishStop(int stateCode, String streamID) {
        // When RoomApiManager classes the code as a media-server network error and RoomController
        // reports both isNeedFloat and isExistZegoRoom, publishing restarts and the window is
        // kept. Otherwise the window holding the stream is freed. stopPublish and changeToVoice
        // call this with code 1 to reuse that release.
        Log.w(TAG, ": onPublishStop(" + streamID + ") --stateCode:" + stateCode);

        if (isMediaServerNetWorkError(stateCode) && RoomController.getInstance().isNeedFloat()
                && RoomController.getInstance().isExistZegoRoom()) {
            // 网络原因推流失败时重试
            this.startPublishing();
            return;
        }
        this.releaseLiveView(streamID);
    }

    /**
     * Frees every registered window bound to the stream, not just the first. Empty ids are
     * ignored, and the unregistered PK window is never reached.
     */
    private void releaseLiveView(String streamID) {
        if (TextUtils.isEmpty(streamID)) {
            return;
        }

        ViewLive vlView = null;
        for (int i = 0, size = mListViewLive.size(); i < size; i++) {
            vlView = mListViewLive.get(i);
            if (streamID.equals(vlView.getStreamID())) {
                vlView.setFree();
            }
        }
    }

    /**
     * Returns the first registered window bound to the stream, or null for an empty id or no
     * match.
     */
    private ViewLive getViewLiveByStreamID(String streamID) {
        if (TextUtils.isEmpty(streamID)) {
            return null;
        }

        ViewLive vlView = null;
        for (ViewLive vl : mListViewLive) {
            if (streamID.equals(vl.getStreamID())) {
                vlView = vl;
                break;
            }
        }
        return vlView;
    }

    /**
     * Takes the first HLS URL and then the first RTMP URL, so the list holds zero, one or two
     * entries in that order. handlePublishSucc relies on index 0 being HLS and index 1 being RTMP.
     */
    private List<String> getShareUrlList(HashMap<String, Object> streamInfo) {
        List<String> list = new ArrayList<>();
        if (streamInfo != null) {
            String[] hlsList = (String[]) streamInfo.get("hlsList");
            if (hlsList != null && hlsList.length > 0) {
                list.add(hlsList[0]);
            }

            String[] rtmpList = (String[]) streamInfo.get("rtmpList");
            if (rtmpList != null && rtmpList.length > 0) {
                list.add(rtmpList[0]);
            }
        }
        return list;
    }

    private void publishQualityUpdate(String streamID) {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().publishQualityUpdate(streamID);
        }
    }

    /**
     * While the user publishes video, every quality report resets the counter, and a report with a
     * network frame rate of 0 shows a toast asking the user to retry. Reports arriving while no
     * video is published only increment the counter.
     */
    private void handlePublishQualityUpdate(String streamID, int quality, double vnetFps, double vkbps) {
        publishQualityCount++;
        if (mIsPublishingVideo && publishQualityCount >= 1) {
            publishQualityCount = 0;
            if (vnetFps == 0) {
                ToastUtils.getInstance().showToast(MyApplication.applicationContext, "开启视频失败，请重试");
            }
        }
    }

    /* 推流有流新增 */
    private void handleStreamAdded(ZegoStreamInfo[] streamList, String roomID) {
        // Every new stream is registered with a play count of 0 before it is played, so a later
        // play failure can retry it.
        if (streamList == null || streamList.length <= 0) {
            return;
        }

        for (ZegoStreamInfo info : streamList) {
            Log.e(TAG, ": added stream(" + info.streamID + ") [ " + info.userName + " ]");

            // 记录拉流信息
            mStreamPlayLogMap.put(info.streamID, 0);
            // 有新流加入时，开始拉流播放
            startPlay(info.streamID);
        }
    }

    /* 推流有流减少 */
    private void handleStreamDeleted(ZegoStreamInfo[] streamList, String roomID) {
        // stopPlay removes each deleted stream from mStreamPlayLogMap, which stops the failure
        // callback from retrying it.
        if (streamList == null || streamList.length <= 0) {
            return;
        }

        for (ZegoStreamInfo info : streamList) {
            Log.e(TAG, ": deleted stream(" + info.streamID + ")[ " + info.userName + " ]");
            // 有流减少时，停止拉流
            stopPlay(info.streamID);
        }
    }

    /**
     * Normal engine play. fromCDN only matters for the PK and guest streams in live rooms.
     */
    private void startPlay(String streamID) {
        this.startPlay(streamID, false);
    }

    /**
     * Starts the guest streams from the CDN while the room is not in ROOM_TALK. Null ids and
     * streams already bound to a window are skipped, and an empty id counts as bound.
     */
    public void startPlayOnMicList() {
        if(getRoomStateType() != RoomStateType.ROOM_TALK){
            if (getMaleStreamId() != null && !isStreamExisted(getMaleStreamId())) {
                Log.d("RoomManager","startPlayOnMicList, roomStateType:"+getRoomStateType()+", maleStreamId:"+getMaleStreamId()+", femaleStreamId:"+getFemaleStreamId());
                this.startPlay(getMaleStreamId(), true);
            }
            if (getFemaleStreamId() != null && !isStreamExisted(getFemaleStreamId())) {
                this.startPlay(getFemaleStreamId(), true);
            }
        }
    }

    /* 开始播放流 */
    private void startPlay(String streamID, boolean fromCDN) {
        // 播放流
        if (TextUtils.isEmpty(streamID)) {
            Log.e(TAG, "startPlay empty: " + streamID);
            return;
        }

        // A stream already bound to a window is not ignored: its window is freed and its play
        // stopped, so it is restarted below.
        if (this.isStreamExisted(streamID)) {
            Log.e(TAG, "startPlay 流已存在: " + streamID);
            showToast("流已存在");
            this.releaseLiveView(streamID);
            this.stopPlayingStream(streamID);
        }

        Log.e(TAG, ": start play stream(" + streamID + "), maleStreamId:" + maleStreamId + ", maleUid:" + maleUid);
        boolean success = false;
        // Live rooms bind the stream to the window of whichever role owns it, checked in the order
        // host, PK host, male guest, female guest. The host always uses the normal play path,
        // whatever fromCDN says. A stream matching none of them is not played and its count is
        // left unchanged.
        if ("live".equals(roomType)) {
            if (streamID.equals(getHostStreamId())) {
                ViewLive vlView = this.getVlBigView();
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setStreamID(streamID);
                    vlView.setPlayView(true);
                    success = startPlayingStream(streamID, vlView.getTextureView());
                    activateAudioPlayStream(streamID, true);
                    activateVideoPlayStream(streamID, true);
                    setViewMode(1, streamID);
                }
            } else if (streamID.equals(getPkHostStreamId())) {
                ViewLive vlView = getVlPKView();
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setStreamID(streamID);
                    vlView.setPlayView(true);
                    if (fromCDN) {
                        success = this.startPlayingStreamFromCDN(streamID, vlView.getTextureView());
                    } else {
                        success = this.startPlayingStream(streamID, vlView.getTextureView());
                    }
                    this.activateAudioPlayStream(streamID, true);
                    this.activateVideoPlayStream(streamID, true);
                    this.setViewMode(1, streamID);
                }
            } else if (streamID.equals(getMaleStreamId())) {
                ViewLive vlView = this.maleGuestView;
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setStreamID(streamID);
                    vlView.setPlayView(true);
                    if (fromCDN) {
                        success = this.startPlayingStreamFromCDN(streamID, vlView.getTextureView());
                    } else {
                        success = this.startPlayingStream(streamID, vlView.getTextureView());
                    }
                    this.activateAudioPlayStream(streamID, true);
                    this.activateVideoPlayStream(streamID, true);
                    this.setViewMode(1, streamID);
                }
            } else if (streamID.equals(this.getFemaleStreamId())) {
                ViewLive vlView = this.femaleGuestView;
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setStreamID(streamID);
                    vlView.setPlayView(true);
                    if (fromCDN) {
                        success = this.startPlayingStreamFromCDN(streamID, vlView.getTextureView());
                    } else {
                        success = this.startPlayingStream(streamID, vlView.getTextureView());
                    }
                    this.activateAudioPlayStream(streamID, true);
                    this.activateVideoPlayStream(streamID, true);
                    this.setViewMode(1, streamID);
                }
            }
        } else {
            // Outside live rooms, joined publishing plays every stream without a view and with
            // video deactivated. Otherwise only the selected small-window video gets a view, and
            // only while the user's own video is not displayed; every other stream is pulled with
            // live_audio_suffix and no view.
            if (mIsJoinPublish) {
                success = this.startPlayingStream(streamID, null);
                // 只播放音频流
                activateVideoPlayStream(streamID, false);
            } else {
                if (!mIsShowPublishingVideo && !TextUtils.isEmpty(mCurrentPlayingVideoStreamID) && TextUtils.equals(mCurrentPlayingVideoStreamID, streamID)) {
                    ViewLive vlView = getVlSmallViewPlay();
                    if (vlView != null) {
                        showSmallViewPlay();
                        vlView.setUid(mCurrentPlayingVideoUid);
                        vlView.setStreamID(streamID);
                        vlView.setPlayView(true);
                        success = this.startPlayingStream(streamID, vlView);
                    } else {
                        success = startPlayingStream(streamID, null, this.live_audio_suffix);
                    }
                } else {
                    success = startPlayingStream(streamID, null, this.live_audio_suffix);
                }
            }
            // 播放音频流
            activateAudioPlayStream(streamID, true);
        }

        if (success) {
            // The count grows by one per successful start: an entry of 0 becomes 1, a missing
            // entry also becomes 1, and an entry of 2 becomes 3.
            Integer playLog = mStreamPlayLogMap.get(streamID);
            int count = 1;
            if (playLog != null) {
                count += playLog;
            }

            Log.e(TAG, "startPlay: streamID: " + streamID + " count: " + count);

            mStreamPlayLogMap.put(streamID, count);
        }
    }


    /* 停止拉流 */
    public void stopPlay(String streamID) {
        // handlePlayStop runs first, so the window is freed and, for the host stream, the loading
        // background is shown. Removing the log entry afterwards keeps the failure callback from
        // restarting the stream.
        if (!TextUtils.isEmpty(streamID)) {
            this.handlePlayStop(streamID);
            Log.e(TAG, ": stop play stream(" + streamID + ")");
            this.stopPlayingStream(streamID);
            mStreamPlayLogMap.remove(streamID);
        }
    }

    private void playQualityUpdate(String streamID) {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().playQualityUpdate(streamID);
        }
    }

    private void handlePlayQualityUpdate(String streamID, int quality, double vnetFps, double vkbps) {
    }

    /**
     * Only landscape sources are handled: a landscape stream in a portrait window gets mode 0 and
     * in a landscape window mode 1. Portrait or square sources leave the mode as it is. For
     * example, a 1280 x 720 stream shown in a 360 x 640 window switches to mode 0.
     */
    private void handleVideoSizeChanged(String streamID, int width, int height) {
        // width > height，为横屏模式；width < height，为竖屏模式
        if (width > height) {
            ViewLive vlView = getViewLiveByStreamID(streamID);
            if (vlView != null) {
                if (vlView.getWidth() < vlView.getHeight()) {
                    setViewMode(0, streamID);
                } else {
                    setViewMode(1, streamID);
                }
            }
        }
    }

    /**
     * The argument must be non-null because equals is called on it. When the host stream succeeds,
     * the loading indicator is finished 50 ms later on the calling thread's looper, walking the
     * helper chain with null checks. PK success makes the PK window visible and switches to PK
     * mode, and other streams change nothing.
     */
    private void handlePlaySucc(String streamID) {
        Log.e(TAG, "handlePlaySucc: " + streamID);
        if (streamID.equals(getHostStreamId())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
                    if (roomHelper != null) {
                        LiveRoomPresenter liveRoomPresenter = roomHelper.getLiveRoomPresenter();
                        if (liveRoomPresenter != null) {
                            WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                            if (widgetsHelper != null) {
                                widgetsHelper.loadingFinish();
                            }
                        }
                    }
                }
            }, 50);
        } else if (streamID.equals(getPkHostStreamId())) {
            ViewLive vlView = getVlPKView();
            if (vlView != null) {
                vlView.setVisibility(View.VISIBLE);
                changeViewToPKMode();
            }
        }

    }

    /**
     * Finishes the loading indicator 50 ms later for any failed stream, through the same
     * null-checked helper chain as host success.
     */
    private void handlePlayFail() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (roomHelper != null) {
                    LiveRoomPresenter liveRoomPresenter = roomHelper.getLiveRoomPresenter();
                    if (liveRoomPresenter != null) {
                        WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                        if (widgetsHelper != null) {
                            widgetsHelper.loadingFinish();
                        }
                    }
                }
            }
        }, 50);
    }

    /**
     * For the host stream, the room falls back to its background and loading state and marks video
     * as not loaded. Other streams only free their window.
     */
    private void handlePlayStop(String streamID) {
        Log.w(TAG, "handlePlayStop: " + streamID);
        this.releaseLiveView(streamID);
        if (streamID.equals(getHostStreamId())) {
            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (baseRoomHelper != null) {
                LiveRoomPresenter liveRoomPresenter = baseRoomHelper.getLiveRoomPresenter();
                if (liveRoomPresenter != null) {
                    WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                    if (widgetsHelper != null) {
                        widgetsHelper.loaded_video = false;
                        widgetsHelper.setRoomBackground();
                        widgetsHelper.showLoading();
                    }
                }
            }
        }

    }

    /**
     * An empty id counts as existing, so callers that skip existing streams also skip empty ones.
     * Only registered windows are checked, so a stream shown in the PK window is never reported.
     */
    private boolean isStreamExisted(String streamID) {
        if (TextUtils.isEmpty(streamID)) {
            return true;
        }

        ViewLive vlView;
        for (int i = 0, size = mListViewLive.size(); i < size; i++) {
            vlView = mListViewLive.get(i);
            if (streamID.equals(vlView.getStreamID())) {
                return true;
            }
        }
        return false;
    }

    /* 停止推流 */
    public void stopPublish() {
        // 主动释放推流对应的ViewLive
        this.handlePublishStop(1, this.mPublishStreamID);
        // Hands code 1 to handlePublishStop to release the publish window. It then stops the
        // preview, returns to client role 2, stops the volume sampler and the engine publish, and
        // detaches the preview view.
        Log.e(TAG, ": stop publishing(" + this.mPublishStreamID + ")");
        this.stopPreview();
        this.isPublishing = false;
        this.setClientRole(2);
        this.stopGetVolume();
        this.stopPublishing();
        this.setPreviewView(null);

    }

    /* 停止所有的流 */
    public void stopAllStream() {
        // Stops whatever each registered window holds. A publishing window stops the publish, once
        // per such window. A playing window stops its stream and mutes and detaches its user's
        // remote video. Every window is freed afterwards, whatever it held.
        for (ViewLive vlView : mListViewLive) {
            if (vlView.isPublishView()) {
                stopPublish();
            } else if (vlView.isPlayView()) {
                stopPlay(vlView.getStreamID());
                String uid = vlView.getUid();
                String streamID = vlView.getStreamID();
                muteRemoteVideoStream(uid, true);
                setupRemoteVideo(null, uid, streamID, false, mIsJoinPublish);
            }
            vlView.setFree();
        }

    }

    /* 退出直播间 */
    public void logoutRoom() {
        // Clears the room, selection, guest and publishing state, but keeps the host and own
        // stream ids, which roomIn sets again; mStreamPlayLogMap is cleared at the next login
        // completion. isRetryLogin is cleared and mHandler emptied, so no login retry outlives the
        // logout.
        roomId = null;
        mIsShowPublishingVideo = false;
        mCurrentPlayingVideoStreamID = null;
        mCurrentPlayingVideoUid = null;
        maleStreamId = null;
        maleUid = null;
        femaleStreamId = null;
        femaleUid = null;
        mIsJoinPublish = false;
        mIsPublishingVideo = false;
        isRetryLogin = false;
        anchorStreamInfo = null;
        maleGuestStreamInfo = null;
        femaleGuestStreamInfo = null;
        roomStateInfo = null;
        // 移除handler所有信息
        mHandler.removeCallbacksAndMessages(null);
        // ZEGO
        this.stopPreview();
        this.isPublishing = false;
        this.stopGetVolume();
        this.stopPublishing();
        this.setPreviewView(null);
        this.enableLoopback(false);
        setZegoLivePublisherCallback(null);
        setZegoLivePlayerCallback(null);
        setZegoRoomCallback(null);
        setZegoDeviceEventCallback(null);
        // AGORA TRTC
        trtcEnd();
        this.apiLogoutRoom();
        // With the room flag cleared, handlePublishStop no longer restarts a network-failed
        // publish.
        RoomController.getInstance().setExistZegoRoom(false);

        Log.w(TAG, "logoutRoom");
    }

    /* 销毁View */
    public void releaseViewLive() {
        // After this the window list is empty, so every lookup finds nothing until initViews runs
        // again.
        this.stopAllStream();
        mListViewLive.clear();
    }

    /* 根据屏幕旋转设置推流方向 */
    private void setAppOrientation() {
        // Passes the display's current rotation to the engine; without an activity nothing is set.
        if (mActivity == null) {
            return;
        }
        this.setAppOrientation(mActivity.getWindowManager().getDefaultDisplay().getRotation());
    }

    /* 连麦状态下，连麦用户上麦推流 */
    public void joinLive(boolean isTrtc) {
        // Goes on mic as an audio publisher: camera off, mic on, publish with flag 0. The selected
        // remote video is rebound to the small play window with activation only on the first
        // switch into joined publishing, because mIsJoinPublish is still false at that check and
        // is set to true after it.
        this.setAppOrientation(); // ZEGO

        this.publishStreamJoinLive(); // ZEGO
        this.startPublishing(); // ZEGO

        if (!mIsJoinPublish) { // ZEGO
            if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                String videoStreamID = mCurrentPlayingVideoStreamID;
                String videoUid = mCurrentPlayingVideoUid;

                ViewLive vlView = getVlSmallViewPlay();
                if (vlView != null) {
                    this.showSmallViewPlay();
                    vlView.setUid(videoUid);
                    vlView.setStreamID(videoStreamID);
                    vlView.setPlayView(true);
                    updatePlayView(videoStreamID, vlView);
                    muteRemoteVideoStream(videoUid, false);
                    setupRemoteVideo(vlView, videoUid, videoStreamID, true, mIsJoinPublish);
                    activateVideoPlayStream(videoStreamID, true);
                }
            }
        }

        this.mIsJoinPublish = true; // ZEGO

        // Only the TRTC path also puts its own state on mic, through trtcUpMic.
        if (isTrtc) {
            // AGORA TRTC
            trtcUpMic();
        }
    }

    /* 重新拉流 */
    public void rePlay() {
        // Leaves joined publishing and, unless the stored end-talk CDN setting is "0", stops and
        // restarts every tracked stream. The loop runs over a copy because rePlayStop removes
        // entries from mStreamPlayLogMap and startPlay puts them back, and changing a HashMap
        // while iterating it throws ConcurrentModificationException. A successful restart leaves a
        // count of 1.
        this.mIsJoinPublish = false;
        String room_server = PreferenceManager.getInstance().getEndTalkCdn();
        if (TextUtils.equals("0", room_server)) {
            return;
        }
        HashMap<String, Integer> streamPlayLogMap = new HashMap<>(mStreamPlayLogMap);
        for (Map.Entry<String, Integer> entry : streamPlayLogMap.entrySet()) {
            String streamID = entry.getKey();
            rePlayStop(streamID);
            startPlay(streamID);
            Log.e(TAG, "rePlay: streamID: " + streamID);
        }
    }

    /**
     * Same stop as stopPlay, but without handlePlayStop, so the host's loading background is not
     * shown during a replay.
     */
    private void rePlayStop(String streamID) {
        if (!TextUtils.isEmpty(streamID)) {
            Log.e(TAG, "rePlayStop: streamID: " + streamID);
            this.releaseLiveView(streamID);
            this.stopPlayingStream(streamID);
            mStreamPlayLogMap.remove(streamID);
        }
    }

    /* 切换麦模式 */
    public void switchMicMod() {
        // Acts only when the publish flag is non-zero. It stops the current publish and
        // republishes with video into the big window, which also sets the flag back to 0 when that
        // window exists.
        if (this.mPublishFlag == 0) {
            return;
        }

        // 停止推流
        this.stopPublish();

        this.setAppOrientation(); // ZEGO

        this.publishStreamJoinPublish(); // ZEGO

        this.startPublishing(); // ZEGO
    }

    /* 连麦切换到直播 */
    public void changToLive() {
        // Switches the own preview to the big window with the camera and the TRTC preview on; it
        // neither starts publishing nor changes the publish flag.
        if (TextUtils.isEmpty(mPublishStreamID)) {
            return;
        }

        ViewLive vlView = getVlBigView();
        if (vlView != null) {
            this.showBigView();
            vlView.setUid(getHostUid());
            vlView.setStreamID(mPublishStreamID);
            vlView.setPublishView(true);

            Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");
            this.enableTrafficControl(3, true);
            this.setFrontCam(true);
            this.enableCamera = true;
            this.enableCamera(true);
            this.setPreviewViewMode(1);
            this.setPreviewView(vlView);
            this.startPreview();

            trtcStartLocalPreview(mCameraFacing == 1, vlView);
        }
    }

    /* 取消连麦的状态，直播间上麦回到直播 */
    public void cancelToLive() {
        // Leaves the big-window preview: windows bound to the host uid and to the own stream are
        // freed and all camera preview stops. The selected remote video's small window is then
        // shown. If the user still publishes video, the camera is restarted into the small publish
        // window, which becomes visible only when own video is chosen for display.
        Log.w(TAG, ": 释放 view 停止采集 (" + mPublishStreamID + ")");
        this.releaseLiveViewByUid(getHostUid());
        this.releaseLiveView(mPublishStreamID);
        this.enableCamera = false;
        this.enableCamera(false);
        this.stopPreview();
        this.setPreviewView(null);
        trtcStopLocalPreview();

        if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
            showSmallViewPlay();
        }

        if (mIsPublishingVideo) {
            if (TextUtils.isEmpty(this.mPublishStreamID)) {
                return;
            }

            ViewLive vlView = getVlSmallViewPublish();
            if (vlView != null) {
                vlView.setStreamID(mPublishStreamID);
                vlView.setPublishView(true);

                Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");
                this.enableTrafficControl(3, true);
                this.setFrontCam(true);
                this.enableCamera = true;
                this.enableCamera(true);
                this.setPreviewViewMode(1);
                this.setPreviewView(vlView);
                this.startPreview();

                trtcStartLocalPreview(mCameraFacing == 1, vlView);
            }

            if (mIsShowPublishingVideo) {
                this.showSmallViewPublish();
            }
        }
    }

    /* 切换至语音 */
    public void changeToVoice() {
        // AGORA
        trtcStopLocalPreview();
        // The TRTC preview stops, local video is muted and windows bound to the host uid are freed
        // in both cases. With flag 0, the current publish continues with the camera off and the
        // mic on while the publish window is freed. Otherwise the publish is stopped and restarted
        // as voice.
        trtcMuteLocalVideo(true);
        this.releaseLiveViewByUid(getHostUid());

        if (mPublishFlag == 0) {
            // 直播模式下，停止推流
            this.handlePublishStop(1, this.mPublishStreamID);
            this.enableCamera = false;
            this.enableCamera(false);
            this.enableMic(true);
            this.stopPreview();
            this.setPreviewView(null);
        } else {
            this.stopPublish();

            this.setAppOrientation(); // ZEGO

            this.publishStreamToVoice(); // ZEGO

            this.startPublishing(); // ZEGO
        }
    }

    /**
     * Like publishStreamJoinLive, this only sets the stream id, flag 0, camera off and mic on; the
     * caller starts the publish.
     */
    private void publishStreamToVoice() {
        this.setPublishStreamID();

        if (TextUtils.isEmpty(mPublishStreamID)) {
            return;
        }

        this.setPublishFlagJoinPublish();

        Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");
        this.enableTrafficControl(3, true);
        this.enableCamera = false;
        this.enableCamera(false);
        this.enableMic(true);
    }

    /* 听众上麦推流 */
    private void publishStreamJoinLive() {
        // Audio-only preparation for going on mic; the caller starts the actual publish with
        // startPublishing.
        this.setPublishStreamID();

        if (TextUtils.isEmpty(mPublishStreamID)) {
            return;
        }

        this.setPublishFlagJoinPublish();

        Log.w(TAG, ": prepare publishing(" + mPublishStreamID + ")");
        this.enableTrafficControl(3, true);
        this.enableCamera = false;
        this.enableCamera(false);
        this.enableMic(true);
    }

    /* 发送方麦上音量 */
    public float getCaptureSoundLevel() {
        // Read by volumeRun every 500 ms while publishing.
        return this.apiGetCaptureSoundLevel();
    }

    /* 接收方流麦上音量 */
    public float getSoundLevelOfStream(String streamID) {
        return this.apiGetSoundLevelOfStream(streamID);
    }


    /* 麦克风 */

    /* 开关扬声器 */
    public void toggleSpeaker(boolean on) {
        this.enableSpeaker(on);
    }

    /* 开关麦克 */
    public void toggleMic(boolean on) {
        this.enableMic(on);
    }

    /* 结束自己或其他人视频 */
    public void beEndedVideo() {
        // Only when the small window was showing the host's stream is the selection cleared, and
        // then own video is chosen for display if the user publishes video. TextUtils.equals
        // treats two nulls as equal, so the same happens with no selection and no host stream id.
        String hostStreamID = getHostStreamId();
        if (TextUtils.equals(this.mCurrentPlayingVideoStreamID, hostStreamID)) {
            this.mCurrentPlayingVideoStreamID = null;
            this.mCurrentPlayingVideoUid = null;
            if (mIsPublishingVideo) {
                mIsShowPublishingVideo = true;
            }
        }
    }

    /* 挂断视频连麦，变为听众 */
    public void changeToLiveAudience() {
        // The own-video display flag is saved and written back at the end, so setting it true
        // below only affects the small-publish-window check inside this call. When a host stream
        // id exists, the host is detached from the remote view and replayed from scratch in the
        // big window.
        boolean isShowPublishingVideo = mIsShowPublishingVideo;
        // 停止播放视频主播流
        String hostUid = this.getHostUid();
        String hostStreamId = this.getHostStreamId();
        this.muteRemoteVideoStream(hostUid, true);
        this.setupRemoteVideo(null, hostUid, hostStreamId, false, mIsJoinPublish);
        // 重新播放主播流
        if (!TextUtils.isEmpty(hostStreamId)) {
            Log.w(TAG, ": start play host stream(" + hostStreamId + ")");
            this.releaseLiveView(hostStreamId);
            this.stopPlayingStream(hostStreamId);
            ViewLive vlView = this.getVlBigView();
            if (vlView != null) {
                vlView.setVisibility(View.VISIBLE);
                vlView.setUid(hostUid);
                vlView.setStreamID(hostStreamId);
                vlView.setPlayView(true);
                this.startPlayingStream(hostStreamId, vlView.getTextureView());
                this.activateAudioPlayStream(hostStreamId, true);
                this.activateVideoPlayStream(hostStreamId, true);
                this.setViewMode(1, hostStreamId);
                muteRemoteVideoStream(hostUid, false);
                setupRemoteVideo(vlView, hostUid, hostStreamId, false, mIsJoinPublish);
                handlePlaySucc(hostStreamId);
                if (mTrtcIsUpMic) {
                    trtcStopRemoteView(hostUid);
                    trtcStartRemoteView(hostUid, vlView);
                } else if (this.isPlayTypeQQ()) {
                    trtcStopRemoteView(hostUid);
                    trtcStartRemoteView(hostUid, vlView);
                } else {
                    trtcStopPlayCDNStream(hostUid, hostStreamId);
                    trtcStartPlayCDNStream(hostUid, hostStreamId, vlView);
                }
            }
        }

        // A small-window selection of the host stream is dropped, because the host now plays in
        // the big window.
        if (TextUtils.equals(mCurrentPlayingVideoStreamID, hostStreamId)) {
            this.mCurrentPlayingVideoStreamID = null;
            this.mCurrentPlayingVideoUid = null;
            if (mIsPublishingVideo) {
                mIsShowPublishingVideo = true;
            }
        }

        if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
            this.switchVideoPlay(mCurrentPlayingVideoUid, mCurrentPlayingVideoStreamID, true);
        }

        if (mIsShowPublishingVideo && mIsPublishingVideo) {
            ViewLive vlView = getVlSmallViewPublish();
            if (vlView != null) {
                showSmallViewPublish();
                vlView.setStreamID(mPublishStreamID);
                vlView.setPublishView(true);
                setPreviewView(vlView);
            }
        }
        this.mIsShowPublishingVideo = isShowPublishingVideo;
    }

    public void changeToVoiceAudience() {

    }

    /* 语音切换到视频直播 */
    public void voiceToLiveConfirm() {
        // Anchors only: the selected remote video is rebound to the small play window and the
        // own-video flags are cleared, while the camera state is left as it is.
        if ("anchor".equals(roomRole)) {
            if (!TextUtils.isEmpty(mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
                this.switchVideoPlay(mCurrentPlayingVideoUid, mCurrentPlayingVideoStreamID, true);
            }
            this.mIsPublishingVideo = false;
            this.mIsShowPublishingVideo = false;
        }
    }

    /* 摄像头 */

    /* 相机切换，前...后... */
    public void switchCamera() {
        // mCameraFacing only changes on the non-wt path. With wtEnabled, the TRTC preview helpers
        // take the custom-capture branch, which does not use it.
        if (this.wtEnabled) {
            WTCameraController.getInstance().switchCamera();
        } else {
            switch (this.mCameraFacing) {
                case 0:
                    this.setFrontCam(true);
                    mCameraFacing = 1;
                    break;
                case 1:
                    this.setFrontCam(false);
                    mCameraFacing = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /* 继续打开相机 */
    public void resumeCamera() {
        // Restarts only a camera that pauseCamera stopped. The preview is re-attached to a window
        // bound to the host stream id when one exists; otherwise no preview view is set here.
        if (this.enableCamera && this.cameraPause) {
            ViewLive vlView = this.getViewLiveByStreamID(this.getHostStreamId());
            if (vlView != null) {
                this.setPreviewView(vlView);
            }
            this.enableCamera(true);
            this.startPreview();
            this.cameraPause = false;
        }
    }

    /* 暂停打开相机 */
    public void pauseCamera() {
        // enableCamera stays true so resumeCamera can tell that the camera should come back.
        if (this.enableCamera) {
            this.cameraPause = true;
            this.stopPreview();
            this.enableCamera(false);
        }
    }

    /* 设置拉流音量 */
    public void setPlayVolume(int volume, String streamID) {
        // Empty stream ids are ignored.
        if (!TextUtils.isEmpty(streamID)) {
            this.apiSetPlayVolume(volume, streamID);
        }
    }

    /* 发送方的ViewLive */
    private ViewLive getPublishViewLive() {
        // Returns the first registered window marked as a publish view, or null.
        ViewLive vlView = null;
        for (ViewLive vl : mListViewLive) {
            if (vl.isPublishView()) {
                vlView = vl;
                break;
            }
        }
        return vlView;
    }

    /**
     * Re-attaches the engine preview to the publishing window, if there is one; pauseCamera and
     * resumeCamera manage the camera itself.
     */
    public void onResume() {
        ViewLive vlView = this.getPublishViewLive();
        if (vlView != null) {
            this.setPreviewView(vlView);
        }
    }

    /* 视频推流模块 */

    /* 视频相亲 */
    public void startBlindDateVideo() {
        // Puts the own camera into the guest window for the stored gender (1 selects male,
        // anything else female), first clearing any child views its container still holds. It
        // switches the TRTC role to 20, starts local audio and preview, unmutes local video and
        // pushes to the URL built from the push prefix, own stream id and push suffix. Setting
        // mTrtcIsUpMic makes later remote playback in updateView and switchVideoPlay use remote
        // views.
        if (TextUtils.isEmpty(this.mPublishStreamID)) {
            Log.w(TAG, "startBlindDateVideo: 推流流id : mPublishStreamID = " + mPublishStreamID);
            return;
        }

        ViewLive vlView = null;
        if (PreferenceManager.getInstance().getUserGender() == 1) {
            vlView = maleGuestView;
        } else {
            vlView = femaleGuestView;
        }
        if (vlView != null) {
            // AGORA TRTC
            mTrtcIsUpMic = true;
            FrameLayout container = vlView.getContainer();
            if (container.getChildCount() >= 1) {
                container.removeAllViews();
            }
            vlView.setVisibility(View.VISIBLE);
            vlView.setStreamID(mPublishStreamID);
            vlView.setPublishView(true);

            Log.w(TAG, "startBlindDateVideo: prepare publishing(" + mPublishStreamID + ")");
            this.enableTrafficControl(3, true);
            this.setFrontCam(true);
            this.enableCamera = true;
            this.enableCamera(true);
            this.trtcSwitchRole(20);
            setPreviewView(vlView);
            this.setPreviewViewMode(1);
            this.startPreview();
            trtcStartLocalAudio();
            trtcStartLocalPreview(mCameraFacing == 1, vlView);
            trtcMuteLocalVideo(false);
            trtcStartPublishCDNStream(live_push_prefix + mPublishStreamID + live_push_suffix);

            mIsPublishingVideo = true;
            mIsShowPublishingVideo = true;
        }
    }

    /* 房间视频连麦-开启视频 */
    public void startVideo() {
        // Shows the own camera in the small publish window and unmutes local video, without
        // touching the TRTC role or the CDN push. The own-video flags are set only when that
        // window exists.
        if (TextUtils.isEmpty(this.mPublishStreamID)) {
            Log.w(TAG, "startVideo: 推流流id : mPublishStreamID = " + mPublishStreamID);
            return;
        }
        ViewLive vlView = getVlSmallViewPublish();
        if (vlView != null) {
            this.showSmallViewPublish();
            vlView.setStreamID(mPublishStreamID);
            vlView.setPublishView(true);

            Log.w(TAG, "startVideo: prepare publishing(" + mPublishStreamID + ")");
            this.enableTrafficControl(3, true);
            this.setFrontCam(true);
            this.enableCamera = true;
            this.enableCamera(true);
            this.setPreviewView(vlView);
            this.setPreviewViewMode(1);
            this.startPreview();
            trtcStartLocalPreview(mCameraFacing == 1, vlView);
            trtcMuteLocalVideo(false);

            mIsPublishingVideo = true;
            mIsShowPublishingVideo = true;
        }
    }

    /* 房间视频连麦-结束视频（取消） */
    public void endVideo() {
        // Frees the windows bound to the user's uid and own stream, stops and mutes the own camera
        // and clears the own-video flags. The selected remote video is then passed to
        // switchVideoPlay again, so it returns to the small play window.
        Log.w(TAG, "endVideo: 释放 view 停止采集 (" + mPublishStreamID + ")");
        this.releaseLiveViewByUid(String.valueOf(PreferenceManager.getInstance().getUserId()));
        this.releaseLiveView(mPublishStreamID);
        this.enableCamera = false;
        this.enableCamera(false);
        this.stopPreview();
        trtcStopLocalPreview();
        trtcMuteLocalVideo(true);
        this.setPreviewView(null);

        mIsPublishingVideo = false;
        mIsShowPublishingVideo = false;

        // 结束播放视频
        if (!TextUtils.isEmpty(this.mCurrentPlayingVideoStreamID) || !TextUtils.isEmpty(mCurrentPlayingVideoUid)) {
            this.switchVideoPlay(mCurrentPlayingVideoUid, mCurrentPlayingVideoStreamID, true);
        }
    }

    public void showBackViewLive() {
        this.showSmallViewPublish();
    }

    /* 设置视频播放流activate */
    public void activateVideoPlayStream(String streamID, boolean mute) {
        // Empty ids are ignored before the engine call. The flag is passed through unchanged;
        // callers pass true when starting a video and false when stopping it.
        if (TextUtils.isEmpty(streamID)) {
            return;
        }
        this.apiActivateVideoPlayStream(streamID, mute);
    }

    /* 切换小窗口播放的视频 */
    public void switchVideoPlay(String uidNew, String streamIdNew, boolean mute) {
        // mute true brings streamIdNew into the small play window, replacing the current
        // selection; mute false takes streamIdNew off screen and clears the selection. In joined
        // publishing a replaced stream simply stops its video; otherwise it is re-pulled audio
        // only with live_audio_suffix so it stays audible. Outside joined publishing with
        // selection s1, a call with (u1, s1, true) stops s1, restarts it audio only, then stops it
        // again and plays it with video in the small window; this is how updateView refreshes the
        // selection.
        Log.w(TAG, "switchVideoPlay: uidNew = " + uidNew + " streamIdNew = " + streamIdNew);
        if (TextUtils.isEmpty(uidNew) && TextUtils.isEmpty(streamIdNew)) {
            return;
        }

        String streamID = "";
        String uid = "";
        if (mIsJoinPublish) {
            if (mute) {
                streamID = this.mCurrentPlayingVideoStreamID;
                uid = this.mCurrentPlayingVideoUid;
                // Without a recorded uid, the host uid is used for the remote-view and CDN calls.
                if (TextUtils.isEmpty(uid)) {
                    uid = this.getHostUid();
                }
                // 停止播放当前小窗流
                if (!TextUtils.isEmpty(streamID)) {
                    updatePlayView(streamID, null);
                    muteRemoteVideoStream(uid, true);
                    setupRemoteVideo(null, uid, streamID, false, mIsJoinPublish);
                    releaseLiveView(streamID);
                    this.activateVideoPlayStream(streamID, false);
                    // On mic, or with play type "qq", the remote view is stopped and its windows
                    // freed; otherwise the CDN play restarts without a view.
                    if (mTrtcIsUpMic) { // AGORA TRTC
                        trtcStopRemoteView(uid);
                        releaseLiveViewByUid(uid);
                    } else if (this.isPlayTypeQQ()) {
                        trtcStopRemoteView(uid);
                        releaseLiveViewByUid(uid);
                    } else {
                        trtcStopPlayCDNStream(uid, streamID);
                        trtcStartPlayCDNStream(uid, streamID, null);
                    }
                }
                // Unless the setting is "0", the new stream is stopped and then restarted on the
                // engine into the window's texture; with "0" only the play view is rebound.
                if (!TextUtils.equals("0", zego_enable_prefix)) { // 即构
                    this.stopPlayingStream(streamIdNew);
                }
                ViewLive vlView = getVlSmallViewPlay();
                if (vlView != null) {
                    this.showSmallViewPlay();
                    vlView.setUid(uidNew);
                    vlView.setStreamID(streamIdNew);
                    vlView.setPlayView(true);
                    if (!TextUtils.equals("0", this.zego_enable_prefix)) {
                        this.startPlayingStream(streamIdNew, vlView.getTextureView());
                    } else {
                        updatePlayView(streamIdNew, vlView);
                    }
                    this.activateAudioPlayStream(streamIdNew, true);
                    this.activateVideoPlayStream(streamIdNew, true);
                    muteRemoteVideoStream(uidNew, false);
                    setupRemoteVideo(vlView, uidNew, streamIdNew, true, mIsJoinPublish);
                    if (mTrtcIsUpMic) { // AGORA TRTC
                        trtcStopRemoteView(uidNew);
                        trtcStartRemoteView(uidNew, vlView);
                    } else if (this.isPlayTypeQQ()) {
                        trtcStopRemoteView(uidNew);
                        trtcStartRemoteView(uidNew, vlView);
                    } else {
                        trtcStopPlayCDNStream(uidNew, streamIdNew);
                        trtcStartPlayCDNStream(uidNew, streamIdNew, vlView);
                    }
                    // The selection changes only when the small play window exists.
                    this.mCurrentPlayingVideoStreamID = streamIdNew;
                    this.mCurrentPlayingVideoUid = uidNew;
                    this.mIsShowPublishingVideo = false;
                }
            } else {
                // Taking a remote video off screen while publishing video brings the own preview
                // back to the small publish window.
                if (mIsPublishingVideo) {
                    this.startVideo();
                }

                updatePlayView(streamIdNew, null);
                muteRemoteVideoStream(uidNew, true);
                setupRemoteVideo(null, uidNew, streamIdNew, false, mIsJoinPublish);
                this.activateVideoPlayStream(streamIdNew, false);
                releaseLiveView(streamIdNew);
                if (mTrtcIsUpMic) { // AGORA TRTC
                    trtcStopRemoteView(uidNew);
                    releaseLiveViewByUid(uidNew);
                } else if (this.isPlayTypeQQ()) {
                    trtcStopRemoteView(uidNew);
                    releaseLiveViewByUid(uidNew);
                } else {
                    trtcStopPlayCDNStream(uidNew, streamIdNew);
                    trtcStartPlayCDNStream(uidNew, streamIdNew, null);
                }
                this.mCurrentPlayingVideoStreamID = null;
                this.mCurrentPlayingVideoUid = null;
            }
        } else {
            if (mute) {
                streamID = this.mCurrentPlayingVideoStreamID;
                uid = this.mCurrentPlayingVideoUid;
                if (TextUtils.isEmpty(uid)) {
                    uid = this.getHostUid();
                }
                if (!TextUtils.isEmpty(streamID)) {
                    updatePlayView(streamID, null);
                    muteRemoteVideoStream(uid, true);
                    setupRemoteVideo(null, uid, streamID, false, mIsJoinPublish);
                    releaseLiveView(streamID);
                    // The replaced stream is restarted audio only, so it stays audible after
                    // leaving the small window.
                    this.stopPlayingStream(streamID);
                    this.startPlayingStream(streamID, null, live_audio_suffix);
                    if (mTrtcIsUpMic) { // AGORA TRTC
                        trtcStopRemoteView(uid);
                        releaseLiveViewByUid(uid);
                    } else if (this.isPlayTypeQQ()) {
                        trtcStopRemoteView(uid);
                        releaseLiveViewByUid(uid);
                    } else {
                        trtcStopPlayCDNStream(uid, streamID);
                        trtcStartPlayCDNStream(uid, streamID, null);
                    }
                }

                // Stops any earlier audio-only pull of the new stream before it is played with
                // video.
                stopPlayingStream(streamIdNew);

                ViewLive vlView = getVlSmallViewPlay();
                if (vlView != null) {
                    this.showSmallViewPlay();
                    vlView.setUid(uidNew);
                    vlView.setStreamID(streamIdNew);
                    vlView.setPlayView(true);
                    this.startPlayingStream(streamIdNew, vlView.getTextureView());
                    this.activateAudioPlayStream(streamIdNew, true);
                    this.activateVideoPlayStream(streamIdNew, true);
                    this.setViewMode(1, streamIdNew);
                    muteRemoteVideoStream(uidNew, false);
                    setupRemoteVideo(vlView, uidNew, streamIdNew, true, mIsJoinPublish);
                    if (mTrtcIsUpMic) {
                        trtcStopRemoteView(uidNew);
                        trtcStartRemoteView(uidNew, vlView);
                    } else if (this.isPlayTypeQQ()) {
                        trtcStopRemoteView(uidNew);
                        trtcStartRemoteView(uidNew, vlView);
                    } else {
                        trtcStopPlayCDNStream(uidNew, streamIdNew);
                        trtcStartPlayCDNStream(uidNew, streamIdNew, vlView);
                    }
                    this.mCurrentPlayingVideoStreamID = streamIdNew;
                    this.mCurrentPlayingVideoUid = uidNew;
                }
            } else {
                // The stream stays audible through an audio-only pull even though its video leaves
                // the screen.
                releaseLiveView(streamIdNew);
                stopPlayingStream(streamIdNew);
                startPlayingStream(streamIdNew, null, live_audio_suffix);
                muteRemoteVideoStream(uidNew, true);
                setupRemoteVideo(null, uidNew, streamIdNew, false, mIsJoinPublish);
                if (mTrtcIsUpMic) {
                    trtcStopRemoteView(uidNew);
                    releaseLiveViewByUid(uidNew);
                } else if (this.isPlayTypeQQ()) {
                    trtcStopRemoteView(uidNew);
                    releaseLiveViewByUid(uidNew);
                } else {
                    trtcStopPlayCDNStream(uidNew, streamIdNew);
                    trtcStartPlayCDNStream(uidNew, streamIdNew, null);
                }
                this.mCurrentPlayingVideoStreamID = null;
                this.mCurrentPlayingVideoUid = null;
            }
        }

    }


    /* Agora引擎模块 */
    private void setPreviewView(ViewLive vl) {
        // Passing null detaches the engine preview, which stopPublish, logoutRoom and the
        // camera-off paths do.
        RoomApiManager.setPreviewView(vl);
    }

    /**
     * Each rebind also resets the stream's view mode to 1.
     */
    private void updatePlayView(String streamID, ViewLive vl) {
        RoomApiManager.updatePlayView(streamID, vl);
        setViewMode(1, streamID);
    }

    private void setViewMode(int mode, String streamID) {
        RoomApiManager.setViewMode(mode, streamID);
    }

    private void apiLogoutRoom() {
        RoomApiManager.logoutRoom();
    }

    /* 启用流量自动控制 */
    private void enableTrafficControl(int property, boolean enable) {
        RoomApiManager.enableTrafficControl(property, enable);
    }

    /* 设置摄像头,前置ture, 后置false */
    private void setFrontCam(boolean value) {
        RoomApiManager.setFrontCam(value);
    }

    /* 是否启用摄像头 */
    public void enableCamera(boolean enable) {
        RoomApiManager.enableCamera(enable);
    }

    /* 是否启用Mic */
    private void enableMic(boolean enable) {
        RoomApiManager.enableMic(enable);
    }

    /* 设置推流预览视图模式 */
    private void setPreviewViewMode(int mode) {
        RoomApiManager.setPreviewViewMode(mode);
    }

    /* 打开本地预览 */
    private void startPreview() {
        RoomApiManager.startPreview();
    }

    /* 关闭本地预览 */
    public void stopPreview() {
        RoomApiManager.stopPreview();
    }

    /* 启用回声消除模式 */
    private void enableAEC(boolean enable) {
        RoomApiManager.enableAEC(enable);
    }

    /* 开始推流 */
    private boolean startPublishing(String streamID, String title, int publishFlag) {
        return RoomApiManager.startPublishing(streamID, title, publishFlag);
    }

    /* 更新流参数 */
    private void updateStreamExtraInfo(String extraInfo) {
        RoomApiManager.updateStreamExtraInfo(extraInfo);
    }

    /* 停止拉流 */
    private void stopPlayingStream(String streamID) {
        RoomApiManager.stopPlayingStream(streamID);
    }

    /* 开始拉流 */
    private boolean startPlayingStreamFromCDN(String streamID, View view) {
        return RoomApiManager.startPlayingStreamFromCDN(streamID, view, mIsJoinPublish);
    }

    /* 开始拉流 */
    private boolean startPlayingStream(String streamID, View view) {
        return RoomApiManager.startPlayingStream(streamID, view, mIsJoinPublish);
    }

    private boolean startPlayingStream(String streamID, View view, String audioSuffix) {
        return RoomApiManager.startPlayingStream(streamID, view, mIsJoinPublish, audioSuffix);
    }

    /* 设置播放流activate */
    private void activateAudioPlayStream(String streamID, boolean mute) {
        RoomApiManager.activateAudioPlayStream(streamID, mute);
    }


    /* 停止推流 */
    private void stopPublishing() {
        RoomApiManager.stopPublishing();
    }

    private void enableLoopback(boolean enable) {
        RoomApiManager.enableLoopback(enable);
    }

    private void setAppOrientation(int orientation) {
        RoomApiManager.setAppOrientation(orientation);
    }

    /* 获取推流音量 */
    private float apiGetCaptureSoundLevel() {
        return RoomApiManager.getCaptureSoundLevel();
    }

    /* 获取拉流音量 */
    private float apiGetSoundLevelOfStream(String streamID) {
        return RoomApiManager.getSoundLevelOfStream(streamID);
    }

    /* 开关扬声器 */
    private void enableSpeaker(boolean enable) {
        RoomApiManager.enableSpeaker(enable);
    }

    private void apiSetPlayVolume(int volume, String streamId) {
        RoomApiManager.setPlayVolume(volume, streamId);
    }

    private void apiActivateVideoPlayStream(String streamId, boolean mute) {
        RoomApiManager.activateVideoPlayStream(streamId, mute);
    }

    /* ZEGO云SDK 模块 */

    /* 设置ZegoLivePublisherCallback 流状态的回调*/
    private void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        RoomApiManager.setZegoLivePublisherCallback(callback);
    }

    /* 设置zego的流回调 */
    private void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {
        RoomApiManager.setZegoLivePlayerCallback(callback);
    }

    /* 设置zego的房间回调 */
    private void setZegoRoomCallback(IZegoRoomCallback callback) {
        RoomApiManager.setZegoRoomCallback(callback);
    }

    /* 设置zego的DeviceCallback回调 */
    private void setZegoDeviceEventCallback(IZegoDeviceEventCallback callback) {
        RoomApiManager.setZegoDeviceEventCallback(callback);
    }

    /* 登录直播间 */
    private boolean loginRoom(int userId, String roomId, int role, IZegoLoginCompletionCallback callback) {
        return RoomApiManager.loginRoom(userId, roomId, role, callback);
    }

    /* 推流异常事件处理 */
    private boolean isMediaServerNetWorkError(int stateCode) {
        return RoomApiManager.isMediaServerNetWorkError(stateCode);
    }

    /* 频繁请求遇限制 */
    private boolean isReqFrequencyLimitError(int errorcode) {
        return RoomApiManager.isReqFrequencyLimitError(errorcode);
    }

    /* Agora 模块 */

    private void initAgoraEngine() {
        RoomApiManager.initAgoraEngine();
    }

    private void setVideoSource() {
        RoomApiManager.setVideoSource();
    }

    private void setChannelProfile(int profile) {
        RoomApiManager.setChannelProfile(profile);
    }

    private void enableVideo() {
        RoomApiManager.enableVideo();
    }

    private void setVideoProfile() {
        RoomApiManager.setVideoProfile();
    }

    private void enableAudioVolumeIndication(int smooth, int report_vad) {
        RoomApiManager.enableAudioVolumeIndication(smooth, report_vad);
    }

    private void setClientRole(int role) {
        RoomApiManager.setClientRole(role);
    }

    /* 停止/恢复播放指定音频远端流 */
    public void muteRemoteAudioStream(String uid, boolean muted) {
        RoomApiManager.muteRemoteAudioStream(uid, muted);
    }

    /* 停止/恢复播放指定视频远端流 */
    private void muteRemoteVideoStream(String uid, boolean muted) {
        RoomApiManager.muteRemoteVideoStream(uid, muted);
    }

    /* 设置远端视图 */
    private int setupRemoteVideo(ViewLive vl, String uid, String streamID, boolean activate, boolean isJoinPublish) {
        // The play URL is prefix + stream id + suffix. onUserOffline passes an empty stream id,
        // which leaves just the prefix and suffix.
        return RoomApiManager.setupRemoteVideo(vl, uid, live_play_prefix + streamID + live_play_suffix, activate, isJoinPublish);
    }

    /* 建立信令、用户信息 */
    private void joinChannel(String channelName, int optionalUid) {
        // Called from every loginRoom completion, failed ones included, with the room id and the
        // user id.
        RoomApiManager.joinChannel(channelName, optionalUid);
    }

    /**
     * Events that change room state or views are posted through mActivity.runOnUiThread before
     * being handled; join success is only logged.
     */
    private void setIRtcEngineEventHandler() {
        RoomApiManager.setIRtcEngineEventHandler(new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                super.onJoinChannelSuccess(channel, uid, elapsed);
                Log.w(TAG, "onJoinChannelSuccess: channel: " + channel + " uid: " + uid + " elapsed: " + elapsed);
            }

            // 当远端后加入频道成功后，通知远端及正在频道中的本地用户
            @Override
            public void onUserJoined(final int uid, int elapsed) {
                super.onUserJoined(uid, elapsed);
                Log.w(TAG, "onUserJoined: uid: " + uid + " elapsed: " + elapsed);
                // Runs on the UI thread through mActivity, so setActivity must be called before
                // the engine reports users. onUserOffline below does the same.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RoomManager.this.onUserJoined(String.valueOf(uid));
                    }
                });
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                super.onUserOffline(uid, reason);
                Log.w(TAG, "onUserOffline: uid: " + uid + " reason: " + reason);
                final String offlineUid = String.valueOf(uid);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RoomManager.this.onUserOffline(offlineUid);
                    }
                });
            }

            // 首帧
            @Override
            public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
                super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
                Log.w(TAG, "onFirstRemoteVideoFrame: uid: " + uid + " width: " + width + " height: " + height + " elapsed: " + elapsed);
                // The host's first frame ends the loading indicator on the UI thread; frames from
                // other users are only logged.
                if (TextUtils.equals(String.valueOf(uid), getHostUid())) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if (roomHelper != null) {
                                LiveRoomPresenter liveRoomPresenter = roomHelper.getLiveRoomPresenter();
                                if (liveRoomPresenter != null) {
                                    WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                                    if (widgetsHelper != null) {
                                        widgetsHelper.loadingFinish();
                                    }
                                }
                            }
                        }
                    });

                }
            }

            // 用户音量提醒包含用户ＩＤ和音量值
            @Override
            public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
                super.onAudioVolumeIndication(speakers, totalVolume);
                // One UI runnable is posted per speaker. uid 0 is replaced with the stored user
                // id, so the room helper always receives real user ids.
                for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
                    final int uid = speaker.uid;
                    final int volume = speaker.volume;
                    Log.w(TAG, "onAudioVolumeIndication: uid: " + uid + " volume: " + volume + " totalVolume: " + totalVolume + " speakers length: " + speakers.length);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String myUid = String.valueOf(uid);
                            if (uid == 0) { // uid为0时代表是自己
                                myUid = String.valueOf(PreferenceManager.getInstance().getUserId());
                            }
                            updateAudioVolumeIndication(myUid, volume);
                        }
                    });
                }
            }
        });
    }

    /**
     * An empty uid counts as existing; onUserJoined and trtcOnUserEnter reject empty uids before
     * calling this.
     */
    private boolean isUidExisted(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return true;
        }

        boolean exi = false;
        for (ViewLive vi : mListViewLive) {
            if (TextUtils.equals(uid, vi.getUid())) {
                exi = true;
                break;
            }
        }
        return exi;
    }

    /**
     * Frees every registered window bound to the uid; empty uids are ignored.
     */
    private void releaseLiveViewByUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        ViewLive vlView = null;
        for (int i = 0, size = mListViewLive.size(); i < size; i++) {
            vlView = mListViewLive.get(i);
            if (TextUtils.equals(uid, vlView.getUid())) {
                vlView.setFree();
            }
        }
    }

    /* 用户加入回调 */
    private void onUserJoined(String uid) {
        // A uid already bound to a window is freed first. The user's remote video starts muted,
        // and only the host in a live room is unmuted and attached to the big window; everyone
        // else stays muted with no window.
        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG, "onUserJoined empty: " + uid);
            return;
        }

        if (isUidExisted(uid)) {
            Log.e(TAG, "onUserJoined 已存在 uid: " + uid);
            showToast("onUserJoined 已存在 uid: " + uid);
            this.releaseLiveViewByUid(uid);
        }
        this.muteRemoteVideoStream(uid, true);
        Log.e(TAG, ": onUserJoined uid(" + uid + ")");

        if ("live".equals(roomType) && TextUtils.equals(uid, getHostUid())) {
            ViewLive vlView = this.getVlBigView();
            if (vlView != null) {
                vlView.setVisibility(View.VISIBLE);
                vlView.setUid(uid);
                vlView.setPlayView(true);
                this.muteRemoteVideoStream(uid, false);
                setupRemoteVideo(vlView, uid, getHostStreamId(), false, mIsJoinPublish);
            }
        }
    }

    /* 用户离开回调 */
    private void onUserOffline(String uid) {
        // Frees the user's windows, shows the loading background when the host has left, and mutes
        // and detaches the user's remote video.
        if (!TextUtils.isEmpty(uid)) {
            Log.e(TAG, ": onUserOffline uid(" + uid + ")");
            this.releaseLiveViewByUid(uid);

            if (TextUtils.equals(uid, this.getHostUid())) {
                showLoadingView();
            }

            this.muteRemoteVideoStream(uid, true);
            this.setupRemoteVideo(null, uid, "", false, mIsJoinPublish);
        }
    }

    /**
     * Applies the same fallback that handlePlayStop uses for the host stream: loaded_video false,
     * room background and loading animation, each step behind null checks.
     */
    private void showLoadingView() {
        Log.w(TAG, "onUserOffline: 主播离线，显示加载中动画及封面图");

        BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (roomHelper != null) {
            LiveRoomPresenter liveRoomPresenter = roomHelper.getLiveRoomPresenter();
            if (liveRoomPresenter != null) {
                WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                if (widgetsHelper != null) {
                    widgetsHelper.loaded_video = false;
                    widgetsHelper.setRoomBackground();
                    widgetsHelper.showLoading();
                }
            }
        }
    }

    /* 更新音频播放 */
    private void updateAudioVolumeIndication(String uid, int audioLevel) {
        // Dropped when no room helper exists.
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().updateAudioVolumeIndication(uid, audioLevel);
        }
    }

    /* PK拉流 */
    public void startPlayPKStream(TalkUserList info) {
        // 设置连麦状态
        if (RoomApiManager.getApiType() == RoomApiManager.ApiType.ZEGO) {
            // On the ZEGO backend, the PK host stream goes through startPlay on the normal path.
            this.startPlay(getPkHostStreamId());
        } else if (RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC) {
            // On TRTC, an on-mic anchor links rooms with the PK host, and an on-mic non-anchor
            // passes the PK host to trtcOnUserAdd. Everyone else re-sends the user list, which now
            // includes the PK host because mTrtcIsPK is set first.
            mTrtcIsPK = true;
            if (mTrtcIsUpMic) { // 麦上主播
                if ("anchor".equals(roomRole)) {
                    JSONObject json = new JSONObject();
                    try {
                        // The PK uid is used both as the room id and as the user id. The room id
                        // is parsed with Integer.valueOf, so the uid must be numeric; for uid
                        // 12345 the JSON is {"roomId":12345,"userId":"12345"}.
                        json.put("roomId", Integer.valueOf(getPkHostUid()));
                        json.put("userId", getPkHostUid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RoomApiManager.trtcConnectOtherRoom(json.toString());
                } else {
                    TRTCUserInfo userInfo = new TRTCUserInfo();
                    userInfo.userId = this.getPkHostUid();
                    userInfo.streamId = this.getPkHostStreamId();
                    this.trtcOnUserAdd(userInfo);
                }
            } else { // 非麦上主播和听众
                // Marks the host online on the caller's object, so the re-sent list keeps the
                // host.
                info.setMaster_online(1);
                this.trtcUpdateUserInfoList(info);
            }
        }

        this.changeViewToPKMode();
    }

    /* 停止PK拉流 */
    public void stopPlayPKStream(TalkUserList info) {
        // 设置单人状态
        if (RoomApiManager.getApiType() == RoomApiManager.ApiType.ZEGO) {
            // Clearing the PK ids after stopping means later host, PK and guest matching no longer
            // treats the old stream as the PK stream.
            this.stopPlay(getPkHostStreamId());
            setPkHostStreamId(null);
            setPkHostUid(null);
        } else if (RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC) {
            // Clearing mTrtcIsPK first leaves the PK host out of the list re-sent below. An on-mic
            // anchor keeps the PK ids here; onDisConnectOtherRoom clears them when the disconnect
            // is reported.
            mTrtcIsPK = false;
            if (mTrtcIsUpMic) { // 麦上主播
                if ("anchor".equals(roomRole)) {
                    RoomApiManager.trtcDisconnectOtherRoom();
                } else {
                    TRTCUserInfo userInfo = new TRTCUserInfo();
                    userInfo.userId = this.getPkHostUid();
                    userInfo.streamId = this.getPkHostStreamId();
                    this.trtcOnUserDel(userInfo);
                    setPkHostStreamId(null);
                    setPkHostUid(null);
                }
            } else { // 非麦上主播和听众
                info.setMaster_online(1);
                this.trtcUpdateUserInfoList(info);
                setPkHostStreamId(null);
                setPkHostUid(null);
            }
        }
        this.changeViewToLiveMode();
    }

    public void changeViewToLiveMode() {
    }

    /* 切换到PK模式界面 */
    public void changeViewToPKMode() {

    }

    /**
     * The first sample is taken immediately. Removing a pending run first keeps a single sampler
     * loop.
     */
    private void startGetVolume() {
        volumeQueue.clear();
        handler.removeCallbacks(volumeRun);
        handler.post(volumeRun);
    }

    /**
     * Clears the queue, so getVolumeQueue returns an empty string after publishing stops.
     */
    private void stopGetVolume() {
        handler.removeCallbacks(volumeRun);
        volumeQueue.clear();
    }

    /**
     * 获取现在的队列
     *
     * @return 音量以逗号为分隔符的字符串
     */
    public String getVolumeQueue() {
        // Joins the readings oldest first with commas and then empties the queue, so each reading
        // is returned only once. With 0.10 and 0.25 queued, the result is "0.10,0.25" and the
        // queue is left empty; an empty queue gives "".
        if (volumeQueue == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Iterator iterator = volumeQueue.iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        while (true) {
            builder.append(iterator.next());
            if (!iterator.hasNext()) {
                volumeQueue.clear();
                return builder.toString();
            } else {
                builder.append(',');
            }
        }
    }

    // ---- TRTC start ----
    private void trtcBegin() {
        // Resets the on-mic and PK flags, installs the TRTC listener and parameters, and mutes
        // local video before deciding by role. Anchors go on mic: a live-room anchor only previews
        // in the big window here, without entering the room, while a voice-room anchor enters and
        // pushes through trtcStartPublish. Other users with play type "qq" enter with role 21 and
        // their own stream id. Live-room audience members on the CDN path get a user list with
        // only the host, and voice-room audience members on the CDN path get nothing here.
        mTrtcIsUpMic = false;
        mTrtcIsPK = false;
        trtcSetTRTCListener();
        trtcSetTRTCCloudParam();
        trtcMuteLocalVideo(true);
        if (wtEnabled) {
            trtcSetCustomVideoCapture();
        }

        if ("anchor".equals(roomRole)) {
            mTrtcIsUpMic = true;

            // 初始化本地流
            trtcStartLocalAudio();
            if ("live".equals(roomType)) {
                // 直播模式初始化视频
                ViewLive vlView = getVlBigView();
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setUid(getHostUid());
                    vlView.setStreamID(getHostStreamId());
                    vlView.setPublishView(true);
                    setPreviewView(vlView);
                    trtcStartLocalPreview(mCameraFacing == 1, vlView);
                }
            } else {
                // 开启麦上模式，连房间和推流
                trtcStartPublish();
            }
        } else if (this.isPlayTypeQQ()) {
            String userId = String.valueOf(PreferenceManager.getInstance().getUserId());
            this.setPublishStreamID();
            trtcEnterRoom(roomId, userId, PreferenceManager.getInstance().getUserTlsSign(),
                    21,
                    mPublishStreamID, 1);
        } else if ("live".equals(roomType)) {
            TalkUserList talkUserList = new TalkUserList();
            talkUserList.setMaster_online(1);
            talkUserList.setSeat_list_data(new ArrayList<TalkUserList.SeatData>());
            trtcUpdateUserInfoList(talkUserList);
        }
    }

    /**
     * Anchors only: enters the TRTC room with role 20 and the own stream id, then pushes to the
     * URL built from the push prefix and suffix.
     */
    public void trtcStartPublish() {
        if ("anchor".equals(roomRole)) {
            this.setPublishStreamID();
            String userId = String.valueOf(PreferenceManager.getInstance().getUserId());
            trtcEnterRoom(roomId, userId, PreferenceManager.getInstance().getUserTlsSign(),
                    20,
                    mPublishStreamID, 1);

            // 开始推CDN流
            trtcStartPublishCDNStream(live_push_prefix + this.mPublishStreamID + live_push_suffix);
        }
    }

    /**
     * Only anchors, users with play type "qq" and on-mic users stop their CDN push, audio and
     * preview and exit the room. The on-mic flag is cleared for everyone, while mTrtcIsPK stays as
     * it is until the next trtcBegin.
     */
    private void trtcEnd() {
        if ("anchor".equals(roomRole) || this.isPlayTypeQQ() || mTrtcIsUpMic) {
            // 关闭推流，关麦，结束预览
            trtcStopPublishCDNStream();
            trtcStopLocalAudio();
            trtcStopLocalPreview();
            // 退出房间
            this.trtcExitRoom();
        }
        mTrtcIsUpMic = false;
    }

    private void trtcStopLocalAudio() {
        RoomApiManager.trtcStopLocalAudio();
    }

    /**
     * With play type "qq" the user already entered the room in trtcBegin, so only the role changes
     * to 20 before audio and the CDN push start. On the other path, when the backend is TRTC,
     * every registered window except the PK one is freed, since on-mic users get remote views
     * instead of CDN plays; then the room is entered with role 20 and the push started.
     */
    private void trtcUpMic() {
        if (this.isPlayTypeQQ()) {
            mTrtcIsUpMic = true;

            this.trtcSwitchRole(20);
            trtcStartLocalAudio();
            trtcStartPublishCDNStream(live_push_prefix + this.mPublishStreamID + live_push_suffix);
        } else {
            RoomApiManager.trtcUpMic();

            // 释放直播流
            if (RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC) {
                for (ViewLive vlView : mListViewLive) {
                    if (vlView != vlPKView) {
                        // Each window is freed in its own try block, so one failure does not stop
                        // the rest.
                        try {
                            vlView.setFree();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            mTrtcIsUpMic = true;

            trtcStartLocalAudio();
            trtcEnterRoom(roomId, String.valueOf(PreferenceManager.getInstance().getUserId()),
                    PreferenceManager.getInstance().getUserTlsSign(), 20,
                    mPublishStreamID, 1);
            trtcStartPublishCDNStream(live_push_prefix + this.mPublishStreamID + live_push_suffix);
        }
    }

    /**
     * Mirror of trtcUpMic. With play type "qq" the user stays in the room and switches back to
     * role 21. Otherwise the room is left, the registered windows are freed on the TRTC backend,
     * and the flag is cleared before RoomApiManager.trtcDownMic runs.
     */
    public void trtcDownMic() {
        if (this.isPlayTypeQQ()) {
            // 关闭推流，关麦，结束预览
            trtcStopPublishCDNStream();
            trtcStopLocalAudio();
            trtcStopLocalPreview();
            this.trtcSwitchRole(21);
            mTrtcIsUpMic = false;
        } else {
            // 关闭推流，关麦，结束预览
            trtcStopPublishCDNStream();
            trtcStopLocalAudio();
            trtcStopLocalPreview();
            // 退出房间
            this.trtcExitRoom();

            // 释放麦上流
            if (RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC) {
                for (ViewLive vlView : mListViewLive) {
                    if (vlView != vlPKView) {
                        try {
                            vlView.setFree();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            mTrtcIsUpMic = false;

            RoomApiManager.trtcDownMic();
        }
    }

    /**
     * Remote-view events (enter, video availability, exit) are handled when the play type is "qq"
     * or the user is on mic. List events (add, delete) are handled only off mic and without "qq".
     * Each mode therefore reacts to one family of events only.
     */
    private void trtcSetTRTCListener() {
        RoomApiManager.trtcSetTRTCListener(new TRTCListener() {
            @Override
            public void onEnterRoom(long elapsed) {
                trtcOnEnterRoom();
            }

            @Override
            public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
                // A failed room link falls back to passing the PK host to trtcOnUserAdd; a
                // successful link needs nothing here.
                if (errCode != 0) {
                    TRTCUserInfo userInfo = new TRTCUserInfo();
                    userInfo.userId = getPkHostUid();
                    userInfo.streamId = getPkHostStreamId();
                    trtcOnUserAdd(userInfo);
                }
            }

            @Override
            public void onDisConnectOtherRoom(int errCode, String errMsg) {
                // A failed unlink removes that fallback; either way the PK ids are cleared.
                if (errCode != 0) {
                    TRTCUserInfo userInfo = new TRTCUserInfo();
                    userInfo.userId = getPkHostUid();
                    userInfo.streamId = getPkHostStreamId();
                    trtcOnUserDel(userInfo);
                }
                setPkHostStreamId(null);
                setPkHostUid(null);
            }

            @Override
            public void onUserEnter(String uid) {
                if (isPlayTypeQQ()) {
                    trtcOnUserEnter(uid);
                } else if (!mTrtcIsUpMic) {
                    return;
                } else {
                    trtcOnUserEnter(uid);
                }
            }

            @Override
            public void onUserVideoAvailable(String uid, boolean available) {
                super.onUserVideoAvailable(uid, available);
                if (isPlayTypeQQ()) {
                    if (available) {
                        trtcOnUserEnter(uid);
                    } else {
                        trtcStopRemoteView(uid);
                    }
                } else if (!mTrtcIsUpMic) {
                    return;
                } else {
                    if (available) {
                        trtcOnUserEnter(uid);
                    } else {
                        trtcStopRemoteView(uid);
                    }
                }
            }

            @Override
            public void onUserExit(String uid, int reason) {
                if (isPlayTypeQQ()) {
                    trtcOnUserExit(uid);
                } else if (!mTrtcIsUpMic) {
                    return;
                } else {
                    trtcOnUserExit(uid);
                }
            }

            @Override
            public void onUserAdd(TRTCUserInfo userInfo) {
                if (!isPlayTypeQQ() && !mTrtcIsUpMic) {
                    trtcOnUserAdd(userInfo);
                }
            }

            @Override
            public void onUserDel(TRTCUserInfo userInfo) {
                if (!isPlayTypeQQ() && !mTrtcIsUpMic) {
                    trtcOnUserDel(userInfo);
                }
            }

            @Override
            public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                trtcOnUserVoiceVolume(userVolumes, totalVolume);
            }

            @Override
            public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                trtcOnFirstVideoFrame(userId, streamType, width, height);
            }
        });
    }

    private void trtcOnEnterRoom() {
        Log.i(TAG, "trtcOnEnterRoom: TRTC进房成功");
    }

    /**
     * A uid already bound to a window has its remote view stopped and its window freed first. In
     * live rooms the uid picks the host, PK, male or female window. Any other uid, and every uid
     * in other rooms, is shown only when it is the selected small-window video and own video is
     * not displayed.
     */
    private void trtcOnUserEnter(String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG, "trtcOnUserEnter uid 为空");
            return;
        } else {
            if (isUidExisted(uid)) {
                String msg = "trtcOnUserEnter 已存在uid: " + uid;
                Log.w(TAG, msg);
                showToast(msg);
                trtcStopRemoteView(uid);
                this.releaseLiveViewByUid(uid);
            }

            Log.i(TAG, "trtcOnUserEnter uid: " + uid);

            if ("live".equals(roomType)) {
                // 直播模式
                if (TextUtils.equals(uid, getHostUid())) {
                    ViewLive vlView = getVlBigView();
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setUid(uid);
                        vlView.setPlayView(true);
                        trtcStartRemoteView(uid, vlView);
                    }
                } else if (TextUtils.equals(uid, getPkHostUid())) {
                    ViewLive vlView = getVlPKView();
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setUid(uid);
                        vlView.setPlayView(true);
                        trtcStartRemoteView(uid, vlView);
                    }
                } else if (TextUtils.equals(uid, getMaleUid())) {
                    ViewLive vlView = maleGuestView;
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setUid(uid);
                        vlView.setPlayView(true);
                        trtcStartRemoteView(uid, vlView);
                    }
                } else if (TextUtils.equals(uid, getFemaleUid())) {
                    ViewLive vlView = femaleGuestView;
                    if (vlView != null) {
                        vlView.setVisibility(View.VISIBLE);
                        vlView.setUid(uid);
                        vlView.setPlayView(true);
                        trtcStartRemoteView(uid, vlView);
                    }
                } else {
                    if (!mIsShowPublishingVideo && !TextUtils.isEmpty(mCurrentPlayingVideoUid) && TextUtils.equals(mCurrentPlayingVideoUid, uid)) {
                        ViewLive vlView = getVlSmallViewPlay();
                        if (vlView != null) {
                            showSmallViewPlay();
                            vlView.setUid(uid);
                            vlView.setPlayView(true);
                            trtcStartRemoteView(uid, vlView);
                        }
                    }
                }
            } else {
                if (!mIsShowPublishingVideo && !TextUtils.isEmpty(mCurrentPlayingVideoUid) && TextUtils.equals(mCurrentPlayingVideoUid, uid)) {
                    ViewLive vlView = getVlSmallViewPlay();
                    if (vlView != null) {
                        showSmallViewPlay();
                        vlView.setUid(uid);
                        vlView.setPlayView(true);
                        trtcStartRemoteView(uid, vlView);
                    }
                }
            }
        }
    }

    /**
     * Stops the user's remote view, frees their windows and shows the loading background when the
     * host has left.
     */
    private void trtcOnUserExit(String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.e(TAG, "onUserExit uid 为空");
            return;
        } else {
            Log.i(TAG, ": onUserExit uid: " + uid);

            trtcStopRemoteView(uid);
            this.releaseLiveViewByUid(uid);
            if (TextUtils.equals(uid, this.getHostUid())) {
                showLoadingView();
            }
        }
    }

    /**
     * Needs both a uid and a stream id. A duplicate uid takes priority over a duplicate stream id,
     * and either way the old CDN play is stopped and the window freed. In live rooms only the host
     * and the two guests get a window, and other users are not played at all. Elsewhere the
     * selected small-window user gets the small window, and every other user plays with no view.
     */
    private void trtcOnUserAdd(TRTCUserInfo userInfo) {
        String uid = userInfo.userId;
        String streamId = userInfo.streamId;

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(streamId)) {
            Log.e(TAG, "trtcOnUserAdd uid 或 streamId 为空: " + userInfo.toString());
        } else {
            if (isUidExisted(uid)) {
                String msg = "trtcOnUserAdd 已存在uid: " + userInfo.toString();
                Log.w(TAG, msg);
                showToast(msg);
                trtcStopPlayCDNStream(uid, streamId);
                this.releaseLiveViewByUid(uid);
            } else if (isStreamExisted(streamId)) {
                String msg = "trtcOnUserAdd 已存在streamId: " + userInfo.toString();
                Log.w(TAG, msg);
                showToast(msg);
                trtcStopPlayCDNStream(uid, streamId);
                this.releaseLiveView(streamId);
            }

            Log.i(TAG, "trtcOnUserAdd: " + userInfo.toString());

            if ("live".equals(roomType)) {
                ViewLive vlView = null;
                if (TextUtils.equals(uid, this.getHostUid())) {
                    vlView = this.getVlBigView();
                } else if (TextUtils.equals(uid, this.maleUid)) {
                    vlView = maleGuestView;
                } else if (TextUtils.equals(uid, this.femaleUid)) {
                    vlView = femaleGuestView;
                }
                if (vlView != null) {
                    vlView.setVisibility(View.VISIBLE);
                    vlView.setUid(uid);
                    vlView.setStreamID(streamId);
                    vlView.setPlayView(true);
                    trtcStartPlayCDNStream(uid, streamId, vlView);
                }
            } else if (!mIsShowPublishingVideo && !TextUtils.isEmpty(mCurrentPlayingVideoUid) && TextUtils.equals(mCurrentPlayingVideoUid, uid)) {
                ViewLive vlView = getVlSmallViewPlay();
                if (vlView != null) {
                    this.showSmallViewPlay();
                    vlView.setUid(uid);
                    vlView.setStreamID(streamId);
                    vlView.setPlayView(true);
                    trtcStartPlayCDNStream(uid, streamId, vlView);
                } else {
                    trtcStartPlayCDNStream(uid, streamId, null);
                }
            } else {
                trtcStartPlayCDNStream(uid, streamId, null);
            }
        }
    }

    /**
     * Stops the CDN play and frees the user's windows, showing the loading background when it was
     * the host; entries missing a uid or stream id are only logged.
     */
    private void trtcOnUserDel(TRTCUserInfo userInfo) {
        String uid = userInfo.userId;
        String streamId = userInfo.streamId;
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(streamId)) {
            Log.e(TAG, "trtcOnUserDel uid 或 streamId 为空: " + userInfo.toString());
        } else {
            Log.i(TAG, "trtcOnUserDel: " + userInfo.toString());

            this.trtcStopPlayCDNStream(uid, streamId);
            this.releaseLiveViewByUid(uid);
            if (TextUtils.equals(uid, this.getHostUid())) {
                showLoadingView();
            }
        }
    }

    /**
     * Each volume entry is forwarded with its own user id.
     */
    private void trtcOnUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
            this.updateAudioVolumeIndication(info.userId, info.volume);
        }
    }

    /**
     * Outside voice rooms, the user id picks a stored StreamInfo: the host is recognised by the
     * room id and the guests by their uids, and the matching StreamInfo must be set. A found
     * stream id is announced with the same local broadcast and state 0 that the engine play
     * callback sends. Host frames then end the loading indicator after 50 ms, and PK host frames
     * show the PK window.
     */
    private void trtcOnFirstVideoFrame(String userId, int streamType, int width, int height) {
        String streamID = "";
        if (!this.isVoiceRoom()) {

            if (userId != null) {
                if (userId.equals(roomId)) {
                    streamID = anchorStreamInfo.getStreamId();
                } else if (userId.equals(maleUid)) {
                    streamID = maleGuestStreamInfo.getStreamId();
                } else if (userId.equals(femaleUid)) {
                    streamID = femaleGuestStreamInfo.getStreamId();
                } else {
                    streamID = "";
                }
            } else {
                streamID = "";
            }

            if (!"".equals(streamID)) {

                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.PullStreamCallback").putExtra("stateCode", 0).putExtra("streamId", streamID));
            }

        }

        Log.i(TAG, "onFirstVideoFrame: userId: " + userId + " streamId:" + streamID + " streamType: " + streamType + " width: " + width + " height: " + height);
        if (TextUtils.equals(userId, getHostUid())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
                    if (roomHelper != null) {
                        LiveRoomPresenter liveRoomPresenter = roomHelper.getLiveRoomPresenter();
                        if (liveRoomPresenter != null) {
                            WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
                            if (widgetsHelper != null) {
                                widgetsHelper.loadingFinish();
                            }
                        }
                    }
                }
            }, 50);
        } else if (TextUtils.equals(userId, getPkHostUid())) {
            ViewLive vlView = getVlPKView();
            if (vlView != null) {
                vlView.setVisibility(View.VISIBLE);
                changeViewToPKMode();
            }
        }
    }

    private void trtcSetTRTCCloudParam() {
        RoomApiManager.trtcSetTRTCCloudParam();
    }

    private void trtcSetCustomVideoCapture() {
        RoomApiManager.trtcSetCustomVideoCapture();
    }

    /**
     * Both the camera and record-audio permissions are required, even for audio. When either is
     * missing, both are requested through mActivity and local audio is not started in this call.
     */
    private void trtcStartLocalAudio() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity != null) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 101);
                }
            } else {
                RoomApiManager.trtcStartLocalAudio();
            }
        } else {
            RoomApiManager.trtcStartLocalAudio();
        }
    }

    /**
     * Guest accounts always enter with the stored guest uid and signature, ignoring the userId and
     * userSig arguments.
     */
    private void trtcEnterRoom(String roomId, String userId, String userSig, int role, String streamId, int scene) {
        if (PreferenceManager.getInstance().isGuest()) {
            RoomApiManager.trtcEnterRoom(roomId, String.valueOf(PreferenceManager.getInstance().getGuestTlsUid()), PreferenceManager.getInstance().getGuestTlsSign(), role, streamId, scene);
        } else {
            RoomApiManager.trtcEnterRoom(roomId, userId, userSig, role, streamId, scene);
        }
    }

    private void trtcExitRoom() {
        RoomApiManager.trtcExitRoom();
    }

    /**
     * Uses the same permission gate as trtcStartLocalAudio. With wtEnabled, the custom-capture
     * preview takes neither the camera side nor the view; otherwise the built-in preview renders
     * into the given view with the chosen camera.
     */
    private void trtcStartLocalPreview(boolean isFrontCamera, View view) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity != null) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 101);
                }
            } else if (wtEnabled) {
                RoomApiManager.trtcStartLocalPreviewCustomVideoCapture();
            } else {
                RoomApiManager.trtcStartLocalPreview(isFrontCamera, view);
            }
        } else if (wtEnabled) {
            RoomApiManager.trtcStartLocalPreviewCustomVideoCapture();
        } else {
            RoomApiManager.trtcStartLocalPreview(isFrontCamera, view);
        }
    }

    /**
     * Stops whichever preview variant wtEnabled selects, matching trtcStartLocalPreview.
     */
    private void trtcStopLocalPreview() {
        if (wtEnabled) {
            RoomApiManager.trtcStopLocalPreviewCustomVideoCapture();
        } else {
            RoomApiManager.trtcStopLocalPreview();
        }
    }

    private void trtcStartPublishCDNStream(String url) {
        RoomApiManager.trtcStartPublishCDNStream(url);
    }

    private void trtcStopPublishCDNStream() {
        RoomApiManager.trtcStopPublishCDNStream();
    }

    private void trtcStartRemoteView(String userId, View view) {
        RoomApiManager.trtcStartRemoteView(userId, view);
    }

    private void trtcStopRemoteView(String userId) {
        RoomApiManager.trtcStopRemoteView(userId);
    }

    /**
     * RoomApiManager assembles the URL from the play prefix, suffix and audio suffix. Callers pass
     * a null view for users that get no window.
     */
    private void trtcStartPlayCDNStream(String userId, String streamId, View view) {
        RoomApiManager.trtcStartPlayCDNStream(userId, streamId, live_play_prefix, live_play_suffix, live_audio_suffix, view);
    }

    private void trtcStopPlayCDNStream(String userId, String streamId) {
        RoomApiManager.trtcStopPlayCDNStream(userId, streamId, live_play_prefix, live_play_suffix, live_audio_suffix);
    }

    /**
     * Does nothing when the play type is "qq", where remote views are used, or when the seat list
     * is null. Otherwise the list holds the host when master_online is 1, the PK host while
     * mTrtcIsPK is set, and each seat with a non-zero uid and a stream id. For example, host
     * online, no PK, and seats uid 0, uid 7 with stream s7 and uid 8 with an empty stream give
     * host and (7, s7); uid 8 is only logged.
     */
    public void trtcUpdateUserInfoList(TalkUserList talkUserList) {
        if (this.isPlayTypeQQ()) {
            return;
        }
        List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
        if (seatDataList == null) {
            return;
        }

        List<TRTCUserInfo> userInfoList = new ArrayList<>();

        // add 主播
        if (talkUserList.getMaster_online() == 1) {
            TRTCUserInfo userInfo = new TRTCUserInfo();
            userInfo.userId = this.getHostUid();
            userInfo.streamId = this.getHostStreamId();
            userInfoList.add(userInfo);
        }

        // add PK主播
        if (mTrtcIsPK) {
            TRTCUserInfo userInfo = new TRTCUserInfo();
            userInfo.userId = this.getPkHostUid();
            userInfo.streamId = this.getPkHostStreamId();
            userInfoList.add(userInfo);
        }

        // add 麦上用户
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (seatData.getUid() != 0) {
                if (TextUtils.isEmpty(seatData.getStream_id())) {
                    String msg = "trtcUpdateUserInfoList: uid: " + seatData.getUid() + " 流Id为空";
                    Log.w(TAG, msg);
                    showToast(msg);
                } else {
                    TRTCUserInfo userInfo = new TRTCUserInfo();
                    userInfo.userId = String.valueOf(seatData.getUid());
                    userInfo.streamId = seatData.getStream_id();
                    userInfoList.add(userInfo);
                }
            }
        }

        RoomApiManager.trtcUpdateUserInfoList(userInfoList);
    }

    public void trtcMuteLocalVideo(boolean mute) {
        RoomApiManager.trtcMuteLocalVideo(mute);
    }

    private void trtcSwitchRole(int role) {
        RoomApiManager.trtcSwitchRole(role);
    }

    // ---- TRTC end ----


    public void showToast(String msg) {

    }

    public StreamInfo getAnchorStreamInfo() {
        return anchorStreamInfo;
    }

    public void setAnchorStreamInfo(StreamInfo anchorStreamInfo) {
        this.anchorStreamInfo = anchorStreamInfo;
    }

    public StreamInfo getMaleGuestStreamInfo() {
        return maleGuestStreamInfo;
    }

    public void setMaleGuestStreamInfo(StreamInfo maleGuestStreamInfo) {
        this.maleGuestStreamInfo = maleGuestStreamInfo;
    }

    public StreamInfo getFemaleGuestStreamInfo() {
        return femaleGuestStreamInfo;
    }

    public void setFemaleGuestStreamInfo(StreamInfo femaleGuestStreamInfo) {
        this.femaleGuestStreamInfo = femaleGuestStreamInfo;
    }

    public int getCandyRainTTL() {
        return candyRainTTL;
    }

    public void setCandyRainTTL(int candyRainTTL) {
        this.candyRainTTL = candyRainTTL;
    }

    public String getCandyRainAsset() {
        return candyRainAsset;
    }

    public void setCandyRainAsset(String candyRainAsset) {
        this.candyRainAsset = candyRainAsset;
    }

    public long getCandyRainStartTime() {
        return candyRainStartTime;
    }

    public void setCandyRainStartTime(long candyRainStartTime) {
        this.candyRainStartTime = candyRainStartTime;
    }

    private void showZegoStreamInfo(String calledSource, ZegoStreamInfo[] streamList) {
    }
}
