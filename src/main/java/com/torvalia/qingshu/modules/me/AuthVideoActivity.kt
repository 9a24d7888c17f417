/*
 * Runs a video verification screen whose controls depend on a status code passed in the launching
 * intent. The user records a clip through CaptureVideoActivity (request 110), picks a cover in
 * VideoSetCoverActivity (request 111), and onActivityResult stores the returned cover and video
 * file names, shows the cover preview and enables the commit button. Committing posts both names
 * to Apis.AUTH_VIDEO_CREATE and, on success, switches the screen to the under-review layout. A
 * long press on the preview can clear the chosen video, and a tap opens a player with a
 * shared-element transition.
 */
package com.torvalia.qingshu.modules.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat

import com.facebook.drawee.view.SimpleDraweeView
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.AppHelper
import com.pelvonor.chat.base.AppBarActivity
import com.pelvonor.chat.customview.PopMenuView
import com.pelvonor.chat.model.Video
import com.pelvonor.chat.modules.me.CaptureVideoActivity
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity
import com.pelvonor.chat.modules.me.VideoSetCoverActivity
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.pelvonor.common.log.Log
import com.yixin.qingshu.R

import java.io.File

/**
 * The activity is its own click listener, and onClick routes by view id; a registered view whose
 * id is not in its when branch is ignored.
 */
class AuthVideoActivity : AppBarActivity(), View.OnClickListener {

    private var isAuthVideo: Int = 0//0 未认证  1 审核中  2 认证成功  3 不通过

    private var mCardView: CardView? = null
    internal var mVideoImage: SimpleDraweeView? = null
    internal var mRlVideo: RelativeLayout? = null
    internal var mVideoCover: ImageView? = null
    private var mPlayIcon: ImageView? = null

    private var mTvFailure: TextView? = null// 失败

    private var mtvRecore: TextView? = null
    private var mTvCommit: TextView? = null
    private var mTvCertified: TextView? = null// 通过
    private var mTvExamine: TextView? = null// 审核中

    /**
     * Filled only from the request-111 result, together with mFilename; both must be non-empty
     * before sendVideo is called, and both are emptied again by the delete menu.
     */
    private var mCoverFileName: String = ""//アップロード済み視頻ファイル名（上傳過的視頻封面文件名）
    private var mFilename: String = ""

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_commit -> //提交认证
                upLoadVideoToService()
            R.id.tv_record -> upLoadVideo()
            // The certified and under-review labels only close the screen; they are visible in
            // states 2 and 1, and after a successful submit.
            R.id.tv_certified//通过
                , R.id.tv_examine//审核中
            -> finish()
            // Passes the names held at the moment of the tap, so the player shows whatever the
            // last cover result stored.
            R.id.iv_video_cover, R.id.rl_video, R.id.play_icon -> palyVideo(mVideoCover, mCoverFileName, mFilename)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_video_layout)

        // The order matters: initIntent must set isAuthVideo before initView reads it to choose
        // which controls to show.
        initIntent()
        initView()
        initData()
    }

    private fun initIntent() {
        isAuthVideo = intent.getIntExtra("isAuthVideo", 0)
    }

    private fun initView() {
        mCardView = findViewById(R.id.cardview_video)
        mVideoImage = findViewById(R.id.img_video)
        mRlVideo = findViewById(R.id.rl_video)
        mVideoCover = findViewById(R.id.iv_video_cover)
        mPlayIcon = findViewById(R.id.play_icon)

        mTvFailure = findViewById(R.id.tv_video_failure)

        mtvRecore = findViewById(R.id.tv_record)

        mTvCommit = findViewById(R.id.tv_commit)

        mTvCertified = findViewById(R.id.tv_certified)
        mTvExamine = findViewById(R.id.tv_examine)


        mCardView!!.setOnClickListener(this)
        mVideoImage!!.setOnClickListener(this)
        mRlVideo!!.setOnClickListener(this)
        mVideoCover!!.setOnClickListener(this)
        mPlayIcon!!.setOnClickListener(this)

        mTvFailure!!.setOnClickListener(this)
        mtvRecore!!.setOnClickListener(this)

        mTvCommit!!.setOnClickListener(this)

        mTvCertified!!.setOnClickListener(this)
        mTvExamine!!.setOnClickListener(this)

        // Deleting clears the preview image and swaps the placeholder back in.
        // mCoverFileName and mFilename are emptied and the commit button is turned off. Returning
        // true consumes the long press.
        mRlVideo!!.setOnLongClickListener { v ->
            val menuView = PopMenuView.getInstance()
            menuView.addMenu("删除视频", View.OnClickListener {
                mVideoCover!!.setImageDrawable(null)
                mVideoImage!!.visibility = View.VISIBLE
                mRlVideo!!.visibility = View.GONE
                mCoverFileName = ""
                mFilename = ""
                mTvCommit!!.isClickable = false
                mTvCommit!!.setBackgroundResource(R.drawable.alpha_pink_round_button_bg)
            }).show(this)
            true
        }

        // Maps the status onto the controls. States 0 and 3 both allow recording and committing,
        // and 3 also shows the failure text. State 1 shows only the under-review label and state 2
        // only the certified label. Any other value leaves the layout's default visibilities.
        when (isAuthVideo) {
            0 -> {
                mTvCommit!!.visibility = View.VISIBLE
                mtvRecore!!.visibility = View.VISIBLE
                mTvFailure!!.visibility = View.GONE

                mTvCertified!!.visibility = View.GONE
                mTvExamine!!.visibility = View.GONE
            }
            1 -> {
                mTvCommit!!.visibility = View.GONE
                mtvRecore!!.visibility = View.GONE
                mTvFailure!!.visibility = View.GONE

                mTvCertified!!.visibility = View.GONE
                mTvExamine!!.visibility = View.VISIBLE
            }
            2 -> {
                mTvCommit!!.visibility = View.GONE
                mtvRecore!!.visibility = View.GONE
                mTvFailure!!.visibility = View.GONE

                mTvCertified!!.visibility = View.VISIBLE
                mTvExamine!!.visibility = View.GONE
            }
            3 -> {
                mTvCommit!!.visibility = View.VISIBLE
                mtvRecore!!.visibility = View.VISIBLE
                mTvFailure!!.visibility = View.VISIBLE

                mTvCertified!!.visibility = View.GONE
                mTvExamine!!.visibility = View.GONE
            }
        }

        // In every state commit starts disabled with the faded background; only a cover result in
        // onActivityResult turns it on.
        mTvCommit!!.isClickable = false
        mTvCommit!!.setBackgroundResource(R.drawable.alpha_pink_round_button_bg)
    }

    private fun initData() {

    }

    private fun palyVideo(coverView: ImageView?, cover_filename: String, filename: String) {

        // transitionName exists only from API 21; on older devices the transition options are
        // still built and the player is still started.
        if (Build.VERSION.SDK_INT >= 21) {
            coverView!!.transitionName = "cover"
        }
        val video = Video()
        video.cover_filename = cover_filename
        video.filename = filename
        val bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this, coverView!!, "cover").toBundle()
        startActivity(Intent(this, PrivateVideoPlayerActivity::class.java).putExtra("video", video).putExtra("showLikeLayout", false), bundle)
    }

    //オーセンティケーションビデオアップロードサービス（上傳認證視頻到服務器）
    private fun upLoadVideoToService() {
        // Extra guard beside the disabled button: a commit with either name empty does nothing.
        if (mCoverFileName.isNotEmpty() && mFilename.isNotEmpty()) {
            sendVideo()
        }
    }

    //レコーディングビデオを始める(開始錄製視頻)
    private fun upLoadVideo() {
        // createTempFile makes a new empty file in the video cache directory with a generated name
        // such as recording123.mp4. Its absolute path is handed to the recorder under request code
        // 110, so the result comes back to the requestCode == 110 branch.
        val messageFile = File.createTempFile("recording", ".mp4", File(AppHelper.getLBVideoCachePathDir()))
        CaptureVideoActivity.start(this, messageFile.absolutePath, 110, "dynamic", false)
    }

    private fun sendVideo() {
        // Sends only the two stored file names; the video and cover themselves are expected to
        // have been uploaded already under those names.
        RequestUtil.getInstance().post(Apis.AUTH_VIDEO_CREATE).addParam("filename", mFilename)
                .addParam("cover_filename", mCoverFileName)
                .start { response, errorCode ->
                    // On success the screen shows the under-review state (isAuthVideo 1); an error's
                    // message is shown by RequestUtil.
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        mTvCommit!!.visibility = View.GONE
                        mtvRecore!!.visibility = View.GONE
                        mTvFailure!!.visibility = View.GONE
                        mTvExamine!!.visibility = View.VISIBLE
                    }
                }
    }

    /**
     * Stops with a long toast and an error log if the recorded file is missing; otherwise it opens
     * the cover step with the local path under request code 111.
     */
    fun checkFile(file_path: String) {
        if (!(File(file_path).exists())) {
            ToastUtils.getInstance().showToast(this, "文件不存在或已被损坏", Toast.LENGTH_LONG).show()
            Log.e("UploadTask", "file:" + file_path + "not exists!")
            return
        }
        val intent = Intent(this, VideoSetCoverActivity::class.java)
        intent.putExtra("EXTRA_DATA_FROM", "dynamic")
        intent.putExtra("local_path", file_path)
        startActivityForResult(intent, 111)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This particular result code is checked before RESULT_OK and for any request code. It
        // restarts recording with a fresh temp file, passing true as the last argument where
        // upLoadVideo passes false.
        if (resultCode == -127945) {
            Log.w("AuthVideoActivity", "WTBeauty加载失败。。。")
            val messageFile = File.createTempFile("recording", ".mp4", File(AppHelper.getLBVideoCachePathDir()))
            CaptureVideoActivity.start(this, messageFile.absolutePath, 110, "dynamic", true)
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            // The recorder's result has two shapes: with "local_path" the file is checked for
            // existence first, and otherwise the "path" extra is forwarded to the cover step
            // without a check.
            if (requestCode == 110) {
                if (data != null && data.extras != null) {
                    if (data.extras!!.getString("local_path") != null) {
                        checkFile(data.extras!!.getString("local_path")!!)
                    } else {
                        val intent = Intent(this, VideoSetCoverActivity::class.java)
                        intent.putExtra("EXTRA_DATA_FROM", "dynamic")
                        intent.putExtra("path", data.extras!!.getString("path"))
                        startActivityForResult(intent, 111)
                    }
                }
            } else if (requestCode == 111) {//设置封面返回结果
                if (data != null && data.extras != null) {
                    // These names are what sendVideo posts and what palyVideo hands to the player.
                    mCoverFileName = data.getStringExtra("cover_filename")
                    mFilename = data.getStringExtra("filename")

                    mVideoImage!!.visibility = View.GONE
                    mRlVideo!!.visibility = View.VISIBLE
                    // The preview is loaded from the cover file name, so the image matches what
                    // will be submitted.
                    OtherUtils.displayImage(this, mCoverFileName, mVideoCover)

                    // Re-enables the commit button that initView and the delete menu disable, and
                    // restores the solid background.
                    mTvCommit!!.isClickable = true
                    mTvCommit!!.setBackgroundResource(R.drawable.pink_round_button_bg)
                }
            }
        }
    }

    companion object {

        /**
         * Entry point for other screens; isAuthVideo takes the status values 0 to 3 listed beside
         * the field, and onCreate falls back to 0 when the extra is absent.
         */
        fun to(context: Context, isAuthVideo: Int) {
            context.startActivity(Intent(context, AuthVideoActivity::class.java)
                    .putExtra("isAuthVideo", isAuthVideo))
        }
    }
}
