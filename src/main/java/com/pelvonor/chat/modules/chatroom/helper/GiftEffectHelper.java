package com.pelvonor.chat.modules.chatroom.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.GiftEffectMusicManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the full-screen effect of a gift (its animated effect_pic, with its effect_audio) on the
 * room's animation view, one at a time. RoomGiftsManager queues the effect gifts and starts the
 * next one whenever {@link #isCanShow()} says the view is free.
 * <p>
 * The effect of a gift is found by its id in the gift list (user/info gift_list), read once and
 * read again when an unknown id comes. Effect files are kept in the image cache by WebpHelper.
 */
public class GiftEffectHelper {

    /**
     * Used when a gift gives no effect_length.
     */
    private static final long DEFAULT_EFFECT_MILLIS = 5000;

    private static final Map<Integer, GiftList.GiftItem> GIFTS = new HashMap<>();
    private static boolean loadingGifts;

    private final ImageView imageView;
    private boolean playing;
    /**
     * Counts the effects started, so a late download or timer of an older one is ignored.
     */
    private int playId;

    private final Runnable finish = this::reset;

    public GiftEffectHelper(ImageView imageView) {
        this.imageView = imageView;
        if (GIFTS.isEmpty()) {
            loadGifts(null);
        }
    }

    /**
     * Whether the view is free for the next effect.
     */
    public boolean isCanShow() {
        return !playing;
    }

    /**
     * Plays the effect of the gift; a gift without an effect picture leaves the view free.
     */
    public void start(int giftId) {
        if (imageView == null) {
            return;
        }
        GiftList.GiftItem gift = GIFTS.get(giftId);
        if (gift == null) {
            // The list may be older than the gift: read it again, then play.
            playing = true;
            final int id = ++playId;
            loadGifts(() -> {
                if (id != playId) {
                    return;
                }
                playing = false;
                GiftList.GiftItem loaded = GIFTS.get(giftId);
                if (loaded != null) {
                    play(loaded);
                }
            });
            return;
        }
        play(gift);
    }

    private void play(GiftList.GiftItem gift) {
        if (TextUtils.isEmpty(gift.getEffect_pic())) {
            return;
        }
        playing = true;
        final int id = ++playId;
        final long duration = gift.getEffect_length() > 0 ? gift.getEffect_length() : DEFAULT_EFFECT_MILLIS;
        final String audio = gift.getEffect_audio();
        WebpHelper.getInstance().downLoadWebp(gift.getEffect_pic(), new WebpHelper.OnDownLoadWebpListener() {
            @Override
            public void downloadSuccess(String webpPath) {
                // Decoding reads the whole file, so it runs off the main thread.
                new Thread(() -> {
                    Drawable drawable = decode(webpPath);
                    imageView.post(() -> show(id, drawable, audio, duration));
                }, "gift-effect-decode").start();
            }

            @Override
            public void fail() {
                imageView.post(() -> {
                    if (id == playId) {
                        playing = false;
                    }
                });
            }
        });
    }

    private Drawable decode(String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            return bitmap == null ? null : new android.graphics.drawable.BitmapDrawable(imageView.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void show(int id, Drawable drawable, String audio, long duration) {
        if (id != playId) {
            return;
        }
        if (drawable == null) {
            playing = false;
            return;
        }
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).start();
        }
        if (!TextUtils.isEmpty(audio)) {
            GiftEffectMusicManager.getInstance().StartMusic(OtherUtils.getFileDomainUrl(audio), 0);
        }
        imageView.removeCallbacks(finish);
        imageView.postDelayed(finish, duration);
    }

    /**
     * Stops the effect on screen and frees the view.
     */
    public void reset() {
        playId++;
        playing = false;
        if (imageView == null) {
            return;
        }
        imageView.removeCallbacks(finish);
        Drawable drawable = imageView.getDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).stop();
        }
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        GiftEffectMusicManager.getInstance().stop();
    }

    /**
     * Reads the gift list into the id map; then runs the callback (if any) on the main thread.
     */
    private static void loadGifts(Runnable then) {
        if (loadingGifts && then == null) {
            return;
        }
        loadingGifts = true;
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo(GiftList.REQUEST_CODE), null, response -> {
            loadingGifts = false;
            try {
                GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                if (giftList != null && giftList.getGift_list() != null) {
                    for (GiftList.GiftItem item : giftList.getGift_list()) {
                        try {
                            GIFTS.put(Integer.parseInt(item.getId()), item);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (then != null) {
                then.run();
            }
        }, error -> {
            loadingGifts = false;
            if (then != null) {
                then.run();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
