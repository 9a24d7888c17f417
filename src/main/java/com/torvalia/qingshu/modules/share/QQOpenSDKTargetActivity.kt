/*
 * Hosts a QQ share: it reads the share details, channel and a notice key from its launching
 * intent, and passes a parameter bundle to the Tencent SDK. It reports the outcome through a local
 * broadcast carrying the same key. The activity result has to be forwarded to the SDK so that the
 * listener learns the outcome, and each listener path broadcasts once and then closes the screen.
 */
package com.torvalia.qingshu.modules.share

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvalia.qingshu.base.RootActivity
import com.pelvonor.chat.config.Constants
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class QQOpenSDKTargetActivity : RootActivity() {
    /**
     * The key is set by ShareHelper and echoed back in the result broadcast so that the waiting
     * callback can be found.
     */
    private var noticeStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ShareInfo there is nothing to share, so the screen closes at once and nothing
        // is broadcast.
        val shareInfo = intent.getSerializableExtra("shareInfo") as? ShareHelper.ShareInfo ?: run {
            finish()
            return
        }
        noticeStr = intent.getStringExtra("noticeStr") ?: ""
        // The channel arrives as an enum ordinal, and a missing extra gives 0, which is
        // CHANNEL_QQ.
        val channel = ShareHelper.QQShareChannel.values()[intent.getIntExtra("shareChannel", 0)]
        share(shareInfo, channel)
    }

    private fun share(shareInfo: ShareHelper.ShareInfo, shareChannel: ShareHelper.QQShareChannel) {
        val mTencent = Tencent.createInstance(Constants._TENCENT_APP_ID_, this)
        val params = Bundle()
        params.putInt("req_type", shareInfo.shareType)
        params.putString("title", shareInfo.title)
        params.putString("summary", shareInfo.summary)
        params.putString("targetUrl", shareInfo.url)
        //设置小程序参数（AppId、小程序页面路径、小程序版本）
        params.putString("mini_program_appid", shareInfo.appId)
        params.putString("mini_program_path", shareInfo.miniProgramPath)
        params.putInt("mini_program_type", shareInfo.miniProgramType)
        // QQ takes one image URL as a string, while QZone takes it as a string list holding that
        // single entry.
        if (shareChannel == ShareHelper.QQShareChannel.CHANNEL_QQ) {
            params.putString("imageUrl", shareInfo.image)
            params.putInt("cflag", 2)
            mTencent.shareToQQ(this, params, qqShareListener)
        } else {
            val arrayList: ArrayList<String> = ArrayList()
            arrayList.add(shareInfo.image)
            params.putStringArrayList("imageUrl", arrayList)
            mTencent.shareToQzone(this, params, qqShareListener)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is handed to the Tencent helper, which is how qqShareListener receives the
        // outcome of this share.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
    }

    private val qqShareListener = object : IUiListener {
        override fun onComplete(data: Any?) {
            callbackResult(ShareHelper.ShareResultCode.RESULT_OK)
            finish()
        }

        override fun onCancel() {
            callbackResult(ShareHelper.ShareResultCode.RESULT_CANCEL)
            finish()
        }

        override fun onError(e: UiError?) {
            callbackResult(ShareHelper.ShareResultCode.RESULT_ERROR)
            finish()
        }
    }

    /**
     * Sends the result as its ordinal, which ShareHelper's receiver maps back through the same
     * enum.
     */
    private fun callbackResult(resultCode: ShareHelper.ShareResultCode) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.yixin.qingshu.action.qqShareCallback").putExtra("noticeStr", noticeStr).putExtra(
                "resultCode",
                resultCode.ordinal
            )
        )
    }
}
