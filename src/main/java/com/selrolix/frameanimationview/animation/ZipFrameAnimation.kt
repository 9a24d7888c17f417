package com.selrolix.frameanimationview.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import java.util.ArrayDeque
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import com.selrolix.frameanimationview.FrameAnimation

/**
 * Frames read from a zip file of images: every image entry is one frame, played in name order
 * (digit runs compared by value, so "frame_2" comes before "frame_10") at [frameRate] frames per
 * second, once, without sound. Each frame is decoded with BitmapFactory when the view asks for it;
 * bitmaps the view has finished with are decoded into again.
 */
class ZipFrameAnimation @JvmOverloads constructor(
        @Suppress("UNUSED_PARAMETER") context: Context,
        private val zipPath: String,
        private val frameRate: Int = DEFAULT_FRAME_RATE
) : FrameAnimation {

    private var zipFile: ZipFile? = null
    private val entries = ArrayList<ZipEntry>()

    /** Bitmaps handed back by the view, reused by the next decodes. Guarded by itself. */
    private val reusable = ArrayDeque<Bitmap>()

    @Volatile
    private var recycled = false

    override fun prepare() {
        closeZip()
        recycled = false
        val zip = ZipFile(zipPath)
        zipFile = zip
        entries.clear()
        val all = zip.entries()
        while (all.hasMoreElements()) {
            val entry = all.nextElement()
            if (!entry.isDirectory && isImage(entry.name)) {
                entries.add(entry)
            }
        }
        entries.sortWith(Comparator { a, b -> compareNames(a.name, b.name) })
    }

    override fun getFrameCount(): Int {
        return entries.size
    }

    override fun getFrameDuration(position: Int): Int {
        return 1000 / Math.max(1, frameRate)
    }

    override fun getFrame(position: Int): Bitmap {
        val zip = zipFile ?: throw IllegalStateException("prepare() has not been called")
        val entry = entries[position]
        val reuse = synchronized(reusable) { reusable.pollFirst() }
        var bitmap: Bitmap? = null
        if (reuse != null) {
            bitmap = try {
                decode(zip, entry, reuse)
            } catch (e: IllegalArgumentException) {
                // The frame does not fit into the reused bitmap.
                null
            }
            if (bitmap == null) {
                reuse.recycle()
            }
        }
        if (bitmap == null) {
            bitmap = decode(zip, entry, null)
        }
        return bitmap ?: throw IOException("Cannot decode frame ${entry.name} of $zipPath")
    }

    override fun onFrameDrew(position: Int, frame: Bitmap) {
        if (frame.isRecycled) {
            return
        }
        if (recycled || !frame.isMutable) {
            frame.recycle()
            return
        }
        synchronized(reusable) {
            if (!recycled && reusable.size < MAX_REUSABLE) {
                reusable.addLast(frame)
                return
            }
        }
        frame.recycle()
    }

    override fun getRepeatCount(): Int {
        return 0
    }

    override fun getRepeatMode(): FrameAnimation.RepeatMode {
        return FrameAnimation.RepeatMode.RESTART
    }

    override fun getAudioUri(): Uri? {
        return null
    }

    override fun recycle() {
        recycled = true
        closeZip()
        entries.clear()
        synchronized(reusable) {
            while (reusable.isNotEmpty()) {
                reusable.pollFirst()?.recycle()
            }
        }
    }

    private fun decode(zip: ZipFile, entry: ZipEntry, inBitmap: Bitmap?): Bitmap? {
        val options = BitmapFactory.Options()
        options.inMutable = true
        options.inBitmap = inBitmap
        zip.getInputStream(entry).use { input ->
            return BitmapFactory.decodeStream(input, null, options)
        }
    }

    private fun closeZip() {
        val zip = zipFile ?: return
        zipFile = null
        try {
            zip.close()
        } catch (e: IOException) {
            // Nothing more to release.
        }
    }

    private companion object {
        const val DEFAULT_FRAME_RATE = 25
        const val MAX_REUSABLE = 3
        val IMAGE_EXTENSIONS = arrayOf(".png", ".jpg", ".jpeg", ".webp", ".bmp", ".gif")

        /**
         * Image files only; hidden files such as macOS "._" resource forks are skipped.
         */
        fun isImage(name: String): Boolean {
            val baseName = name.substringAfterLast('/')
            if (baseName.startsWith(".") || name.startsWith("__MACOSX/")) {
                return false
            }
            val lower = baseName.lowercase()
            return IMAGE_EXTENSIONS.any { lower.endsWith(it) }
        }

        /**
         * Name order where runs of digits compare by their value.
         */
        fun compareNames(a: String, b: String): Int {
            var i = 0
            var j = 0
            while (i < a.length && j < b.length) {
                val ca = a[i]
                val cb = b[j]
                if (ca.isDigit() && cb.isDigit()) {
                    val startA = i
                    val startB = j
                    while (i < a.length && a[i].isDigit()) i++
                    while (j < b.length && b[j].isDigit()) j++
                    val numberA = a.substring(startA, i).trimStart('0')
                    val numberB = b.substring(startB, j).trimStart('0')
                    if (numberA.length != numberB.length) {
                        return numberA.length - numberB.length
                    }
                    val cmp = numberA.compareTo(numberB)
                    if (cmp != 0) {
                        return cmp
                    }
                } else {
                    if (ca != cb) {
                        return ca - cb
                    }
                    i++
                    j++
                }
            }
            val rest = (a.length - i) - (b.length - j)
            return if (rest != 0) rest else a.compareTo(b)
        }
    }
}
