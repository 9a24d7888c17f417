/*
 * Blurs bitmaps on worker threads with RenderScript and hands each result back on the thread that
 * built the engine. A blur draws the source shrunk by the sample factor, blurs it, then enlarges
 * it to full size: with the bicubic resize intrinsic normally, or with two software scalings in
 * compatibility mode. allocationResource must run before getPreloadBitmap or blurBitmapAsync; it
 * builds one pooled Resource per parallel task, keyed by a size and sample-factor string.
 * releaseAllResources clears the active flag, so resources that in-flight tasks return later are
 * destroyed rather than pooled. Output bitmaps come from a pool that a single-thread executor
 * keeps refilling.
 */
package com.selrolix.realtimeblurview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicResize
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BlurEngine private constructor(private val context: Context, private val parallelCount: Int, saturation: Float) {

    companion object {

        /**
         * Below SDK 20 no resize intrinsic is created and blurBitmapAsync takes the
         * software-scaling branch.
         */
        private val ENABLE_COMPATIBILITY_MODE = Build.VERSION.SDK_INT < 20

        /**
         * Create an independent blurring engine
         * @param context The context
         * @param parallelCount Parallel task quantity
         */
        fun createEngine(context: Context, parallelCount: Int): BlurEngine {
            // A saturation of 1 leaves colours unchanged.
            return createEngine(context, parallelCount, 1f)
        }

        /**
         * @param context The context
         * @param parallelCount Parallel task quantity
         * @param saturation Saturation
         */
        fun createEngine(context: Context, parallelCount: Int, saturation: Float): BlurEngine {
            return BlurEngine(context, parallelCount, saturation)
        }
    }

    private var width = 0

    private var height = 0
    private var scale = 0f
    /**
     * Checked by both public entry points and by giveBackResource to decide whether a returned
     * resource may be pooled again.
     */
    private var active = false //Engine status for isolating old resources

    /**
     * Guards the resources list, which worker threads and allocation code both change.
     */
    private val RESOURCE_LOCK = Any()
    /**
     * Guards preloadBitmaps, which the preload executor fills while blur workers and callers drain
     * it.
     */
    private val PRELOAD_BITMAPS_LOCK = Any()

    /**
     * Callbacks are posted to this looper, so the engine must be built on a thread that has one,
     * or the !! throws.
     */
    private val handler = Handler(Looper.myLooper()!!)

    /**
     * Pool size matches the number of resources allocated, so each concurrent task normally finds
     * a free resource. Idle threads end after a minute, so an engine that is let go leaves none.
     */
    private val blurThreadPool = ThreadPoolExecutor(parallelCount, parallelCount, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), MaxPriorityThreadFactory()).apply { allowCoreThreadTimeOut(true) }
    /**
     * One thread, so preload bitmaps are created one at a time in submission order.
     */
    private val createPreloadBitmapsThreadPool = ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), MaxPriorityThreadFactory()).apply { allowCoreThreadTimeOut(true) }

    private val resources = ArrayList<Resource>()
    private val preloadBitmaps = ArrayList<Bitmap>()
    private val paint = Paint()
    /**
     * The key of the current allocation; each Resource stores the key it was built under, so stale
     * ones can be spotted.
     */
    private var hash = ""
    private var matrix = Matrix()

    init {
        // No filtering, so the downscale in blurBitmapAsync samples nearest pixels.
        paint.isFilterBitmap = false
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(saturation)
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
    }

    /**
     * Distribution and processing of resources
     *
     * @param width The width of the target bitmap
     * @param height The height of the target bitmap
     * @param sampleFactor Sampling percentage used for the blur operation
     */
    fun allocationResource(width: Int, height: Int, sampleFactor: Int) {
        // For example, 1080x1920 at factor 10 gives "[1080,1920,10]" and a scale of 0.1.
        val newHash = "[$width,$height,$sampleFactor]"
        // A call with unchanged arguments is a no-op unless the engine was released in between.
        if (newHash != hash || !active) { //Determine whether to rebuild the resource based on the hash value
            releaseAllResources()
            this.width = width
            this.height = height
            scale = sampleFactor.toFloat() / 100f
            hash = newHash
            matrix = Matrix()
            matrix.postScale(scale, scale)
            // Each parallel task gets one resource and two spare bitmaps, so parallelCount 2
            // yields 2 resources and 4 queued bitmaps.
            for (index in 0 until parallelCount) {
                val resource = createResource()
                synchronized(RESOURCE_LOCK) { resources.add(resource) }
                asyncPreloadBitmap() //Temporary production of standby resources
                asyncPreloadBitmap() //Temporary production of standby resources
            }
            // Set only after every resource exists; earlier calls to the public methods throw.
            active = true
        }
    }

    /**
     * Release all resources
     */
    fun releaseAllResources() {
        // Cleared first so tasks still running hand their resource to giveBackResource for
        // destruction instead of re-pooling.
        active = false
        synchronized(RESOURCE_LOCK) {
            for (resource in resources) {
                resource.blurAfterOutput.destroy()
                resource.blurOutput.destroy()
                resource.blurBeforeSampleInput.destroy()
                resource.scriptIntrinsicResize?.destroy()
                resource.scriptIntrinsicBlur.destroy()
                resource.renderScript.destroy()
            }
            resources.clear()
        }
        // Only unclaimed spares are recycled; bitmaps already returned to callers are untouched.
        synchronized(PRELOAD_BITMAPS_LOCK) {
            for (bitmap in preloadBitmaps)
                bitmap.recycle()
            preloadBitmaps.clear()
        }

    }

    /**
     * Get the standby bitmap, the current operation will immediately refresh the standby resources
     */
    fun getPreloadBitmap(): Bitmap {
        if (!active)
            throw RuntimeException("resource has been released, please reassign the resource if you need to use it...")
        var preloadBitmap: Bitmap? = null
        synchronized(PRELOAD_BITMAPS_LOCK) {
            // Takes the oldest spare; when the pool is empty a bitmap is allocated synchronously
            // below instead.
            if (preloadBitmaps.isNotEmpty())
                preloadBitmap = preloadBitmaps.removeAt(0)
        }
        // Every call queues one replacement, keeping the spare count roughly steady.
        asyncPreloadBitmap()
        if (preloadBitmap == null)
            preloadBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return preloadBitmap!!
    }

    /**
     * Start an asynchronous task to perform a blur operation on the bitmap
     *
     * @param source The target bitmap that needs to be blurred must be of the same size as the allocated resources
     * @param blurRadius Blur radius
     * @param callback Blur operation results
     */
    fun blurBitmapAsync(source: Bitmap, blurRadius: Float, callback: (Bitmap) -> Unit) {
        if (!active)
            throw RuntimeException("resource has been released, please reassign the resource if you need to use it...")
        blurThreadPool.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            // A mismatched source is dropped and its callback never runs.
            if (source.width != width || source.height != height)
                Log.w(this@BlurEngine.javaClass.simpleName, "the bitmap size does not match the allocated resource size, ignore...")
            else {
                val resource = getResource()
                val startTime = System.currentTimeMillis()
                // Filling with opaque white first makes transparent source pixels come out white
                // rather than keep stale pixels.
                resource.blurBeforeSampleCanvas.drawColor(0xFFFFFFFF.toInt())
                // The matrix shrinks the source by the sample scale into the small bitmap, e.g.
                // 1080x1920 into 108x192.
                resource.blurBeforeSampleCanvas.drawBitmap(source, matrix, paint)
                resource.blurBeforeSampleInput.copyFrom(resource.blurBeforeSampleBitmap)
                resource.scriptIntrinsicBlur.setRadius(blurRadius)
                resource.scriptIntrinsicBlur.setInput(resource.blurBeforeSampleInput)
                resource.scriptIntrinsicBlur.forEach(resource.blurOutput)
                if (!ENABLE_COMPATIBILITY_MODE) {
                    resource.scriptIntrinsicResize!!.setInput(resource.blurOutput)
                    resource.scriptIntrinsicResize!!.forEach_bicubic(resource.blurAfterOutput)
                    // If the engine was released meanwhile this throws; the resource is handed
                    // back (and so destroyed) and no callback runs.
                    val outputBitmap = try {
                        getPreloadBitmap()
                    } catch (e: Exception) {
                        giveBackResource(resource)
                        return@execute
                    }
                    resource.blurAfterOutput.copyTo(outputBitmap)
                    giveBackResource(resource)
                    val useTime = System.currentTimeMillis() - startTime
                    // Warns when a frame takes longer than 24 ms.
                    if (useTime > 24)
                        Log.w(this@BlurEngine.javaClass.simpleName, "low performance!!! processing 1 frame takes:${useTime}ms")
                    handler.post { callback(outputBitmap) }
                } else { //Compatibility mode, low performance, use software scaling
                    // The blurred pixels are copied back into the sample bitmap, which then serves
                    // as the scaling source.
                    resource.blurOutput.copyTo(resource.blurBeforeSampleBitmap)
                    // When scale is under 0.42 the image is first enlarged with filtering to 42%
                    // size, e.g. 108 to 453 wide for width 1080, then stretched unfiltered to
                    // 1080; otherwise the sample bitmap is stretched once, unfiltered.
                    val blurBitmap = if (resource.blurAfterScaleWidth != width || resource.blurAfterScaleHeight != height)
                        Bitmap.createScaledBitmap(resource.blurBeforeSampleBitmap, resource.blurAfterScaleWidth, resource.blurAfterScaleHeight, true)
                    else
                        resource.blurBeforeSampleBitmap
                    val result = Bitmap.createScaledBitmap(blurBitmap, width, height, false)
                    // Given back only after the result exists, because blurBitmap may be the
                    // resource's own bitmap.
                    giveBackResource(resource)
                    val useTime = System.currentTimeMillis() - startTime
                    if (useTime > 24)
                        Log.w(this@BlurEngine.javaClass.simpleName, "low performance!!! processing 1 frame takes:${useTime}ms(compatibility mode)")
                    handler.post { callback(result) }
                }
            }
        }
    }

    private fun createResource(): Resource {
        val renderScript = RenderScript.create(context)
        // Sizes are truncated, so 1080 at scale 0.15 gives 162 and 1001 at 0.1 gives 100.
        val blurBeforeSampleBitmap = Bitmap.createBitmap((width * scale).toInt(), (height * scale).toInt(), Bitmap.Config.ARGB_8888)
        val blurBeforeSampleInput = Allocation.createFromBitmap(renderScript, blurBeforeSampleBitmap)
        // The blur writes an output of the same type and size as its input.
        val blurOutput = Allocation.createTyped(renderScript, blurBeforeSampleInput.type)
        // Full target size, the destination of the bicubic enlargement.
        val blurAfterOutput = Allocation.createFromBitmap(renderScript, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        var blurAfterScaleWidth = width
        var blurAfterScaleHeight = height
        // Sets the intermediate size used only by compatibility mode; at 0.42 or above it stays
        // the full target size.
        if (scale < 0.42f) {
            blurAfterScaleWidth = (blurAfterScaleWidth * 0.42).toInt()
            blurAfterScaleHeight = (blurAfterScaleHeight * 0.42f).toInt()
        }
        val scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        val scriptIntrinsicResize: ScriptIntrinsicResize?
        if (!ENABLE_COMPATIBILITY_MODE)
            scriptIntrinsicResize = ScriptIntrinsicResize.create(renderScript)
        else
            scriptIntrinsicResize = null
        val blurBeforeSampleCanvas = Canvas(blurBeforeSampleBitmap)
        // Stamped with the current hash so giveBackResource can tell whether it belongs to the
        // live allocation.
        return Resource(renderScript, scriptIntrinsicBlur, scriptIntrinsicResize, blurBeforeSampleBitmap, blurBeforeSampleCanvas, blurBeforeSampleInput, blurOutput, blurAfterOutput, blurAfterScaleWidth, blurAfterScaleHeight, hash)
    }

    private fun asyncPreloadBitmap() {
        createPreloadBitmapsThreadPool.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            // width and height are read when the task runs, so a bitmap queued before a
            // reallocation takes the new size.
            synchronized(PRELOAD_BITMAPS_LOCK) { preloadBitmaps.add(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) }
        }
    }

    private fun getResource(): Resource {
        var resource: Resource? = null
        // Removing the resource from the list gives the calling task sole use of it until it is
        // given back.
        synchronized(RESOURCE_LOCK) { if (resources.isNotEmpty()) resource = resources.removeAt(0) }
        if (resource == null)
            Log.w(this@BlurEngine.javaClass.simpleName, "insufficient resources have been temporarily allocated. please check if an exception is thrown...")
        // A resource built here carries the current hash, so on return it joins the pool and the
        // pool grows by one.
        return resource ?: createResource()
    }

    private fun giveBackResource(resource: Resource) {
        synchronized(RESOURCE_LOCK) {
            // Only a resource from the live allocation is pooled again; anything else has all its
            // RenderScript objects destroyed.
            if (active && resource.hash == hash)
                resources.add(resource)
            else {
                resource.blurAfterOutput.destroy()
                resource.blurOutput.destroy()
                resource.blurBeforeSampleInput.destroy()
                resource.scriptIntrinsicResize?.destroy()
                resource.scriptIntrinsicBlur.destroy()
                resource.renderScript.destroy()
            }
        }
    }

    /**
     * Thread priority is set here and each blur or preload task also raises its OS priority when
     * it starts.
     */
    private class MaxPriorityThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.priority = Thread.MAX_PRIORITY
            return thread
        }
    }

    /**
     * Everything one blur task needs, from its own RenderScript context to the small bitmap and
     * the input and output allocations.
     */
    private class Resource(
            val renderScript: RenderScript,
            val scriptIntrinsicBlur: ScriptIntrinsicBlur,
            var scriptIntrinsicResize: ScriptIntrinsicResize? = null,
            val blurBeforeSampleBitmap: Bitmap,
            val blurBeforeSampleCanvas: Canvas,
            val blurBeforeSampleInput: Allocation,
            val blurOutput: Allocation,
            val blurAfterOutput: Allocation,
            val blurAfterScaleWidth: Int, //compatibility mode
            val blurAfterScaleHeight: Int, //compatibility mode
            val hash: String
    )

}
