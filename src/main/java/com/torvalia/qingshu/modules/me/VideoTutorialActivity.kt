/*
 * Lists video tutorials fetched from user/matchmaker-voice-list and opens a tapped item in
 * PrivateVideoPlayerActivity. onCreate builds the list and starts a refresh, and a later
 * refreshing status from RecyclerView2 fetches again. Each successful response replaces the whole
 * shared datas list, and the adapter reads from it. Each view holder stores its bound item and
 * puts itself in its row's tag. This lets one shared click listener find the item and its
 * thumbnail to build the player launch.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.VideoTutorial
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.model.Video
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class VideoTutorialActivity : AppBarActivity() {
    /**
     * Backing list read by the adapter. It is cleared and refilled on each successful fetch, never
     * appended to.
     */
    private val datas = ArrayList<VideoTutorial.Data>()
    /**
     * One listener for every row. It relies on onBindViewHolder having put the holder in the row's
     * tag, and it ignores holders whose data is still null.
     */
    private val onItemClickListener = View.OnClickListener {
        val viewHolder = it.tag as VideoTutorialViewHolder
        val data = viewHolder.data
        if (data != null) {
            val video = Video()
            video.cover_filename = data.cover
            // The tutorial's voicePath becomes the video's filename.
            video.filename = data.voicePath
            // The thumbnail is the shared element named "cover", so the player's view with that
            // transition name animates from it.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@VideoTutorialActivity, viewHolder.thumbView, "cover").toBundle()
            startActivity(Intent(this@VideoTutorialActivity, PrivateVideoPlayerActivity::class.java).putExtra("video", video).putExtra("showLikeLayout", false), options)
        }
    }
    private lateinit var recyclerView: RecyclerView2
    private lateinit var adapter: VideoTutorialAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.video_tutorial)
        setContentView(R.layout.activity_video_tutorial)
        initView();
        refreshData()
    }

    private fun initView() {
        recyclerView = findViewById<RecyclerView2>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
        // Only the refreshing status triggers a fetch; other statuses are ignored here.
        recyclerView.setOnLoadStatusChangedListener { loadStatus ->
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                getDataFromServer();
            }
        }
        adapter = VideoTutorialAdapter()
        recyclerView.setAdapter(adapter)
    }

    private fun refreshData() {
        recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
    }

    private fun getDataFromServer() {
        // No paging parameters are sent; the whole list comes in one request.
        val request = RequestUtil.getInstance().get("user/matchmaker-voice-list")
        request.start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val videoTutorial = JSONUtil.fromJSON(response, VideoTutorial::class.java)
                // The list is refilled in place because the adapter reads this same instance.
                datas.clear()
                datas.addAll(videoTutorial.data)
                adapter.notifyDataSetChanged()
                // Success sets the no-more-data status, which ends the refresh state.
                recyclerView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
            } else {
                // On failure, datas is left untouched, so rows from the last successful load stay
                // visible.
                recyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
            }
        }
    }


    private inner class VideoTutorialAdapter : RecyclerView.Adapter<VideoTutorialViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(this@VideoTutorialActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoTutorialViewHolder {
            val view = inflater.inflate(R.layout.video_tutorial_list_item, parent, false)
            return VideoTutorialViewHolder(view)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(viewHolder: VideoTutorialViewHolder, position: Int) {
            val data = datas[position]
            // The cover is passed through OtherUtils.getFileUrl before being handed to the image
            // view.
            viewHolder.thumbView.setImageURI(OtherUtils.getFileUrl(data.cover))
            viewHolder.timeView.text = data.time
            viewHolder.titleView.text = data.title
            viewHolder.hintView.text = data.desc
            viewHolder.data = data
            // Required by onItemClickListener, which casts the tag back to this holder type.
            viewHolder.itemView.tag = viewHolder
        }
    }


    /**
     * Each lookup uses !!, so a missing id in the item layout throws when the holder is created.
     * The time and title ids come from androidx.media.R, not the app's R.
     */
    private inner class VideoTutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView = itemView.findViewById<SimpleDraweeView>(R.id.thumb)!!;
        val timeView: TextView = itemView.findViewById<TextView>(androidx.media.R.id.time)!!
        val titleView = itemView.findViewById<TextView>(androidx.media.R.id.title)!!
        val hintView = itemView.findViewById<TextView>(R.id.hint)!!
        var data: VideoTutorial.Data? = null

        init {
            // Attached once when the holder is created. Rebinding only swaps data, so the same
            // listener serves every item the holder shows.
            itemView.setOnClickListener(onItemClickListener)
        }
    }

}
