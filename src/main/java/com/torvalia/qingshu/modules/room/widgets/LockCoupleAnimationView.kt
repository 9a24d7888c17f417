/*
 * Plays a full-screen animated effect with sound for a couple-lock room event, then shows the
 * pair's avatars and nicknames and fades everything out before reporting completion. play gets a
 * package path from AssetsHelper and hands it to extractAnimationRes, which unpacks a zip on a
 * background thread and posts an AnimationRes back to the UI thread. Fresco then loads the
 * extracted effect image, and once its final image is set, two delayed tasks reveal the couple
 * info and start the fade-out. onAnimationPlayEnd clears the image, stops the MediaPlayer and
 * calls the callback, which is also called at once when the entity type, asset lookup or
 * extraction fails.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.graphics.drawable.Animatable
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torvalia.qingshu.model.LockCoupleAnimationEntity
import com.torvalia.qingshu.util.AssetsHelper
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.zip.ZipFile

class LockCoupleAnimationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), RoomAnimationView.AnimationPlayer {

    private val animationView: SimpleDraweeView
    private val coupleAvatarLayout: View
    private val maleAvatarView: SimpleDraweeView
    private val femaleAvatarView: SimpleDraweeView
    private val bannerLayout: View
    private val maleNicknameView: TextView
    private val femaleNicknameView: TextView
    private val kuangView: ImageView
    private val mgkView: ImageView
    /**
     * All packages extract into this one folder under the external cache, using their entry names
     * as file names, so each extraction overwrites the previous files.
     */
    private val tempDir = File(context.externalCacheDir, "lock_couple")
    /**
     * Non-null only between startPlayAudio and stopPlayAudio; stopPlayAudio releases it and sets
     * it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept so onAnimationPlayEnd can cancel the pending couple-info reveal when the effect ends or
     * fails before its 4500 ms delay.
     */
    private var showCoupleInfoRunnable: Runnable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_lock_couple_animation, this, true)
        animationView = findViewById(R.id.animation)
        val params = animationView.layoutParams as LayoutParams
        // The animation is as wide as the screen with a 9:20 aspect ratio; e.g. 1080 px wide gives
        // 1080 / 9 * 20 = 2400 px tall.
        params.width = resources.displayMetrics.widthPixels
        params.height = (params.width / 9.0f * 20f).toInt()
        animationView.layoutParams = params
        coupleAvatarLayout = findViewById(R.id.coupleAvatarLayout)
        val avatarLayoutParams = coupleAvatarLayout.layoutParams as LayoutParams
        // The avatar row's bottom margin is 51% of the animation height, e.g. 1224 px for a 2400
        // px animation, so it stays in the same place on any screen width.
        avatarLayoutParams.bottomMargin = (params.height * 0.51).toInt()
        coupleAvatarLayout.layoutParams = avatarLayoutParams
        maleAvatarView = findViewById(R.id.maleAvatar)
        femaleAvatarView = findViewById(R.id.femaleAvatar)
        bannerLayout = findViewById(R.id.bannerLayout)
        maleNicknameView = findViewById(R.id.maleNickname)
        femaleNicknameView = findViewById(R.id.femaleNickname)
        kuangView = findViewById(R.id.kuang)
        mgkView = findViewById(R.id.mgk)
    }

    override fun play(
        roomAnimationEntity: RoomAnimationView.RoomAnimationEntity,
        onPlaySuccessCallback: () -> Unit
    ) {
        // Other entity types are not played here; calling the callback at once lets the caller
        // move on.
        if (roomAnimationEntity !is LockCoupleAnimationEntity) {
            onPlaySuccessCallback()
            return
        }
        AssetsHelper.getAssets(roomAnimationEntity.data.asset.lockCoupleRes) {
            // Posted so the view work that follows runs on this view's UI thread.
            post {
                if (it == null) {
                    onPlaySuccessCallback()
                    return@post
                }
                extractAnimationRes(it) { animationRes ->
                    // A duration of -1 marks a failed extraction
                    if (animationRes.duration == -1L) {
                        onPlaySuccessCallback()
                        return@extractAnimationRes
                    }
                    // The file names are the same for every package, so the previous one's images are dropped from the cache.
                    for (path in arrayOf(animationRes.kuangPath, animationRes.mgkPath, animationRes.effectPath)) {
                        Fresco.getImagePipeline().evictFromCache(Uri.fromFile(File(path)))
                    }
                    kuangView.setImageURI(Uri.fromFile(File(animationRes.kuangPath)))
                    mgkView.setImageURI(Uri.fromFile(File(animationRes.mgkPath)))
                    val controllerBuilder = Fresco.newDraweeControllerBuilder()
                    // The effect's animation starts as soon as it is loaded, without an explicit
                    // start call.
                    controllerBuilder.setUri(Uri.fromFile(File(animationRes.effectPath))).autoPlayAnimations = true
                    // Passing the current controller lets Fresco reuse it instead of building a
                    // new one.
                    controllerBuilder.oldController = animationView.controller
                    val controller = controllerBuilder.build()
                    controller.addControllerListener(object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(
                            id: String?,
                            imageInfo: ImageInfo?,
                            animatable: Animatable?
                        ) {
                            // Restores opacity, because the previous onAnimationPlayEnd faded the
                            // view to 0.
                            animationView.alpha = 1.0f
                            val showInfo = Runnable { showCoupleInfo(roomAnimationEntity) }
                            showCoupleInfoRunnable = showInfo
                            // Couple info appears 4500 ms after the final image is set. The end
                            // starts at duration - 800 so its 800 ms fade finishes at duration;
                            // e.g. duration 8000 starts the fade at 7200. A config without a
                            // duration reads as 0, so the end is scheduled at once.
                            animationView.postDelayed(showInfo, 4500)
                            animationView.postDelayed({
                                onAnimationPlayEnd(onPlaySuccessCallback)
                            }, animationRes.duration - 800)
                        }

                        // Load failures skip the couple info and go straight to the fade-out and
                        // callback.
                        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                            onAnimationPlayEnd(onPlaySuccessCallback)
                        }

                        override fun onFailure(id: String?, throwable: Throwable?) {
                            onAnimationPlayEnd(onPlaySuccessCallback)
                        }

                    })
                    animationView.controller = controller
                    // Audio is started together with the image load, not when the first frame
                    // appears.
                    startPlayAudio(Uri.fromFile(File(animationRes.effectAudioPath)))
                }
            }
        }
    }

    /**
     * Fades the banner, avatar row and animation to 0 over 800 ms, then waits the same 800 ms
     * before freeing the image, stopping audio and reporting completion.
     */
    private fun onAnimationPlayEnd(onPlaySuccessCallback: () -> Unit) {
        // Cancels the reveal if it has not run yet, so the info does not fade in after the end has
        // begun.
        showCoupleInfoRunnable?.let { animationView.removeCallbacks(it) }
        showCoupleInfoRunnable = null
        bannerLayout.animate().alpha(0f).setDuration(800).start()
        coupleAvatarLayout.animate().alpha(0f).setDuration(800).start()
        animationView.animate().alpha(0f).setDuration(800).start()
        animationView.postDelayed({
            // Dropping the controller and bitmap releases the decoded effect before the next play.
            animationView.controller = null
            animationView.setImageBitmap(null)
            stopPlayAudio()
            onPlaySuccessCallback()
        }, 800)
    }

    /**
     * Fills both avatars and nicknames from the entity and fades the banner and avatar row in over
     * 800 ms; they stay visible until onAnimationPlayEnd fades them out.
     */
    private fun showCoupleInfo(lockCoupleAnimationEntity: LockCoupleAnimationEntity) {
        maleAvatarView.setImageURI(OtherUtils.getFileUrl(lockCoupleAnimationEntity.data.male.avatar))
        maleNicknameView.text = lockCoupleAnimationEntity.data.male.nickname
        femaleAvatarView.setImageURI(OtherUtils.getFileUrl(lockCoupleAnimationEntity.data.female.avatar))
        femaleNicknameView.text = lockCoupleAnimationEntity.data.female.nickname
        bannerLayout.animate().alpha(1f).setDuration(800).start()
        coupleAvatarLayout.animate().alpha(1f).setDuration(800).start()
    }

    private fun startPlayAudio(uri: Uri) {
        // Releases any earlier player first, so at most one player is held at a time.
        stopPlayAudio()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(context, uri)
        // prepareAsync returns immediately, so playback starts in this listener once preparation
        // completes.
        mediaPlayer!!.setOnPreparedListener {
            mediaPlayer!!.start()
        }
        mediaPlayer!!.prepareAsync()
    }

    private fun stopPlayAudio() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * On a new thread, reads the whole "config" entry into memory, takes its duration in
     * milliseconds, copies the effect, effect_audio, kuang and mgk entries into tempDir, then
     * posts the result to the UI thread. A missing entry or any I/O or JSON error falls to the
     * catch block.
     */
    private fun extractAnimationRes(resPath: String, callback: (AnimationRes) -> Unit) {
        Thread {
            var openedZip: ZipFile? = null
            try {
                val zipFile = ZipFile(resPath)
                openedZip = zipFile
                var outputStream = ByteArrayOutputStream()
                val configFile = zipFile.getInputStream(zipFile.getEntry("config"))
                val buffer = ByteArray(8196)
                var readSize = configFile.read(buffer)
                while (readSize != -1) {
                    outputStream.write(buffer, 0, readSize)
                    readSize = configFile.read(buffer)
                }
                outputStream.flush()
                val configBuffer = outputStream.toByteArray()
                val configContent = String(configBuffer, Charset.forName("UTF-8"))
                // optLong gives 0 when the key is absent or not a number.
                val duration = JSONObject(configContent).optLong("duration")
                outputStream.close()
                if (!tempDir.exists()) {
                    tempDir.mkdirs()
                }
                val effectFile = File(tempDir, "effect")
                extractResFromZipFile(zipFile, "effect", effectFile)
                val effectAudioFile = File(tempDir, "effect_audio")
                extractResFromZipFile(zipFile, "effect_audio", effectAudioFile)
                val kuangFile = File(tempDir, "kuang")
                extractResFromZipFile(zipFile, "kuang", kuangFile)
                val mgkFile = File(tempDir, "mgk")
                extractResFromZipFile(zipFile, "mgk", mgkFile)
                zipFile.close()
                // The callback touches views, so it is posted back to the UI thread.
                post {
                    callback(
                        AnimationRes(
                            duration,
                            effectFile.absolutePath,
                            effectAudioFile.absolutePath,
                            kuangFile.absolutePath,
                            mgkFile.absolutePath
                        )
                    )
                }
            } catch (e: Exception) {
                // Wrapped in runCatching so a failing close cannot stop the failure callback
                // below.
                runCatching { openedZip?.close() }
                post {
                    // Duration -1 with empty paths is the failure marker that play checks.
                    callback(AnimationRes(-1, "", "", "", ""))
                }
            }
        }.start()
    }

    /**
     * Streams one zip entry into outputFile, replacing its old contents; exceptions are left for
     * extractAnimationRes to catch.
     */
    private fun extractResFromZipFile(zipFile: ZipFile, resName: String, outputFile: File) {
        val inputStream = zipFile.getInputStream(zipFile.getEntry(resName))
        val outputStream = FileOutputStream(outputFile)
        val buffer = ByteArray(10 * 8196)
        var readSize = inputStream.read(buffer)
        while (readSize != -1) {
            outputStream.write(buffer, 0, readSize)
            readSize = inputStream.read(buffer)
        }
        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    /**
     * Absolute paths of the extracted files, plus the effect duration in milliseconds, or -1 when
     * extraction failed.
     */
    private data class AnimationRes(
        val duration: Long,
        val effectPath: String,
        val effectAudioPath: String,
        val kuangPath: String,
        val mgkPath: String
    )

}
