package com.selrolix.frameanimationview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.View

/**
 * Plays a [FrameAnimation]: frames are prepared and decoded on a playback thread, one frame ahead,
 * and shown on the main thread at the durations the animation gives. Each frame is scaled to fit
 * the view's content area, keeping its aspect ratio, and centred.
 *
 * The public methods may be called from any thread; listener callbacks always run on the main
 * thread.
 */
class FrameAnimationView : View {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val drawRect = RectF()

    private var listener: AnimationListener? = null

    /**
     * Whether the last frame is cleared when playback ends or is stopped. With false it stays on
     * screen until the next animation replaces it.
     */
    private var cleanCanvas = true

    /** The playback in progress, null when idle. Main thread only. */
    private var player: Player? = null

    /** The frame on screen and the animation it came from. Main thread only. */
    private var frame: Bitmap? = null
    private var frameOwner: FrameAnimation? = null
    private var framePosition = -1

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAnimationListener(listener: AnimationListener?) {
        this.listener = listener
    }

    fun setCleanCanvas(cleanCanvas: Boolean) {
        this.cleanCanvas = cleanCanvas
    }

    /**
     * Starts playing [animation] from its first frame. An animation already playing is replaced
     * without a cancel callback; its last frame stays until the new one shows its first.
     */
    fun startAnimation(animation: FrameAnimation) {
        if (Looper.myLooper() !== Looper.getMainLooper()) {
            mainHandler.post { startAnimation(animation) }
            return
        }
        player?.let {
            player = null
            it.stop()
        }
        val newPlayer = Player(animation)
        player = newPlayer
        newPlayer.start()
    }

    /**
     * Stops the animation in progress, reporting [AnimationListener.onAnimationCancel], and clears
     * the frame on screen when clean canvas is on. Does nothing to the listener when idle.
     */
    fun stopAnimation() {
        if (Looper.myLooper() !== Looper.getMainLooper()) {
            mainHandler.post { stopAnimation() }
            return
        }
        val stopped = player
        player = null
        stopped?.stop()
        if (cleanCanvas) {
            clearFrame()
        }
        if (stopped != null) {
            listener?.onAnimationCancel(stopped.animation)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The view is going away: release the playback thread, the sound and the frame without
        // reporting to the listener.
        player?.let {
            player = null
            it.stop()
        }
        clearFrame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = frame ?: return
        if (bitmap.isRecycled) {
            return
        }
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        if (contentWidth <= 0f || contentHeight <= 0f || bitmap.width <= 0 || bitmap.height <= 0) {
            return
        }
        val scale = Math.min(contentWidth / bitmap.width, contentHeight / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val left = paddingLeft + (contentWidth - drawWidth) / 2f
        val top = paddingTop + (contentHeight - drawHeight) / 2f
        drawRect.set(left, top, left + drawWidth, top + drawHeight)
        canvas.drawBitmap(bitmap, null, drawRect, paint)
    }

    // ---------------------------------------------------------------- main-thread frame handling

    private fun showFrame(source: Player, position: Int, bitmap: Bitmap) {
        if (player !== source) {
            // Decoded after the playback was stopped: hand it straight back.
            source.animation.onFrameDrew(position, bitmap)
            return
        }
        val oldFrame = frame
        val oldOwner = frameOwner
        val oldPosition = framePosition
        frame = bitmap
        frameOwner = source.animation
        framePosition = position
        invalidate()
        if (oldFrame != null && oldFrame !== bitmap) {
            oldOwner?.onFrameDrew(oldPosition, oldFrame)
        }
    }

    private fun clearFrame() {
        val oldFrame = frame ?: return
        val oldOwner = frameOwner
        val oldPosition = framePosition
        frame = null
        frameOwner = null
        framePosition = -1
        invalidate()
        oldOwner?.onFrameDrew(oldPosition, oldFrame)
    }

    private fun onPlayerStarted(source: Player) {
        if (player !== source) {
            return
        }
        source.startAudio()
        listener?.onAnimationStart(source.animation)
    }

    private fun onPlayerRepeated(source: Player, repeatCount: Int) {
        if (player !== source) {
            return
        }
        source.restartAudio()
        listener?.onAnimationRepeat(source.animation, repeatCount)
    }

    private fun onPlayerEnded(source: Player) {
        if (player !== source) {
            return
        }
        player = null
        source.stop()
        if (cleanCanvas) {
            clearFrame()
        }
        listener?.onAnimationEnd(source.animation)
    }

    private fun onPlayerFailed(source: Player, tr: Throwable) {
        if (player !== source) {
            return
        }
        player = null
        source.stop()
        if (cleanCanvas) {
            clearFrame()
        }
        listener?.onError(source.animation, tr)
    }

    // ---------------------------------------------------------------- playback

    /**
     * One playback of one animation. The frame methods of the animation run on [thread]; the
     * sound and every callback run on the main thread.
     */
    private inner class Player(val animation: FrameAnimation) : Runnable {

        @Volatile
        private var stopped = false
        private val thread = Thread(this, "FrameAnimationView")
        private var audio: MediaPlayer? = null
        private var audioPrepared = false

        fun start() {
            thread.start()
        }

        /** Main thread. */
        fun stop() {
            stopped = true
            thread.interrupt()
            releaseAudio()
        }

        override fun run() {
            // Playbacks of the same animation take turns, so one never recycles it while another
            // is preparing or playing it.
            synchronized(animation) {
                play()
            }
        }

        private fun play() {
            try {
                animation.prepare()
                val frameCount = animation.getFrameCount()
                if (frameCount <= 0) {
                    throw IllegalStateException("The animation has no frames")
                }
                val repeatCount = animation.getRepeatCount()
                if (stopped) {
                    return
                }
                mainHandler.post { onPlayerStarted(this) }
                var due = SystemClock.uptimeMillis()
                var repeatsDone = 0
                var repeatToReport = 0
                while (true) {
                    for (position in 0 until frameCount) {
                        if (stopped) {
                            return
                        }
                        val bitmap = animation.getFrame(position)
                        waitUntil(due)
                        if (repeatToReport > 0) {
                            // RESTART is the only repeat mode: each repeat starts again at frame 0
                            // and is reported as that frame shows.
                            val repeat = repeatToReport
                            repeatToReport = 0
                            mainHandler.post { onPlayerRepeated(this, repeat) }
                        }
                        mainHandler.post { showFrame(this, position, bitmap) }
                        // A late frame pushes the following ones back rather than making them
                        // catch up in a burst.
                        due = Math.max(due, SystemClock.uptimeMillis()) +
                                Math.max(0, animation.getFrameDuration(position))
                    }
                    if (repeatCount >= 0 && repeatsDone >= repeatCount) {
                        break
                    }
                    repeatsDone++
                    repeatToReport = repeatsDone
                }
                // The last frame stays for its own duration before the animation ends.
                waitUntil(due)
                if (!stopped) {
                    mainHandler.post { onPlayerEnded(this) }
                }
            } catch (e: InterruptedException) {
                // Stopped while waiting for the next frame.
            } catch (tr: Throwable) {
                if (!stopped) {
                    mainHandler.post { onPlayerFailed(this, tr) }
                }
            } finally {
                try {
                    animation.recycle()
                } catch (tr: Throwable) {
                    Log.w(TAG, "recycle failed", tr)
                }
            }
        }

        private fun waitUntil(time: Long) {
            while (true) {
                val delay = time - SystemClock.uptimeMillis()
                if (delay <= 0) {
                    return
                }
                Thread.sleep(delay)
            }
        }

        /** Main thread: plays the animation's sound from the start, if it has one. */
        fun startAudio() {
            val uri = animation.getAudioUri() ?: return
            try {
                val mediaPlayer = MediaPlayer()
                audio = mediaPlayer
                audioPrepared = false
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                mediaPlayer.setDataSource(context, uri)
                mediaPlayer.setOnPreparedListener {
                    if (audio === it && !stopped) {
                        audioPrepared = true
                        it.start()
                    }
                }
                mediaPlayer.setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "audio error $what/$extra for $uri")
                    releaseAudio()
                    true
                }
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                // A missing or broken sound does not stop the frames.
                Log.w(TAG, "cannot play audio $uri", e)
                releaseAudio()
            }
        }

        /** Main thread: a repeat pass plays the sound again from its start. */
        fun restartAudio() {
            val mediaPlayer = audio ?: return
            if (audioPrepared) {
                try {
                    mediaPlayer.seekTo(0)
                    mediaPlayer.start()
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "cannot restart audio", e)
                }
            }
        }

        private fun releaseAudio() {
            val mediaPlayer = audio ?: return
            audio = null
            audioPrepared = false
            try {
                mediaPlayer.release()
            } catch (e: Exception) {
                Log.w(TAG, "cannot release audio", e)
            }
        }
    }

    private companion object {
        const val TAG = "FrameAnimationView"
    }
}
