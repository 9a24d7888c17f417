/*
 * Screen for creating a group chat or editing an existing group's name and announcement, both
 * given as free text. `onCreate` reads the "type" and "groupId" extras that `to` puts into the
 * launching intent. In edit mode it loads the group's current info to fill the fields. `commit`
 * checks that both fields are non-blank, then posts to the create or edit endpoint. `groupId` is
 * set once in `onCreate`, and whether it is 0 picks every create-versus-edit branch afterwards.
 */
package com.torvalia.qingshu.modules.groupchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.mqtt.MqttConnector
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.pelvonor.common.log.Log
import com.yixin.qingshu.R

import org.json.JSONObject

class CreatGroupActivity: AppBarActivity() {
    private lateinit var groupNameEditText: EditText
    private lateinit var groupNoticeEditText: EditText
    private lateinit var actionButton: TextView
    /**
     * Stays 0 for creation. A non-zero value means edit mode for the request path, toast text and
     * post-success steps.
     */
    private var groupId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_creat_group)
        initView()
        if (intent.getIntExtra("type", TYPE_CREATE) == TYPE_EDIT) {
            setTitle("编辑群资料")
            // Only edit mode reads the id. If an edit launch passes 0, `commit` still takes the
            // create branch.
            groupId = intent.getIntExtra("groupId", groupId)
            // Must run after `initView`, because the response handler writes into the EditTexts
            // bound there.
            initData()
        } else {
            setTitle("创建群")
        }
    }

    fun initView() {
        groupNameEditText = findViewById(R.id.groupName)
        groupNoticeEditText = findViewById(R.id.notice)
        actionButton = findViewById(R.id.actionButton)
        actionButton.setOnClickListener {
            commit()
        }
    }

    fun initData() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().get(Apis.getApiUserInfo("group_chat_info"))
            .addParam("gc_id", groupId)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val jSONObject = JSONObject(response)
                    val editInfoBean: EditInfoBean =
                        JSONUtil.fromJSON(jSONObject, EditInfoBean::class.java)
                    groupNameEditText?.setText(editInfoBean.groupChatInfo.name)
                    groupNameEditText?.setSelection(groupNameEditText.text.length)
                    groupNoticeEditText?.setText(editInfoBean.groupChatInfo.affiche)
                    groupNoticeEditText?.setSelection(groupNoticeEditText.text.length)
                }
                // Runs whether or not the request failed, so the loading popup never stays up. On
                // failure the fields stay empty.
                PopLoading.getInstance().hide(this)
            }
    }

    private fun commit() {
        // Trimming first means input made only of spaces counts as empty and blocks the request.
        if (TextUtils.isEmpty(groupNameEditText!!.text.toString().trim())) {
            ToastUtils.getInstance().showToast(this, "请输入群名称", Toast.LENGTH_LONG).show()
            return
        }
        if (TextUtils.isEmpty(groupNoticeEditText!!.text.toString().trim())) {
            ToastUtils.getInstance().showToast(this, "请输入群介绍", Toast.LENGTH_LONG).show()
            return
        }
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this)
        // For example, `to(context, TYPE_EDIT, 12)` posts to "group-chat/edit" with gc_id 12. A
        // create posts to "group-chat/create" with gc_id 0, since the parameter is always sent.
        RequestUtil.getInstance().post(if (groupId == 0) "group-chat/create" else "group-chat/edit")
            .addParam("gc_id", groupId)
            .addParam("name", groupNameEditText.text.toString().trim())
            .addParam("affiche", groupNoticeEditText.text.toString().trim())
            .start { response, errorCode ->
                PopLoading.getInstance().hide(this)
                // On any error the screen stays open with no message and keeps the user's input.
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(this, if (groupId == 0) "创建成功" else "修改成功")
                    if (groupId == 0) {
                        // Subscribe to the message topic of the newly created group
                        try {
                            // Reads `data.id` from the create response. If it is missing, `!!`
                            // throws into the catch below.
                            val id: Any = JSON.parseObject(response).getJSONObject("data").get("id")!!
                            MqttConnector.getInstance()
                                .subscribe("qingshu/group_chat/${id}")
                        }catch (e:Exception){
                            Log.e("CreatGroupActivity","群消息订阅异常")
                            e.printStackTrace()
                        }
                        // Sits outside the try, so the screen closes after a successful create
                        // even if the topic subscription failed.
                        finish()
                    } else {
                        // Only the edit path reports `RESULT_OK`, for a caller that started this
                        // screen for a result.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
    }

    data class EditInfoBean(
        @SerializedName("group_chat_info")
        val groupChatInfo: GroupChatInfo,
        @SerializedName("status")
        val status: String
    )

    data class GroupChatInfo(
        @SerializedName("affiche")
        val affiche: String,
        @SerializedName("area")
        val area: String,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("uid")
        val uid: String
    )

    companion object {
        const val TYPE_CREATE = 0
        const val TYPE_EDIT = 1

        /**
         * Pass `TYPE_EDIT` with a non-zero `groupId` to edit. Any other type value opens the
         * create title, and a zero id creates.
         */
        fun to(context: Context, type: Int, groupId: Int) {
            context.startActivity(
                Intent(context, CreatGroupActivity::class.java)
                    .putExtra("type", type)
                    .putExtra("groupId", groupId)
            )
        }
    }
}
