package com.torvalia.qingshu.modules.me

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.ApprenticeList
import com.yixin.qingshu.R

/**
 * The guild's member lists of the trade-union page: type 0 lists the user's apprentices
 * ([Apis.TRADE_MY_APPRENTICE]), type 1 the apprentices' apprentices ([Apis.TRADE_MY_DISCIPLE]).
 * The title carries the count the page already shows. The list loads [PAGE_SIZE] a page and the
 * next page when scrolled to its end; a shorter page is the last.
 */
class ApprenticeListDialog(context: Context) : AppCompatDialog(context, R.style.dialog) {

    companion object {
        private const val PAGE_SIZE = 20
    }

    private val titleView: TextView
    private val listView: RecyclerView
    private val emptyView: View

    private val apprentices = ArrayList<ApprenticeList.Data.Apprentice>()
    private var type = 0
    private var page = 1
    private var isLoading = false
    private var hasMore = true

    init {
        setContentView(R.layout.dialog_apprentice_list)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.displayMetrics.heightPixels * 2 / 3)
            setGravity(Gravity.BOTTOM)
        }
        setCanceledOnTouchOutside(true)

        titleView = findViewById(R.id.apprenticeListTitle)!!
        listView = findViewById(R.id.apprenticeList)!!
        emptyView = findViewById(R.id.apprenticeListEmpty)!!
        findViewById<View>(R.id.apprenticeListClose)!!.setOnClickListener { dismiss() }

        val layoutManager = LinearLayoutManager(context)
        listView.layoutManager = layoutManager
        listView.adapter = ApprenticeAdapter()
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && hasMore && !isLoading &&
                    layoutManager.findLastVisibleItemPosition() >= apprentices.size - 1
                ) {
                    load(page + 1)
                }
            }
        })
    }

    /**
     * @param count the number of members, shown in the title
     * @param type 0 for the apprentices, 1 for their apprentices
     */
    fun show(count: String, type: Int) {
        this.type = type
        titleView.text = context.getString(
            if (type == 1) R.string.widgets_extra_disciple_list_title else R.string.widgets_extra_apprentice_list_title,
            count
        )
        apprentices.clear()
        listView.adapter!!.notifyDataSetChanged()
        emptyView.visibility = View.GONE
        hasMore = true
        show()
        load(1)
    }

    private fun load(page: Int) {
        isLoading = true
        val requestType = type
        RequestUtil.getInstance()
            .get(if (requestType == 1) Apis.TRADE_MY_DISCIPLE else Apis.TRADE_MY_APPRENTICE)
            .addParam("page", page)
            .start { response, errorCode ->
                isLoading = false
                if (requestType != type || !isShowing) {
                    return@start
                }
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    // Gson may leave the list null when the key is absent.
                    val list: List<ApprenticeList.Data.Apprentice>? =
                        JSONUtil.fromJSON(response, ApprenticeList::class.java)?.data?.apprenticeList
                    if (page == 1) {
                        apprentices.clear()
                    }
                    if (list != null) {
                        apprentices.addAll(list)
                    }
                    this.page = page
                    hasMore = list != null && list.size >= PAGE_SIZE
                    listView.adapter!!.notifyDataSetChanged()
                } else {
                    // Stop asking for more after a failure; reopening the dialog starts over.
                    hasMore = false
                }
                emptyView.visibility = if (apprentices.isEmpty()) View.VISIBLE else View.GONE
            }
    }

    private class ApprenticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: SimpleDraweeView = view.findViewById(R.id.iv_item_mentor_my_apprentice_icon)
        val nicknameView: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_nike)
        val idView: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_id)
        val title1View: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_income)
        val title2View: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_level)
        val intro1View: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_income_text)
        val intro2View: TextView = view.findViewById(R.id.tv_item_mentor_my_apprentice_level_text)
    }

    private inner class ApprenticeAdapter : RecyclerView.Adapter<ApprenticeViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApprenticeViewHolder {
            return ApprenticeViewHolder(inflater.inflate(R.layout.item_mentor_my_apprentice, parent, false))
        }

        override fun getItemCount() = apprentices.size

        override fun onBindViewHolder(holder: ApprenticeViewHolder, position: Int) {
            val apprentice = apprentices[position]
            // field_avatar is the avatar's file name; avatar may be empty for it.
            val avatar = if (apprentice.field_avatar.isNullOrEmpty()) apprentice.avatar else apprentice.field_avatar
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(avatar))
            holder.nicknameView.text = apprentice.nickname
            holder.idView.text = "ID:" + apprentice.uid
            holder.title1View.text = apprentice.title1
            holder.title2View.text = apprentice.title2
            holder.intro1View.text = apprentice.intro1
            holder.intro2View.text = apprentice.intro2
        }
    }
}
