/*
 * Plays a ward room animation: it resolves a resource package through AssetsHelper, unpacks it on
 * a background thread into a cache folder, then shows the animated image with Fresco along with an
 * optional sound and a title label. play is the entry point. extractAnimationRes reads the
 * package's config for a duration, writes the effect and optional audio files, and posts the
 * result back to the view's queue. When the image is set, the label fades in, and a delayed
 * onAnimationPlayEnd fades everything out, clears the view, stops audio and calls the caller's
 * callback. Unsupported entities, a missing package, extraction failures and image failures also
 * end by calling that callback.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.graphics.drawable.Animatable
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torvalia.qingshu.model.WardRoomAnimationEntity
import com.torvalia.qingshu.util.AssetsHelper
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.yixin.qingshu.R
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.zip.ZipFile

class WardAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), RoomAnimationView.AnimationPlayer {
  val animationView: SimpleDraweeView
  /**
   * Shared extraction folder; the fixed entry names written into it mean each package overwrites
   * the files of the previous one.
   */
  val tempDir: File = File(context.externalCacheDir, "ward")
  private var mediaPlayer: MediaPlayer? = null
  private val textView: TextView

  init {
    LayoutInflater.from(context).inflate(R.layout.widgets_ward_animation, this, true)
    animationView = findViewById(R.id.animation)
    (animationView.layoutParams as LayoutParams).apply {
      // Width is the screen width minus a 42 px margin scaled from a 1080 px reference, and height
      // keeps a 346:85 ratio; on a 1080 px screen that gives 1038 by 255.
      width = context.resources.displayMetrics.widthPixels - (context.resources.displayMetrics.widthPixels / 1080.0f * 42).toInt()
      height = (width / 346f * 85).toInt()
      animationView.layoutParams = this
    }
    textView = findViewById(R.id.text)
    (textView.layoutParams as LayoutParams).apply {
      // The label is sized from the animation's box: for a 1038 by 255 animation it is 804 wide
      // and 84 high, with a 60 px bottom margin.
      this.width = (animationView.layoutParams.width / 346f * 268).toInt()
      this.height = (this.width / 268f * 28).toInt()
      this.bottomMargin = (animationView.layoutParams.height / 85f * 20).toInt()
      textView.layoutParams = this
    }
  }

  /**
   * Entities other than WardRoomAnimationEntity are not played, but the callback still runs so the
   * caller can move on.
   */
  override fun play(roomAnimationEntity: RoomAnimationView.RoomAnimationEntity, onPlaySuccessCallback: () -> Unit) {
    if (roomAnimationEntity !is WardRoomAnimationEntity) {
      onPlaySuccessCallback()
      return
    }
    AssetsHelper.getAssets(roomAnimationEntity.data.asset.androidRes) {
      post {
        if (it == null) {
          onPlaySuccessCallback()
          return@post
        }
        // A duration of -1 is the failure marker set by extractAnimationRes's catch block.
        extractAnimationRes(it) { animRes ->
          if (animRes.duration == -1L) {
            onPlaySuccessCallback()
          } else {
            // The file name is the same for every package, so the previous one is dropped from the image cache.
            Fresco.getImagePipeline().evictFromCache(Uri.fromFile(File(animRes.effectPath)))
            val draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(File(animRes.effectPath)))
              .setAutoPlayAnimations(true).setOldController(animationView.controller).build().apply {
                addControllerListener(object : BaseControllerListener<ImageInfo>() {
                  // An intermediate failure ends playback the same way as a final failure.
                  override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                    onAnimationPlayEnd(onPlaySuccessCallback)
                  }

                  override fun onFailure(id: String?, throwable: Throwable?) {
                    onAnimationPlayEnd(onPlaySuccessCallback)
                  }

                  override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    showWardInfo(roomAnimationEntity)
                    // Playback end is scheduled 500 ms before the configured duration so the 500
                    // ms fade-out ends on time; a duration of 3000 starts the fade at 2500. A
                    // config without duration reads as 0, which gives a negative delay.
                    animationView.postDelayed({ onAnimationPlayEnd(onPlaySuccessCallback) }, animRes.duration - 500)
                  }
                })
              }
            animationView.controller = draweeController
            if (animRes.effectAudioPath != null) {
              startPlayAudio(Uri.fromFile(File(animRes.effectAudioPath)))
            }
          }
        }
      }
    }
  }

  /**
   * Fades both views over 500 ms, then clears the image, releases audio and reports completion.
   * The order makes the content disappear only after it is invisible.
   */
  internal fun onAnimationPlayEnd(onPlaySuccessCallback: () -> Unit) {
    animationView.animate().alpha(0f).setDuration(500).start()
    textView.animate().alpha(0f).setDuration(500).start()
    textView.isSelected = false
    animationView.postDelayed({
      animationView.controller = null
      animationView.setImageBitmap(null)
      stopPlayAudio()
      onPlaySuccessCallback()
    }, 500)
  }

  internal fun showWardInfo(wardAnimationEntity: WardRoomAnimationEntity) {
    textView.text = wardAnimationEntity.data.title
    textView.isSelected = true
    // Restores the full opacity that onAnimationPlayEnd's fade left at 0.
    animationView.alpha = 1f
    textView.animate().alpha(1f).setDuration(500).start()
  }

  /**
   * Any earlier player is released first. Playback starts only from the prepared listener, because
   * prepareAsync returns before the media is ready.
   */
  internal fun startPlayAudio(uri: Uri) {
    stopPlayAudio()
    mediaPlayer = MediaPlayer()
    mediaPlayer!!.setDataSource(context, uri)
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
   * Runs on a new thread. It reads the "config" entry as UTF-8 JSON and takes its duration, with
   * optLong giving 0 when the key is absent. It then copies "effect" and any "effect_audio" entry
   * into tempDir. Any exception, such as a missing entry, posts duration -1 with an empty path.
   */
  internal fun extractAnimationRes(resPath: String, callback: (animRes: AnimationRes) -> Unit) {
    Thread {
      var zipFile: ZipFile? = null
      try {
        zipFile = ZipFile(resPath)
        val outputStream = ByteArrayOutputStream()
        val inputStream = zipFile.getInputStream(zipFile.getEntry("config"))
        val buffer = ByteArray(8196)
        while (true) {
          val count = inputStream.read(buffer)
          if (count == -1) {
            break
          }
          outputStream.write(buffer, 0, count)
        }
        outputStream.flush()
        val data = outputStream.toByteArray()
        val jsonStr = String(data, Charset.forName("UTF-8"))
        val jsonObject = JSONObject(jsonStr)
        val duration = jsonObject.optLong("duration")
        outputStream.close()

        if (!tempDir.exists()) {
          tempDir.mkdirs()
        }
        val effectFile = File(tempDir, "effect")
        extractResFromZipFile(zipFile, "effect", effectFile)

        if (zipFile.getEntry("effect_audio") != null) {
          val effectAudioFile = File(tempDir, "effect_audio")
          extractResFromZipFile(zipFile, "effect_audio", effectAudioFile)
          post { callback(AnimationRes(duration, effectFile.absolutePath, effectAudioFile.absolutePath)) }
        } else {
          post { callback(AnimationRes(duration, effectFile.absolutePath, null)) }
        }
        zipFile.close()
      } catch (e: Exception) {
        post { callback(AnimationRes(-1, "", null)) }
      } finally {
        zipFile?.close()
      }
    }.start()
  }

  /**
   * Overwrites outputFile with the entry's bytes. A missing entry makes getEntry return null and
   * getInputStream throw, which reaches the caller's catch.
   */
  internal fun extractResFromZipFile(zipFile: ZipFile, resName: String, outputFile: File) {
    val inputStream = zipFile.getInputStream(zipFile.getEntry(resName))
    val outputStream = FileOutputStream(outputFile)
    val buffer = ByteArray(10245 * 8)
    while (true) {
      val count = inputStream.read(buffer)
      if (count == -1) {
        break
      }
      outputStream.write(buffer, 0, count)
    }
    outputStream.flush()
    outputStream.close()
    inputStream.close()
  }

  /**
   * effectAudioPath is null when the package has no audio entry; duration -1 marks a failed
   * extraction.
   */
  data class AnimationRes(val duration: Long, val effectPath: String, val effectAudioPath: String?)
}
