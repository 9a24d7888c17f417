/*
 * A 40dp square button that switches between an idle look and a matching look. The constructor
 * inflates button_pk, keeps references to its three child views and starts in STATUS_NORMAL.
 * setStatus swaps the visibility of those views, starts or stops the progress frame animation and
 * changes the button background.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;

public class PKButton extends FrameLayout {

    private View matchingHintView;
    private ImageView progressView;
    private ImageView pkAnimationView;

    public enum Status {
        STATUS_NORMAL,
        STATUS_MATCHING,
    }

    public PKButton(@NonNull Context context) {
        this(context, null);
    }

    public PKButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PKButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        int size = OtherUtils.dpToPx(40);
        LayoutParams params = new LayoutParams(size, size);
        // Inflated without attaching, so the fixed 40dp params are applied when addView attaches
        // it.
        View root = inflater.inflate(R.layout.button_pk, this, false);
        addView(root, params);

        pkAnimationView = findViewById(R.id.pkAnimation);
        matchingHintView = findViewById(R.id.matchingHint);
        progressView = findViewById(R.id.progress);

        // Clickable and focusable so the whole frame, not just its children, handles taps.
        setFocusable(true);
        setClickable(true);

        // Sets the initial visibility of the child views; the findViewById calls above must run
        // first or setStatus would use null views.
        setStatus(Status.STATUS_NORMAL);
    }

    public void setStatus(Status status) {
        switch (status) {
            case STATUS_MATCHING:
                matchingHintView.setVisibility(VISIBLE);
                progressView.setVisibility(VISIBLE);
                // The progress image's drawable must be an AnimationDrawable, otherwise this cast
                // throws.
                AnimationDrawable animationDrawable = (AnimationDrawable) progressView.getDrawable();
                animationDrawable.start();
                pkAnimationView.setVisibility(GONE);
                setBackgroundResource(R.drawable.zbj_icon_pk_zzpp);
                break;
            // Any status other than matching lands here; a null status throws a
            // NullPointerException at the switch instead.
            case STATUS_NORMAL:
            default:
                matchingHintView.setVisibility(GONE);
                progressView.setVisibility(GONE);
                pkAnimationView.setVisibility(VISIBLE);
                animationDrawable = (AnimationDrawable) progressView.getDrawable();
                // Stops the frame animation while it is hidden, so it restarts from the matching
                // branch next time.
                animationDrawable.stop();
                setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }
}
