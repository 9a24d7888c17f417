/*
 * A plain View that adds only an enableClick flag, set through setEnableClick; drawing, layout and
 * touch handling all come from View.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LiveWindowView extends View {

    private boolean enableClick = false;

    public LiveWindowView(Context context) {
        super(context);
    }

    public LiveWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableClick(boolean enableClick){
        this.enableClick = enableClick;
    }
}
