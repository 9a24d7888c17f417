/*
 * Lets the user pick one gallery photo, upload it and register it with the server, and then either
 * go on to MainActivity or close. Tapping the placeholder or the preview calls updatePhoto. It
 * opens the picker, uploads through UploadTaskManager, then posts the returned file names to the
 * photo-create API with Volley. On success, setPhoto stores filePath, shows the preview and sends
 * an avatar/create request. On failure, PhotoFailure restores the placeholder. toMian reads
 * filePath and isFinish to decide whether the bottom button may continue, while the toolbar skip
 * button always opens MainActivity.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.torvalia.qingshu.MainActivity
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.AppHelper
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.http.NormalPostRequest
import com.pelvonor.chat.model.Photo
import com.pelvonor.chat.task.IUploadCallback
import com.pelvonor.chat.task.UploadFileTask2
import com.pelvonor.chat.task.UploadTaskManager
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class AuthPhotoActivity : AppBarActivity(), View.OnClickListener {

    private var uid: Int = 0
    /**
     * Launch mode from the "type" extra; TYPE_FINISH makes the bottom button only close this
     * screen.
     */
    private var isFinish: Int = 0
    /**
     * Stays empty until setPhoto runs; toMian uses this to refuse continuing without a photo.
     */
    private var filePath = ""
    private lateinit var mAddPhoto: ImageView
    private lateinit var mLoginToMain: TextView
    private lateinit var mSimpleView: SimpleDraweeView
    private var isNewUser = false

    /**
     * Runs while the activity object is being constructed, before onCreate, so it takes whatever
     * user id PreferenceManager holds at that moment.
     */
    init {
        uid = PreferenceManager.getInstance().userId
    }

    companion object {
        const val TYPE_TO_MAIN = 0
        const val TYPE_FINISH = 1

        const val PARAM_TYPE_INT = "type"
    }

    override fun onClick(v: View?) {
        // The placeholder and the preview both open the picker, so a shown photo can be replaced
        // by tapping it.
        when (v!!.id) {
            R.id.add_photo, R.id.photoView -> {
                updatePhoto()
            }

            R.id.loginToMain -> {
                toMian(TYPE_FINISH)
            }
            R.id.rightTextButton -> {
                // This is the toolbar button labelled in initView; it passes TYPE_TO_MAIN, so it
                // skips the photo check.
                toMian(TYPE_TO_MAIN)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_photo_layout)
        initIntent()
        initView()

    }

    /**
     * 解析启动本页面携带的参数
     */
    private fun initIntent() {
        isNewUser = intent.getBooleanExtra("isNewUser", false)
        // When the extra is missing, the default TYPE_TO_MAIN makes the bottom button require a
        // photo.
        isFinish = intent.getIntExtra(PARAM_TYPE_INT, TYPE_TO_MAIN)
    }

    /**
     * 跳转到主页或关闭本页面
     */
    private fun toMian(type: Int) {
        if (type == TYPE_TO_MAIN) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("from", "login")
            intent.putExtra("isNewUser", isNewUser)
            // The login_dialog flag is read from this activity's own launch intent and passed on
            // as startSpeedDatingActivity.
            if (getIntent().getBooleanExtra("login_dialog", false)) {
                intent.putExtra("startSpeedDatingActivity", true)
            }
            startActivity(intent)
            finish()
        } else{
            // For example, if the screen was launched with type=1, the bottom button just
            // finishes, with no photo needed and MainActivity not started.
            if (isFinish == TYPE_FINISH) {
                finish()
            } else {
                // In the default mode with no uploaded photo, it only shows a toast and the screen
                // stays open.
                if (TextUtils.isEmpty(filePath)){
                    ToastUtils.getInstance().showToast(this@AuthPhotoActivity, "请上传图片")

                }else{
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("from", "login")
                    intent.putExtra("isNewUser", isNewUser)
                    if (getIntent().getBooleanExtra("login_dialog", false)) {
                        intent.putExtra("startSpeedDatingActivity", true)
                    }
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * 照片上传成功后设置显示
     * @param  path : 文件路径
     */
    fun setPhoto(path: String) {
        // path is the string of uploaded file names built in updatePhoto, not a local file path.
        filePath = path
        mAddPhoto.visibility = View.GONE
        mSimpleView.visibility = View.VISIBLE
        mSimpleView.setImageURI(OtherUtils.getFileUrl(path))
        // No callback is attached here, so the result of this request does not change the UI.
        RequestUtil.getInstance().get("avatar/create").addParam("avatars", path).start()
    }

    /**
     * Reverses the visibility swap done by setPhoto but leaves filePath as it is, so an earlier
     * successful upload still lets the user continue.
     */
    fun PhotoFailure() {
        mAddPhoto.visibility = View.VISIBLE
        mSimpleView.visibility = View.INVISIBLE
    }

    /**
     * 初始化控件
     */
    private fun initView() {
        mAddPhoto = findViewById(R.id.add_photo)
        mSimpleView = findViewById(R.id.photoView)
        mLoginToMain = findViewById(R.id.loginToMain)
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).visibility = View.VISIBLE
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).text = "跳过"
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).setOnClickListener(this)
        mAddPhoto.setOnClickListener(this)
        mLoginToMain.setOnClickListener(this)
        mSimpleView.setOnClickListener(this)
    }

    /**
     * 获取相册照片
     */
    private fun updatePhoto() {
        AppHelper.pickPhotos(this, 1, true, false, object : com.pizidea.imagepicker.AndroidImagePicker.OnImagePickCompleteListener {
            override fun onImagePickComplete(items: MutableList<com.pizidea.imagepicker.bean.ImageItem>?, selectedPhotos: MutableList<Photo>?) {
                // A cancelled or empty pick returns before the loading popup appears, so there is
                // nothing to hide.
                if (items == null || items.isEmpty()) {
                    return
                }
                // Every later outcome (empty result, upload failure, API response or Volley error)
                // hides this popup.
                PopLoading.getInstance().setText("正在上传").show(this@AuthPhotoActivity)
                UploadTaskManager.getInstance().addTask(UploadFileTask2(items),object : IUploadCallback {
                    override fun onSuccess(taskId: Int, fileItems: ArrayList<com.pelvonor.chat.db.models.UploadFile>?) {
                        // An upload that reports success but returns no files is handled the same
                        // way as a failure.
                        if (fileItems == null || fileItems.isEmpty()) {
                            PopLoading.getInstance().hide(this@AuthPhotoActivity)
                            ToastUtils.getInstance().showToast(this@AuthPhotoActivity, "上传文件失败")
                            runOnUiThread {
                                PhotoFailure()
                            }
                        } else {
                            // With the single photo this screen picks, the string is that file's
                            // file_name.
                            val photos = StringBuilder()
                            for (file in fileItems) {
                                photos.append(file.file_name)
                            }
                            val params = HashMap<String, String>()
                            params["photos"] = photos.toString()
                            params["created_in"] = CreateInType.PHOTO_LIST_ACTIVITY.value
                            params["type"] = "login"

                            val request = NormalPostRequest(ApiUtils.getApiPhotoCreate(), Response.Listener { response ->
                                PopLoading.getInstance().hide(this@AuthPhotoActivity)
                                // The photo is only shown and stored when showErrorCode returns
                                // false for the response.
                                if (!MySingleton.showErrorCode(this@AuthPhotoActivity, response)) {
                                    setPhoto(photos.toString())
                                    ToastUtils.getInstance().showToast(this@AuthPhotoActivity, "上传成功")
                                }
                            }, Response.ErrorListener { error ->
                                PopLoading.getInstance().hide(this@AuthPhotoActivity)
                                MySingleton.showVolleyError(this@AuthPhotoActivity, error)
                            }, params)
                            // Volley uses a 5000 ms first timeout and up to 3 retries. A
                            // multiplier of 1 doubles the timeout on each retry: 5000, then 10000,
                            // 20000 and 40000 ms, for at most 4 attempts.
                            request.retryPolicy = DefaultRetryPolicy(5000, 3, 1f)
                            MySingleton.getInstance().requestQueue.add(request)
                        }
                    }

                    override fun onFailure(taskId: Int, completeNum: Int, failureNum: Int) {
                        PopLoading.getInstance().hide(this@AuthPhotoActivity)
                        // PhotoFailure changes views, so it is posted to the main thread through
                        // runOnUiThread.
                        runOnUiThread {
                            PhotoFailure()
                        }
                        ToastUtils.getInstance().showToast(this@AuthPhotoActivity, "未知错误，上传失败")
                    }

                })


            }

        })
    }
}
