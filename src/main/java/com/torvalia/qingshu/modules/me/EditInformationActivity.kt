/*
 * Loads a user's profile from the server and lets each field be edited in place, saving every
 * change as its own request. onCreate reads the uid and display mode, inflates the layout, wires
 * the views in initView and then fetches the profile. bindData stores the profile in mUser and
 * fills the views, so mUser and the lateinit views must exist before any edit handler runs. Simple
 * choices open BottomDialog lists or an InputDialog and post a "user/set" request with a key and a
 * value, while sign, job and labels come back from other activities through onActivityResult.
 * Photos are shown by a DraggablePresenter: deleting one calls the photo API at once, and the save
 * button sends the final photo order and closes the screen.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import cn.carbs.android.gregorianlunarcalendar.library.data.ChineseCalendar
import cn.carbs.android.gregorianlunarcalendar.library.view.GregorianLunarCalendarView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.widgets.GenderView
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.customview.dragsquareimage.DraggablePresenter
import com.pelvonor.chat.customview.dragsquareimage.DraggablePresenterImpl
import com.pelvonor.chat.customview.dragsquareimage.DraggableSquareView
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.Photo
import com.pelvonor.chat.model.Tag
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.me.EditInformationJobActivity
import com.pelvonor.chat.modules.me.EditInformationLabelActivity
import com.pelvonor.chat.modules.me.task.BottomDialog
import com.pelvonor.chat.modules.widgets.InputDialog
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import java.io.Serializable
import java.util.Calendar

import org.json.JSONObject

// 个人信息
class EditInformationActivity : AppBarActivity() {
    /**
     * One listener serves every tappable row: initView attaches it to each row, and it dispatches
     * on the view id. Rows that need another screen start it for a result, and the request codes
     * used here (job, sign, and 10 for labels) are the ones onActivityResult switches on.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.nickname_layout -> setNickname()
            R.id.ageTitle -> showBirthdayWindow()
            R.id.marriageTitle -> setMarriage()
            R.id.heightTitle -> setHeight()
            R.id.jobTitle -> startActivityForResult(
                Intent(
                    this,
                    EditInformationJobActivity::class.java
                ), EDIT_INFORMATION_ITEM_JOB
            )
            R.id.salaryTitle -> setSalary(FROM_TYPE_SELF)
            R.id.signLayout -> startActivityForResult(
                Intent(
                    this,
                    EditSignActivity::class.java
                ).putExtra("currentSign", signView.text.toString()), EDIT_SIGN_REQUEST_CODE
            )
            // Sends the current tag list to the label editor, and the edited list comes back under
            // the same "label" key with request code 10, where saveLabelData saves it. mUser must
            // already be bound, since it is lateinit.
            R.id.personalityLayout -> {
                intent = Intent(
                    this,
                    EditInformationLabelActivity::class.java
                ).also {
                    it.putExtra(
                        "label",
                        mUser.tag_list as Serializable
                    )
                }
                startActivityForResult(intent, (10))
            }
            // These two screens are started without a result, so nothing on this screen refreshes
            // after they close.
            R.id.make_friend_layout -> startActivity(
                Intent(
                    this,
                    EditSpouseInfoActivity::class.java
                ).putExtra("edit", true).putExtra(PARAM_UID_INT, uid)
            )
            R.id.user_auth_layout -> startActivity(
                Intent(this, AuthActivity::class.java)
                    .putExtra("isAuth", mUser.is_auth)
                    .putExtra("isAuthPhone", mUser.is_auth_phone)
                    .putExtra("isAuthVideo", mUser.is_auth_video)
            )
        }
    }
    /**
     * Only deletions are acted on: a removed photo is deleted on the server at once. Additions and
     * edits are left to the presenter and to the photo order sent on save.
     */
    private val imageChangListener: DraggableSquareView.ImageChangesListener =
        object : DraggableSquareView.ImageChangesListener {
            override fun onImageAdded(photo: Photo?, position: Int) {}
            override fun onImageDeleted(photo: Photo?, position: Int) {
                if (photo != null) {
                    deletePhoto(photo)
                }
            }

            override fun onImageEdited(photo: Photo?, position: Int) {}
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing uid extra yields 0, which the check below treats as invalid, closing the
        // screen before any layout is set.
        uid = intent.getIntExtra(PARAM_UID_INT, 0)
        if (intent.getStringExtra(PARAM_SHOW_TYPE) != null) {
            showType = intent.getStringExtra(PARAM_SHOW_TYPE)!!
        }
        if (uid <= 0) {
            finish()
            return
        }
        // showType defaults to "all". The values "details" and "single" change the title here and
        // hide sections in initView.
        when (showType) {
            "details" -> setTitle(R.string.detail_info)
            "single" -> setTitle(R.string.spouse_condition)
            else -> setTitle("个人信息")
        }
        // The order matters: initView needs the inflated layout, and getDataFromServer binds into
        // the views that initView looks up.
        setContentView(R.layout.activity_edit_inforamation_new)
        initView()
        getDataFromServer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the photo presenter first, whatever its request code, and before
        // the null check on data, so the presenter also sees results that carry no data.
        draggablePresent.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            when (requestCode) {
                // The sign screen returns its text under "newSign".
                EDIT_SIGN_REQUEST_CODE -> {
                    // 个性签名
                    val newSign = data.getStringExtra("newSign")
                    if (newSign != null) setSign(newSign)
                }
                EDIT_INFORMATION_ITEM_JOB -> {
                    // 职业
                    val jobResult = data.getStringExtra(EditInformationJobActivity.EDIT_KEY_JOB)!!
                    setJob(jobResult)
                }

                SELF_INFORMATION_ITEM_LOCATION -> {
                    // 省市
                    val province = data.getStringExtra("province")
                    val city = data.getStringExtra("city")
                    // The location is passed on only when both province and city are present and
                    // non-empty.
                    if (province!!.isNotEmpty() and city!!.isNotEmpty()) {
                        setProvince(province, city)
                    }
                }

                // Request code 10 belongs to the label editor, which is started from the
                // personality row and from the label adapter items.
                10 -> {
                    val lastList =
                        data.getSerializableExtra("label") as ArrayList<Tag>
                    saveLabelData(lastList)
                }
            }
        }
    }

    /**
     * Restyles the app bar's right text button as a compact red save button (52 by 24 dp, 12 dp
     * right margin, 14 dp centred white text) whose clicks arrive in onRightButtonClick. It then
     * binds the shared click listener to every row and assigns the lateinit view fields.
     */
    private fun initView() {
        val mRightTextBtn = rightTextButton
        mRightTextBtn!!.visibility = View.VISIBLE
        mRightTextBtn.setText(R.string.edit_information_dialog_save)
        mRightTextBtn.setTextColor(0xFFFFFFFF.toInt())
        mRightTextBtn.setBackgroundResource(R.drawable.btn_bg_red_height_40)
        val params = mRightTextBtn.layoutParams as ConstraintLayout.LayoutParams
        params.width = OtherUtils.dpToPx(52)
        params.height = OtherUtils.dpToPx(24)
        params.rightMargin = OtherUtils.dpToPx(12)
        mRightTextBtn.layoutParams = params
        mRightTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        mRightTextBtn.gravity = Gravity.CENTER
        mRightTextBtn.setPadding(0, 0, 0, 0)
        val signLayout = findViewById<View>(R.id.signLayout)
        val nicknameLayout = findViewById<View>(R.id.nickname_layout)
        val ageTitle = findViewById<View>(R.id.ageTitle)
        val marriageTitle = findViewById<View>(R.id.marriageTitle)
        val heightTitle = findViewById<View>(R.id.heightTitle)
        val jobTitle = findViewById<View>(R.id.jobTitle)
        val salaryTitle = findViewById<View>(R.id.salaryTitle)
        val make_friend_layout = findViewById<View>(R.id.make_friend_layout)
        val user_auth_layout = findViewById<View>(R.id.user_auth_layout)

        val personalityLayout = findViewById<View>(R.id.personalityLayout)
        signLayout.setOnClickListener(onClickListener)
        nicknameLayout.setOnClickListener(onClickListener)
        ageTitle.setOnClickListener(onClickListener)
        marriageTitle.setOnClickListener(onClickListener)
        heightTitle.setOnClickListener(onClickListener)
        jobTitle.setOnClickListener(onClickListener)
        salaryTitle.setOnClickListener(onClickListener)
        personalityLayout.setOnClickListener(onClickListener)
        make_friend_layout.setOnClickListener(onClickListener)
        user_auth_layout.setOnClickListener(onClickListener)
        signView = findViewById(R.id.sign)
        photoGridView = findViewById(R.id.photoList)
        nicknameView = findViewById(R.id.nickname)
        genderText = findViewById(R.id.genderText)

        genderView = findViewById(R.id.gender)
        ageView = findViewById(R.id.age)
        marriageView = findViewById(R.id.marriage)
        heightView = findViewById(R.id.height)
        jobView = findViewById(R.id.job)
        salaryView = findViewById(R.id.salary)
        labelText = findViewById(R.id.personalityContent)
        // "single" hides the nickname, sign, personality, InfoLayout and makeFriendTitle sections.
        // "details" hides the nickname, sign, detail title and personality rows but forces
        // InfoLayout visible. Any other showType leaves the layout as inflated.
        when (showType) {
            "single" -> {
                findViewById<View>(R.id.nickname_layout).visibility = View.GONE
                findViewById<View>(R.id.signLayout).visibility = View.GONE
                findViewById<View>(R.id.personalityLayout).visibility = View.GONE
                findViewById<View>(R.id.InfoLayout).visibility = View.GONE
                findViewById<View>(R.id.makeFriendTitle).visibility = View.GONE
            }
            "details" -> {
                findViewById<View>(R.id.nickname_layout).visibility = View.GONE
                findViewById<View>(R.id.signLayout).visibility = View.GONE
                findViewById<View>(R.id.detailInfoTitle).visibility = View.GONE
                findViewById<View>(R.id.personalityLayout).visibility = View.GONE
                findViewById<View>(R.id.InfoLayout).visibility = View.VISIBLE
            }
        }
        // The presenter is created here, before any data arrives, because onActivityResult and
        // bindData both call it.
        draggablePresent = DraggablePresenterImpl(this, photoGridView)
        photoGridView.setImageChangesListener(imageChangListener)
    }


    /**
     * Deletes one photo on the server and, on success, removes the entry with the same id from
     * mUser.photo_list. Nothing is sent when the list is empty or the photo id is 0. The loading
     * popup stays up until the response or the error arrives.
     */
    private fun deletePhoto(photo: Photo?) {
        if (mUser.photo_list == null || mUser.photo_list.size == 0) {
            return
        }
        if (photo != null) {
            val photoId = photo.id
            if (photoId == 0) {
                return
            }
            PopLoading.getInstance().setText("正在删除").show(this)
            val params = "&id=$photoId"
            val url = ApiUtils.getApiPhotoDelete(params)
            val request = JsonObjectRequest(url, null, Response.Listener<JSONObject?> { response ->
                PopLoading.getInstance().hide(this)
                // showErrorCode returns true when the response carries an error code, and in that
                // case the local list is left unchanged.
                if (MySingleton.showErrorCode(this, response)) {
                    return@Listener
                }
                val size = mUser.photo_list.size
                if (size >= 0) {
                    // Only the first entry with a matching id is removed. The break stops the loop
                    // before any shifted index is read.
                    for (i in 0 until size) {
                        if (mUser.photo_list[i].id == photoId) {
                            mUser.photo_list.removeAt(i)
                            break
                        }
                    }
                }
                ToastUtils.getInstance().showToast(this, "删除成功")
                if (mUser.photo_list.size > 5) {
                    val list = ArrayList<Photo>()
                    list.add(mUser.photo_list[5])
                    draggablePresent.setImages(list)
                }
            }, Response.ErrorListener { error ->
                MySingleton.showVolleyError(this, error)
                PopLoading.getInstance().hide(this)
            })
            // Volley retry policy: a 5000 ms initial timeout, up to 3 retries, and a backoff
            // multiplier of 1.0, so each retry keeps the same timeout.
            request.retryPolicy = DefaultRetryPolicy(5000, 3, 1.0f)
            MySingleton.getInstance().requestQueue.add(request)
        }
    }


    /**
     * Save button handler. A non-empty photo set is submitted as the new order, and the screen
     * closes when that request finishes. An empty set closes the screen at once, and a null set
     * leaves it open.
     */
    override fun onRightButtonClick() {
        val photos = draggablePresent.photos
        if (photos != null) {
            if (photos.size() > 0) {
                setPhotoSort(photos)
            } else {
                finish()
            }
        }
    }

    // 提交照片顺序：先是显示的照片，再是第六张之后的照片
    private fun setPhotoSort(photos: SparseArray<Photo>) {
        // Builds the id string from the presenter's photos by SparseArray keys 0 to size-1,
        // skipping missing keys, followed by mUser.photo_list from index 6 on. For example,
        // displayed ids 11 and 12 plus ids 20 and 21 at list indexes 6 and 7 give "11,12,20,21,",
        // and the trailing comma is cut before sending.
        val size = photos.size()
        var ids = ""
        for (i in 0 until size) {
            val photo = photos.get(i)
            if (photo != null) {
                ids = ids + photo.id + ","
            }
        }
        if (mUser.photo_list.size > 6) {
            for (i in 6 until mUser.photo_list.size) {
                val photo = mUser.photo_list[i]
                if (photo != null) {
                    ids = ids + photo.id + ","
                }
            }
        }
        // With no ids there is nothing to reorder, so the screen just closes.
        if (ids == "") {
            finish()
        } else {
            ids = ids.substring(0, ids.length - 1)
            PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
            // The response and error code are not checked: the loading popup hides and the screen
            // finishes whether or not the order was stored.
            RequestUtil.getInstance().get("photo/set-sort").addParam("photo_list", ids)
                .start { _, _ ->
                    PopLoading.getInstance().hide(this@EditInformationActivity)
                    finish()
                }
        }
    }

    //获取个人资料
    fun getDataFromServer() {
        // Requests only the listed fields of the user info. On success the JSON is mapped into a
        // User and bound. On any error the screen backs out, so the edit handlers never run with
        // an unbound mUser.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance()
            .get(
                Apis.getApiUserInfo(
                    "avatar", "sign", "photo_list", "nickname", "gender",
                    "age", "education", "marriage", "detail_height",
                    "job", "month_income",
                    "housing", "blood", "cohabitation",
                    "tag_list", "cohabitation", "condition_friend", "city", "province"
                )
            )
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val user = JSONUtil.fromJSON(response, User::class.java)
                    bindData(user)
                    PopLoading.getInstance().hide(this)
                } else {
                    PopLoading.getInstance().hide(this)
                    onBackPressed()
                }
            }
    }

    /**
     * Stores the user as mUser, which every later edit reads and changes, then fills the views.
     * Optional text fields go through setText so that empty values show the unset hint. A gender
     * of 2 is shown as 女, and any other value as 男.
     */
    private fun bindData(user: User) {

        mUser = user

        signView.text = user.sign
        if (user.photo_list != null) {
            draggablePresent.setImages(user.photo_list);
        }
        nicknameView.text = user.nickname
        genderView.setGender(user.gender)
        genderText.text = if (user.gender == 2) "女" else "男"

        ageView.text = user.age.toString()
        setText(marriageView, user.marriage)
        setText(heightView, user.detail_height)
        setText(jobView, user.job)
        setText(salaryView, user.month_income)
    }

    /**
     * Shows the text in dark grey, or shows the unset string in light grey when the text is null
     * or empty, and returns whether a value was shown. Height is the only formatted field: "170"
     * is shown through R.string._height filled with "170", while "秘密" is shown as it is.
     */
    internal fun setText(textView: TextView, text: String?): Boolean {
        if (text == null || text.isEmpty()) {
            textView.setTextColor(0xFF999999.toInt())
            textView.setText(R.string.un_set)
            return false
        }
        textView.setTextColor(0xFF333333.toInt())

        if (textView.getId() == R.id.height) {
            if (text != "秘密") {
                textView.text = getString(R.string._height, text)
            } else {
                textView.text = text
            }
        } else {
            textView.text = text
        }
        return true
    }

    ////设置个性签名
    private fun setSign(sign: String?) {
        // A null sign is sent as an empty string. The view changes only after the server accepts
        // the value, and the loading popup hides either way.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().post("user/set").addParam("key", "sign")
            .addParam("value", sign ?: "")
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    setText(signView, sign)
                }
                PopLoading.getInstance().hide(this@EditInformationActivity)
            }
    }

    // 昵称
    private fun setNickname() {
        // The input is limited to 7 characters and is prefilled with the current nickname.
        val builder = InputDialog.Builder(this).setTitle(R.string.change_nickname)
        builder.setInputHint(R.string.change_nickname_hint).setMaxLength(7)
        val dialog = builder.setText(nicknameView.text)
            .setOnSelectedListener(object : InputDialog.OnSelectedListener {
                override fun onSelected(which: Int, text: String) {
                    // Sends only when which is 1, the text differs from the current nickname and
                    // the text is not blank. The trimmed text is both sent and shown.
                    if (which == 1 && text != nicknameView.text && text.trim().length > 0) {
                        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(
                            this@EditInformationActivity
                        )
                        RequestUtil.getInstance().post("user/set")
                            .addParam("key", "nickname").addParam("value", text.trim())
                            .start { response, errorCode ->
                                if (errorCode === Request.ErrorCode.NO_ERROR) {
                                    run { nicknameView.setText(text.trim()) }
                                }
                                PopLoading.getInstance().hide(this@EditInformationActivity)
                            }
                    }
                }
            }).build()
        dialog.show()
    }

    ////设置职业
    private fun setJob(jobResult: String) {
        // The job string from the job screen is posted as it is, and it is shown only after the
        // server accepts it.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().post("user/set").addParam("key", "job")
            .addParam("value", jobResult)
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    jobView.setText(jobResult)
                }
                PopLoading.getInstance().hide(this@EditInformationActivity)
            }
    }

    private fun setHeight() {
        val heights =
            resources.getStringArray(R.array.edit_information_item_height_self).toList()
        var heightResult = heightView.text.toString()
        // indexOf returns -1 when the current text is not an array entry, for example the unset
        // hint, and that case falls back to 0. An index of 0 also maps to 0.
        val index = if (heights.indexOf(heightResult) > 0) heights.indexOf(heightResult) else 0

        val dialog: BottomDialog = BottomDialog(
            this,
            R.style.BottomDialog, heights.toList(), heightResult, index, ""
        )
        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(text: String) {
                heightResult = text
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(
                    this@EditInformationActivity
                )
                // The chosen entry is split at "cm" and only the part before it is sent, so
                // "170cm" posts "170". On success setText rebuilds the shown text through the
                // _height format.
                RequestUtil.getInstance().post("user/set").addParam("key", "height")
                    .addParam("value", heightResult.split("cm")[0])
                    .start { response, errorCode ->
                        if (errorCode === Request.ErrorCode.NO_ERROR) {
                            setText(
                                heightView, heightResult.split("cm")[0]
                            )
                        }
                    }
                PopLoading.getInstance().hide(this@EditInformationActivity)
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    private fun setProvince(province: String?, city: String?) {}
    private fun setEducation() {}
    private fun setMarriage() {
        val marriages = resources.getStringArray(R.array.marriage_array).toList()
        var marriageResult = marriageView.text.toString()
        // No fallback is applied here, so the index is -1 when the shown text is not in
        // marriage_array, such as the unset hint.
        val index = marriages.indexOf(marriageResult)
        val dialog: BottomDialog = BottomDialog(
            this,
            R.style.BottomDialog, marriages.toList(), marriageResult, index, ""
        )
        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(text: String) {
                marriageResult = text
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(
                    this@EditInformationActivity
                )
                RequestUtil.getInstance().post("user/set").addParam("key", "marriage")
                    .addParam("value", marriageResult).start { response, errorCode ->
                        if (errorCode === Request.ErrorCode.NO_ERROR) {
                            // On success the chosen entry is written with TextView.setText rather
                            // than through the activity's setText, so the text color is not
                            // changed.
                            marriageView.setText(marriageResult)
                        }
                    }
                PopLoading.getInstance().hide(this@EditInformationActivity)
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    //设置月收入
    private fun setSalary(fromType: Int) {
        // Follows the same flow as setMarriage, with salary_array and the "month_income" key. The
        // index is -1 when the shown text is not in the list. On success the value goes through
        // setText, which also sets the dark grey color.
        val salaries = resources.getStringArray(R.array.salary_array).toList()
        var salaryResult = salaryView.text.toString()
        val index = salaries.indexOf(salaryResult)
        val dialog: BottomDialog = BottomDialog(
            this,
            R.style.BottomDialog, salaries.toList(), salaryResult, index, ""
        )
        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(text: String) {
                salaryResult = text
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(
                    this@EditInformationActivity
                )
                RequestUtil.getInstance().post("user/set").addParam("key", "month_income")
                    .addParam("value", salaryResult).start { response, errorCode ->
                        if (errorCode === Request.ErrorCode.NO_ERROR) {
                            setText(salaryView, salaryResult)
                        }
                    }
                PopLoading.getInstance().hide(this@EditInformationActivity)
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    private fun setCohabit() {}
    private fun setBlood() {}
    private fun setHouse() {}

    //设置个性标签
    private fun saveLabelData(label: ArrayList<Tag>?) {
        // Replaces mUser.tag_list with the edited list and posts the tag names joined by commas. A
        // null or empty list clears the tags and posts an empty string. The popup hides after the
        // response, whatever the outcome.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        var names = ""
        if (label != null && !label.isEmpty()) {
            mUser.tag_list.clear()
            mUser.tag_list = label
            val builder = StringBuilder()
            var i = 0
            val length = label.size
            while (i < length) {
                // The pre-increment moves i forward and decides the separator in one step, so tags
                // A, B and C yield "A,B,C" with no trailing comma.
                builder.append(label[i].name).append(if (++i == label.size) "" else ",")
            }
            names = builder.toString()
        } else {
            mUser.tag_list.clear()
        }
        RequestUtil.getInstance().post("user/set").addParam("key", "tag")
            .addParam("value", names).start { response, errorCode ->
                PopLoading.getInstance().hide(this@EditInformationActivity)
            }
    }


    /**
     * Writes the age straight into the view with no unset handling. It is used after a birthday
     * change.
     */
    internal fun setAge(age: Int) {
        ageView.text = "$age"
    }

    /**
     * Builds the birthday popup on first use and caches it in mPopupWindowBirthday, so later calls
     * only show it again. The initial date and calendar mode therefore come from mUser as it was
     * on the first call.
     */
    private fun showBirthdayWindow() {
        if (mPopupWindowBirthday == null) {
            val mPopupWindow: View = layoutInflater.inflate(R.layout.dialog_calendar, null)
            mPopupWindow.findViewById<View>(R.id.layout)
                .setOnClickListener { if (!isFinishing) mPopupWindowBirthday!!.dismiss() }
            mPopupWindow.findViewById<View>(R.id.date_box).setOnClickListener { mPopupWindowBirthday!!.dismiss() }
            val radioButton_lunar_calendar =
                mPopupWindow.findViewById<RadioButton>(R.id.radioButton_lunar_calendar)
            val radioButton_gregorian_calendar =
                mPopupWindow.findViewById<RadioButton>(R.id.radioButton_gregorian_calendar)
            val calendar_view =
                mPopupWindow.findViewById<GregorianLunarCalendarView>(R.id.calendar_view)
            val calendar = Calendar.getInstance()
            // A birthday above 10000000 is read as an eight-digit number: characters 0-3 are the
            // year, 4-5 the month (minus 1 because Calendar months start at 0) and 6-7 the day.
            // Smaller values leave the calendar on today.
            if (mUser.birthday > 10000000) {
                val bir: String = mUser.birthday.toString()
                calendar.set(
                    bir.substring(0, 4).toInt(), bir.substring(4, 6).toInt() - 1,
                    bir.substring(6, 8).toInt()
                )
            }
            // A birthday_type of 1 means lunar, and any other value selects the Gregorian button
            // and mode.
            radioButton_lunar_calendar.isChecked = mUser.birthday_type == 1
            radioButton_gregorian_calendar.isChecked = mUser.birthday_type != 1
            calendar_view.init(calendar, mUser.birthday_type != 1)
            mPopupWindow.findViewById<View>(R.id.textView_cancel)
                .setOnClickListener { if (!isFinishing) mPopupWindowBirthday!!.dismiss() }
            mPopupWindow.findViewById<View>(R.id.textView_ok).setOnClickListener {
                val calendarData = calendar_view.calendarData
                val c = calendarData.calendar as ChineseCalendar
                // Calendar.MONTH is zero-based, which is why 1 is added before the month is
                // formatted.
                val year: Int = c[Calendar.YEAR]
                val month: Int = c[Calendar.MONTH] + 1
                val day: Int = c[Calendar.DAY_OF_MONTH]
                val today = Calendar.getInstance()
                val cY: Int = today[Calendar.YEAR]
                val cM: Int = today[Calendar.MONTH] + 1
                val cD: Int = today[Calendar.DAY_OF_MONTH]
                // The chosen date and today are each joined from year, month and day digits into
                // one Int. Comparing the two integers rejects a date after today with a toast and
                // keeps the popup open.
                val parseInt = (year.toString() + OtherUtils.format2Num(month.toLong()) + OtherUtils.format2Num(
                    day.toLong()
                )
                    ).toInt()
                val parseC = (cY.toString() + OtherUtils.format2Num(cM.toLong()) + OtherUtils.format2Num(
                    cD.toLong()
                )
                    ).toInt()
                println("parseInt$parseInt")
                println("parseC$parseC")
                if (parseInt > parseC) {
                    ToastUtils.getInstance()
                        .showToast(this@EditInformationActivity, "时间不可大于今日", Toast.LENGTH_LONG)
                        .show()
                    return@setOnClickListener
                }
                // mUser is updated before the request is sent, so a failed save still leaves the
                // new birthday and type in memory.
                mUser.birthday = (year.toString() + OtherUtils.format2Num(month.toLong()) + OtherUtils.format2Num(day.toLong())).toInt()
                mUser.birthday_type = if (radioButton_lunar_calendar.isChecked) 1 else (0)
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(
                    this@EditInformationActivity
                )
                // After the birthday is stored, age is fetched again, and only that second request
                // updates ageView. If it fails, the screen backs out. The popup is dismissed only
                // when the first request succeeds.
                RequestUtil.getInstance().post("user/set").addParam("key", "birthday")
                    .addParam("value", mUser.birthday)
                    .start { response, errorCode ->
                        if (errorCode === Request.ErrorCode.NO_ERROR) {
                            RequestUtil.getInstance()
                                .get(
                                    Apis.getApiUserInfo("age")
                                ).start { response, errorCode ->
                                    if (errorCode === Request.ErrorCode.NO_ERROR) {
                                        val user = JSONUtil.fromJSON(response, User::class.java)
                                        setAge(user.age)
                                        PopLoading.getInstance()
                                            .hide(this@EditInformationActivity)
                                    } else {
                                        PopLoading.getInstance().hide(this@EditInformationActivity)
                                        onBackPressed()
                                    }
                                }
                            mPopupWindowBirthday!!.dismiss()
                        }
                    }
                PopLoading.getInstance().hide(this@EditInformationActivity)
            }
            val radioGroup_calendar = mPopupWindow.findViewById<RadioGroup>(R.id.radioGroup_calendar)
            // Switching the radio group converts the picker between lunar and Gregorian display,
            // based on which button is checked.
            radioGroup_calendar.setOnCheckedChangeListener { radioGroup, i ->
                if (radioButton_lunar_calendar.isChecked) {
                    calendar_view.toLunarMode()
                } else {
                    calendar_view.toGregorianMode()
                }
            }
            // A width and height of -1 are MATCH_PARENT, so the popup spans the whole window.
            mPopupWindowBirthday = PopupWindow(mPopupWindow, -1, -1)
            mPopupWindowBirthday!!.isFocusable = true
            mPopupWindowBirthday!!.setBackgroundDrawable(BitmapDrawable())
        }
        if (!isFinishing) mPopupWindowBirthday!!.showAtLocation(
            window.decorView, Gravity.BOTTOM, 0, 0
        )
    }

    /**
     * Draws each tag of mUser.tag_list with a colored background chosen by its category. Tapping
     * any item opens the label editor with request code 10, just as the personality row does.
     * mUser must be bound before the adapter is attached, since getItemCount reads it.
     */
    inner class NewEditInformationLabelAdapter :
        RecyclerView.Adapter<NewEditInformationLabelViewHolder>() {
        /**
         * The first four category titles map in order onto the four drawables below.
         */
        var titleList = resources.getStringArray(R.array.me_edit_lable_title).toList()
        private val mTextBackageSelected = intArrayOf(
            R.drawable.me_edit_information_label_orange_selected,
            R.drawable.me_edit_information_label_green_selected,
            R.drawable.me_edit_information_label_blue_selected,
            R.drawable.me_edit_information_label_red_selected
        )


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): NewEditInformationLabelViewHolder {
            val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.me_edit_information_label_adapter, null, false)
            val newEditInformationLabelViewHolder = NewEditInformationLabelViewHolder(layout)
            newEditInformationLabelViewHolder.itemView.setOnClickListener {
                val intent = Intent(
                    this@EditInformationActivity,
                    EditInformationLabelActivity::class.java
                ).also {
                    it.putExtra(
                        "label",
                        mUser.tag_list as Serializable
                    )
                }
                startActivityForResult(intent, 10)
            }
            return newEditInformationLabelViewHolder
        }

        override fun getItemCount(): Int {
            return mUser.tag_list.size
        }

        override fun onBindViewHolder(
            holder: NewEditInformationLabelViewHolder,
            position: Int
        ) {
            val label = mUser.tag_list[position]
            holder.textView.text = label.name
            // A category that matches none of the first four titles gets the drawable at index 2.
            if (titleList[0] == label.category) {
                holder.textView.setBackgroundResource(mTextBackageSelected[0])
            } else if (titleList[1] == label.category) {
                holder.textView.setBackgroundResource(mTextBackageSelected[1])
            } else if (titleList[2] == label.category) {
                holder.textView.setBackgroundResource(mTextBackageSelected[2])
            } else if (titleList[3] == label.category) {
                holder.textView.setBackgroundResource(mTextBackageSelected[3])
            } else {
                holder.textView.setBackgroundResource(mTextBackageSelected[2])
            }
        }
    }

    inner class NewEditInformationLabelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.me_edit_item_label_text)

    }

    /**
     * These view fields are assigned in initView, and reading them before onCreate reaches
     * initView throws.
     */
    private lateinit var signView: TextView
    private lateinit var photoGridView: DraggableSquareView
    private lateinit var nicknameView: TextView
    private lateinit var genderText: TextView
    private lateinit var genderView: GenderView
    private lateinit var ageView: TextView
    internal lateinit var marriageView: TextView
    internal lateinit var heightView: TextView
    private lateinit var jobView: TextView
    internal lateinit var salaryView: TextView
    private lateinit var labelText: TextView

    /**
     * Set only by bindData after the profile request succeeds. Handlers that touch it earlier
     * throw, because it is lateinit.
     */
    private lateinit var mUser: User
    /**
     * Read from PARAM_UID_INT in onCreate and forwarded to the spouse info screen.
     */
    private var uid = 0
    private lateinit var draggablePresent: DraggablePresenter
    private var showType = "all"

    // 用于修改生日
    internal var mPopupWindowBirthday: PopupWindow? = null



    /**
     * The request codes here must stay distinct from each other and from the literal 10 used for
     * labels, because onActivityResult tells results apart only by code.
     */
    companion object {
        /**
         * FROM_TYPE_SELF is the value passed to setSalary from the salary row.
         */
        private const val FROM_TYPE_SELF = 3
        private const val FROM_TYPE_FRIEND = 4

        // 用于请求修改个性签名
        private const val EDIT_SIGN_REQUEST_CODE = 2

        //请求修改所在地
        const val SELF_INFORMATION_ITEM_LOCATION = 5
        const val MAKE_FRIEND_INFORMATION_ITEM_LOCATION = 6

        // 请求修改职业
        const val EDIT_INFORMATION_ITEM_JOB = 12


        const val _AVATAR_MAX_SIZE_ = 1024
        /**
         * Intent extra keys read in onCreate: the user id as an Int and the display mode as a
         * String.
         */
        const val PARAM_UID_INT = "uid"
        const val PARAM_SHOW_TYPE = "showType"
    }
}
