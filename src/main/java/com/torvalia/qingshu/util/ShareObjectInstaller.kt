package com.torvalia.qingshu.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.utils.JSONUtil
import dalvik.system.PathClassLoader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object ShareObjectInstaller {
    private var isInstalling: Boolean = false
    private val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    fun addNativeLibraryPath(context: Context) {
        runCatching {
            var classLoader: PathClassLoader = context.classLoader as PathClassLoader
            var baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader")
            var pathListField = baseDexClassLoaderClass.getDeclaredField("pathList")
            pathListField.isAccessible = true
            var pathListObj: Any = pathListField.get(classLoader)
            var dexPathListClass = pathListObj.javaClass

            try {
                var libPathList: MutableList<File> = mutableListOf()
                var cacheDir = context.getDir("libs", Context.MODE_PRIVATE)
                libPathList.add(cacheDir)
                var nativeLibraryDirectoriesField = dexPathListClass.getDeclaredField("systemNativeLibraryDirectories")
                nativeLibraryDirectoriesField.isAccessible = true
                libPathList.addAll(nativeLibraryDirectoriesField.get(pathListObj) as MutableList<File>)
                var isHighSdk = Build.VERSION.SDK_INT > 25
                var makePatchElementsMethod =
                    if (isHighSdk) {
                        dexPathListClass.getDeclaredMethod("makePathElements", MutableList::class.java)
                    } else {
                        dexPathListClass.getDeclaredMethod(
                            "makePathElements",
                            MutableList::class.java, MutableList::class.java, ClassLoader::class.java
                        )
                    }
                makePatchElementsMethod.isAccessible = true
                var newElements: Array<Any?> = if (isHighSdk) {
                    makePatchElementsMethod.invoke(classLoader, libPathList) as Array<Any?>
                } else {
                    makePatchElementsMethod.invoke(classLoader, libPathList, mutableListOf<File>(), classLoader) as Array<Any?>
                }

                var nativeLibraryPathElementsField = dexPathListClass.getDeclaredField("nativeLibraryPathElements")
                nativeLibraryPathElementsField.isAccessible = true
                var oldElements: Array<Any?> = nativeLibraryPathElementsField.get(pathListObj) as Array<Any?>
                var totalSize = newElements.size + oldElements.size
                var mergedElements = java.lang.reflect.Array.newInstance(newElements[0]!!.javaClass, totalSize)
                for (i in 0 until totalSize) {
                    if (i < newElements.size) {
                        java.lang.reflect.Array.set(mergedElements, i, newElements[i])
                    } else {
                        java.lang.reflect.Array.set(mergedElements, i, oldElements[i - newElements.size])
                    }
                }
                nativeLibraryPathElementsField.set(pathListObj, mergedElements)
            } catch (throwable: Throwable) {
                // Fall back to appending the libs dir to nativeLibraryDirectories
                runCatching {
                    var nativeLibraryDirectoriesField = dexPathListClass.getDeclaredField("nativeLibraryDirectories")
                    nativeLibraryDirectoriesField.isAccessible = true
                    var value = nativeLibraryDirectoriesField.get(pathListObj)
                    if (value is Array<*>) {
                        var newDirs = arrayOf<File>(*(value as Array<File>), context.getDir("libs", Context.MODE_PRIVATE))
                        nativeLibraryDirectoriesField.set(pathListObj, newDirs)
                    } else if (value is ArrayList<*>) {
                        (value as ArrayList<Any?>).add(context.getDir("libs", Context.MODE_PRIVATE))
                        nativeLibraryDirectoriesField.set(pathListObj, value)
                    }
                }
            }
        }
    }

    /**
     * 增量安装
     * @param callback 安装结果回调
     */
    fun install(context: Context, callback: (success: Boolean) -> Unit) {
        if (isInstalling()) return
        synchronized(ShareObjectInstaller::class.java) {
            isInstalling = true
        }

        var cacheDir = context.getDir("libs", Context.MODE_PRIVATE)
        RequestUtil.getInstance()
            .get(Apis.getApiUserInfo("android_components"))
            .start { response, error ->
                if (error == Request.ErrorCode.NO_ERROR) {
                    Thread {
                        var shareObjects = JSONUtil.fromJSON(response, ShareObjects::class.java)
                        var success = true
                        shareObjects.datas.forEach {
                            var soFile = File(cacheDir, it.name)
                            if (isUpdate(soFile, it.md5)) {
                                var tmpFile = File(context.cacheDir, "temp_${System.currentTimeMillis()}.so")
                                if (download(it.path, tmpFile)) {
                                    if (it.md5 == calcFileMD5(tmpFile)) {
                                        tmpFile.renameTo(soFile)
                                    } else {
                                        success = false
                                    }
                                } else {
                                    success = false
                                }
                            }
                        }
                        synchronized(ShareObjectInstaller::class.java) {
                            isInstalling = false
                        }
                        mainLooperHandler.post {
                            callback(success)
                        }
                    }.start()
                } else {
                    synchronized(ShareObjectInstaller::class.java) {
                        isInstalling = false
                    }
                    callback(false)
                }
            }
    }

    fun isInstalling(): Boolean {
        synchronized(ShareObjectInstaller::class.java) {
            return isInstalling
        }
    }

    internal fun isUpdate(soFile: File, md5: String): Boolean {
        return if (!soFile.exists()) true else calcFileMD5(soFile) != md5
    }

    internal fun calcFileMD5(file: File): String {
        var digest = MessageDigest.getInstance("MD5")
        var buffer = ByteArray(8196)
        var read: Int
        var inputStream = FileInputStream(file)
        while (inputStream.read(buffer).apply { read = this } != -1) {
            digest.update(buffer, 0, read)
        }
        inputStream.close()
        var bigInteger = BigInteger(1, digest.digest())
        // Keep leading zeros so the result is always 32 hex digits
        return bigInteger.toString(16).padStart(32, '0')
    }

    /***
     * 下载网络文件到本地，支持重试
     * @retval true 成功
     */
    internal fun download(url: String, outputFile: File): Boolean {
        val maxRetry = 10
        if (!outputFile.exists()) {
            outputFile.delete()
        }
        var retryCount = 0
        while (retryCount <= maxRetry) {
            try {
                var connection = URL("https://asset.example/$url").openConnection() as HttpURLConnection
                connection.run {
                    requestMethod = "GET"
                    connectTimeout = 5 * 1000
                    readTimeout = 5 * 1000
                    if (outputFile.exists()) {
                        setRequestProperty("Range", "bytes=${outputFile.length()}-")
                    }
                    val responseCode = responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK ||
                        responseCode == HttpURLConnection.HTTP_PARTIAL
                    ) {
                        val inputStream = inputStream
                        val outputStream = FileOutputStream(outputFile, true)
                        var data = ByteArray(8196)
                        var count: Int
                        while (inputStream.read(data).apply { count = this } != -1) {
                            outputStream.write(data, 0, count)
                        }
                        outputStream.flush()
                        outputStream.close()
                        inputStream.close()
                        disconnect()
                        retryCount = maxRetry + 1 //直接结束循环
                    } else {
                        retryCount++
                        if (retryCount > maxRetry) {
                            outputFile.delete()
                            return false
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                retryCount++
                if (retryCount > maxRetry) {
                    outputFile.delete()
                    return false
                }
            }
        }
        return true
    }

    data class ShareObjects(@SerializedName("android_components") val datas: ArrayList<ShareObject>) {
        data class ShareObject(@SerializedName("name") val name: String, @SerializedName("path") val path: String, @SerializedName("file_md5") val md5: String)
    }
}
