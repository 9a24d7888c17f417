package com.pelvonor.chat.utils

import android.graphics.Typeface

import com.pelvonor.chat.MyApplication

object FontsUtil {
    /**
     * Both fonts load once, on first use of this object, and need the application instance to
     * exist by then.
     */
    private val dinCondensedBoldWof: Typeface? =
        Typeface.createFromAsset(MyApplication.getInstance().assets, "DINCondensedBold.woff.ttf")
    private val dinCondensedMediumWof: Typeface? =
        Typeface.createFromAsset(MyApplication.getInstance().assets, "DINCondensedMeuidm.woff.otf")

    /**
     * Throws if the font failed to load.
     */
    fun getDINCondensedBoldWoff(): Typeface = dinCondensedBoldWof!!

    /**
     * The same typeface as [getDINCondensedBoldWoff], read as a property (`FontsUtil.DINCondensedBoldWoff`).
     * Its JVM getter has its own name so it does not clash with that function, which Java callers
     * reach as `FontsUtil.INSTANCE.getDINCondensedBoldWoff()`.
     */
    @get:JvmName("getDINCondensedBoldWoffTypeface")
    val DINCondensedBoldWoff: Typeface
        get() = getDINCondensedBoldWoff()

    fun getDinCondensedMediumWoff(): Typeface = dinCondensedMediumWof!!
}
