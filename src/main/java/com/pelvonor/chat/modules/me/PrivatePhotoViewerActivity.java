package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Shows one private photo (the "photo" extra) full screen, kept out of screenshots. When
 * "showLikeLayout" is set (someone else's photo) it offers like and dislike with their counts; the
 * server's answer updates the photo, which goes back to the caller with its "position" when the
 * screen closes.
 */
public class PrivatePhotoViewerActivity extends BaseActivity {

    private Photo photo;
    private int position;

    private ImageView likeIconView;
    private TextView likeCountView;
    private ImageView dislikeIconView;
    private TextView dislikeCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        photo = (Photo) intent.getSerializableExtra("photo");
        position = intent.getIntExtra("position", 0);
        boolean showLikeLayout = intent.getBooleanExtra("showLikeLayout", false);
        if (photo == null) {
            supportFinishAfterTransition();
            return;
        }
        setContentView(R.layout.activity_private_photo_viewer);

        SimpleDraweeView imageView = findViewById(R.id.private_photo_image);
        imageView.setImageURI(OtherUtils.getFileUrl(photo.getFilename()));
        imageView.setOnClickListener(v -> onBackPressed());
        findViewById(R.id.private_photo_back).setOnClickListener(v -> onBackPressed());

        likeIconView = findViewById(R.id.private_photo_like_icon);
        likeCountView = findViewById(R.id.private_photo_like_count);
        dislikeIconView = findViewById(R.id.private_photo_dislike_icon);
        dislikeCountView = findViewById(R.id.private_photo_dislike_count);
        if (showLikeLayout) {
            findViewById(R.id.private_photo_like).setOnClickListener(v -> like("photo/like"));
            findViewById(R.id.private_photo_dislike).setOnClickListener(v -> like("photo/dislike"));
            showLikeState();
        } else {
            findViewById(R.id.private_photo_like_layout).setVisibility(View.GONE);
        }
    }

    /**
     * like 1 is liked, 2 disliked, anything else neither.
     */
    private void showLikeState() {
        likeIconView.setImageResource(photo.like == 1 ? R.drawable.fabulous_press : R.drawable.fabulous_normal);
        dislikeIconView.setImageResource(photo.like == 2 ? R.drawable.tread_press : R.drawable.tread_noraml);
        likeCountView.setText(String.valueOf(photo.like_count));
        dislikeCountView.setText(String.valueOf(photo.dislike_count));
    }

    /**
     * Sends a like or dislike; the reply carries the new like state and counts, and fields it
     * leaves out keep their values.
     */
    private void like(String route) {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        String url = ApiUtils.getApiMiddle(route, "&id=" + photo.id);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(this, response)) {
                        photo.like_count = response.optInt("like_count", photo.like_count);
                        photo.dislike_count = response.optInt("dislike_count", photo.dislike_count);
                        photo.like = response.optInt("like", photo.like);
                        showLikeState();
                    }
                    PopLoading.getInstance().hide(this);
                },
                error -> {
                    PopLoading.getInstance().hide(this);
                    MySingleton.showVolleyError(this, error);
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("photo", photo);
        data.putExtra("position", position);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }
}
