/*
 * Wraps a blur engine with a cache keyed by tag, so a tagged source is blurred only once while its
 * result stays cached. The constructor sizes the engine's buffers once for a fixed width, height
 * and sample factor. blurBitmapAsync then answers from the cache, or stores the engine's result
 * before passing it on. destroy releases the engine and empties the cache.
 */
package com.selrolix.realtimeblurview

import android.content.Context
import android.graphics.Bitmap
import androidx.collection.LruCache

class BlurUtil private constructor(
    context: Context,
    width: Int,
    height: Int,
    sampleFactor: Int,
    private val blurRadius: Float,
    saturation: Float,
    cacheSize: Int
) {

    private val blurEngine = BlurEngine.createEngine(context, 4, saturation)
    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        // Sizes are counted in kilobytes, so cacheSize is a kilobyte budget; even a tiny bitmap
        // counts as 1 KB.
        override fun sizeOf(key: String, value: Bitmap) = maxOf(1, value.byteCount / 1024)
    }


    companion object {
        fun newInstance(
            context: Context,
            width: Int,
            height: Int,
            sampleFactor: Int,
            blurRadius: Float,
            saturation: Float,
            cacheSize: Int
        ) = BlurUtil(context, width, height, sampleFactor, blurRadius, saturation, cacheSize)

        fun newInstance(
            context: Context,
            width: Int,
            height: Int,
            sampleFactor: Int,
            blurRadius: Float,
            saturation: Float
        ): BlurUtil {
            val maxMemory = Runtime.getRuntime().maxMemory() / 1024
            // The default budget is the maximum heap in KB divided by 1.6, about 62%; a 256 MB
            // heap gives 262144 / 1.6 = 163840 KB.
            return newInstance(context, width, height, sampleFactor, blurRadius, saturation, (maxMemory / 1.6).toInt())
        }

        fun newInstance(context: Context, width: Int, height: Int, sampleFactor: Int, blurRadius: Float, cacheSize: Int) =
            newInstance(context, width, height, sampleFactor, blurRadius, 1f, cacheSize)

        fun newInstance(context: Context, width: Int, height: Int, sampleFactor: Int, blurRadius: Float) =
            newInstance(context, width, height, sampleFactor, blurRadius, 1f)
    }


    init {
        // This runs once, so every later source is blurred with buffers sized for the
        // constructor's dimensions.
        blurEngine.allocationResource(width, height, sampleFactor)
    }


    fun blurBitmapAsync(tag: String, source: Bitmap, callback: (Bitmap) -> Unit) {
        if (hasCache(tag))
            // On a cache hit the callback runs at once on the caller's thread, and the engine is
            // not used.
            callback(cache.get(tag)!!)
        else
            blurEngine.blurBitmapAsync(source, blurRadius) {
                cache.put(tag, it)
                callback(it)
            }
    }


    fun hasCache(tag: String) = cache.get(tag) != null

    fun getCache(tag: String): Bitmap? = cache.get(tag)


    fun destroy() {
        blurEngine.releaseAllResources()
        cache.evictAll()
    }


}
