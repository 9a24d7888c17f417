package com.pelvonor.chat.thridparty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.http.HttpDns;
import com.pelvonor.common.log.Log;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shares the app's share content (ShareInfo from the server: title, intro, image, link, and for a
 * WeChat mini program its appid and path) and pictures to WeChat and QQ.
 *
 * WeChat goes through the WeChat SDK; a share handed over to WeChat sets {@link #type} to its
 * channel and calls {@link #wxShareListener}. QQ and Qzone go through the caller's QQLoginHelper,
 * which reports a completed share to its own listener.
 *
 * The type argument picks the target within a platform: 0 a friend (WeChat chat, QQ), 1 everyone
 * (WeChat moments, Qzone).
 */
public class ShareHelper {

    private static final String TAG = "ShareHelper";

    /** Channel of a share to a WeChat chat. */
    public static final String CHANNEL_WX = "wx";
    /** Channel of a share to WeChat moments. */
    public static final String CHANNEL_TIMELINE = "timeline";

    /** Side of the thumbnail sent with a WeChat share, in pixels. */
    private static final int THUMB_SIZE = 150;

    /**
     * Told when a share was handed over to WeChat; the channel is in {@link #type}.
     */
    public interface WxShareListener {
        void onShared();
    }

    /** Channel of the last WeChat share: CHANNEL_WX or CHANNEL_TIMELINE. */
    public static String type = CHANNEL_WX;

    /** Called on the main thread after each WeChat share; null for none. */
    public static WxShareListener wxShareListener;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static OkHttpClient imageClient;

    private ShareHelper() {
    }

    // ---------------------------------------------------------------------------------------
    // WeChat
    // ---------------------------------------------------------------------------------------

    public static void shareToWechat(Context context, int uid, int type, ShareInfo shareInfo) {
        shareToWechat(context, (long) uid, type, shareInfo);
    }

    /**
     * Shares the content as a web page to a WeChat chat (type 0) or moments (type 1). When the
     * content names a mini program (appid) and goes to a chat, it is shared as that mini program
     * with the link as the page for old WeChat versions. The image becomes the thumbnail; it is
     * fetched in the background, then the share is handed to WeChat.
     *
     * @param uid id of what is shared (the user, or the room); it tags the WeChat request
     */
    public static void shareToWechat(Context context, final long uid, final int type, ShareInfo shareInfo) {
        if (shareInfo == null || shareInfo.getShare_info() == null) {
            ToastUtils.getInstance().showToast(context, "分享信息获取失败，请重试");
            return;
        }
        final IWXAPI api = createWXApi(context);
        if (api == null) {
            return;
        }
        final ShareInfo.ShareInfoBean info = shareInfo.getShare_info();
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            boolean miniProgram = type == 0 && !TextUtils.isEmpty(info.getAppid());
            WXMediaMessage message;
            if (miniProgram) {
                WXMiniProgramObject program = new WXMiniProgramObject();
                program.webpageUrl = info.getLink();
                program.userName = info.getAppid();
                program.path = info.getMini_program_path();
                program.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                message = new WXMediaMessage(program);
            } else {
                message = new WXMediaMessage(new WXWebpageObject(info.getLink()));
            }
            message.title = limit(info.getTitle(), WXMediaMessage.TITLE_LENGTH_LIMIT);
            message.description = limit(info.getIntro(), WXMediaMessage.DESCRIPTION_LENGTH_LIMIT);
            Bitmap image = loadImage(OtherUtils.getFileUrl(info.getImage()));
            if (image != null) {
                message.thumbData = thumbData(image, miniProgram
                        ? WXMediaMessage.MINI_PROGRAM__THUMB_LENGHT : WXMediaMessage.THUMB_LENGTH_LIMIT);
                image.recycle();
            }
            sendToWechat(appContext, api, message, type, "webpage_" + uid);
        }, "share-wechat").start();
    }

    /**
     * Shares a picture to WeChat moments. The bitmap is read before this returns, so the caller
     * may recycle it afterwards.
     */
    public static void sharePictureToTimeLine(Activity activity, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        IWXAPI api = createWXApi(activity);
        if (api == null) {
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
        message.thumbData = thumbData(bitmap, WXMediaMessage.THUMB_LENGTH_LIMIT);
        sendToWechat(activity, api, message, 1, "img");
    }

    /**
     * Shares a picture file to a WeChat chat.
     */
    public static void sharePictureToWechatFriend(Activity activity, File file) {
        if (file == null || !file.exists()) {
            ToastUtils.getInstance().showToast(activity, "图片不存在");
            return;
        }
        IWXAPI api = createWXApi(activity);
        if (api == null) {
            return;
        }
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(file.getAbsolutePath());
        WXMediaMessage message = new WXMediaMessage(imageObject);
        Bitmap image = decodeSampled(file.getAbsolutePath());
        if (image != null) {
            message.thumbData = thumbData(image, WXMediaMessage.THUMB_LENGTH_LIMIT);
            image.recycle();
        }
        sendToWechat(activity, api, message, 0, "img");
    }

    /**
     * The registered WeChat API, or null (with a toast) when WeChat is missing or too old.
     */
    private static IWXAPI createWXApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constants._WE_CHAT_APP_ID_, true);
        if (!api.isWXAppInstalled()) {
            ToastUtils.getInstance().showToast(context, "请先安装微信");
            return null;
        }
        if (api.getWXAppSupportAPI() < 0x22000001) {
            ToastUtils.getInstance().showToast(context, "请先更新微信");
            return null;
        }
        api.registerApp(Constants._WE_CHAT_APP_ID_);
        return api;
    }

    /**
     * Hands the message to WeChat: scene 0 a chat, 1 moments. When WeChat takes it, type is set
     * and wxShareListener called on the main thread; otherwise a toast says the share failed.
     */
    private static void sendToWechat(final Context context, IWXAPI api, WXMediaMessage message,
                                     int scene, String tag) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = tag + "_" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        final String channel = scene == 1 ? CHANNEL_TIMELINE : CHANNEL_WX;
        final boolean sent = api.sendReq(req);
        mainHandler.post(() -> {
            if (sent) {
                type = channel;
                if (wxShareListener != null) {
                    wxShareListener.onShared();
                }
            } else {
                ToastUtils.getInstance().showToast(context, "分享失败");
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // QQ
    // ---------------------------------------------------------------------------------------

    /**
     * Shares the content as a link with picture to a QQ friend (type 0) or to Qzone (type 1),
     * through the QQ session of the given helper.
     *
     * @param uid     id of the sharing user; the link from the server already carries it
     * @param appName shown by QQ as the source of the share
     */
    public static void shareToQQ(QQLoginHelper qqLoginHelper, int uid, int type, String appName, ShareInfo shareInfo) {
        if (qqLoginHelper == null || shareInfo == null || shareInfo.getShare_info() == null) {
            return;
        }
        ShareInfo.ShareInfoBean info = shareInfo.getShare_info();
        String imageUrl = OtherUtils.getFileUrl(info.getImage());
        Bundle params = new Bundle();
        // req_type 1: a link with title, summary and picture (QQ and Qzone alike).
        params.putInt("req_type", 1);
        params.putString("title", info.getTitle());
        params.putString("summary", info.getIntro());
        params.putString("targetUrl", info.getLink());
        params.putString("appName", appName);
        if (type == 1) {
            ArrayList<String> images = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl)) {
                images.add(imageUrl);
            }
            params.putStringArrayList("imageUrl", images);
            qqLoginHelper.shareToQzone(params);
        } else {
            params.putString("imageUrl", imageUrl);
            qqLoginHelper.shareToQQ(params);
        }
    }

    /**
     * Publishes a local picture to Qzone through the QQ session of the given helper.
     */
    public static void shareToQQZoneImg(QQLoginHelper qqLoginHelper, String path) {
        if (qqLoginHelper == null || TextUtils.isEmpty(path)) {
            return;
        }
        Bundle params = new Bundle();
        // req_type 3: a Qzone post made of local pictures.
        params.putInt("req_type", 3);
        ArrayList<String> images = new ArrayList<>();
        images.add(path);
        params.putStringArrayList("imageUrl", images);
        qqLoginHelper.shareToQzone(params);
    }

    /**
     * Shares a picture file to a QQ friend. The outcome is shown in a toast.
     */
    public static void sharePictureToQQFriend(final Activity activity, File file) {
        if (file == null || !file.exists()) {
            ToastUtils.getInstance().showToast(activity, "图片不存在");
            return;
        }
        Tencent tencent = Tencent.createInstance(Constants._TENCENT_APP_ID_, activity.getApplicationContext());
        Bundle params = new Bundle();
        // req_type 5: a picture only, from a local file.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", file.getAbsolutePath());
        tencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object response) {
                ToastUtils.getInstance().showToast(activity, "分享成功");
            }

            @Override
            public void onError(UiError error) {
                ToastUtils.getInstance().showToast(activity, "分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.getInstance().showToast(activity, "你取消了分享");
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Pictures
    // ---------------------------------------------------------------------------------------

    /** Downloads and decodes an image; null when the URL is empty or anything fails. */
    private static Bitmap loadImage(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return null;
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Log.w(TAG, "share image " + url + " answered " + response.code());
                return null;
            }
            byte[] bytes = body.bytes();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            Log.w(TAG, "share image " + url + " not loaded: " + e.getMessage());
            return null;
        }
    }

    private static Bitmap decodeSampled(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /** Power of two that keeps the shorter side at least twice the thumbnail size. */
    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.min(width, height) / (sample * 2) >= THUMB_SIZE * 2) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The picture scaled to fit THUMB_SIZE, as JPEG bytes within maxBytes (the quality is lowered
     * until it fits). The source bitmap is left as it is.
     */
    private static byte[] thumbData(Bitmap source, int maxBytes) {
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap thumb = Bitmap.createScaledBitmap(source, width, height, true);
        byte[] data;
        int quality = 90;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (data.length > maxBytes && quality > 0);
        if (thumb != source) {
            thumb.recycle();
        }
        return data;
    }

    private static String limit(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max);
    }

    private static synchronized OkHttpClient client() {
        if (imageClient == null) {
            imageClient = new OkHttpClient.Builder()
                    .dns(HttpDns.getInstance())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return imageClient;
    }
}
