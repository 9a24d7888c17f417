/*
 * Shows a list of users fetched from the server, either the user's fans or the people they follow,
 * chosen by an int "type" extra that `to` sets. `onCreate` reads the extra, builds the app bar and
 * list, then sends one request. The response callback parses the body into `FavBean`, copies the
 * chosen list into `datas`, and refreshes the adapter. `datas` is the same `ArrayList` the adapter
 * holds, so changing it is how rows change. Pull-to-refresh repeats the same request, and the app
 * bar button opens `AllLikeActivity`.
 */
package com.torvalia.qingshu.modules.index

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.widgets.GenderView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

import org.json.JSONObject

@Deprecated("暂不使用")
class LoveMeAndMeLoveActivity : AppBarActivity(),View.OnClickListener {
    /**
     * These values travel in the "type" extra and pick three things: the title, the API name, and
     * which `FavBean` list is read.
     */
    companion object {
        const val LOVE_ME_TYPE = 0
        const val ME_LOVE_TYPE = 1

        /** Opened from the conversation list's "喜欢我的人" row, so it lists the fans. */
        fun to(context: Context) {
            val intent = Intent(context, LoveMeAndMeLoveActivity::class.java)
            intent.putExtra("type", LOVE_ME_TYPE)
            context.startActivity(intent)
        }
    }

    /**
     * Only `rightTextButton` is handled, and `v!!` assumes a non-null view.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.rightTextButton->{
                AllLikeActivity.to(this)
            }
        }
    }

    /**
     * Starts as 1 (`ME_LOVE_TYPE`), but `initIntent` overwrites it before anything reads it.
     */
    private var type = 1;
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: FansAndFavAdapter
    /**
     * This instance is handed to the adapter in `initView`, so it must be changed in place and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private val datas = ArrayList<Fav>()
    private var indexPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_love_or_loverme_layout)
        // The order matters. `initIntent` runs first because the title and the request depend on
        // `type`. `initView` runs before `initData` because the callback touches the lateinit
        // `mAdapter` and `mSwipeRefreshLayout`.
        initIntent(getIntent())
        initView()
        initData()
    }

    private fun initData() {
        requestFansList()
    }

    fun requestFansList() {
        // ME_LOVE_TYPE lists the people the user follows (fav_list), LOVE_ME_TYPE the fans.
        val info = if (type == ME_LOVE_TYPE) "fav_list" else "fans_list"
        // Only a `NO_ERROR` response updates the screen. Other error codes leave both the list and
        // the refresh indicator as they are.
        RequestUtil.getInstance().get(Apis.getApiUserInfo(info)).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // `FavBean` declares both lists, but only the one matching `type` is read below.
                val bean = JSONUtil.fromJSON(JSONObject(response), FavBean::class.java)
                val list = if (type == ME_LOVE_TYPE) bean.favList else bean.fansList
                // Only a non-empty list replaces the rows; an empty or absent list leaves the
                // previous rows on screen.
                if (!list.isNullOrEmpty()) {
                    datas.clear()
                    datas.addAll(list)
                }
                // The adapter is notified and the spinner stopped even when the list was empty and
                // `datas` kept its old rows.
                mAdapter.notifyDataSetChanged()
                mSwipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun initView() {
        when (type) {
            ME_LOVE_TYPE -> setTitle("我喜欢的人")
            LOVE_ME_TYPE -> setTitle("喜欢我的人")
        }
        // This button comes from the chat module's R in the app bar. `0xFFFF4D81` is an ARGB
        // colour above `Int.MAX_VALUE`, so Kotlin types it as Long and `toInt()` is needed to pass
        // it as a colour int.
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).visibility = View.VISIBLE
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).text = "全部"
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).setTextColor(0xFFFF4D81.toInt())
        findViewById<TextView>(com.pelvonor.chat.R.id.rightTextButton).setOnClickListener(this)

        mSwipeRefreshLayout = findViewById(R.id.sw_love)
        mRecyclerView = findViewById(R.id.rv_love)
        mRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mAdapter = FansAndFavAdapter(datas)
        mRecyclerView.adapter = mAdapter

        // A refresh reloads the whole list in one request; `indexPage` plays no part.
        mSwipeRefreshLayout.setOnRefreshListener {
            initData()
        }

    }

    private fun initIntent(intent: Intent) {
        // When no "type" extra is present the screen falls back to ME_LOVE_TYPE.
        type = intent.getIntExtra("type", ME_LOVE_TYPE)
    }


    /**
     * Binds one `Fav` into `item_fans_layout`.
     */
    class FansAndFavAdapter(data: ArrayList<Fav>) : BaseQuickAdapter<Fav, BaseViewHolder>(
        R.layout.item_fans_layout, data) {
        /**
         * Built once per adapter, this "res" URI carries the drawable id as its path so Fresco
         * loads the animated resource, and every row shares it.
         */
        private val animationUri = Uri.Builder()
            .scheme("res")
            .path(R.drawable.zb_1_1s_webp_maker.toString())
            .build()

        override fun convert(helper: BaseViewHolder?, item: Fav?) {
            val ivHead = helper!!.getView<SimpleDraweeView>(R.id.avatar)
            val genderView = helper.getView<GenderView>(R.id.gender)
            val animationView = helper.getView<SimpleDraweeView>(R.id.animationView)
            // `setOldController` lets Fresco reuse the controller already on a recycled row, and
            // auto-play starts the animation once it loads.
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(animationUri)
                .setAutoPlayAnimations(true)
                .setOldController(animationView.controller).build()
            animationView.controller = controller

            ivHead.setImageURI(OtherUtils.getFileUrl(item!!.avatar))
            // `gender` arrives as a String and is parsed with `toInt`, so a non-numeric value
            // throws `NumberFormatException`.
            genderView.setGender(item.gender.toInt())
            helper.setText(R.id.name, item.nickname)
            // `toString` is needed because passing an Int to `setText` would pick the
            // string-resource overload.
            helper.setText(R.id.tv_age, item.age.toString())
            helper.setText(R.id.tv_area, item.city)
        }
    }

    /**
     * Gson can leave a missing key null despite the non-null types, which is why the callback
     * checks `isNullOrEmpty`.
     */
    data class FavBean(
        @SerializedName("fav_list")
        val favList: List<Fav>,
        @SerializedName("fans_list")
        val fansList: List<Fav>
    )

    /**
     * Nested inside each `Fav` under "vip_data".
     */
    data class VipData(
        @SerializedName("end_at")
        val endAt: String,
        @SerializedName("level")
        val level: String,
        @SerializedName("name")
        val name: String
    )

    /**
     * One list row. The adapter reads only `avatar`, `gender`, `nickname`, `age` and `city`, while
     * the `Any` fields take whatever JSON shape Gson produces.
     */
    data class Fav(
        @SerializedName("age")
        val age: Int,
        @SerializedName("auth")
        val auth: Any,
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("city")
        val city: String,
        @SerializedName("gender")
        val gender: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("in_room")
        val inRoom: String,
        @SerializedName("in_room_text")
        val inRoomText: String,
        @SerializedName("is_fav")
        val isFav: Int,
        @SerializedName("last_online_at")
        val lastOnlineAt: String,
        @SerializedName("last_online_at_text")
        val lastOnlineAtText: String,
        @SerializedName("live_level")
        val liveLevel: Any,
        @SerializedName("live_play_url")
        val livePlayUrl: String,
        @SerializedName("money")
        val money: String,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("online_count")
        val onlineCount: String,
        @SerializedName("room_cover")
        val roomCover: String,
        @SerializedName("room_cover_url")
        val roomCoverUrl: String,
        @SerializedName("room_notice")
        val roomNotice: String,
        @SerializedName("roomid")
        val roomid: String,
        @SerializedName("sign")
        val sign: String,
        @SerializedName("uid")
        val uid: String,
        @SerializedName("vip_data")
        val vipData: VipData,
        @SerializedName("wealth_level")
        val wealthLevel: String
    )
}
