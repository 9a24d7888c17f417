/*
 * Binds each Fav into an item_all_like_layout row, filling avatar, gender, an optional in-room
 * label, name, age, height, city and income, and starting an auto-playing animated drawable. Rows
 * share only the animation URI and the optional avatar listener.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

import android.net.Uri
import com.torvalia.qingshu.modules.groupchat.model.Fav
import com.torvalia.qingshu.widgets.GenderView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class LoveAdapter : BaseQuickAdapter<Fav?, BaseViewHolder>(R.layout.item_all_like_layout) {

    private lateinit var mAvatarClickLitener: AvatarOnClikcListener

    /**
     * Built once per adapter and reused by every row's animation controller.
     */
    val animationUri: Uri = Uri.Builder()
        .scheme("res")
        .path(R.drawable.zb_1_1s_webp_maker.toString())
        .build()

    override fun convert(helper: BaseViewHolder?, item: Fav?) {
        val avatar = helper!!.getView<SimpleDraweeView>(R.id.avatar)
        val gender = helper.getView<GenderView>(R.id.gender)
        val animationView = helper.getView<SimpleDraweeView>(R.id.animationView)
        // Both helper and item are force-unwrapped, so a null row item throws here.
        avatar.setImageURI(OtherUtils.getFileUrl(item!!.avatar))

        gender.setGender(item.gender.toInt())

        // Null or empty text hides the whole in-room block instead of showing a blank label.
        if (!item.inRoomText.isNullOrEmpty()) {
            helper.setVisible(R.id.inroomTtile, true)
            helper.setText(R.id.room_title, item.inRoomText)
        } else {
            helper.setVisible(R.id.inroomTtile, false)
        }
        helper.setText(R.id.name, item.nickname)
        // When age equals the literal 秘密 it is shown in the labelled form; otherwise the unit is
        // appended, e.g. 25 gives 25岁.
        val tv_age = String.format(
            if ("秘密" == item.age) "年龄(%1\$s)"
            else "%1\$s岁", item.age
        )
        helper.setText(R.id.tv_age, tv_age)

        // Same rule for height: 170 gives 170cm.
        val tv_height = String.format(
            if ("秘密" == item.detailHeight) "身高(%1\$s)"
            else "%1\$scm", item.detailHeight
        )
        helper.setText(R.id.tv_height, tv_height)
        helper.setText(R.id.tv_area, item.city)
        // Income is shown unchanged unless it equals 秘密.
        val tv_zip_codetv_zip_code = String.format(
            if ("秘密" == item.monthIncome) "收入(%1\$s)"
            else "%1\$s", item.monthIncome
        )
        helper.setText(R.id.tv_zip_codetv_zip_code, tv_zip_codetv_zip_code)
        val builder = Fresco.newDraweeControllerBuilder()
            .setUri(animationUri)
            .setAutoPlayAnimations(true)
        // Passing the old controller lets Fresco reuse it when a recycled view is bound again.
        animationView.setController(
            builder.setOldController(animationView.getController()).build()
        )
        avatar.setOnClickListener({
            // The listener may still be unset, so clicks before setAvatarClickListener do nothing.
            if (this@LoveAdapter::mAvatarClickLitener.isInitialized) {
                mAvatarClickLitener.setAvatarClickListener(item.uid)
            }

        })


    }


    interface AvatarOnClikcListener {
        fun setAvatarClickListener(uid: String?)
    }

    fun setAvatarClickListener(mAvatarClickLitener: AvatarOnClikcListener) {
        this.mAvatarClickLitener = mAvatarClickLitener
    }

}
