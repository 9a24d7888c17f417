/*
 * Takes a nullable path and starts nine frame animations one second apart, each built as its own
 * ZipFrameAnimation from that same path. A null path does nothing.
 */
package com.torvalia.qingshu.modules.room.widgets

import com.selrolix.frameanimationview.animation.ZipFrameAnimation

class SmashNineEggAnimationViewStartAnimFunction(val view: SmashNineEggAnimationView) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path != null) {
            // All starts are offset from this posted task. Slot n starts at (n-1)×1000 ms, so slot
            // 1 starts at 0 ms and slot 9 at 8000 ms.
            view.post {
                view.start1Anim(ZipFrameAnimation(view.context!!, path))
                view.postDelayed({view.start2Anim(ZipFrameAnimation(view.context!!, path))}, 1000)
                view.postDelayed({view.start3Anim(ZipFrameAnimation(view.context!!, path))}, 2000)
                view.postDelayed({view.start4Anim(ZipFrameAnimation(view.context!!, path))}, 3000)
                view.postDelayed({view.start5Anim(ZipFrameAnimation(view.context!!, path))}, 4000)
                view.postDelayed({view.start6Anim(ZipFrameAnimation(view.context!!, path))}, 5000)
                view.postDelayed({view.start7Anim(ZipFrameAnimation(view.context!!, path))}, 6000)
                view.postDelayed({view.start8Anim(ZipFrameAnimation(view.context!!, path))}, 7000)
                view.postDelayed({view.start9Anim(ZipFrameAnimation(view.context!!, path))}, 8000)
            }
        }
    }
}
