/*
 * Plays an entrance effect over a room: the asset package is fetched through AssetsHelper and
 * unpacked on a background thread into a cache folder, then shown as a Fresco animated image with
 * a MediaPlayer audio clip. Once the image is set, the two users' avatars and nicknames fade in,
 * and the whole overlay fades out so that it ends at the duration read from the package's config.
 * Every extraction writes the same three file names, so cached images for those paths are evicted
 * before each play. The completion callback is passed down through each step and called when
 * playback ends, fails or cannot start.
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
import com.torvalia.qingshu.model.AngleWardAnimationEntity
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
import java.util.zip.ZipFile

class AngelWardAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), RoomAnimationView.AnimationPlayer {

    private val animationView: SimpleDraweeView
    private val avatarLayout: View
    private val barLayout: View
    private val maleAvatarView: SimpleDraweeView
    private val maleNicknameView: TextView
    private val femaleAvatarView: SimpleDraweeView
    private val femaleNicknameView: TextView
    /**
     * Holds the unpacked files; each extraction overwrites the fixed names effect, effect_audio
     * and bar.
     */
    private val tempDir = File(context.externalCacheDir, "angel_ward")
    /**
     * Kept so a new clip or the end of playback can stop and release the previous player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val barView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_angel_ward_animation, this, true)
        animationView = findViewById<SimpleDraweeView>(R.id.animation).apply {
            val lp = layoutParams as LayoutParams
            lp.width = resources.displayMetrics.widthPixels
            // Keeps a 9:20 frame at full screen width, e.g. 1080 px wide gives 1080 / 9 * 20 =
            // 2400 px high.
            lp.height = (lp.width / 9f * 20f).toInt()
            layoutParams = lp
        }
        avatarLayout = findViewById<View>(R.id.avatarLayout).apply {
            val lp = layoutParams as LayoutParams
            // Places the avatars at 36.4% of the animation height, e.g. 2400 * 0.364 = 873.6,
            // truncated to 873 px.
            lp.topMargin = (animationView.layoutParams.height * 0.364f).toInt()
            layoutParams = lp
        }
        maleAvatarView = findViewById(R.id.maleAvatar)
        femaleAvatarView = findViewById(R.id.femaleAvatar)
        barLayout = findViewById(R.id.barLayout)
        barView = findViewById(R.id.bar)
        maleNicknameView = findViewById(R.id.maleNickname)
        femaleNicknameView = findViewById(R.id.femaleNickname)
    }

    /**
     * Only AngleWardAnimationEntity is played; any other entity calls the callback at once so the
     * caller's queue is not blocked.
     */
    override fun play(roomAnimationEntity: RoomAnimationView.RoomAnimationEntity, onPlaySuccessCallback: () -> Unit) {
        if (roomAnimationEntity is AngleWardAnimationEntity) {
            AssetsHelper.getAssets(roomAnimationEntity.data.asset.androidRes) { resPath ->
                post {
                    // A null path means no package was obtained, so the effect is skipped.
                    if (resPath == null) {
                        onPlaySuccessCallback()
                    } else {
                        extractAnimationRes(resPath) {
                            // A duration of -1 is the failure marker returned by
                            // extractAnimationRes.
                            if (it.duration != -1L) {
                                // The same file paths are reused for every package, so without
                                // eviction Fresco could show images decoded from an earlier one.
                                Fresco.getImagePipeline().evictFromCache(Uri.fromFile(File(it.effectPath)))
                                Fresco.getImagePipeline().evictFromCache(Uri.fromFile(File(it.barPath)))
                                barView.setImageURI(Uri.fromFile(File(it.barPath)))

                                val controller = Fresco.newDraweeControllerBuilder()
                                        .setUri(Uri.fromFile(File(it.effectPath)))
                                        .setAutoPlayAnimations(true)
                                        .setOldController(animationView.controller)
                                        .build()
                                controller.addControllerListener(object : BaseControllerListener<ImageInfo>() {
                                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                        animationView.alpha = 1f
                                        // Avatars appear 2.5 s after the first frame is set; the
                                        // end fade starts 1 s before the duration so its 1 s fade
                                        // ends on time, e.g. 6000 ms gives a fade at 5000 ms and a
                                        // callback at 6000 ms.
                                        animationView.postDelayed({
                                            showAngleWardInfo(roomAnimationEntity)
                                        }, 2500L)
                                        animationView.postDelayed({
                                            onAnimationPlayEnd(onPlaySuccessCallback)
                                        }, it.duration - 1000);
                                    }

                                    // A load failure still runs the fade-out and callback, so the
                                    // caller is not left waiting.
                                    override fun onFailure(id: String?, throwable: Throwable?) {
                                        onAnimationPlayEnd(onPlaySuccessCallback)
                                    }

                                    override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                                        onAnimationPlayEnd(onPlaySuccessCallback)
                                    }
                                })
                                animationView.controller = controller
                                // Audio starts when the controller is attached, without waiting
                                // for the image to load.
                                startPlayAudio(Uri.fromFile(File(it.effectAudioPath)))
                            } else {
                                onPlaySuccessCallback()
                            }
                        }
                    }
                }
            }
        } else {
            onPlaySuccessCallback()
        }
    }

    /**
     * All three layers fade over 1000 ms; after that same delay the image and audio are released
     * and the callback runs.
     */
    private fun onAnimationPlayEnd(onPlaySuccessCallback: () -> Unit) {
        animationView.animate().setStartDelay(0).alpha(0f).setDuration(1000).start()
        avatarLayout.animate().setStartDelay(0).alpha(0f).setDuration(1000).start()
        barLayout.animate().setStartDelay(0).alpha(0f).setDuration(1000).start()
        animationView.postDelayed({
            animationView.controller = null
            animationView.setImageBitmap(null)
            stopPlayAudio()
            onPlaySuccessCallback()
        }, 1000)
    }

    private fun showAngleWardInfo(angleWardAnimationEntity: AngleWardAnimationEntity) {
        // The guard fills the male slot and the angel the female slot.
        maleAvatarView.setImageURI(OtherUtils.getFileUrl(angleWardAnimationEntity.data.guard.avatar))
        maleNicknameView.text = angleWardAnimationEntity.data.guard.nickname
        femaleAvatarView.setImageURI(OtherUtils.getFileUrl(angleWardAnimationEntity.data.angel.avatar))
        femaleNicknameView.text = angleWardAnimationEntity.data.angel.nickname
        avatarLayout.animate().setStartDelay(0).alpha(1f).setDuration(1000).start()
        // The bar's 1000 ms start delay makes it fade in only after the avatars finish, from 1000
        // to 2000 ms.
        barLayout.animate().setStartDelay(1000).alpha(1f).setDuration(1000).start()
    }

    /**
     * Any current player is released first; start runs from the prepared listener because
     * prepareAsync returns before the source is ready.
     */
    private fun startPlayAudio(uri: Uri) {
        stopPlayAudio()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(context, uri)
        mediaPlayer!!.setOnPreparedListener {
            mediaPlayer!!.start();
        }
        mediaPlayer!!.prepareAsync()
    }

    /**
     * Does nothing when no player exists, so it can be called repeatedly.
     */
    private fun stopPlayAudio() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Runs on a new thread: reads the config entry into memory, takes its duration, copies three
     * entries to tempDir, then posts the result back to the UI thread.
     */
    private fun extractAnimationRes(resPath: String, callback: (AnimationRes) -> Unit) {
        Thread(Runnable {
            var zipFile: ZipFile? = null
            try {
                zipFile = ZipFile(resPath)
                val bytes = ByteArrayOutputStream()
                val inputStream = zipFile.getInputStream(zipFile.getEntry("config"))
                // Reads the config in chunks until read returns -1 at end of stream.
                val buffer = ByteArray(8196)
                var readLength: Int
                while (true) {
                    readLength = inputStream.read(buffer)
                    if (readLength == -1) break
                    bytes.write(buffer, 0, readLength)
                }
                bytes.flush()
                val jsonString = bytes.toByteArray().toString(charset("UTF-8"))
                // optLong gives 0 when the key is missing or not numeric, which makes the end fade
                // start immediately.
                val duration = JSONObject(jsonString).optLong("duration")
                bytes.close()

                // The folder is created on demand because the cache may have been cleared since
                // the last play.
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                val effectFile = File(tempDir, "effect")
                extractResFromZipFile(zipFile, "effect", effectFile)
                val effectAudioFile = File(tempDir, "effect_audio")
                extractResFromZipFile(zipFile, "effect_audio", effectAudioFile)
                val barFile = File(tempDir, "bar")
                extractResFromZipFile(zipFile, "bar", barFile)

                zipFile.close()

                post {
                    callback(AnimationRes(duration, effectFile.absolutePath, effectAudioFile.absolutePath, barFile.absolutePath))
                }
            } catch (e: Exception) {
                // The zip is closed quietly here so a second error cannot replace the failure
                // result.
                try { zipFile?.close() } catch (ignored: Exception) { }
                // A duration of -1 tells the caller that extraction failed
                post {
                    callback(AnimationRes(-1L, "", "", ""))
                }
            }
        }).start()
    }

    /**
     * Copies one named entry into outputFile, replacing whatever that file held.
     */
    private fun extractResFromZipFile(zipFile: ZipFile, resName: String, outputFile: File) {
        val inputStream = zipFile.getInputStream(zipFile.getEntry(resName))
        val outputStream = FileOutputStream(outputFile)
        val buffer = ByteArray(81960)
        var readLength: Int
        while (true) {
            readLength = inputStream.read(buffer)
            if (readLength == -1) break
            outputStream.write(buffer, 0, readLength)
        }
        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    /**
     * Carries the config duration and the absolute paths of the three extracted files to the UI
     * thread.
     */
    private data class AnimationRes(val duration: Long, val effectPath: String, val effectAudioPath: String, val barPath: String)

}
