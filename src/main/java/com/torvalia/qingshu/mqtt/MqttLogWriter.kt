/*
 * Appends timestamped MQTT diagnostic lines, and optional stack traces, to one text file per day,
 * and deletes old files of that kind. Writes and cleanup are queued on one single-thread executor,
 * so they run in order and never overlap. A new daily file starts with a line of device and app
 * version details. Construction picks the folder and queues a startup line at once.
 */
package com.torvalia.qingshu.mqtt

import android.content.Context
import android.os.Build

import com.pelvonor.chat.PreferenceManager

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

internal class MqttLogWriter(private val context: Context) {

    /**
     * Single thread, so appends to the same daily file never interleave, and the check-then-create
     * in getLogFile is not raced.
     */
    private val writeLogThreadPool = Executors.newSingleThreadExecutor() // 记录日志的线程池
    private val logFileDir: File // 日志存放目录

    /**
     * 清理日志
     */
    fun clearLog() {
        writeLogThreadPool.execute {
            // listFiles returns null when the folder can't be listed; the loop then does nothing.
            val files = logFileDir.listFiles()
            val needDelFiles = ArrayList<File>()
            for (file in files ?: emptyArray()) {
                if (file.isFile && file.name.startsWith("mqtt-connector-log")) {
                    needDelFiles.add(file)
                }
            }
            for (file in needDelFiles) {
                val calendar = Calendar.getInstance(Locale.getDefault())
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH)
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                calendar.time = Date(file.lastModified())
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                // A file is kept only if it is from this month and at most 3 days old. Example: on
                // the 10th, a file from the 7th (10−7=3) stays and one from the 6th (4) is
                // deleted. Any file from another month or year is deleted.
                if (year != currentYear || month != currentMonth || currentDay - day > 3) {
                    file.delete()
                }
            }
        }
    }

    /**
     * 在日志文件中记录日志和抛错信息
     */
    fun writeLog(log: String, throwable: Throwable? = null) {
        writeLogThreadPool.execute {
            // Any exception in the task, including I/O errors or a failed package lookup, is
            // caught and dropped, so a log call never surfaces an error.
            try {
                val logFile = getLogFile()
                val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                // Each line carries the current user id, read when the task runs rather than when
                // writeLog was called.
                val text = "$timeFormat ${PreferenceManager.getInstance().userId} -> $log"

                com.pelvonor.common.log.Log.d("MqttConnectorLog", text)  // 同时输出到控制台
                // The true flag opens in append mode, adding to the day's file.
                val fileWriter = FileWriter(logFile, true)
                fileWriter.write(text + "\n")
                if (throwable != null) {
                    // Closing the PrintWriter also flushes and closes the FileWriter it wraps, so
                    // only one branch needs to close.
                    val printWriter = PrintWriter(fileWriter)
                    throwable.printStackTrace(printWriter)
                    printWriter.flush()
                    printWriter.close()
                } else {
                    fileWriter.flush()
                    fileWriter.close()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun getLogFile(): File {
        // The file name uses the device-local date, so the first write after midnight starts a new
        // file, e.g. mqtt-connector-log_2024-01-05.txt.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        val logFileName = "mqtt-connector-log_$dateFormat.txt"

        val logFile = File(logFileDir, logFileName)
        // The header is written only when the file is created, so it appears once at the top of
        // each day's file.
        if (!logFile.exists()) {
            val fileWriter = FileWriter(logFile)
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            fileWriter.write("BRAND:${Build.BRAND}, MODEL:${Build.MODEL}, DEVICE:${Build.DEVICE}, OS_VERSION_CODE:${Build.VERSION.SDK_INT}, OS_VERSION_NAME:${Build.VERSION.RELEASE}, APP_VERSION_CODE:${packageInfo.versionCode}, APP_VERSION_NAME:${packageInfo.versionName}\n\n")
            fileWriter.flush()
            fileWriter.close()
        }
        return logFile
    }

    init {
        // Uses the parent of the external cache folder. The !! calls throw during construction if
        // external storage is unavailable.
        logFileDir = File(context.externalCacheDir!!.parent!!) // 日志文件夹

        // logFileDir is assigned first because the queued task reads it.
        writeLog("----启动了APP----")
    }
}
