/*
 * Downloads the game's gif assets into a local cache directory and hands callers the path of the
 * cached file. preloadAssets asks the server for asset URLs and passes each one to getAssets with
 * an empty callback, so the files are cached ahead of use. getAssets returns a cached file at
 * once; otherwise it queues the caller's callback under its URL and calls download. download runs
 * each job on one background thread, writes to a ".temp" file, then renames it into place and
 * reports success back.
 */
package com.torvalia.qingshu.util

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.utils.OtherUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 游戏 gif资源的 辅助类
 */
object AssetsHelper {

    /**
     * A single worker runs download jobs one at a time in the order they are submitted, so
     * downloadingFiles is only read and written on that thread.
     */
    private val downloadAssetsThreadPool = Executors.newSingleThreadExecutor()
    /**
     * Maps each URL to every callback waiting on it; all access is synchronized on this map,
     * because getAssets runs on callers' threads and the download callback runs on the worker.
     */
    private val downloadCallbacks = HashMap<String, ArrayList<(String?) -> Unit>>()
    private val downloadingFiles = arrayListOf<String>()

    /**
     * The directory sits beside the app's external cache directory; the `!!` throws while the
     * object is being initialised if that cache directory is null.
     */
    private val ASSETS_DIR = File(MyApplication.getInstance()?.externalCacheDir!!.parentFile, "files/assets")

    /**
     * Sent as the comma-separated asset_type parameter. preloadAssets reads these same keys from
     * the response's "asset" object.
     */
    private const val ASSETS = "lock_couple,guard,normal_guard,candy_rain,prize"

    init {
        if (!ASSETS_DIR.exists()) {
            ASSETS_DIR.mkdirs()
        }
    }


    fun preloadAssets() {
        RequestUtil.getInstance()
            .get(Apis.getApiUserInfo("asset"))
            .addParam("asset_type", ASSETS)
            .start { result, code ->
                if (code != Request.ErrorCode.NO_ERROR) {
                    return@start
                }
                // A malformed body throws here, and nothing in this callback catches it.
                val jRes = JSONObject(result)
                if (!jRes.has("asset"))
                    return@start
                val jAssets = jRes.optJSONObject("asset")

                // 各种初始化gif资源 - start
                // 缘来是你的锁住Gif
                val lockCoupleData = jAssets!!.optJSONObject("lock_couple")
                if (lockCoupleData != null) {
                    // optString returns "" for a missing key, and getAssets answers "" with a null
                    // callback without downloading anything.
                    val lockCoupleGif = lockCoupleData.optString("lock_couple_res")
                    AssetsHelper.getAssets(lockCoupleGif) {
                    }
                }
                // 守护者资源
                val guardData = jAssets.optJSONObject("guard")
                if (guardData != null) {
                    val guardGif = guardData.optString("android_res")
                    getAssets(guardGif) {
                    }
                }
                // 普通用户守护者资源
                val normalGuardData = jAssets.optJSONObject("normal_guard")
                if (normalGuardData != null) {
                    val normalGuardGif = normalGuardData.optString("android_res")
                    getAssets(normalGuardGif) {
                    }
                }

                // 糖果雨效果 剩余的 资源
                val candyRainData = jAssets.optJSONObject("candy_rain")
                if (candyRainData != null) {
                    val candyRainGif = candyRainData.optString("android_res")
                    getAssets(candyRainGif) {
                    }
                }
                // 获取扭蛋的 中奖数据中的 抽奖奖品 - start
                val eggPrizeData = jAssets.optJSONObject("prize")
                if (eggPrizeData != null) {
                    val nineGoldEggGif = eggPrizeData.optString("nine_gold_egg")
                    getAssets(nineGoldEggGif) {
                    }
                    val nineSilverEggGif = eggPrizeData.optString("nine_silver_egg")
                    getAssets(nineSilverEggGif) {
                    }
                    val silverEggGif = eggPrizeData.optString("silveregg")
                    getAssets(silverEggGif) {
                    }
                    val goldEggGif = eggPrizeData.optString("goldegg")
                    getAssets(goldEggGif) {
                    }
                }
            }
    }

    /**
     * Files are cached by last path segment only, so two URLs ending in the same name share one
     * cache file. When the file is cached, the callback runs on the caller's thread. Otherwise it
     * runs later on the download thread, with the path on success or null on failure.
     */
    fun getAssets(url: String, callback: (String?) -> Unit) {
        if (url.length > 0) {
            val fileName = getFileName(url)

            val file = File(ASSETS_DIR, fileName)
            if (file.exists()) {
                callback.invoke(file.absolutePath)
            } else {
                synchronized(downloadCallbacks) {
                    if (!downloadCallbacks.containsKey(url))
                        downloadCallbacks[url] = arrayListOf()

                    // All requests for the same URL made before its download finishes join one
                    // list, and a single result answers all of them.
                    downloadCallbacks[url]!!.add(callback)
                }
                download(url) {
                    // The list is removed under the lock before callbacks run. A getAssets call
                    // that arrives after this starts a new list, and later jobs for the same URL
                    // find nothing to invoke.
                    val list = synchronized(downloadCallbacks) { downloadCallbacks.remove(url) }
                    if (it) {
                        list?.forEach { cb ->
                            cb.invoke(file.absolutePath)
                        }
                    } else {
                        list?.forEach { cb ->
                            cb.invoke(null)
                        }
                    }
                }
            }
        } else {
            callback.invoke(null)
        }
    }

    private fun download(url: String, callback: (Boolean) -> Unit) {
        downloadAssetsThreadPool.execute {
            if (downloadingFiles.contains(url))
                return@execute
            downloadingFiles.add(url)
            val fileName = getFileName(url)
            // Partial data stays in "<name>.temp" between attempts, so the final name only ever
            // refers to a complete file.
            val file = File(ASSETS_DIR, "$fileName.temp")
            if (!file.exists()) {
                file.delete()
            }
            var isSuccess = true
            var tryTime = 0
            // Up to 11 attempts are made (tryTime 0 to 10), with no delay between them. A success
            // sets tryTime to 100 to leave the loop.
            while (tryTime <= 10) {
                try {
                    // The url is a path on the asset host.
                    val httpURLConnection = URL(OtherUtils.getFileUrl(url)).openConnection() as HttpURLConnection
                    httpURLConnection.requestMethod = "GET"
                    httpURLConnection.connectTimeout = 5000//单位毫秒
                    httpURLConnection.readTimeout = 5000//单位毫秒
                    if (file.exists()) {
                        // This resumes a partial file: with 4096 bytes already saved, the header
                        // is "bytes=4096-".
                        httpURLConnection.setRequestProperty("Range", "bytes=${file.length()}-")
                    }
                    val responseCode = httpURLConnection.responseCode
                    if (responseCode == 200 || responseCode == 206) {
                        try {
                            // On a 206 response the bytes are appended to the partial file. On a
                            // 200 the server sent the whole body, so the file is overwritten.
                            httpURLConnection.inputStream.use { inputStream ->
                                FileOutputStream(file, responseCode == 206).use { outputStream ->
                                    inputStream.copyTo(outputStream, 8196)
                                }
                            }
                        } finally {
                            httpURLConnection.disconnect()
                        }
                        val destFile = File(ASSETS_DIR, fileName)
                        if (destFile.exists()) {
                            destFile.delete()
                        }
                        file.renameTo(destFile)
                        tryTime = 100
                        downloadingFiles.remove(url)
                    } else {
                        // Any status other than 200 or 206 uses up an attempt, just as an
                        // exception does.
                        tryTime++
                        if (tryTime > 10) {
                            isSuccess = false
                            // After the last failed attempt the partial file is deleted, so the
                            // next request starts again from byte 0.
                            file.delete()
                            downloadingFiles.remove(url)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tryTime++
                    if (tryTime > 10) {
                        isSuccess = false
                        file.delete()
                        downloadingFiles.remove(url)
                    }
                }
            }
            // This always runs on the download thread, once the loop ends.
            callback.invoke(isSuccess)
        }
    }

    private fun getFileName(url: String): String {
        // For example, "a/b/guard.gif" becomes "guard.gif", and a string with no slash is used
        // unchanged.
        val index = url.lastIndexOf("/")
        return if (index != -1)
            url.substring(index + 1)
        else url
    }

}
