/*
 * Binds Follow records into list rows showing avatar, gender, name, age, height, city, income, an
 * optional in-room banner and a looping animation from a drawable resource. convert runs each time
 * a row is bound or rebound, so the banner's visibility is set in both branches to clear state
 * left behind by a recycled row. Taps on the avatar and on the more view go to two listeners held
 * in lateinit fields. The host must install both through the setters before any tap, or reading
 * the field throws UninitializedPropertyAccessException.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.torvalia.qingshu.modules.groupchat.model.Follow
import com.torvalia.qingshu.widgets.GenderView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class AllLikeAdapter : BaseQuickAdapter<Follow, BaseViewHolder>(R.layout.item_all_like_layout) {

    private lateinit var mAddFriendClickListener: AddFriendClickListener
    private lateinit var mAvatarClickLitener: AvatarOnClikcListener
    /**
     * Points Fresco at a local drawable through a res-scheme URI whose path is the resource id,
     * and all rows share it.
     */
    val animationUri: Uri = Uri.Builder()
            .scheme("res")
            .path(R.drawable.zb_1_1s_webp_maker.toString())
            .build()

    override fun convert(helper: BaseViewHolder, item: Follow) {
        val avatar = helper.getView<SimpleDraweeView>(R.id.avatar)
        val gender = helper.getView<GenderView>(R.id.gender)
        val moreView = helper.getView<TextView>(R.id.tv_gmore)
        val animationView = helper.getView<SimpleDraweeView>(R.id.animationView)
        avatar.setImageURI(OtherUtils.getFileUrl(item.avatar))
        gender.setGender(item.gender.toInt())
        if (!TextUtils.isEmpty(item.inRoomText)) {
            helper.setVisible(R.id.inroomTtile, true)
            helper.setText(R.id.room_title, item.inRoomText)
        } else {
            helper.setVisible(R.id.inroomTtile, false)
        }
        helper.setText(R.id.name, item.nickname)
        helper.setVisible(R.id.tv_gmore, true)
        val builder = Fresco.newDraweeControllerBuilder()
                .setUri(animationUri).setAutoPlayAnimations(true)
        // Passing the current controller as the old one lets Fresco reuse it for a recycled view
        // instead of starting from nothing.
        animationView.controller = builder.setOldController(animationView.controller).build()
        // When the value is the literal 秘密, it is wrapped in a labelled bracket; any other value
        // gets a unit, so age 25 becomes 25岁. Height and income below follow the same rule, and
        // income gets no unit.
        var age = if ("秘密" == item.age) "年龄(%1\$s)" else "%1\$s岁"
        age = String.format(age, item.age)
        helper.setText(R.id.tv_age, age)
        var detailHeight = if ("秘密" == item.detailHeight) "身高(%1\$s)" else "%1\$scm"
        detailHeight = String.format(detailHeight, item.detailHeight)
        helper.setText(R.id.tv_height, detailHeight)
        helper.setText(R.id.tv_area, item.city)
        var monthIncome = if ("秘密" == item.monthIncome) "收入(%1\$s)" else "%1\$s"
        monthIncome = String.format(monthIncome, item.monthIncome)
        helper.setText(R.id.tv_zip_codetv_zip_code, monthIncome)
        avatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAvatarClickLitener.setAvatarClickListener(item.uid)
            }
        })
        moreView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // layoutPosition is read when the tap happens, not at bind time, so the listener
                // gets the row's current position even after items shift.
                mAddFriendClickListener.setAddFriendClickListener(helper.layoutPosition, item.uid)
            }
        })
    }

    fun setAvatarOnClikcListener(mAvatarClickLitener: AvatarOnClikcListener) {
        this.mAvatarClickLitener = mAvatarClickLitener
    }

    fun setAddFriendClickListener(mAddFriendClickListener: AddFriendClickListener) {
        this.mAddFriendClickListener = mAddFriendClickListener
    }

    interface AvatarOnClikcListener {
        fun setAvatarClickListener(uid: String)
    }


    interface AddFriendClickListener {
        fun setAddFriendClickListener(postion: Int, uid: String)
    }


}
