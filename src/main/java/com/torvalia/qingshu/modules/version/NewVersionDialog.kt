/*
 * Shows a new-version prompt, then downloads the release APK on a background thread and hands the
 * finished file to OtherUtils.openFile. show(versionName, tips, filename, isForce) must come
 * first, because it sets the fields that the download uses to build the URL and the cache path. A
 * tap on update checks the storage permission, then startUpdate switches the layout and starts
 * startDownload. That thread resumes a partial file with an HTTP Range header and posts progress,
 * failure and completion back to the UI thread through titleView.post. Each failure calls retry,
 * which starts a new download until retryCount reaches three.
 */
package com.torvalia.qingshu.modules.version

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.torvalia.qingshu.base.ActivityList
import com.pelvonor.chat.AppHelper
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class NewVersionDialog(context: Context) : AppCompatDialog(context, 0) {
    private val titleView: TextView
    private val versionNameView: TextView
    private val tipsView: TextView
    private val cancelButton: View
    private val versionDescLayout: View
    private val downloadingLayout: View
    private val progressText: TextView
    private val progressBar: ProgressBar
    private val retryButton: View
    /**
     * Counts failed attempts in the current update run, so retry can stop at three; show and both
     * update buttons reset it to zero.
     */
    internal var retryCount: Int = 0
    /**
     * Passed to OtherUtils.getFileUrl to build the download URL, while versionName names the
     * cached file as the cache directory plus versionName plus ".apk".
     */
    internal var filename: String = ""
    private var isForce: Boolean = false
    internal var versionName: String = ""

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        setContentView(R.layout.dialog_new_version1)

        // The !! assertions mean init throws if the layout lacks any of these ids.
        this.titleView = findViewById<TextView>(R.id.title)!!
        this.versionNameView = findViewById<TextView>(R.id.versionName)!!
        this.tipsView = findViewById<TextView>(R.id.tips)!!
        this.cancelButton = findViewById<View>(R.id.cancelButton)!!
        this.versionDescLayout = findViewById<View>(R.id.versionDescLayout)!!
        this.downloadingLayout = findViewById<View>(R.id.downloadingLayout)!!
        this.progressText = findViewById<TextView>(R.id.progressText)!!
        this.progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        this.retryButton = findViewById<View>(R.id.retryButton)!!

        initView()
    }

    private fun initView() {
        progressText.typeface = FontsUtil.getDINCondensedBoldWoff()
        cancelButton.setOnClickListener { dismiss() }
        findViewById<View>(R.id.updateButton)!!.setOnClickListener(View.OnClickListener {
            if (checkPermission()) {
                retryCount = 0;
                startUpdate();
            } else {
                // 获取当前页面的activity
                val activity = ActivityList.top()!!
                val permissionPrefs = context.getSharedPreferences("permission_state", Context.MODE_PRIVATE)
                // ignore is true when the permission was never requested (the saved flag is unset)
                // or the system says to show a rationale; when false, the dialog sends the user to
                // app settings instead of asking again.
                val ignore = !permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                SelectDialog.Builder(context)
                    .setTitle("权限不足")
                    .setMessage(if (!ignore) "更新版本需要使用文件存储权限, 请点击设置->权限，打开存储权限" else "更新版本需要使用文件存储权限")
                    .setPositiveButtonText(if (!ignore) "设置" else "确定")
                    .setOnSelectedListener(object : SelectDialog.OnSelectedListener {
                        override fun onSelected(index: Int, isSelected: Boolean) {
                            // Only index 1 does anything; any other selection just closes without
                            // action.
                            if (index == 1) {
                                if (ignore) {
                                    // 请求权限
                                    permissionPrefs.edit().putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true).apply()
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        101
                                    )
                                } else {
                                    // 权限设置
                                    val intent =
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    // The package URI opens this app's own details page in system
                                    // settings.
                                    intent.data = Uri.fromParts("package", context.packageName, null)
                                    context.startActivity(intent)
                                }
                            }
                        }
                    })
                    .build()
                    .show()
            }
        })
        retryButton.setOnClickListener {
            retryCount = 0
            startUpdate()
        }
    }

    internal fun checkPermission(): Boolean {
        // Below API 23 permissions are granted at install time, so the check passes without a
        // runtime query.
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    internal fun startUpdate() {
        retryButton.visibility = View.GONE
        titleView.setText(R.string.updateing_title)
        downloadingLayout.visibility = View.VISIBLE
        versionDescLayout.visibility = View.GONE
        // The download cannot be cancelled by back or an outside touch until retry gives up.
        this@NewVersionDialog.setCancelable(false)
        startDownload()
    }

    internal fun retry() {
        // Example: the first failure makes the count 1 and downloads again, the second makes it 2,
        // and the third makes it 3, which stops and shows the retry button.
        retryCount++
        if (retryCount == 3) {
            // A forced update stays non-cancelable even after failing, so the only way out is the
            // retry button.
            this@NewVersionDialog.setCancelable(!isForce)
            titleView.setText(R.string.update_failed)
            retryButton.visibility = View.VISIBLE
        } else {
            startDownload()
        }
    }

    private fun startDownload() {
        Thread(Runnable {
            try {
                // This is the same path that show deletes, so leftover bytes are resumed only
                // across retries within one showing.
                val file = File(AppHelper.getLBApkCachePathDir() + versionName + ".apk")
                val conn = URL(OtherUtils.getFileUrl(filename)).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                var start: Long = 0
                var total: Long = 0
                var requireSuccess = false
                // resume a partial download
                if (file.exists()) {
                    start = file.length()
                    // Example: with 1000 bytes already on disk, the header reads "bytes=1000-".
                    conn.setRequestProperty("Range", "bytes=" + start + "-")
                }
                when (conn.responseCode) {
                    // A 200 reply means the server sent the whole file, so start drops to 0 and
                    // the file is opened without append and overwritten.
                    200 -> {
                        requireSuccess = true
                        total = conn.contentLength.toLong()
                        start = 0
                    }
                    206 -> {
                        // For a 206 reply, contentLength counts only the remaining bytes; with
                        // 1000 bytes on disk and 4000 remaining, total is 5000.
                        total = conn.contentLength + start
                        requireSuccess = true
                    }
                    else -> {
                    }
                }
                // Any other status leaves requireSuccess false and goes to the retry branch.
                if (requireSuccess) {
                    val inputStream = conn.inputStream
                    try {
                        FileOutputStream(file, start > 0).use { fileOutputStream ->
                            var offset: Int
                            val buf = ByteArray(8196)
                            offset = inputStream.read(buf)
                            while (offset != -1) {
                                start += offset.toLong()
                                fileOutputStream.write(buf, 0, offset)
                                // The posted lambda runs later on the UI thread, so these vals fix
                                // the values for this chunk; with 2500 of 5000 bytes written, the
                                // progress shown is 50.
                                val index = start
                                val maxProgress = total
                                titleView.post { this@NewVersionDialog.setProgress((index.toFloat() / maxProgress.toFloat() * 100).toInt()) }
                                offset = inputStream.read(buf)
                            }
                            fileOutputStream.flush()
                        }
                    } finally {
                        inputStream.close()
                        conn.disconnect()
                    }
                    // Opening the file and dismissing happen only after the stream is closed and
                    // the connection released in the finally block.
                    titleView.post {
                        OtherUtils.openFile(context, file)
                        this@NewVersionDialog.dismiss()
                    }
                } else {
                    titleView.post { this@NewVersionDialog.retry() }
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Timeouts, IO errors and a missing cache directory all land here, and each one
                // counts as one attempt in retry.
                titleView.post { retry() }
            }
        }).start()
    }

    internal fun setProgress(progress: Int) {
        progressBar.progress = progress
        progressText.text = "$progress%"
        val progressWidth = progressBar.width
        if (progressWidth > 0) {
            // Moves the percentage label along the bar; with a width of 600 px and 50 percent, the
            // shift is 300 px. The width is 0 before layout, so the label stays put until then.
            progressText.translationX = progressWidth.toFloat() / 100f * progress.toFloat()
        }
    }

    fun show(versionName: String, tips: String, filename: String, isForce: Boolean) {
        this.filename = filename
        this.versionName = versionName
        this.isForce = isForce
        retryCount = 0;
        downloadingLayout.visibility = View.GONE
        versionDescLayout.visibility = View.VISIBLE
        titleView.setText(R.string.new_version_title)
        versionNameView.text = context.getString(R.string.new_version_, versionName)
        tipsView.text = tips
        if (isForce) {
            cancelButton.visibility = View.GONE
            setCancelable(false)
        } else {
            cancelButton.visibility = View.VISIBLE
            setCancelable(true)
        }
        // Deleting any cached APK makes every showing start a fresh download rather than resume an
        // earlier partial one.
        val file = File(AppHelper.getLBApkCachePathDir() + versionName + ".apk")
        if (file.exists()) {
            file.delete()
        }
        // This calls the no-argument Dialog.show, not this overload.
        show()
    }
}
