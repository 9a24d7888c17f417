package com.selrolix.recyclerviewpager.widget

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages come from a RecyclerView-style [Adapter]: pages are created as
 * [ViewHolder]s, bound by position, and the holders of destroyed pages are reused for new ones.
 */
open class RecyclerViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * One page view. [itemView] is the view added to the pager.
     */
    open class ViewHolder(val itemView: View) {
        internal var boundPosition = -1
        internal var boundViewType = 0
    }

    /**
     * Supplies the pages of a [RecyclerViewPager]. [notifyDataSetChanged] binds the pages already
     * on screen again, and drops those whose position no longer exists.
     */
    abstract class Adapter<VH : ViewHolder> : PagerAdapter() {

        private val activeHolders = ArrayList<VH>()
        private val recycledHolders = SparseArray<ArrayList<VH>>()

        abstract fun getItemCount(): Int

        abstract fun onCreateViewHolder(container: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(viewHolder: VH, position: Int)

        open fun getItemViewType(position: Int): Int = 0

        final override fun getCount(): Int = getItemCount()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val viewType = getItemViewType(position)
            val holder = recycledHolders.get(viewType)?.let { if (it.isEmpty()) null else it.removeAt(it.size - 1) }
                    ?: onCreateViewHolder(container, viewType)
            holder.boundViewType = viewType
            holder.boundPosition = position
            onBindViewHolder(holder, position)
            (holder.itemView.parent as? ViewGroup)?.removeView(holder.itemView)
            container.addView(holder.itemView)
            activeHolders.add(holder)
            return holder
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            @Suppress("UNCHECKED_CAST")
            val holder = `object` as VH
            container.removeView(holder.itemView)
            activeHolders.remove(holder)
            holder.boundPosition = -1
            var pool = recycledHolders.get(holder.boundViewType)
            if (pool == null) {
                pool = ArrayList()
                recycledHolders.put(holder.boundViewType, pool)
            }
            pool.add(holder)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return (`object` as? ViewHolder)?.itemView === view
        }

        override fun getItemPosition(`object`: Any): Int {
            val holder = `object` as? ViewHolder ?: return POSITION_NONE
            val position = holder.boundPosition
            return if (position < 0 || position >= getItemCount() || getItemViewType(position) != holder.boundViewType)
                POSITION_NONE
            else
                POSITION_UNCHANGED
        }

        override fun notifyDataSetChanged() {
            // The pager first drops the pages that getItemPosition reports gone; what is left is
            // bound again for the new data.
            super.notifyDataSetChanged()
            for (holder in ArrayList(activeHolders)) {
                if (holder.boundPosition in 0 until getItemCount()) {
                    onBindViewHolder(holder, holder.boundPosition)
                }
            }
        }
    }
}
