/*
 * Runs a candy-rain mini game on a transparent TextureView. A zipped CandyRain package is
 * unpacked, an optional full-screen prefix animation plays, and then candies fall while the user
 * taps them. Three single-thread executors split the work: one drives the startCandyRain sequence
 * and both render loops, one adds a candy to candyList about every 100 ms, and one handles taps
 * and count updates. They share candyList, reusableCandyList, isPreloading and candyPlusAnimation
 * under lock, and the render loop waits on lock while the list is still empty. stopCandyRain or a
 * different rain ends every loop at its next check.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import com.torvalia.qingshu.util.GuestChecker
import com.pelvonor.chat.PreferenceManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.random.Random
import org.json.JSONException
import org.json.JSONObject

/**
 * 糖果雨
 */
class CandyRainView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr) {

    /**
     * CANDY_SCALE_LIST is sampled uniformly, so the repeated 0.88, 1 and 1.12 each come up with
     * 2/8 odds, while 0.76 and 1.24 each have 1/8.
     */
    private companion object {
        /** 大小 */
        val CANDY_SCALE_LIST = arrayOf(0.76f, 0.88f, 0.88f, 1f, 1f, 1.12f, 1.12f, 1.24f)
        /** 下落公式中时间的幂 */
        const val CANDY_FALL_POWER = 2
        /** 降落持续的毫秒数 */
        const val CANDY_FALL_DURATION = 2800L
        /**
         * Milliseconds a tapped candy keeps showing clickEffect before drawCandy recycles it. It
         * is compared against Candy.t, which is reset to 0 on the tap.
         */
        const val CANDY_CLICKED_DURATION = 300
    }

    /**
     * Monitor guarding isTextureAvailable, both candy lists, isPreloading and candyPlusAnimation.
     * notifyAll on it wakes drawCandy while it waits for the first candy.
     */
    private val lock = Object()
    private var isTextureAvailable = false
    /**
     * Each pool is a single-thread executor created in onSurfaceTextureAvailable, so tasks on one
     * pool run in submission order. Until then these stay null.
     */
    private var startCandyRainThreadPool: ExecutorService? = null
    private var createCandyThreadPool: ExecutorService? = null
    private var dispatchTouchEventThreadPool: ExecutorService? = null

    /**
     * Example: at density 3, 3 * 64 + 0.5 = 192.5 truncates to 192 px, so a candy with scale 1.24
     * is drawn about 238 px wide.
     */
    private val candySize: Int  // 糖果的基础尺寸，实际尺寸还要乘以缩放
    private val drawCandySrc = Rect()
    /**
     * Fixed square destination box of side candySize. drawCandy scales the canvas by the candy's
     * scale instead of changing this rect.
     */
    private val drawCandyDsc: Rect
    // 重力加速度，根据视图高度计算，使糖果在CANDY_FALL_DURATION内落到底部
    private var g = 0.0

    /**
     * Filled by the createCandy thread, pruned by drawCandy and scanned by the tap handler, so it
     * is only touched while holding lock.
     */
    private val candyList = ArrayList<Candy>()  // 正在飞的糖果列表
    /**
     * Holds candies that fell past the bottom or finished their click effect. createCandy takes
     * from the front of this list before allocating a new Candy.
     */
    private val reusableCandyList = ArrayList<Candy>()  // 可复用的糖果列表
    /**
     * Identity of the running rain. Every loop compares its own CandyRain with this field and
     * exits once they differ, which is how stopCandyRain and a new rain end old work.
     */
    private var startCandyRain: CandyRain? = null  // 开始降落的糖果雨
    /**
     * Rain requested before a texture existed. onSurfaceTextureAvailable replays it with
     * unAvailableShowPrefix.
     */
    private var unAvailableCandyRain: CandyRain? = null
    private var unAvailableShowPrefix = false
    private var isPreloading = false  // 是否在预载糖果
    private var isClicked = false  // 是否点击了糖果
    private var candyPlusAnimation: CandyPlusAnim? = null  // 显示领取的糖果数动画
    /**
     * Invoked on the touch executor thread, not the UI thread, while lock is held.
     */
    private var onCandyClickedListener: (x: Float, y: Float) -> Unit = { _: Float, _: Float -> }

    private val candyStartHintBitmapSrc = Rect()  // 手指点我的图片
    private val candyStartHintBitmapDrawDsc = Rect()
    private var mediaPlayer: MediaPlayer? = null  // 背景音乐的播放器

    init {
        candySize = (context.resources.displayMetrics.density * 64 + 0.5f).toInt()
        drawCandyDsc = Rect(0, 0, candySize, candySize)

        // Non-opaque, so cleared pixels let the views behind show through. Each frame is cleared
        // first and then covered with a half-transparent black veil.
        isOpaque = false
        isFocusable = true
        isClickable = true
        isFocusableInTouchMode = true
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}
            // Clears the flag under lock first so every loop stops at its next check, then shuts
            // the pools down, letting running tasks finish. Returning true lets the TextureView
            // release the SurfaceTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                synchronized(lock) {
                    isTextureAvailable = false
                }
                createCandyThreadPool?.shutdown()
                startCandyRainThreadPool?.shutdown()
                dispatchTouchEventThreadPool?.shutdown()
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                synchronized(lock) {
                    isTextureAvailable = true
                }
                createCandyThreadPool?.shutdown()
                startCandyRainThreadPool?.shutdown()
                // Fresh executors are made for every new texture. startCandyRain and the tap
                // handler dereference these with !!.
                createCandyThreadPool = Executors.newSingleThreadExecutor()
                startCandyRainThreadPool = Executors.newSingleThreadExecutor()
                dispatchTouchEventThreadPool = Executors.newSingleThreadExecutor()
                // Replays a rain that arrived while no texture existed. startCandyRain now sees
                // isTextureAvailable as true and submits the work.
                if (unAvailableCandyRain != null) {
                    startCandyRain(unAvailableCandyRain!!, unAvailableShowPrefix)
                    unAvailableCandyRain = null
                }
            }
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (height != oldHeight) {
            // g is chosen so that getS(CANDY_FALL_DURATION) equals the view height. For height
            // 1400, g = 2 * 1400 / 2800² ≈ 3.57e-4 px/ms², and g / 2 * 2800² gives back 1400. It
            // is recomputed only when the height changes.
            g = 2 * (height / Math.pow(CANDY_FALL_DURATION.toDouble(), CANDY_FALL_POWER.toDouble()))
        }
    }

    /**
     * Only ACTION_UP is inspected. The coordinates are copied before the hit test is handed to the
     * touch executor, and the event still goes on to super so normal click handling runs.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val x = event.x
            val y = event.y
            dispatchTouchEventThreadPool!!.execute {
                synchronized(lock) {
                    if (!isTextureAvailable) {
                        return@execute
                    }
                    var result: Candy? = null
                    // The hit box is the candy's scaled square from its top-left (tx, ty). For
                    // example, tx 100, ty 200, scale 1.12 and size 192 cover x from 100 to about
                    // 315 and y from 200 to about 415. The first match in list order wins,
                    // including a candy that was already tapped.
                    for (candy in candyList) {
                        if (x >= candy.tx && x <= candy.tx + candySize * candy.scale) {
                            if (y >= candy.ty && y <= candy.ty + candySize * candy.scale) {
                                result = candy
                                break
                            }
                        }
                    }
                    result?.let {
                        // When PreferenceManager reports a guest, GuestChecker.checkGuest is
                        // posted to the UI thread and the candy is left untouched.
                        if (PreferenceManager.getInstance().isGuest) {
                            post { GuestChecker.checkGuest() }
                            return@execute
                        }
                        // Restarting startTime and t makes drawCandy stop moving the candy, show
                        // clickEffect from its start, and recycle the candy after
                        // CANDY_CLICKED_DURATION ms. The view-level isClicked swaps the start hint
                        // for the count animation.
                        it.isClicked = true
                        it.startTime = SystemClock.elapsedRealtime()
                        it.t = 0
                        onCandyClickedListener.invoke(x, y)
                        isClicked = true
                        lock.notifyAll()
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * 开始一个糖果雨
     * @param candyRain 糖果雨的预先配置包
     * @param showPrefix 是否显示前摇效果
     */
    fun startCandyRain(candyRain: CandyRain, showPrefix: Boolean) {
        // Without a texture the request is only stored. A later call made before the texture
        // arrives overwrites it.
        if (!isTextureAvailable) {
            unAvailableCandyRain = candyRain
            unAvailableShowPrefix = showPrefix
            return
        }
        // The same CandyRain instance that is already running is ignored. A different one replaces
        // startCandyRain, which makes the previous rain's loops exit.
        if (startCandyRain == candyRain) {
            return
        }
        startCandyRain = candyRain

        requestFocus()
        // The whole sequence runs on one thread in this order: prepare unzips and parses, the hint
        // image is centered, the prefix plays, the spawner starts, and drawCandy blocks until the
        // rain ends. Only after that are the count animation released and the surface cleared.
        startCandyRainThreadPool!!.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

            candyRain.prepare()
            candyPlusAnimation = CandyPlusAnim(this, candyRain)

            // Centering example: a 300×120 hint on a 1080×1920 view gets its top-left corner at
            // (390, 900).
            candyStartHintBitmapSrc.set(0, 0, candyRain.startHitPic.width, candyRain.startHitPic.height)
            val startX = (width - candyStartHintBitmapSrc.width()) / 2
            val startY = (height - candyStartHintBitmapSrc.height()) / 2
            candyStartHintBitmapDrawDsc.set(
                startX,
                startY,
                startX + candyStartHintBitmapSrc.width(),
                startY + candyStartHintBitmapSrc.height()
            )

            if (showPrefix) {
                drawPrefixEffect(candyRain)
            }
            // createCandy sets isPreloading synchronously before queuing its loop, so drawCandy's
            // first empty-list check waits instead of ending.
            createCandy(candyRain)
            drawCandy(candyRain)
            // Released under lock because the touch executor may be calling setReceivedCandyCount
            // on the same object.
            synchronized(lock) {
                candyPlusAnimation?.release()
                candyPlusAnimation = null
            }
            // A final clear leaves no stale frame on screen, and notifyAll wakes anything still
            // waiting on lock.
            synchronized(lock) {
                if (isTextureAvailable) {
                    lockCanvas()?.run {
                        drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        unlockCanvasAndPost(this)
                    }
                }
                lock.notifyAll()
            }
        }
    }

    /** 停止糖果雨 */
    fun stopCandyRain() {
        // Clearing both fields makes every running loop see a different rain and exit. Audio is
        // released at once on the caller's thread.
        startCandyRain = null
        unAvailableCandyRain = null
        releaseAudio()
    }

    /** 设置糖果被点击的回调 */
    fun setOnCandyClickedListener(listener: (x: Float, y: Float) -> Unit) {
        onCandyClickedListener = listener
    }

    /** 设置已领取的糖果数 */
    fun setReceivedCandyCount(count: Int, tx: Float, ty: Float): Unit? =
        dispatchTouchEventThreadPool?.execute {
            // Skipped when the texture is gone. candyPlusAnimation is null before a rain's setup
            // finishes and after it ends, so counts set outside a rain are dropped. The call
            // returns null when the pool does not exist yet.
            synchronized(lock) {
                if (!isTextureAvailable) {
                    return@execute
                }
                candyPlusAnimation?.setReceivedCandyCount(count, tx, ty)
                lock.notifyAll()
            }
        }

    private fun createCandy(candyRain: CandyRain) {
        synchronized(lock) {
            isPreloading = true
        }
        // The spawner adds one candy roughly every 100 ms until the texture goes or the rain
        // changes. With a 2800 ms fall, close to thirty candies are in flight at once.
        createCandyThreadPool!!.execute {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            synchronized(lock) {
                // Both lists are emptied at the start of each rain, so candies from a previous
                // rain are never reused.
                reusableCandyList.clear()
                candyList.clear()
            }
            var isComplete = false
            while (!isComplete) {
                val loopStart = SystemClock.elapsedRealtime()
                synchronized(lock) {
                    if (!isTextureAvailable || candyRain != startCandyRain) {
                        isComplete = true
                        return@synchronized
                    }
                    // Reuses a recycled candy when one exists. Either way, reset picks a new
                    // animation, scale and x from the current candies' positions.
                    val candy = if (reusableCandyList.isNotEmpty()) {
                        reusableCandyList.removeAt(0)
                    } else {
                        Candy()
                    }
                    candy.reset(candyList)
                    candyList.add(candy)
                    lock.notifyAll()
                }
                if (isComplete) {
                    break
                }
                // Subtracts the work time so spawns keep a 100 ms cadence. If a step took longer
                // than 100 ms, the next spawn happens at once.
                val timeToSleep = 100 - (SystemClock.elapsedRealtime() - loopStart)
                if (timeToSleep > 0) {
                    try {
                        SystemClock.sleep(timeToSleep)
                    } catch (ignore: Throwable) {
                    }
                }
            }

            // Cleared only after the loop ends. Once this is false, drawCandy treats an empty list
            // as the end of the rain.
            synchronized(lock) {
                isPreloading = false
                lock.notifyAll()
            }
        }
    }

    private fun drawPrefixEffect(candyRain: CandyRain) {
        playAudio(candyRain.prefixAudio)
        val prefixEffect = candyRain.prefixEffect
        val startTime = SystemClock.elapsedRealtime()
        // Prefix frames are read as 540×1080 regions and stretched to the full width at the same
        // 1:2 ratio. On a 1080 px wide view, dsc is 1080×2160, and anything below the view is cut
        // off.
        val src = Rect(0, 0, 540, 1080)
        val dsc = Rect(0, 0, width, (width / 540f * 1080f).toInt())
        while (true) {
            val loopStart = SystemClock.elapsedRealtime()
            var shouldBreak = false
            var bitmap: Bitmap? = null
            synchronized(lock) {
                if (!isTextureAvailable || candyRain != startCandyRain) {
                    shouldBreak = true
                    return@synchronized
                }
                // Stops once the elapsed time passes prefixEffect.duration, so the prefix plays a
                // single cycle.
                val t = (SystemClock.elapsedRealtime() - startTime).toInt()
                if (t > prefixEffect.duration) {
                    shouldBreak = true
                    return@synchronized
                }
                bitmap = prefixEffect.getFrameOfT(t)
            }
            if (shouldBreak) {
                break
            }
            // lockCanvas can return null, in which case the frame is skipped but timing continues.
            lockCanvas()?.run {
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                drawARGB(0x7F, 0x00, 0x00, 0x00)
                drawBitmap(bitmap!!, src, dsc, null)
                unlockCanvasAndPost(this)
            }
            // 1000 / 60 is integer division giving 16, so frames aim for about 62 per second,
            // minus the time spent drawing.
            val timeToSleep = 1000 / 60 - (SystemClock.elapsedRealtime() - loopStart)
            if (timeToSleep > 0) {
                try {
                    SystemClock.sleep(timeToSleep)
                } catch (ignore: Throwable) {
                }
            }
        }
        // Stops the prefix music before drawCandy starts contentAudio.
        releaseAudio()
    }

    private fun drawCandy(candyRain: CandyRain) {
        playAudio(candyRain.contentAudio)
        // The start hint shows again at the start of each rain, until the first accepted tap.
        isClicked = false
        val clickEffect = candyRain.clickEffect
        val startHitPic = candyRain.startHitPic
        val drawList = mutableListOf<Candy>()
        var isComplete = false
        while (!isComplete) {
            val loopStart = SystemClock.elapsedRealtime()
            var isWaited = false
            synchronized(lock) {
                // The loop ends when the texture is lost, the rain is replaced, or the list is
                // empty with nothing preloading. An empty list while isPreloading only waits on
                // lock. createCandy's notifyAll after the first add wakes it, and that iteration
                // is skipped without drawing.
                if (!isTextureAvailable || candyRain != startCandyRain || candyList.isEmpty()) {
                    // 糖果还在预载时，等待新的糖果
                    if (candyList.isEmpty() && isPreloading) {
                        try {
                            lock.wait()
                            isWaited = true
                        } catch (ignore: Throwable) {
                            isComplete = true
                        }
                    } else {
                        isComplete = true
                    }
                    return@synchronized
                }
                drawList.clear()
                val it = candyList.iterator()
                while (it.hasNext()) {
                    val candy = it.next()
                    // A fresh candy gets its startTime on the first pass that sees it, so the
                    // random t set by reset is replaced by 0 here.
                    if (candy.startTime == 0L) {
                        candy.startTime = SystemClock.elapsedRealtime()
                    }
                    // With ty = getS(t) - candySize, a candy sits fully above the view at t 0, and
                    // its top reaches height - candySize at 2800 ms. A tapped candy keeps its last
                    // ty.
                    candy.t = (SystemClock.elapsedRealtime() - candy.startTime).toInt()
                    if (!candy.isClicked) {
                        // s' = 1/2*g*t*t*power
                        // t = duration ... s' = 1/2*g*duration*duration*power  = h
                        // g = 2(h/(duration^power)) = 2(height/(duration^power))
                        candy.ty = getS(candy.t) - candySize
                    }
                    // Recycling happens under lock in the same pass, so the tap handler never
                    // finds a candy that has moved to reusableCandyList.
                    if (candy.ty >= height || (candy.isClicked && candy.t > CANDY_CLICKED_DURATION)) {  // 超出屏幕或点击效果结束，就要回收
                        reusableCandyList.add(candy)
                        it.remove()
                    } else {   // 没有超出屏幕，可以绘制。
                        drawList.add(candy)
                    }
                }
                lock.notifyAll()
            }
            if (isComplete) {
                break
            }
            if (isWaited) {
                continue
            }
            // Drawing walks drawList, which was filled under lock, so the canvas work runs without
            // holding lock.
            lockCanvas()?.run {
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                drawARGB(0x7F, 0x00, 0x00, 0x00)
                if (drawList.isNotEmpty()) {
                    for (candy in drawList) {
                        // Skips candies that are still entirely above the top edge.
                        if (candy.ty > -candySize) {
                            save()
                            // Translating and then scaling places the candySize box at (tx, ty)
                            // with side candySize * scale, matching the hit box.
                            translate(candy.tx, candy.ty)
                            scale(candy.scale, candy.scale)
                            // The bitmap is stretched into drawCandyDsc whatever its own pixel
                            // size.
                            val bitmap = if (candy.isClicked) clickEffect.getFrameOfT(candy.t) else candy.animation.getFrameOfT(candy.t)
                            drawCandySrc.set(0, 0, bitmap.width, bitmap.height)
                            drawBitmap(bitmap, drawCandySrc, drawCandyDsc, null)
                            restore()
                        }
                    }
                }
                // Until a tap is accepted, the centered hint image is drawn. After that the count
                // animation is drawn, and it shows nothing once 1600 ms have passed since its last
                // update.
                if (!isClicked) {
                    drawBitmap(startHitPic, candyStartHintBitmapSrc, candyStartHintBitmapDrawDsc, null)
                } else {
                    candyPlusAnimation!!.draw(this)
                }
                unlockCanvasAndPost(this)
            }

            val timeToSleep = 1000 / 60 - (SystemClock.elapsedRealtime() - loopStart)
            if (timeToSleep > 0) {
                try {
                    SystemClock.sleep(timeToSleep)
                } catch (ignore: Throwable) {
                }
            }
        }
        releaseAudio()
    }

    /** 得到在某个时间的下降距离 */
    private fun getS(t: Int): Float {
        // Squares t directly; CANDY_FALL_POWER is used only when computing g. Example: with g from
        // height 1400, t of 1400 ms gives 350 px.
        return (g / 2 * t * t).toFloat()
    }

    /** 播放背景音乐 */
    private fun playAudio(audioPath: String) {
        // Any earlier player is released first, so only one track plays. The track loops until
        // releaseAudio, and any failure during setup leaves mediaPlayer null and the rain silent.
        releaseAudio()
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(context, Uri.fromFile(File(audioPath)))
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
        } catch (ignore: Throwable) {
            try {
                mediaPlayer!!.release()
            } catch (ignore: Throwable) {
            }
            mediaPlayer = null
        }
    }

    /** 释放音频资源 */
    private fun releaseAudio() {
        // stop and release are guarded separately, so a failing stop still lets release run.
        try {
            mediaPlayer?.stop()
        } catch (ignore: Throwable) {
        }
        try {
            mediaPlayer?.release()
        } catch (ignore: Throwable) {
        }
        mediaPlayer = null
    }

    /** 糖果雨的配置包 */
    class CandyRain(private val context: Context, private val path: String) {

        /** 临时目录，在sdcard上 */
        private val tempDir = File(context.externalCacheDir, "candy_rain")

        // ---------- 配置信息 -------------
        /** 前摇效果，雨下来之前的能量汇集 ---- 动画展示 */
        lateinit var prefixEffect: CandyAnimation
            private set
        /** 前摇效果，雨下来之前的能量汇集 ---- 音乐 */
        lateinit var prefixAudio: String
            private set
        /** 正文界面的元素效果，下降的糖果 -------------- 动画展示 */
        val elementEffect = ArrayList<CandyAnimation>()
        /** 正文配置，背景音乐 */
        lateinit var contentAudio: String
            private set
        /** 糖果被点击之后的爆裂效果 ----------- 动画展示 */
        lateinit var clickEffect: CandyAnimation
            private set
        /** 糖果被点击之后的爆裂效果 ----------- 音效 */
        val clickAudio = ArrayList<String>()
        /** 开始时提示点击的静态图 -------------- 图片 */
        lateinit var startHitPic: Bitmap
            private set
        // eof 配置信息

        /** 需要把糖果雨zip包中的文件全部都解压出来 */
        fun prepare() {
            // Every zip entry is unpacked into tempDir. After that, config, a JSON object, names
            // the other files relative to tempDir.
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            val zipFile = ZipFile(path)
            // The trailing separator makes the prefix test reject a sibling directory whose name
            // merely starts with the same text.
            val tempDirPath = tempDir.canonicalPath + File.separator
            zipFile.entries().iterator().forEach { zipEntry ->
                val name = zipEntry.name
                val outputFile = File(tempDir, name)
                // 跳过指向临时目录之外的条目
                if (!outputFile.canonicalPath.startsWith(tempDirPath)) {
                    return@forEach
                }
                extractResFromZipFile(zipFile, name, outputFile)
            }
            zipFile.close()
            // 读取 config
            val configFile = File(tempDir, "config")
            // The config is read whole into memory in 80 KB chunks and decoded as UTF-8 before
            // parsing.
            val fis = FileInputStream(configFile)
            val buff = ByteArray(1024 * 80)
            val baos = ByteArrayOutputStream()
            while (true) {
                val readLen = fis.read(buff)
                if (readLen == -1) {
                    break
                } else {
                    baos.write(buff, 0, readLen)
                }
            }
            val config = JSONObject(baos.toString("UTF-8"))
            baos.close()
            fis.close()
            // 前摇效果
            prefixEffect = CandyAnimation(context, File(tempDir, config.optString("prefix_effect", "")).absolutePath)
            prefixAudio = File(tempDir, config.optString("prefix_audio", "")).absolutePath
            // 开始的时候点我的提示图片
            File(tempDir, config.optString("start_hint_pic", "")).run {
                // If decodeStream returns null for an unreadable image, the !! throws and aborts
                // prepare.
                val fins = FileInputStream(this)
                startHitPic = BitmapFactory.decodeStream(fins)!!
                fins.close()
            }
            // 元素特效
            elementEffect.clear()
            // element_effect and click_audio must be present, because optJSONArray gives null for
            // a missing key and !! then throws. Each element_effect entry is itself a zip opened
            // by CandyAnimation, and Candy needs at least one of them.
            config.optJSONArray("element_effect")!!.run {
                for (idx in 0 until length()) {
                    val path = File(tempDir, optString(idx)).absolutePath
                    val animation = CandyAnimation(context, path)
                    elementEffect.add(animation)
                }
            }
            // 背景音乐
            contentAudio = File(tempDir, config.optString("content_audio", "")).absolutePath
            // 点击后的特效
            clickEffect = CandyAnimation(context, File(tempDir, config.optString("click_effect", "")).absolutePath)
            // 点击后的音乐
            clickAudio.clear()
            config.optJSONArray("click_audio")!!.run {
                for (idx in 0 until length()) {
                    val path = File(tempDir, optString(idx)).absolutePath
                    clickAudio.add(path)
                }
            }
        }

        /** 把zip包中的某个条目解压到输出文件 */
        private fun extractResFromZipFile(zipFile: ZipFile, resName: String, outputFile: File) {
            // Streams the entry in 80 KB chunks. An existing file at that path is overwritten.
            val inStream = zipFile.getInputStream(zipFile.getEntry(resName))
            val outStream = FileOutputStream(outputFile)
            val buff = ByteArray(1024 * 80)
            while (true) {
                val readLen = inStream.read(buff)
                if (readLen == -1) {
                    break
                } else {
                    outStream.write(buff, 0, readLen)
                }
            }
            outStream.flush()
            outStream.close()
            inStream.close()
        }
    }

    /** 糖果雨中的一个动画特效 */
    class CandyAnimation @Throws(IOException::class, JSONException::class) constructor(context: Context, path: String) {
        /** 动画 */
        private val animationDrawable = AnimationDrawable()
        /**
         * frameCount and duration are fixed once the constructor finishes, and getFrameOfT relies
         * on both.
         */
        private var frameCount = 0
        /** 总时间长度 （毫秒）*/
        var duration = 0
            private set

        init {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inSampleSize = 1
            // Every frame is decoded fully at ARGB_8888 and kept in the AnimationDrawable for as
            // long as the animation exists.
            options.inPurgeable = true
            options.inInputShareable = true
            options.inMutable = true
            // The path is a zip holding animation.json. Its frame_list lists objects, each with a
            // drawable entry name and a duration in ms.
            val zipFile = ZipFile(path)
            val inStream = zipFile.getInputStream(zipFile.getEntry("animation.json"))
            val buff = ByteArray(1024 * 80)
            val baos = ByteArrayOutputStream()
            while (true) {
                val readLen = inStream.read(buff)
                if (readLen == -1) {
                    // Parsing starts only after the read returns -1, so the JSON is complete
                    // before any frame is loaded.
                    val animationConfig = JSONObject(baos.toString("UTF-8"))
                    baos.close()
                    // 解析
                    val frameList = animationConfig.optJSONArray("frame_list")!!
                    var totalDuration = 0
                    var resources = context.resources
                    for (idx in 0 until frameList.length()) {
                        val frame = frameList.optJSONObject(idx)
                        val inStream = zipFile.getInputStream(zipFile.getEntry(frame.optString("drawable", "")))
                        val bitmap = BitmapFactory.decodeStream(inStream, null, options)
                        inStream.close()
                        val duration = frame.optInt("duration", 0)
                        animationDrawable.addFrame(BitmapDrawable(resources, bitmap), duration)
                        totalDuration += duration
                    }
                    zipFile.close()
                    // duration is the sum of the frame durations; for example, frames of 100, 100
                    // and 120 ms give 320.
                    frameCount = animationDrawable.numberOfFrames
                    duration = totalDuration
                    break
                } else {
                    baos.write(buff, 0, readLen)
                }
            }
        }

        /** 根据时间取第几帧 */
        fun getFrameOfT(t: Int): Bitmap {
            // t wraps by duration so the animation loops, and a negative remainder maps to 0.
            val tt = if (t % duration < 0) 0 else t % duration
            var ft = 0
            var idx = 0
            // Walks the cumulative durations until they reach tt. With three 100 ms frames, t 0
            // gives index 0, t 150 stops with ft 200 at index 2, and t 350 wraps to 50 and gives
            // index 1.
            while (idx < frameCount && ft < tt) {
                ft += animationDrawable.getDuration(idx)
                idx++
            }
            // Clamped to the last frame in case the walk runs past the end.
            val index = if (idx >= frameCount) frameCount - 1 else idx
            return (animationDrawable.getFrame(index) as BitmapDrawable).bitmap!!
        }
    }

    /** 动画的糖果 */
    private inner class Candy {

        /**
         * As an inner class it reads startCandyRain, width and candySize from the enclosing view,
         * so it can only be built while a rain is set.
         */
        var animation: CandyAnimation  // 糖果的动画
        /** 开始时间 */
        var startTime = 0L
        /** 开始时，t也就是时间 */
        var t = 0
        /** 大小的缩放 */
        var scale = 0f
        /** x坐标 */
        var tx = 0f
        /** y坐标 */
        var ty = 0f
        /** 是否点击了这个糖果 */
        var isClicked = false

        init {
            // These are placeholder values, since createCandy calls reset right after constructing
            // a Candy.
            animation = startCandyRain!!.elementEffect[0]
            scale = 1f
        }

        /** 重置，复用时用的 */
        fun reset(candyList: MutableList<Candy>) {
            // 随机动画
            animation = startCandyRain!!.elementEffect[Random.nextInt(startCandyRain!!.elementEffect.size)]
            startTime = 0
            t = Random.nextInt(300)
            // 根据概率随机大小缩放
            scale = CANDY_SCALE_LIST[Random.nextInt(CANDY_SCALE_LIST.size)]
            // 计算随机的x
            tx = randomTx(candyList, scale)
            // ty starts at 0, but drawCandy overwrites it with getS(t) - candySize on the first
            // frame.
            ty = 0f
            isClicked = false
        }

        /**
         * Scratch list reused across calls.
         */
        private val sortTxList = mutableListOf<Float>()
        /** 尽量能够看到所有的糖果，让每个糖果不至于重合，所以按照这种算法来 */
        private fun randomTx(candyList: MutableList<Candy>, scale: Float): Float {
            // Places the new candy in the widest horizontal gap between existing left edges. This
            // includes the gap from 0 to the smallest tx and the gap from the largest tx to width
            // minus the scaled size. Example: width 1080, scaled size 192 and tx values 100, 500,
            // 600 give gaps 100, 400 and 100, plus 288 on the right, so tx = 100 + random in [0,
            // 400).
            sortTxList.clear()
            val list = ArrayList<Float>()
            candyList.forEach { candy ->
                list.add(candy.tx)
            }
            sortTxList.addAll(list)
            val scaledCandySize = (candySize * scale).toInt()
            // With no other candies, the first one may land anywhere from 0 up to width -
            // scaledCandySize, exclusive.
            if (sortTxList.isEmpty()) {
                tx = Random.nextInt(width - scaledCandySize).toFloat()
            } else {
                sortTxList.sort()
                var x1 = 0f
                var x2 = sortTxList[0]
                for (idx in 0 until sortTxList.size - 1) {
                    if (sortTxList[idx + 1] - sortTxList[idx] > x2 - x1) {
                        x1 = sortTxList[idx]
                        x2 = sortTxList[idx + 1]
                    }
                }
                if (width - scaledCandySize - sortTxList.last() > x2 - x1) {
                    x1 = sortTxList.last()
                    x2 = width.toFloat() - scaledCandySize
                }
                // Also writes this.tx, which reset then sets to the same value.
                tx = x1 + Random.nextInt((x2 - x1).toInt())
            }
            return tx
        }
    }

    /** 动画的一个计数器，显示领取了多少个糖果 */
    private class CandyPlusAnim(private val candyRainView: CandyRainView, candyRain: CandyRain) {
        /**
         * Keeps a reusable count bitmap and a fixed 手慢了哦! bitmap. setReceivedCandyCount repaints
         * or swaps them and restarts the timer, and draw shows the chosen one near the tap for
         * 1600 ms.
         */
        private val context = candyRainView.context
        /** +100的动画，就是每次点击，都要有效果，这个是所用的画笔 */
        private val paint = Paint()
        /** 一些静态配置 */
        private val candyHintSize = context.resources.displayMetrics.density * 36f  // 糖果文字字体大小
        private val candyCountSize = context.resources.displayMetrics.density * 48f  // 糖果数字大小
        /** 形容词文字的描边画笔宽度 */
        private val adjStrokeWidth = context.resources.displayMetrics.density * 8f
        /** 糖果提示 */
        private val candyHint = "糖果"

        /** 动画开始的时间 */
        private var startTime = 0L
        /** 动画展示的x和y坐标 */
        private var tx = 0f
        private var ty = 0f

        /** 动画展示的缓存图片src和目标位置dsc */
        private val src = Rect()
        private val dsc = Rect()
        /** 音频 */
        private val soundMap = mutableListOf<Int>()
        /**
         * Up to 6 click sounds can overlap. One sample is loaded per clickAudio path, in list
         * order.
         */
        private val soundPool = SoundPool(6, AudioManager.STREAM_MUSIC, 0)
        /** 实际上用以显示的糖果数位图 */
        private var drawBitmap: Bitmap
        private val bitmap: Bitmap
        private val canvas: Canvas
        /** 意向进行点击，但是没有点上的图片，用来弹出提示语 手慢了哦! */
        private val noCandyBitmap: Bitmap
        /** 已经领取的糖果数 */
        private var candyCount = 0

        init {
            paint.typeface = Typeface.createFromAsset(context.assets, "qingshufont.ttf")
            paint.isAntiAlias = true
            paint.textAlign = Paint.Align.LEFT
            candyRain.clickAudio.forEach { soundPath ->
                soundMap.add(soundPool.load(soundPath, 1))
            }
            // Setting the count to 9999 makes getAdj return the text for counts of 100 or more, so
            // the bitmap is sized for that case. The count is back to 0 before any real value
            // arrives.
            candyCount = 9999
            val showWord = getAdj()
            candyCount = 0
            val wordCandy = measureTextWidth(candyHint, candyHintSize, 0f) + measureTextWidth("x9999", candyCountSize, 0f)
            // The width fits both the hint plus x9999 line with a quarter-size margin and the
            // stroked adjective. The height is two count-font lines, for example 288 px at density
            // 3.
            val size = max(wordCandy + candyCountSize / 4, measureTextWidth(showWord, candyCountSize, adjStrokeWidth))
            bitmap = Bitmap.createBitmap(size.toInt(), (candyCountSize * 2).toInt(), Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            src.set(0, 0, bitmap.width, bitmap.height)

            // Made the same size as bitmap, so draw can use the shared src rect for either one.
            noCandyBitmap = Bitmap.createBitmap(size.toInt(), (candyCountSize * 2).toInt(), Bitmap.Config.ARGB_8888)
            val noCandyCanvas = Canvas(noCandyBitmap)
            val noWord = "手慢了哦!"
            paint.textSize = candyCountSize
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            // The baseline sits at the bottom edge and the text is centered horizontally.
            noCandyCanvas.drawText(noWord, (noCandyBitmap.width - measureTextWidth(noWord, candyCountSize, 0f)) / 2, candyCountSize * 2, paint)
            drawBitmap = noCandyBitmap
        }

        /**
         * 设置已经领取了的糖果数
         * @param count 真实值
         * @param tx 文字显示的x坐标
         * @param ty 文字显示的y坐标
         */
        fun setReceivedCandyCount(count: Int, tx: Float, ty: Float) {
            // Only an increase counts as a hit. For example, going from 10 to 12 gives addCount 2,
            // which picks 大抢特抢 and the second sound. Zero or a decrease shows noCandyBitmap
            // instead.
            val addCount = count - candyCount
            candyCount = count
            this.tx = tx
            this.ty = ty
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (addCount > 0) {
                val num = "x$candyCount"
                val showWord = getAdj()
                val width1 = measureTextWidth(candyHint, candyHintSize, 0f) + measureTextWidth(num, candyCountSize, 0f)
                val width2 = measureTextWidth(showWord, candyCountSize, adjStrokeWidth)
                // 糖果提示和数字
                paint.strokeWidth = 0f
                paint.style = Paint.Style.FILL
                paint.color = 0xFFFFF800.toInt()
                paint.textSize = candyHintSize
                // The first row centers the hint and the number as a pair, and the number starts
                // candyHintSize * 2 to the right of the hint.
                var x = (bitmap.width - (width1 + candyCountSize / 4)) / 2
                val y = candyCountSize * 2
                canvas.drawText(candyHint, x, (candyCountSize - candyHintSize) / 2 + candyHintSize, paint)
                x += candyHintSize * 2
                paint.textSize = candyCountSize
                canvas.drawText(num, x, candyCountSize, paint)
                // 文字描边
                x = (bitmap.width - width2) / 2
                paint.strokeWidth = adjStrokeWidth
                paint.style = Paint.Style.STROKE
                paint.color = 0xFFFF2C55.toInt()
                canvas.drawText(showWord, x, y, paint)
                // 文字填充
                paint.color = Color.WHITE
                paint.strokeWidth = 0f
                paint.style = Paint.Style.FILL
                canvas.drawText(showWord, x, y, paint)
                drawBitmap = bitmap
                // The sound index is addCount - 1, capped at the last sample. With 3 sounds, gains
                // of 1, 2, 3 and 5 use indexes 0, 1, 2 and 2.
                soundPool.play(soundMap[if (addCount < soundMap.size) (addCount - 1) else (soundMap.size - 1)], 1.0f, 1.0f, 0, 0, 1.0f)
            } else {
                drawBitmap = noCandyBitmap
            }
            // Restarting the timer replays the pop-in and keeps the overlay visible for another
            // 1600 ms.
            this.startTime = SystemClock.elapsedRealtime()
        }

        /** 释放音效资源 */
        fun release() {
            soundPool.release()
        }

        /** 测量文字宽度 */
        private fun measureTextWidth(text: String, textSize: Float, strokeWidth: Float): Float {
            // Shares paint with the drawing code, so it overwrites strokeWidth, style and
            // textSize. Callers set these again before drawing.
            paint.strokeWidth = strokeWidth
            paint.style = if (strokeWidth > 0) Paint.Style.STROKE else Paint.Style.FILL
            paint.textSize = textSize
            return paint.measureText(text)
        }

        /** 根据当前的糖果数，获取不一样的形容词 */
        private fun getAdj(): String {
            // Thresholds are checked from the highest down, so a count of 100 or more always gets
            // the first text.
            return when {
                candyCount >= 100 -> "超神!!!"
                candyCount >= 50 -> "暴走模式!"
                candyCount >= 20 -> "疯狂收割"
                candyCount >= 10 -> "大抢特抢"
                candyCount >= 5 -> "单身手速"
                else -> "旗开得胜"
            }
        }

        /** 绘制逻辑 */
        fun draw(canvas: Canvas) {
            val width = candyRainView.width
            // Hidden once 1600 ms have passed since the last update. It is also hidden before any
            // update, because startTime is still 0 then.
            if (SystemClock.elapsedRealtime() - startTime >= 1600) {
                return
            }
            // Pop-in: the size grows from 92% to 100% over the first 80 ms; for example, 40 ms
            // gives 0.96.
            val percent = if (SystemClock.elapsedRealtime() - startTime >= 80) 1f else (SystemClock.elapsedRealtime() - startTime) / 80f * 0.08f + 0.92f
            val fWidth = src.width() * percent
            val fHeight = src.height() * percent
            var maxTx = tx - fWidth / 2
            // The box is centered on tx and clamped inside the view width. Its top sits 1.4 box
            // heights above ty, clamped at 0.
            maxTx = if (maxTx < 0) 0f else if (maxTx + fWidth > width) width - fWidth else maxTx
            var maxTy = ty - fHeight * 1.4f
            maxTy = if (maxTy < 0) 0f else maxTy
            dsc.set(maxTx.toInt(), maxTy.toInt(), (maxTx + fWidth).toInt(), (maxTy + fHeight).toInt())
            canvas.drawBitmap(drawBitmap, src, dsc, null)
        }
    }
}
