/*
 * Shows a blurred copy of whatever its window draws behind it. A pre-draw listener on the decor
 * view draws the decor into the engine's preload bitmap, shifted so this view's area lands at the
 * origin, and hands that bitmap to the engine. The result becomes blurBitmap, which onDraw paints
 * under a translucent overlay color, optionally cut to a shape mask. isRendering stops the view
 * from drawing itself into that capture. drawThis holds off a new capture until a fresh result has
 * been drawn, and workingThreadCount caps the blurs in flight at two.
 */
package com.selrolix.realtimeblurview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import androidx.core.content.ContextCompat
import com.yixin.qingshu.R
import kotlin.math.ceil
import kotlin.math.min

class RealtimeBlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    companion object {
        const val DEFAULT_BLUR_RADIUS = 16f
        const val DEFAULT_SAMPLE_FACTOR = 16
        private const val MAX__WORK_THREAD_COUNT = 2

    }


    private val blurEngine = BlurEngine.createEngine(context, MAX__WORK_THREAD_COUNT, 4f)

    private var blurRadius = DEFAULT_BLUR_RADIUS
    private var sampleFactor = DEFAULT_SAMPLE_FACTOR

    private var decorView: View? = null
    private var manualSetDecorView = false
    private var workingThreadCount = 0
    private var isRendering = false
    private var drawThis = false
    private var prevWorkingOrder = 0L
    private val location = IntArray(2)
    private lateinit var renderCanvas: Canvas
    private var blurBitmap: Bitmap? = null
    /**
     * The default overlay is white with alpha 0xa4, which is 164 of 255.
     */
    private var overlayColor = 0xa4ffffff.toInt()
    private val paint = Paint()
    private val mode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val rect = Rect()
    private var shape: Bitmap? = null
    private var shapeSource: Drawable? = null

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RealtimeBlurView)
        val radius = array.getFloat(R.styleable.RealtimeBlurView_blurRadius, -1f)
        val sampleFactor = array.getInt(R.styleable.RealtimeBlurView_sampleFactor, -1)
        overlayColor = array.getColor(R.styleable.RealtimeBlurView_overlayColor, overlayColor)
        val shapeDrawable = array.getDrawable(R.styleable.RealtimeBlurView_shape)
        array.recycle()
        setShape(shapeDrawable)
        paint.isFilterBitmap = true
        paint.isAntiAlias = true
        // A value of -1 means the attribute was absent; then the defaults stay, and clamping
        // applies only to values that were given.
        if (radius != -1f)
            setBlurRadius(radius)
        if (sampleFactor != -1)
            setSampleFactor(sampleFactor)
    }


    /**
     * A view with zero size counts as hidden, so allocateMemory and onPreDraw skip it before
     * layout.
     */
    override fun isShown() = super.isShown() && width > 0 && height > 0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing the listener first keeps a re-attach from registering it twice on the same
        // tree.
        decorView?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        allocateMemory()
        if (!manualSetDecorView)
            // A decor view set through setDecorView is kept across re-attaches.
            decorView = findDecorView()
        decorView?.viewTreeObserver?.addOnPreDrawListener(onPreDrawListener)
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        decorView?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        // Engine resources freed here are allocated again by allocateMemory on the next attach.
        blurEngine.releaseAllResources()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rect.set(0, 0, w, h)
        if (w > 0 && h > 0) {
            // This bitmap only holds the place, because onPreDraw swaps in the engine's preload
            // bitmap before each capture. Creating it here gives renderCanvas a value before
            // onPreDraw can use it, since onPreDraw runs only once width and height are positive.
            renderCanvas = Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
            // A shape mask made from a drawable is redrawn to fit the new bounds.
            shapeSource?.let { setShape(it) }
        }
        allocateMemory()
    }


    override fun draw(canvas: Canvas) {
        // While onPreDraw draws the decor view into renderCanvas, this view is one of its
        // descendants and skips itself, so the blur never contains its own output. A normal draw
        // clears drawThis, which allows the next capture.
        if (!isRendering) {
            super.draw(canvas)
            drawThis = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An opaque color keeps the paint's alpha from fading the blurred bitmap.
        paint.color = 0xffff0000.toInt()
        paint.xfermode = null
        shape?.apply {
            // An offscreen layer lets the DST_IN pass trim the blur and the overlay together,
            // without touching pixels already on the canvas.
            val layerId = canvas.saveLayer(0f, 0f, this@RealtimeBlurView.width.toFloat(), this@RealtimeBlurView.height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
            blurBitmap?.also { canvas.drawBitmap(it, 0f, 0f, paint) }
            paint.color = overlayColor
            canvas.drawRect(rect, paint)
            paint.color = 0xffff0000.toInt()
            paint.xfermode = mode
            // With DST_IN the layer keeps its pixels only where the shape bitmap has alpha, scaled
            // by that alpha, so the shape works as a mask placed at 0,0.
            canvas.drawBitmap(this, 0f, 0f, paint)
            canvas.restoreToCount(layerId)
        } ?: run {
            blurBitmap?.also { canvas.drawBitmap(it, 0f, 0f, paint) }
            paint.color = overlayColor
            canvas.drawRect(rect, paint)
        }
    }

    fun setDecorView(view: View?) {
        manualSetDecorView = true
        decorView?.viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
        decorView = view
        decorView?.viewTreeObserver?.addOnPreDrawListener(onPreDrawListener)
    }

    fun setBlurRadius(blurRadius: Float) {
        var radius = blurRadius
        // The radius is clamped to 0.1..25, so 40 becomes 25 and 0 becomes 0.1.
        if (radius > 25f)
            radius = 25f
        else if (radius < 0.1f)
            radius = 0.1f
        this.blurRadius = radius
        postInvalidate()
    }

    fun setSampleFactor(sampleFactor: Int) {
        var factor = sampleFactor
        // The factor is clamped to 1..100, and then the engine buffers are allocated again for it.
        if (factor > 100)
            factor = 100
        else if (factor < 1)
            factor = 1
        this.sampleFactor = factor
        allocateMemory()
        postInvalidate()
    }

    fun setOverlayColor(overlayColor: Int) {
        this.overlayColor = overlayColor
        postInvalidate()
    }


    fun setShape(resId: Int) {
        // A resource id of 0 clears the shape.
        setShape(if (resId == 0) null else ContextCompat.getDrawable(context, resId))
    }

    fun setShape(drawable: Drawable?) {
        shapeSource = drawable
        if (drawable == null)
            shape = null
        else
            post {
                if (shapeSource === drawable && width > 0 && height > 0) {
                    drawable.setBounds(0, 0, width, height)
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.draw(canvas)
                    shape = bitmap
                    postInvalidate()
                }
            }
    }

    fun setShape(shape: Bitmap?) {
        // Clearing shapeSource keeps onSizeChanged from replacing the caller's bitmap, which is
        // drawn unscaled.
        shapeSource = null
        this.shape = shape
        postInvalidate()
    }

    private fun findDecorView(): View? {
        var view: View? = null
        var context = context
        var isActivity = false
        // This walks the ContextWrapper chain to the nearest Activity. If there is none, as with
        // an application context, null is returned and no listener is added.
        while (true) {
            isActivity = context is Activity
            if (isActivity || context !is ContextWrapper)
                break
            context = context.baseContext
        }
        if (isActivity) {
            val window: Window = (context as Activity).window
            view = window.decorView
        }
        return view
    }

    private fun allocateMemory() {
        if (isShown) {
            val minSide = min(width, height).toDouble()
            // The smallest allowed factor is ceil(400 / shorter side). A 20 px side needs at least
            // 20, while 1000 px gives ceil(0.4) = 1. A raised value replaces sampleFactor for
            // good.
            val minSampleFactor = ceil(4.0 / minSide * 100.0).toInt()
            if (sampleFactor < minSampleFactor)
                sampleFactor = minSampleFactor
            blurEngine.allocationResource(width, height, sampleFactor)
        }
    }

    private val onPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // A capture starts only when the view is visible, fewer than two blurs are running and
            // the last result has already been drawn.
            if (isShown && workingThreadCount < MAX__WORK_THREAD_COUNT && !drawThis) {
                val decorView = this@RealtimeBlurView.decorView!!
                decorView.getLocationOnScreen(location)
                val x = location[0]
                val y = location[1]
                getLocationOnScreen(location)
                val rx = x - location[0]
                // rx and ry are the decor's offset from this view. With the decor at (0, 0) and
                // this view at (100, 300), the canvas is translated by (-100, -300), so the region
                // under this view lands at the origin.
                val ry = y - location[1]
                isRendering = true
                val preloadBitmap = blurEngine.getPreloadBitmap().also {
                    renderCanvas.setBitmap(it)
                    renderCanvas.translate(rx.toFloat(), ry.toFloat())
                    // The decor's background is drawn on its own, before the decor view itself.
                    decorView.background?.draw(renderCanvas)
                    decorView.draw(renderCanvas)
                }
                isRendering = false
                // The counter goes up before the job starts, and the callback lowers it whether or
                // not the result is kept.
                workingThreadCount++
                val order = System.currentTimeMillis()
                // The start time in milliseconds serves as the job's order. The callback compares
                // it with prevWorkingOrder, which holds the start time of the shown result.
                blurEngine.blurBitmapAsync(preloadBitmap, blurRadius) {
                    // Only accept a result newer than the one already shown
                    if (order > prevWorkingOrder) {
                        prevWorkingOrder = order
                        blurBitmap = it
                        drawThis = true
                        invalidate()
                    }
                    workingThreadCount--
                }
            }
            // Returning true lets the frame go on drawing in every case.
            return true
        }
    }


}
