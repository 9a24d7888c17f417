/*
 * Binds BlindDateContact entries into matchmaker-style rows showing avatar, nickname, age, city,
 * an optional in-room banner and a looping animation from a drawable. A row whose isMatchmaker is
 * "1" shows a role badge and hides the more view; any other value shows the more view and hides
 * the badge. Taps on the avatar and the more view go to two lateinit listeners. The host must set
 * both through the setters before any tap, or reading the field throws.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.torvalia.qingshu.modules.groupchat.GusetActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class GuestAdapter() : BaseQuickAdapter<GusetActivity.BlindDateContact, BaseViewHolder>(R.layout.item_matchmaker_layout) {
    private lateinit var mClickLitener: MoreOnClikcListener
    private lateinit var mAvatarClickLitener: AvatarOnClikcListener
    val animationUri: Uri = Uri.Builder()
            .scheme("res")
            .path(R.drawable.zb_1_1s_webp_maker.toString())
            .build()

    override fun convert(helper: BaseViewHolder, item: GusetActivity.BlindDateContact) {
       var tvMore = helper.getView<TextView>(R.id.tv_gmore)
       var avatar = helper.getView<SimpleDraweeView>(R.id.avatar)
       var tvMatchaker = helper.getView<TextView>(R.id.tv_matchaker)
       var animationView = helper.getView<SimpleDraweeView>(R.id.animationView)
       avatar.setImageURI(OtherUtils.getFileUrl(item.avatar))
       helper.setText(R.id.tv_nickname,item.nickname)
       // The age is not checked for a hidden value here: it is converted with toString and 岁 is
       // always appended.
       helper.setText(R.id.tv_age,item.age.toString()+"岁")
       helper.setText(R.id.tv_area,item.city)
       if ("1"==item.isMatchmaker){
           tvMatchaker.visibility = View.VISIBLE
           tvMore.visibility = View.GONE
           // Gender "2" gets the 红娘 label and its background. Every other value, including an
           // empty or unknown one, gets 月老 and the male background.
           if ("2"==item.gender){
               tvMatchaker.text = "红娘"
               tvMatchaker.setBackgroundResource(R.drawable.shape_matchmaker_button_bg)
           } else {
               tvMatchaker.text = "月老"
               tvMatchaker.setBackgroundResource(R.drawable.shape_male_matchmaker_button_bg)
           }

       } else {
           tvMatchaker.visibility = View.GONE
           tvMore.visibility = View.VISIBLE
       }

        // Both branches set the banner's visibility, so a recycled row that showed a banner hides
        // it when the new item has no text.
        if (!TextUtils.isEmpty(item.inRoomText)){
            helper.setVisible(R.id.dating_type,true)
            helper.setText(R.id.room_title,item.inRoomText)
        } else {
            helper.setVisible(R.id.dating_type,false)
        }

        val builder: PipelineDraweeControllerBuilder =
                Fresco.newDraweeControllerBuilder()
                        .setUri(animationUri)
                        .setAutoPlayAnimations(true)
        animationView.controller = builder
                .setOldController(animationView.controller)
                .build()

        // Each bind installs a new click object that captures this row's item, so a tap reports
        // the uid and nickname of the item currently bound.
        tvMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mClickLitener.setMoreClickListener(item.uid,item.nickname)
            }
        })

        avatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAvatarClickLitener.setAvatarClickListener(item.uid)
            }
        })

    }

    fun setMoreClickListener(mClickLitener: MoreOnClikcListener) {
        this.mClickLitener = mClickLitener
    }

    fun setAvatarClickListener(mAvatarClickLitener: AvatarOnClikcListener) {
        this.mAvatarClickLitener = mAvatarClickLitener
    }

    interface MoreOnClikcListener {
        fun setMoreClickListener(uid: String,userName:String)
    }

    interface AvatarOnClikcListener {
        fun setAvatarClickListener(uid: String)
    }



}
