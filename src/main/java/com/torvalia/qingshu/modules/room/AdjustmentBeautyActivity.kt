/*
 * An activity that sets up a WTBeauty instance when created; if that throws, it shows a toast and
 * finishes. After it is attached to the window, it shows a BeautyDialogFragment. It forwards
 * resume, pause and destroy to WTBeauty, and any Throwable from these calls is swallowed.
 */
package com.torvalia.qingshu.modules.room

import android.os.Bundle
import com.torvalia.qingshu.base.RootActivity
import com.benqu.demo.wutasdk.WTBeauty
import com.pelvonor.chat.modules.chatroom.fragment.BeautyDialogFragment
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

/**
 *   美颜调整界面
 */
class AdjustmentBeautyActivity : RootActivity() {
    val wTBeauty = WTBeauty()
    val beautyDialogFragment = BeautyDialogFragment()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adjustment_beauty)
        // Catching Throwable rather than Exception means errors as well as exceptions lead to the
        // toast and finish.
        try { wTBeauty.initData(this) }catch (e:Throwable){ ToastUtils.getInstance().showToast(this,"你的手机不支持美颜"); supportFinishAfterTransition() } }

    override fun onAttachedToWindow() { super.onAttachedToWindow()
        try {
            // If showing the dialog fails, the failure is ignored and the activity stays open
            // without the dialog.
            beautyDialogFragment.show(supportFragmentManager, "AdjustmentBeauty")
        } catch (e: Throwable) {
        }
    }
    override fun onResume() { super.onResume()
        try {
            wTBeauty.onResume()
        } catch (e: Throwable) {
        }
    }
    override fun onPause() { super.onPause()
        try {
            wTBeauty.onPause()
        } catch (e: Throwable) {
        }
    }
    override fun onDestroy() { super.onDestroy()
        try {
            wTBeauty.onDestroy()
        } catch (e: Throwable) {
        }
    }
}
