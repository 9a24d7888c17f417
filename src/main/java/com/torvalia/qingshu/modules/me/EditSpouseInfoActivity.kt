/*
 * Shows a user's partner preferences (location, age, height, monthly income, housing) and, in edit
 * mode, lets each one be changed. On create it reads the edit flag and target uid from the intent,
 * fetches that user's profile and renders condition_friend into five TextViews through setText.
 * Only in edit mode do the title rows get the shared click listener, which opens a range dialog, a
 * single-choice dialog or the province picker. Each save posts one setting to
 * user/edit-friend-condition and rewrites the matching view only on success. The loading popup is
 * shown before every request and hidden in its callback.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.me.EditInformationProvinceActivity
import com.pelvonor.chat.modules.me.task.BottomDialog
import com.pelvonor.chat.modules.me.task.BottomSectionDialog
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R
import java.util.Arrays
import java.util.Collections

class EditSpouseInfoActivity : AppBarActivity() {
    /**
     * Taken from the "edit" extra; false means a read-only screen where no row opens a picker.
     */
    private var isEdit = false
    /**
     * Assigned only in bindData after a successful load; the age, height and salary pickers read
     * it, so they must not run before the load has completed.
     */
    private lateinit var mUser: User
    lateinit var makeAgeView: TextView
    lateinit var makeHeightView: TextView
    lateinit var makeHouseView: TextView
    private lateinit var makeLocationView: TextView
    lateinit var makeSalaryView: TextView
    private var uid=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(intent!=null){
            isEdit = intent.getBooleanExtra("edit",false)
            // Without a "uid" extra, the signed-in user's id from PreferenceManager is loaded.
            uid=intent.getIntExtra("uid",PreferenceManager.getInstance().userId)
        }
        setTitle("择偶条件")
        setContentView(R.layout.activity_edit_spouse_info)

        makeLocationView = findViewById(R.id.makeFriendLocation)
        makeAgeView = findViewById(R.id.makeFriendAge)
        makeHeightView = findViewById(R.id.makeFriendHeight)
        makeSalaryView = findViewById(R.id.makeFriendSalary)
        makeHouseView = findViewById(R.id.makeFriendHouse)

        // Only edit mode attaches click handlers to the title rows; in view mode the value views
        // have their compound drawables cleared instead.
        if (isEdit) {
            findViewById<View>(R.id.makeFriendLocationTitle).setOnClickListener(onClickListener)
            findViewById<View>(R.id.makeFriendAgeTitle).setOnClickListener(onClickListener)
            findViewById<View>(R.id.makeFriendHeightTitle).setOnClickListener(onClickListener)
            findViewById<View>(R.id.makeFriendSalaryTitle).setOnClickListener(onClickListener)
            findViewById<View>(R.id.makeFriendHouseTitle).setOnClickListener(onClickListener)
        } else {
            makeLocationView.setCompoundDrawables(null,null,null,null)
            makeAgeView.setCompoundDrawables(null,null,null,null)
            makeHeightView.setCompoundDrawables(null,null,null,null)
            makeSalaryView.setCompoundDrawables(null,null,null,null)
            makeHouseView.setCompoundDrawables(null,null,null,null)
        }

        // Loading starts only after all five views are found, because bindData writes into them.
        getDataFromServer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; any returned data with a non-empty province and city is
        // saved.
        if(data!=null) {
            // 6 is the request code passed when the location row starts
            // EditInformationProvinceActivity.
            if (requestCode == 6) {
                val province = data.getStringExtra("province")
                val city = data.getStringExtra("city")
                if (!province.isNullOrEmpty() && !city.isNullOrEmpty()) {
                    setMakeProvince(province, city)
                }
            }
        }
    }

    fun getDataFromServer() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        // Only the listed profile fields of uid are requested; condition_friend, province and city
        // are the ones this screen uses.
        RequestUtil.getInstance().get(Apis.getApiUserInfo(
            "avatar",
            "sign",
            "photo_list",
            "nickname",
            "gender",
            "age",
            "education",
            "marriage",
            "detail_height",
            "job",
            "month_income",
            "housing",
            "blood",
            "cohabitation",
            "tag_list",
            "cohabitation",
            "condition_friend",
            "city",
            "province"
        )).addParam("uid", uid).start{ response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val user: User = JSONUtil.fromJSON(response, User::class.java)
                bindData(user)
                PopLoading.getInstance().hide(this)
            }else{
                PopLoading.getInstance().hide(this)
                // On any error the popup is hidden and the screen is left through onBackPressed,
                // so bindData is skipped.
                onBackPressed()
            }
        }
    }

    /**
     * Stores the user for the pickers, then turns each stored condition into display text. Ranges
     * are stored as "min至max", and "不限至不限" means no limit on either side.
     */
    private fun bindData(user: User) {
        mUser = user
        if (user.condition_friend != null) {
            setText(
                makeLocationView,
                if (user.condition_friend.area == "不限") "地区不限" else user.condition_friend.area
            )
            // Equal ends collapse to one value, e.g. "25至25" shows "25". "25至30" or a value
            // without "至" is shown unchanged.
            if (user.condition_friend.age == "不限至不限") {
                setText(makeAgeView, "年龄不限")
            } else {
                val split = user.condition_friend.age.split("至")
                if (split.size > 1) {
                    if (split[0] == split[1]) {
                        setText(makeAgeView, split[0])
                    } else {
                        setText(makeAgeView, user.condition_friend.age)
                    }
                } else {
                    setText(makeAgeView, user.condition_friend.age)
                }
            }
            // Income uses the same collapse rule as age, with its own no-limit label.
            if (user.condition_friend.month_income == "不限至不限") {
                setText(makeSalaryView, "收入不限")
            } else {
                val split = user.condition_friend.month_income.split("至")
                if (split.size > 1) {
                    if (split[0] == split[1]) {
                        setText(makeSalaryView, split[0])
                    } else {
                        setText(makeSalaryView, user.condition_friend.month_income)
                    }
                } else {
                    setText(makeSalaryView, user.condition_friend.month_income)
                }
            }
            // Height follows the same rule, written as a single conditional expression.
            if (user.condition_friend.height == "不限至不限") {
                setText(makeHeightView, "身高不限")
            } else {
                val split = user.condition_friend.height.split("至")
                if (split.size > 1) {
                    setText(makeHeightView, if (split[0] == split[1]) split[0] else user.condition_friend.height)
                } else {
                    setText(makeHeightView, user.condition_friend.height)
                }
            }
            // Housing is a single choice, not a range, so it is shown as stored.
            setText(makeHouseView, user.condition_friend.housing)
        } else {
            // With no conditions, every row gets an empty string, which setText turns into the
            // grey un_set placeholder.
            setText(makeAgeView, "")
            setText(makeHeightView, "")
            setText(makeLocationView, "")
            setText(makeSalaryView, "")
            setText(makeHouseView, "")
        }
    }

    /**
     * Writes text into a view in dark grey, or shows the un_set string in light grey and returns
     * false when text is null or empty. The return value is ignored by every caller here.
     */
    fun setText(view: TextView, text: String?): Boolean {
        if (text == null || text.isEmpty()) {
            view.setTextColor(0xFF999999.toInt())
            view.setText(R.string.un_set)
            return false
        }
        view.setTextColor(0xFF333333.toInt())
        // The _height format applies only to a view whose id is R.id.height, and "秘密" is shown
        // without it. The five views in this class are found by other ids, so they show text
        // unchanged.
        view.setText(if (view.id == R.id.height) if (text == "秘密") text else getString(R.string._height,
            text
        ) else text)
        return true
    }

    /**
     * One listener serves all five title rows. Any other id falls through to the empty branch.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.makeFriendAgeTitle -> showFriendAgeWindow()
                R.id.makeFriendHeightTitle -> setFirendHeight()
                R.id.makeFriendHouseTitle -> setFirendHouse()
                R.id.makeFriendLocationTitle -> {
                    // The picker gets type 1, and its result returns through onActivityResult with
                    // request code 6.
                    startActivityForResult(
                        Intent(
                            this@EditSpouseInfoActivity,
                            EditInformationProvinceActivity::class.java
                        ).putExtra("type", 1), 6
                    )
                }
                R.id.makeFriendSalaryTitle -> setFirendSalary()
                else -> {}
            }
        }
    }

    //修改地区
    private fun setMakeProvince(province: String, city: String) {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        // Sends the key/value params twice: first province with the province, then area with the
        // city.
        RequestUtil.getInstance().post("user/edit-friend-condition")
            .addParam("key", "province")
            .addParam("value", province)
            .addParam("key", "area")
            .addParam("value", city)
            .start { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    // The label uses the city. "不限" is mapped to the same no-limit text that
                    // bindData uses.
                    setText(makeLocationView, if (city == "不限") "地区不限" else city)
                }
                // The popup is hidden whatever the outcome; on failure the old label stays.
                PopLoading.getInstance().hide(this)
            }
    }

    //交友年龄
    private fun showFriendAgeWindow() {
        val ageStr: MutableList<String> = ArrayList()
        Collections.addAll(ageStr, *resources.getStringArray(R.array.make_friend_age))
        // With no stored age or an empty one, the dialog starts from the full no-limit range
        // "不限至不限".
        val currentAge: String = if (mUser.condition_friend != null) {
            if (mUser.condition_friend.age.isNotEmpty()) mUser.condition_friend.age else "不限至不限"
        } else {
            "不限至不限"
        }
        val dialog = BottomSectionDialog(this, R.style.BottomDialog, ageStr, currentAge, "")
        dialog.setOnDialogClickListener(object : BottomSectionDialog.IOnDialogClickListener {
            override fun onSaveListener(minText: String?, maxText: String?) {
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@EditSpouseInfoActivity)
                RequestUtil.getInstance().post("user/edit-friend-condition")
                    .addParam("key", "age")
                    .addParam("value", minText + "至" + maxText)
                    .start { _, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // Mirrors the display rules in bindData: both ends "不限" shows the
                            // no-limit label, equal ends show one value, otherwise "min至max".
                            if (minText == "不限" && maxText == "不限") {
                                setText(makeAgeView, "年龄不限")
                            } else if (minText == maxText) {
                                setText(makeAgeView, minText)
                            } else {
                                setText(makeAgeView, "$minText" + "至" + "$maxText")
                            }
                        }
                        PopLoading.getInstance().hide(this@EditSpouseInfoActivity)
                    }
                // The dialog closes as soon as the request is sent, before the response arrives.
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    //设置交友身高
    private fun setFirendHeight() {
        val mHeight: MutableList<String> = java.util.ArrayList()
        mHeight.addAll(listOf(*this@EditSpouseInfoActivity.resources.getStringArray(R.array.edit_information_item_height)))
        val currentHeight: String = if (mUser.condition_friend != null) {
            // An empty stored height is treated like no height limit.
            if (mUser.condition_friend.height.isNotEmpty()) mUser.condition_friend.height else "不限至不限"
        } else {
            "不限至不限"
        }
        val dialog = BottomSectionDialog(this, R.style.BottomDialog, mHeight, currentHeight, "")
        dialog.setOnDialogClickListener(object : BottomSectionDialog.IOnDialogClickListener {
            override fun onSaveListener(minText: String?, maxText: String?) {
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@EditSpouseInfoActivity)
                RequestUtil.getInstance().post("user/edit-friend-condition")
                    .addParam("key", "height")
                    .addParam("value", minText + "至" + maxText)
                    .start { _, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // Same display rules as age, applied to the height row.
                            if (minText == "不限" && maxText == "不限") {
                                setText(makeHeightView, "身高不限")
                            } else if (minText == maxText) {
                                setText(makeHeightView, minText)
                            } else {
                                setText(makeHeightView, "$minText" + "至" + "$maxText")
                            }
                        }
                        PopLoading.getInstance().hide(this@EditSpouseInfoActivity)
                    }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    //交友工资
    private fun setFirendSalary() {
        val mSalary: MutableList<String> = ArrayList()
        mSalary.addAll(Arrays.asList(*resources.getStringArray(R.array.salary_friend_array)))
        val currentSalary: String = if (mUser.condition_friend != null) {
            // An empty stored income is treated like no income limit.
            if (mUser.condition_friend.month_income.isNotEmpty()) {
                mUser.condition_friend.month_income
            } else {
                "不限至不限"
            }
        } else {
            "不限至不限"
        }

        val dialog = BottomSectionDialog(this, R.style.BottomDialog, mSalary, currentSalary, "")
        dialog.setOnDialogClickListener(object : BottomSectionDialog.IOnDialogClickListener {
            override fun onSaveListener(minText: String?, maxText: String?) {
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@EditSpouseInfoActivity)
                RequestUtil.getInstance().post("user/edit-friend-condition")
                    .addParam("key", "month_income")
                    .addParam("value", minText + "至" + maxText)
                    .start { _, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // Same display rules as age, applied to the income row.
                            if (minText == "不限" && maxText == "不限") {
                                setText(makeSalaryView, "收入不限")
                            } else if (minText == maxText) {
                                setText(makeSalaryView, minText)
                            } else {
                                setText(makeSalaryView, "$minText" + "至" + "$maxText")
                            }
                        }
                        PopLoading.getInstance().hide(this@EditSpouseInfoActivity)
                    }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    //设置交友房子
    private fun setFirendHouse() {
        val house: MutableList<String> = java.util.ArrayList()
        house.addAll(listOf(*resources.getStringArray(R.array.house_array)))

        // The current choice comes from the view's text rather than from mUser, so this picker
        // does not depend on mUser.
        val currentHouse = makeHouseView.text.toString()
        // indexOf gives -1 when the text is not in house_array, e.g. while the un_set placeholder
        // is shown.
        val position: Int = house.indexOf(currentHouse)
        val dialog = BottomDialog(this, R.style.BottomDialog, house, currentHouse, position, "")
        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(houseData: String) {
                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@EditSpouseInfoActivity)
                RequestUtil.getInstance().post("user/edit-friend-condition")
                    .addParam("key", "housing").addParam("value", houseData)
                    .start { _: String?, errorCode: Request.ErrorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // On success the chosen housing text is shown as is; on failure the
                            // row keeps its old value.
                            setText(makeHouseView, houseData)
                        }
                        PopLoading.getInstance().hide(this@EditSpouseInfoActivity)
                    }
                dialog.dismiss()
            }
        })
        dialog.show()
    }
}
