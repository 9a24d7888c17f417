package com.torvalia.qingshu.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring split into coloured arcs, one per item, each as long as its share of the items' total
 * value, drawn clockwise from the start angle (degrees, 0 = three o'clock, 270 = twelve o'clock).
 * With a wrap_content height the view is as tall as it is wide.
 */
class AnnularStatisticsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * One arc: its colour (ARGB) and its value.
     */
    class Item(val color: Int, val value: Int)

    private val items = ArrayList<Item>()
    private var startAngle = 0f
    private val ringWidth = 6 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
    }
    private val oval = RectF()

    fun setItems(vararg items: Item) {
        this.items.clear()
        this.items.addAll(items)
        invalidate()
    }

    fun setStartAngle(startAngle: Int) {
        this.startAngle = startAngle.toFloat()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val height = if (heightMode == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else if (heightMode == MeasureSpec.AT_MOST) {
            minOf(width, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            width
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = items.sumOf { maxOf(it.value, 0) }
        if (total <= 0) {
            return
        }
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        val diameter = minOf(contentWidth, contentHeight) - ringWidth
        if (diameter <= 0f) {
            return
        }
        val left = paddingLeft + (contentWidth - diameter) / 2f
        val top = paddingTop + (contentHeight - diameter) / 2f
        oval.set(left, top, left + diameter, top + diameter)
        var angle = startAngle
        for (item in items) {
            if (item.value <= 0) {
                continue
            }
            val sweep = 360f * item.value / total
            paint.color = item.color
            canvas.drawArc(oval, angle, sweep, false, paint)
            angle += sweep
        }
    }
}
