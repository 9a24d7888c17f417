/*
 * Keeps one shared RecyclerView.RecycledViewPool filled ahead of time with ready view holders for
 * the blind date lists, so a RecyclerView given this pool can reuse them instead of inflating
 * views on its first layout. preload inflates holders for three of the four ItemViewType values
 * and stamps each with its enum ordinal as the view type before putting it in the pool.
 * association hands the pool to a RecyclerView and empties it when that view detaches, so preload
 * must run before association for any holders to be waiting. The pool hands holders back only for
 * matching type numbers, so adapters must report these same ordinals. The nested holders look up
 * their child views once at construction and fill them from list data when bound.
 */
package com.torvalia.qingshu.modules.index

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.model.IndexBlindDateList
import com.torvalia.qingshu.model.RoomSpeaker
import com.torvalia.qingshu.widgets.GenderView
import com.torvalia.qingshu.widgets.SpeakerView
import com.bigkoo.convenientbanner.ConvenientBanner
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.model.Ad_list
import com.pelvonor.chat.modules.index.ADHelper
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

object BlindDateRecycledViewPoolPreloadHelper {
    /**
     * Fresco reads a "res" URI path as a resource id, so this points at the dou_red drawable; both
     * animated holder types share it.
     */
    private val animationUri = Uri.Builder().scheme("res").path("${R.drawable.dou_red}").build()

    /**
     * The object makes this pool process-wide: every RecyclerView passed to association shares it,
     * so a detach of any one of them clears holders for all.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    // RecyclerView offers no public setter for a holder's view type, so it is set through reflection
    private val itemViewTypeField = RecyclerView.ViewHolder::class.java.getDeclaredField("mItemViewType").apply {
        isAccessible = true
    }

    /**
     * Only the ordinals are used, as view type ints, so reordering these constants changes the
     * type number each holder is filed under.
     */
    enum class ItemViewType {
        TYPE_ITEM, TYPE_BANNER, TYPE_VOICE_ITEM, TYPE_SEARCH_ITEM
    }

    /**
     * Inflates 32 holders per type with no parent, and each cap is raised to 32 so none is
     * dropped. TYPE_BANNER gets no preloaded holders. Views take its application context.
     */
    fun preload(context: Context) {
        // The pool lives in a singleton, so the views it keeps should not reference a short-lived
        // context.
        val layoutInflater = LayoutInflater.from(context.applicationContext)

        val typeItem = ItemViewType.TYPE_ITEM.ordinal
        recycledViewPool.setMaxRecycledViews(typeItem, 32)
        repeat(32) {
            // With a null parent the root gets no layout params from the inflater, which is why
            // the holders set their own in init.
            val view = layoutInflater.inflate(R.layout.blind_date_list_item, null, false)
            // setItemViewType returns the same holder, so apply passes it straight to the pool;
            // without the stamp it would be filed under the default type -1.
            setItemViewType(BlindDateViewHolder(view), typeItem)
                .apply(recycledViewPool::putRecycledView)
        }

        val typeVoiceItem = ItemViewType.TYPE_VOICE_ITEM.ordinal
        recycledViewPool.setMaxRecycledViews(typeVoiceItem, 32)
        repeat(32) {
            val view = layoutInflater.inflate(R.layout.blind_date_voice_list_item, null, false)
            setItemViewType(VoiceBlindDateViewHolder(view), typeVoiceItem)
                .apply(recycledViewPool::putRecycledView)
        }

        val typeSearchItem = ItemViewType.TYPE_SEARCH_ITEM.ordinal
        recycledViewPool.setMaxRecycledViews(typeSearchItem, 32)
        repeat(32) {
            val view = layoutInflater.inflate(R.layout.index_near_by_list_item, null, false)
            setItemViewType(SearchResultViewHolder(view), typeSearchItem)
                .apply(recycledViewPool::putRecycledView)
        }
    }

    fun association(recyclerView: RecyclerView) {
        recyclerView.setRecycledViewPool(recycledViewPool)
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // This drops preloaded and recycled holders alike; a RecyclerView attached later
                // finds an empty pool unless preload runs again.
                recycledViewPool.clear()
            }
        })
    }

    /**
     * Returns the holder itself so the call can feed straight into the pool.
     */
    private fun setItemViewType(viewHolder: RecyclerView.ViewHolder, viewType: Int) = viewHolder.apply {
        itemViewTypeField.set(viewHolder, viewType)
    }

    class BlindDateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes construction fail fast with NullPointerException if the inflated layout
         * lacks this id.
         */
        private val coverView = itemView.findViewById<SimpleDraweeView>(R.id.cover)!!
        private val nicknameView = itemView.findViewById<TextView>(R.id.nickname)!!
        private val cityView = itemView.findViewById<TextView>(R.id.city)!!
        private val ageView = itemView.findViewById<TextView>(R.id.age)!!
        private val exclusiveFlagView = itemView.findViewById<View>(R.id.exclusiveFlag)!!
        private val waitBlindDateFlagView = itemView.findViewById<View>(R.id.waitBlindDateFlag)!!
        private val blindDatingFlagView = itemView.findViewById<View>(R.id.blindDatingFlag)!!

        init {
            // Square cover: half of the screen width minus the spacing
            val cover = (ScreenUtil.screenWidth - ScreenUtil.dip2px(12f)) / 2
            // Example: a 1080 px screen with 12 dp of 36 px gives (1080 - 36) / 2 = 522, so the
            // cover is 522 by 522 and the row is 522 tall.
            coverView.layoutParams = coverView.layoutParams.apply {
                width = cover
                height = width
            }
            itemView.layoutParams = RecyclerView.LayoutParams(-1, cover)
            itemView.findViewById<SimpleDraweeView>(R.id.animationView).apply {
                // setOldController lets Fresco reuse the view's existing controller, and autoplay
                // starts the animated drawable once it loads.
                controller = Fresco.newDraweeControllerBuilder().setUri(animationUri)
                    .setAutoPlayAnimations(true)
                    .setOldController(controller)
                    .build()
            }
        }

        fun bindViewHolder(
            data: IndexBlindDateList.Date,
            onClickListener: View.OnClickListener,
        ) {
            coverView.setImageURI(OtherUtils.getFileUrl(data.guestInfo.avatar))

            cityView.text = data.guestInfo.city

            // An empty age leaves the field blank instead of formatting an empty value into
            // R.string._age.
            ageView.text =
                if (data.guestInfo.age.isEmpty()) {
                    ""
                } else {
                    ageView.context.getString(R.string._age, data.guestInfo.age)
                }

            nicknameView.text = data.guestInfo.nickname

            itemView.setOnClickListener(onClickListener)

            // Only isPrivate equal to 1 shows the flag; any other value hides it.
            exclusiveFlagView.visibility = if (data.isPrivate == 1) View.VISIBLE else View.GONE

            // Both flags are set in each branch because holders are reused; a visibility left from
            // an earlier binding would otherwise remain. isSomeone 0 means waiting, any other
            // value means dating.
            if (data.isSomeone == 0) {
                waitBlindDateFlagView.visibility = View.VISIBLE
                blindDatingFlagView.visibility = View.GONE
            } else {
                waitBlindDateFlagView.visibility = View.GONE
                blindDatingFlagView.visibility = View.VISIBLE
            }

            // Stores the bound entry on the row so code holding only the view can read which entry
            // it shows.
            itemView.tag = data
        }
    }

    /**
     * Not preloaded by preload; its lookups carry no !! and so fail later, at first use, if an id
     * is missing.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val banner = itemView.findViewById<ConvenientBanner<*>>(R.id.banner)
        private val speakerView = itemView.findViewById<SpeakerView>(R.id.speakerView)

        fun bindViewHolder(
            adListBeans: List<Ad_list.AdListBean>,
            context: Context,
            speaker: RoomSpeaker?,
        ) {
            // One image string per ad in the same order, so images[i] belongs to adListBeans[i].
            val images: List<String> = ArrayList<String>().apply {
                adListBeans.forEach {
                    add(OtherUtils.getIv(it.content))
                }
            }

            // The cast requires the caller to pass an ArrayList; another List type fails here with
            // ClassCastException.
            val banner = ADHelper.getInstance().getBanner(
                this.banner,
                context,
                adListBeans as ArrayList<Ad_list.AdListBean>?,
                images as ArrayList<String>?,
            )

            // More than one ad rotates every 3000 ms; the isTurning check keeps a rebind from
            // restarting rotation, and zero or one ad stops it.
            if (adListBeans.size > 1) {
                if (!banner.isTurning) {
                    banner.startTurning(3000)
                }
            } else {
                banner.stopTurning()
            }

            // A null speaker leaves speakerView showing whatever it had before.
            if (speaker != null) {
                speakerView.setSpeaker(speaker)
            }
        }
    }

    /**
     * Exposes its views as public fields so binding happens outside the holder.
     */
    class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField var avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!

        @JvmField val isVip: ImageView = itemView.findViewById(R.id.isVip)
        @JvmField val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        @JvmField val heightView: TextView = itemView.findViewById(R.id.height)
        @JvmField val areaView: TextView = itemView.findViewById(R.id.area)
        @JvmField val occupationView: TextView = itemView.findViewById(R.id.occupation)
        @JvmField val onlineTextView: TextView = itemView.findViewById(R.id.onlineText)
        @JvmField val signView: TextView = itemView.findViewById(R.id.sign)
        @JvmField val inRoomTextView: TextView = itemView.findViewById(R.id.inRoomText)
        @JvmField val genderView: GenderView = itemView.findViewById(R.id.gender)

        init {
            // Full width (-1, match parent) and height that wraps its content (-2).
            itemView.layoutParams = RecyclerView.LayoutParams(-1, -2)
            // Tagging both views with the holder lets a listener on either one get back to it.
            itemView.tag = this
            avatarView.tag = this
        }
    }

    class VoiceBlindDateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!
        private val roomTitleView = itemView.findViewById<TextView>(R.id.roomTitle)!!
        private val lockFlagView = itemView.findViewById<View>(R.id.lockFlag)!!
        private val anchorNameView = itemView.findViewById<TextView>(R.id.anchorName)!!
        val roomLableView = itemView.findViewById<TextView>(R.id.roomLable)!!
        private val onlineCountView = itemView.findViewById<TextView>(R.id.onlineCount)!!

        init {
            // Keeps any params already set; a view inflated with no parent has none and gets full
            // width with wrapped height.
            itemView.layoutParams = itemView.layoutParams ?: RecyclerView.LayoutParams(-1, -2)
            itemView.findViewById<SimpleDraweeView>(R.id.animationView)!!.apply {
                controller = Fresco.newDraweeControllerBuilder().setUri(animationUri)
                    .setAutoPlayAnimations(true)
                    .setOldController(controller)
                    .build()
            }
        }

        fun bindViewHolder(data: BlindDateVoiceFragment.VoiceBlindDateList.VoiceRoom) {
            avatarView.setImageURI(OtherUtils.getFileUrl(data.avatar))
            roomTitleView.text = data.roomTitle
            // Any nonzero roomLock shows the lock flag.
            lockFlagView.visibility = if (data.roomLock != 0) View.VISIBLE else View.GONE
            anchorNameView.text = data.nickname
            // roomLableView is public and is not set here, so it keeps whatever callers last put
            // in it.
            onlineCountView.text = data.onlineCount.toString()
        }
    }
}
