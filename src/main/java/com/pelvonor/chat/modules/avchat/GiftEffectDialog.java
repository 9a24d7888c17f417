/*
 * A full-screen dialog with a transparent background that plays a gift's animated effect image
 * with its sound and then closes itself. The caller sets the gift with setData, then calls show.
 * show loads the effect into the drawee view through a Fresco controller. When the final image
 * arrives, the animation and the music start, and a dismiss is posted after the gift's effect
 * length. With no effect image the dialog closes after three seconds, and a failed load closes it
 * at once. The shared music manager is stopped both by the posted task and by the dismiss
 * listener.
 */
package com.pelvonor.chat.modules.avchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.GiftEffectMusicManager;
import com.pelvonor.chat.utils.OtherUtils;

public class GiftEffectDialog extends AppCompatDialog {
    private Context context;
    private SimpleDraweeView sdv_webp;
    private GiftList.GiftItem giftItem;
    private GiftEffectMusicManager musicManager;

    public GiftEffectDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * The music manager is fetched first so the dismiss listener registered in setWindowAttributes
     * always has it to stop.
     */
    private void init() {
        musicManager = GiftEffectMusicManager.getInstance();
        setWindowAttributes();
        setContentView(R.layout.dialog_gift_effect);
        sdv_webp = findViewById(R.id.sdv_webp);
    }

    private void setWindowAttributes() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Matching the parent in both directions, with zero decor padding, makes the effect cover
        // the whole screen; a dim of 0.4 darkens what lies behind it.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.4f);

        // Stopping here also covers closes that do not come from the timer, such as a back press
        // or a failed load.
        setOnDismissListener(dialog -> {
            if (musicManager!=null) {
                musicManager.stop();
            }
        });
    }

    /**
     * Returns this for chaining; it must come before show, which reads giftItem to decide what to
     * play.
     */
    public GiftEffectDialog setData(GiftList.GiftItem giftItem) {
        this.giftItem = giftItem;
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The immersive flags hide the status and navigation bars while the dialog is open; the
        // check skips API levels below 19.
        if (Build.VERSION.SDK_INT >= 19 && getWindow() != null) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void show() {
        super.show();
        if (giftItem!=null && !TextUtils.isEmpty(giftItem.getEffect_pic())) {
            // The image and audio paths go through different URL helpers, and the effect length
            // becomes the delay in milliseconds before closing.
            showWebp(OtherUtils.getFileUrl(giftItem.getEffect_pic()),OtherUtils.getFileDomainUrl(giftItem.getEffect_audio()), giftItem.getEffect_length());
        } else {
            // With no gift or an empty effect image, nothing is loaded and the dialog closes after
            // 3000 ms.
            sdv_webp.postDelayed(() -> dismiss(),3000);
        }
    }

    private void showWebp(String url,String audioPath,long timeLength) {
        if (sdv_webp != null) {
            // Clears what an earlier effect left in the view, so an old frame is not shown while
            // the new image loads.
            sdv_webp.getHierarchy().setBackgroundImage(context.getResources().getDrawable(R.color.transparent));
            sdv_webp.getHierarchy().reset();
            sdv_webp.setVisibility(View.VISIBLE);

            ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo,
                                            Animatable animatable) {
                    // Only an animated result starts the sound and schedules the close; a still
                    // image leaves the dialog open until it is dismissed some other way.
                    if (animatable != null) {
                        animatable.start();
                        if (musicManager!=null && audioPath!=null) musicManager.StartMusic(audioPath,0);
                        // For example, an effect length of 5000 closes the dialog five seconds
                        // after the animation starts, stopping the music first.
                        sdv_webp.postDelayed(() -> {
                            if (musicManager!=null) musicManager.stop();
                            dismiss();
                        }, timeLength);
                   }
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    dismiss();
                }
            };

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setUri(Uri.parse(url))
                    .setOldController(sdv_webp.getController())
                    .build();
            sdv_webp.setController(controller);
        }
    }
}
