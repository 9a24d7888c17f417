/*
 * Shows the user's invite code and a pager of invite posters, and builds a shareable poster image
 * from the selected one. onCreate sets up the views, then requests the user info; only when that
 * succeeds does it request the share images, which fill background, qrCode and shareLink and give
 * the pager its items. Paging updates selectPostion, and sharing uses it to style the hidden
 * shareLayout the same way. The finished poster is the background with shareLayout scaled over it
 * and the QR image drawn on top. It is saved to a fixed file and handed to the share channel
 * picked in ShareDialog.
 */
package com.torvalia.qingshu.modules.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.alibaba.fastjson.JSON
import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.TradeUnionShareImg
import com.torvalia.qingshu.util.PressEffectUtil
import com.torvalia.qingshu.widgets.ShareDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerviewpager.widget.RecyclerViewPager
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.model.User
import com.pelvonor.chat.thridparty.ShareHelper
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.ImageUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import java.io.File

class InviteActivity : AppBarActivity() {
    /**
     * Index of the selected poster page. It is read both when binding items, to draw the selection
     * marker, and by shareImage, to choose the background and colours.
     */
    private var selectPostion = 0
    /**
     * Empty until the user-info response arrives; poster holders copy it when they are created.
     */
    private var inviteCode: String = ""
    private var shareLink: String = ""
    /**
     * Replaced as a whole by the share-image response; its size is the pager's item count, so the
     * pager is empty until then.
     */
    private var background = ArrayList<String>()
    private lateinit var sharePosterButton: View
    private lateinit var inviteLinkButton: View
    private lateinit var copyButton: View
    private lateinit var inviteCodeView: TextView
    private lateinit var shareInviteCodeView: TextView
    private lateinit var shareInviteCodeTitle: TextView
    private lateinit var shareInviteCodeLayout: ConstraintLayout
    private lateinit var shareLayout: ConstraintLayout
    private lateinit var viewPager: RecyclerViewPager

    private lateinit var posterAdapter: PosterAdapter

    /**
     * QR image address from the share-image response. Holders show it, and shareImage loads it as
     * a bitmap.
     */
    var qrCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("邀请好友")
        setContentView(R.layout.activity_invite2)
        initView()
        getDataFromServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addPressEffect call made at the end of initView on the same three buttons.
        PressEffectUtil.removePressEffect(copyButton, inviteLinkButton, sharePosterButton)
    }

    private fun initView() {
        inviteCodeView = findViewById(R.id.inviteCode)
        inviteCodeView.setTypeface(FontsUtil.getDINCondensedBoldWoff())
        copyButton = findViewById(R.id.copy)
        copyButton.setOnClickListener {
            // Copies whatever the code view shows, which is empty text if the user-info request
            // has not succeeded yet.
            OtherUtils.copyToClipboard(this, inviteCodeView.text.toString())
            ToastUtils.getInstance().showToast(this, "复制成功")
        }
        viewPager  = findViewById(R.id.viewPager)
        viewPager.setOffscreenPageLimit(3)
        posterAdapter = PosterAdapter()
        viewPager.adapter = posterAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                selectPostion = position
                // Rebinds every item so the old page loses its selection marker and the new page
                // gets it.
                posterAdapter.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The pager is sized from the screen width: on a 1080 px wide screen, width = (1080 *
        // 0.61).toInt() = 658 and height = (658 * 1.62).toInt() = 1065.
        val viewWidth = resources.displayMetrics.widthPixels
        val lp = viewPager.layoutParams
        lp.width = (viewWidth * 0.61F).toInt()
        lp.height = (lp.width * 1.62F).toInt()

        inviteLinkButton = findViewById(R.id.inviteLink)
        inviteLinkButton.setOnClickListener {
            // shareLink stays empty until the share-image response is parsed.
            OtherUtils.copyToClipboard(this, shareLink)
            ToastUtils.getInstance().showToast("复制成功")
        }
        sharePosterButton = findViewById(R.id.sharePoster)
        sharePosterButton.setOnClickListener {
            val shareDialog = ShareDialog(this)
            // The dialog reports the picked channel, and poster building starts only then.
            shareDialog.show(true) { shareChannel: ShareDialog.ShareChannel ->
                shareImage(shareChannel)
            }
        }

        // These views form the hidden share layout. shareImage restyles it and turns it into a
        // bitmap for the poster, and its code text is set alongside the visible code.
        shareInviteCodeView = findViewById(R.id.activity_invite_code)
        shareInviteCodeTitle = findViewById(R.id.activity_invite_code_title)
        shareInviteCodeLayout = findViewById(R.id.activity_invite_code_layout)
        shareLayout= findViewById(R.id.activity_share_layout)
        PressEffectUtil.addPressEffect(copyButton, inviteLinkButton, sharePosterButton)
    }

    private fun getShareImgFromServer() {
        // The loading popup is hidden in the callback whether or not the request succeeded.
        PopLoading.getInstance().setText(this.getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().get("trade-union/share-image")
            .start { response: String, errorCode: Request.ErrorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val shareImg: TradeUnionShareImg = JSONUtil.fromJSON(response, TradeUnionShareImg::class.java)
                    // All three values are stored before the adapter is notified, so holders
                    // created by that notify see the new qrCode.
                    background = shareImg.data.background
                    qrCode = shareImg.data.qr_code
                    shareLink = shareImg.data.share_link
                    posterAdapter.notifyDataSetChanged()
                }
                PopLoading.getInstance().hide(this)
            }
    }
    
    fun getDataFromServer() {
        // Asks only for the listed user fields; only invite_code is used here.
        val url = Apis.getApiUserInfo("uid", "state", "is_vip", "avatar", "nickname", "gender", "age", "invite_code")
        RequestUtil.getInstance().post(url).start { response: String, errorCode: Request.ErrorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // The code goes to both the visible view and the hidden share layout, so the saved
                // poster carries the same code.
                val user: User = JSON.parseObject(response, User::class.java)
                inviteCode = user.invite_code
                inviteCodeView.text = user.invite_code
                shareInviteCodeView.text = user.invite_code
                // The share images are requested only after the invite code is known, because
                // poster holders copy inviteCode when they are created.
                getShareImgFromServer()
            } else {
                // On failure the share images are never requested, so the pager stays empty and
                // sharing returns early.
                PopLoading.getInstance().hide(this)
            }
        }
    }

    /**
     * Inner class so it can read the activity's background list and selectPostion directly.
     */
    private inner class PosterAdapter : RecyclerViewPager.Adapter<PosterViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@InviteActivity)

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): PosterViewHolder {
            return PosterViewHolder(inflater.inflate(R.layout.poster_pager_item, container, false))
        }

        override fun onBindViewHolder(viewHolder: PosterViewHolder, position: Int) {
            // Each page's picture comes from the background entry at the same index.
            viewHolder.shareImg.setImageURI(OtherUtils.getFileUrl(background[position]))
            // Positions 0 to 3 each get a fixed text colour and code-box background. shareImage
            // uses the same table for the hidden layout, so the saved poster matches the page the
            // user picked.
            when(position){
                0 -> {
                    viewHolder.shareCodeTitle.setTextColor(Color.parseColor("#FD5681"))
                    viewHolder.imgInviteCodeView.setTextColor(Color.parseColor("#FD5681"))
                    viewHolder.shareCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
                }
                1 -> {
                    viewHolder.shareCodeTitle.setTextColor(Color.parseColor("#7B57E8"))
                    viewHolder.imgInviteCodeView.setTextColor(Color.parseColor("#7B57E8"))
                    viewHolder.shareCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
                }
                2 -> {
                    viewHolder.shareCodeTitle.setTextColor(Color.parseColor("#FFFFFF"))
                    viewHolder.imgInviteCodeView.setTextColor(Color.parseColor("#FFFFFF"))
                    viewHolder.shareCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_red_shape)
                }
                3 -> {
                    viewHolder.shareCodeTitle.setTextColor(Color.parseColor("#A97646"))
                    viewHolder.imgInviteCodeView.setTextColor(Color.parseColor("#A97646"))
                    viewHolder.shareCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
                }
            }

            // Only the page equal to selectPostion gets the selected marker background; all other
            // pages get the unselected one.
            if (position == selectPostion){
                viewHolder.shareSelect.setBackgroundResource(R.drawable.xz_tp)
            } else {
                viewHolder.shareSelect.setBackgroundResource(R.drawable.start_room_radio_button_bg)
            }
        }

        override fun getItemCount(): Int {
            return background.size
        }

    }

    /**
     * Holds the views of one poster page; the adapter sets its colours and image on each bind.
     */
    private inner class PosterViewHolder internal constructor(itemView: View) :
        RecyclerViewPager.ViewHolder(itemView){
        val shareImg: SimpleDraweeView = itemView.findViewById(R.id.share_img)
        var imgInviteCodeView: TextView = itemView.findViewById(R.id.invite_code)
        var shareSelect: TextView = itemView.findViewById(R.id.share_select)
        var shareCodeTitle: TextView = itemView.findViewById(R.id.invite_code_title)
        var shareCodeLayout: ConstraintLayout = itemView.findViewById(R.id.invite_code_layout)
        var shareQrCode: SimpleDraweeView = itemView.findViewById(R.id.share_qr_code)

        /**
         * The invite code and QR code are read once, when the holder is created. Items only exist
         * after the share-image response, which comes after inviteCode is set, and qrCode is
         * assigned before notifyDataSetChanged, so both values are present by then.
         */
        init {
            imgInviteCodeView.text = inviteCode
            shareQrCode.setImageURI(qrCode)
        }
    }

    /**
     * Builds and shares the poster for the selected page. It first restyles the hidden layout,
     * then loads the background bitmap, captures the layout over it, then loads the QR bitmap and
     * draws it in. Each load failure only hides the loading popup, so nothing is saved or shared
     * in that case.
     */
    fun shareImage(shareChannel: ShareDialog.ShareChannel) {
        // With no backgrounds loaded, or an index outside the list, it returns before showing the
        // loading popup, so there is nothing to hide later.
        if (selectPostion !in background.indices) return
        PopLoading.getInstance().setText("生成海报...").show(this)
        when(selectPostion){
            0 -> {
                shareInviteCodeTitle.setTextColor(Color.parseColor("#FD5681"))
                shareInviteCodeView.setTextColor(Color.parseColor("#FD5681"))
                shareInviteCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
            }
            1 -> {
                shareInviteCodeTitle.setTextColor(Color.parseColor("#7B57E8"))
                shareInviteCodeView.setTextColor(Color.parseColor("#7B57E8"))
                shareInviteCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
            }
            2 -> {
                shareInviteCodeTitle.setTextColor(Color.parseColor("#FFFFFF"))
                shareInviteCodeView.setTextColor(Color.parseColor("#FFFFFF"))
                shareInviteCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_red_shape)
            }
            3 -> {
                shareInviteCodeTitle.setTextColor(Color.parseColor("#A97646"))
                shareInviteCodeView.setTextColor(Color.parseColor("#A97646"))
                shareInviteCodeLayout.setBackgroundResource(R.drawable.invite_code_bg_white_shape)
            }
        }

        val url = OtherUtils.getFileUrl(background[selectPostion])
        Glide.with(this)
            .load(url)
            .asBitmap() //强制Glide返回一个Bitmap对象
            .into(object : SimpleTarget<Bitmap>() {
                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    PopLoading.getInstance().hide(this@InviteActivity)
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    glideAnimation: GlideAnimation<in Bitmap>
                ) {
                    // The layout is captured only after the colours above were set, so the capture
                    // shows the selected style. mergeBitmap then stretches it to the background's
                    // size.
                    val shareLayoutBp: Bitmap = ImageUtils.getViewBp(shareLayout)
                    val posterBitmap = mergeBitmap(resource, shareLayoutBp)
                    // The QR load is nested in the background callback so that both bitmaps exist
                    // when they are combined.
                    Glide.with(this@InviteActivity)
                        .load(qrCode)
                        .asBitmap() //强制Glide返回一个Bitmap对象
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                                PopLoading.getInstance().hide(this@InviteActivity)
                            }

                            override fun onResourceReady(
                                resourceBitmap: Bitmap,
                                glideAnimation: GlideAnimation<in Bitmap>
                            ) {

                                val bitmap = mergeQrBitmap(posterBitmap, resourceBitmap)

                                // A fixed file name, so each share overwrites the previous poster
                                // file.
                                val path = Environment.getExternalStorageDirectory().absolutePath + "/DCIM/Camera/QSShare.png"
                                ImageUtils.storeImage(bitmap, path)

                                // Registers the written file with the media store so it shows up
                                // in the gallery.
                                MediaScannerConnection.scanFile(
                                    this@InviteActivity, arrayOf(path), null, null
                                )

                                PopLoading.getInstance().hide(this@InviteActivity)
                                // Some channels take the bitmap, others the saved file or its
                                // path. SAVE_PIC only shows a toast because the file was already
                                // written above.
                                when(shareChannel){
                                    ShareDialog.ShareChannel.TIMELINE ->{
                                        ShareHelper.sharePictureToTimeLine(this@InviteActivity, bitmap)
                                    }
                                    ShareDialog.ShareChannel.WX -> {
                                        ShareHelper.sharePictureToWechatFriend(this@InviteActivity, File(path))
                                    }
                                    ShareDialog.ShareChannel.QQ -> {
                                        ShareHelper.sharePictureToQQFriend(this@InviteActivity, File(path))
                                    }
                                    ShareDialog.ShareChannel.QQ_ZONE -> {
                                        ShareHelper.shareToQQZoneImg(QQLoginHelper(this@InviteActivity), path)
                                    }

                                    ShareDialog.ShareChannel.SAVE_PIC -> {
                                        ToastUtils.getInstance().showToast(this@InviteActivity, "海报已保存，你可以到相册查看并分享给你的朋友")
                                    }
                                }

                                bitmap.recycle()
                            }
                        })
                }
            })
    }
    /*
     * 合并底片和前景图
     * backBitmap:底片
     * frontBitmap:前景
     */
    fun mergeBitmap(backBitmap: Bitmap, frontBitmap: Bitmap): Bitmap {
        // A mutable ARGB_8888 copy is drawn on, so backBitmap itself is left unchanged.
        val bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true)
        //创建一个相同大小的画布
        val canvas = Canvas(bitmap)
        //前景缩放到底片大小并覆盖绘制
        val rect = Rect(0, 0, backBitmap.width, backBitmap.height)
        // The whole front image is scaled to fill the back: a 720x1280 front over a 1080x1920 back
        // is stretched to 1080x1920.
        canvas.drawBitmap(frontBitmap, Rect(0, 0, frontBitmap.width, frontBitmap.height), rect, null)

        return bitmap
    }

    fun mergeQrBitmap(backBitmap: Bitmap, qrBitmap: Bitmap): Bitmap{
        // Works on a mutable copy, as in mergeBitmap, so the poster passed in is not changed.
        val bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true)
        //创建一个相同大小的画布
        val canvas = Canvas(bitmap)
        //二维码绘制在海报的固定位置
        val rect = Rect(768, 1560, 768 + 240, 1560 + 240)
        // The QR image, whatever its size, is scaled into the 240x240 square from (768, 1560) to
        // (1008, 1800) in the poster's pixel coordinates.
        canvas.drawBitmap(qrBitmap, Rect(0, 0, qrBitmap.width, qrBitmap.height), rect, null)

        return bitmap

    }
}
