/*
 * Holder for a list row with a spinner image whose drawable must be an AnimationDrawable. Showing
 * the row starts the animation and makes it visible; hiding it stops the animation and removes it
 * from layout.
 */
package com.torvalia.qingshu.modules.groupchat

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.yixin.qingshu.R

class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val progress = itemView.findViewById<ImageView>(R.id.progress)

    fun hideProgress() {
        // The cast throws if the image holds any other drawable type.
        val animationDrawable = progress.drawable as AnimationDrawable
        animationDrawable.stop()
        progress.visibility = View.GONE
    }

    fun showProgress() {
        val animationDrawable = progress.drawable as AnimationDrawable
        animationDrawable.start()
        progress.visibility = View.VISIBLE
    }

}
