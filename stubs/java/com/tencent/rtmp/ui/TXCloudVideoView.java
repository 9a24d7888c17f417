/* Stand-in for Tencent LiteAV (not used: the served AAR loads native libraries): an empty video view; nothing is ever drawn into it. */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Wraps a surface the caller places itself; the surface is not added to this view. */
    public TXCloudVideoView(SurfaceView surfaceView) {
        super(surfaceView.getContext());
    }
}
