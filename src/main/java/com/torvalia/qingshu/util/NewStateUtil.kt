/*
 * Builds a snapshot of device and network state: memory in megabytes, connection type, a 0 to 100
 * signal score, recent traffic speed and fixed build and app version values. Service handles and
 * version data are read once when the object is initialized. The init block then starts a
 * self-rescheduling handler that refreshes the speed every three seconds, so getState returns the
 * last stored speed rather than measuring it.
 */
package com.torvalia.qingshu.util

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.MemoryInfo
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.pelvonor.chat.MyApplication

object NewStateUtil {
    private val application = MyApplication.getInstance()
    private val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val cm =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val tm = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val brandAndModel = Build.BRAND + " " + Build.MODEL
    private val sysVerCode = Build.VERSION.SDK_INT
    /**
     * Uses longVersionCode truncated to Int on API 28 and up, and the older versionCode field
     * otherwise.
     */
    private val appVerCode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            application.packageManager.getPackageInfo(application.packageName, 1).longVersionCode.toInt()
        else
            application.packageManager.getPackageInfo(application.packageName, 1).versionCode

    fun getState(): State {
        val info = MemoryInfo()
        am.getMemoryInfo(info)
        // Dividing bytes twice by 1024 gives megabytes, e.g. 4,294,967,296 bytes becomes 4096.
        val totalMemory = info.totalMem/1024/1024
        val freeMemory = info.availMem/1024/1024
        val activeNetworkInfo = cm.activeNetworkInfo
        var networkType: NetworkType? = null
        var signal = 0

        // A null active network means no connection; any connected type other than Wi-Fi is
        // counted as mobile.
        if (activeNetworkInfo == null) {
            networkType = NetworkType.NONE
        } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.WIFI
        } else {
            networkType = NetworkType.MOBILE
        }

        when (networkType) {
            NetworkType.MOBILE -> {
                signal = getMobileSignal()
            }
            NetworkType.WIFI -> {
                signal = getWifiSignal()
            }
            // With no network the signal stays 0.
            NetworkType.NONE -> {
            }
        }


        return State(networkType, signal, speed, totalMemory, freeMemory, sysVerCode, appVerCode, brandAndModel)
    }

    private var rxtxTotal: Long = 0
    private var lastTime: Long = 0
    private var speed = 0f

    // 每 3 秒重新计算一次网速
    private val speedCheckHandler = Handler.Callback {
        checkSpeed()
        // Clearing pending messages first keeps a single scheduled tick even if message 200 was
        // queued more than once.
        it.target.removeMessages(200)
        it.target.sendEmptyMessageDelayed(200, 3000)
        true
    }.let {
        // Handler(callback) binds to the looper of the thread that first initializes NewStateUtil,
        // so that thread must have one.
        Handler(it)
    }

    init {
        speedCheckHandler.sendEmptyMessage(200)
    }

    internal fun checkSpeed() {
        val curRxtxTotal = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        val curTime = System.currentTimeMillis()
        // The first run only records a baseline because rxtxTotal starts at 0. Afterwards the byte
        // delta over the elapsed milliseconds is scaled to KB/s, e.g. 3,072,000 bytes in 3000 ms
        // gives 1000.
        if (rxtxTotal > 0) {
            speed = ((curRxtxTotal - rxtxTotal) * 1000.0 / (curTime - lastTime) / 1024).toFloat()
        }

        rxtxTotal = curRxtxTotal
        lastTime = curTime
    }


    private fun getWifiSignal(): Int {

        val wifiInfo = wifiManager.connectionInfo
        return dbmToRate(wifiInfo.rssi)
    }

    private fun getMobileSignal(): Int {
        // Reading cell info needs location (fine from Android 10), so -1 marks the signal as unknown.
        val hasLocationPermission = ContextCompat.checkSelfPermission(
            application,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_FINE_LOCATION
            else Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission) {
            val allCellInfo = tm.allCellInfo
            // Only the first registered cell is scored; a null list or no registered cell yields 0
            // through the elvis branch.
            val info: CellInfo? = allCellInfo?.firstOrNull { it.isRegistered }

            info?.let {
                when (it) {
                    is CellInfoGsm -> {
                        // Signal level 0 to 4 maps to 0 to 100 in steps of 25; unrecognized cell
                        // types give -1.
                        return it.cellSignalStrength.level * 25
                    }
                    is CellInfoCdma -> {
                        return it.cellSignalStrength.level * 25
                    }
                    is CellInfoWcdma -> {
                        return it.cellSignalStrength.level * 25
                    }
                    is CellInfoLte -> {
                        return it.cellSignalStrength.level * 25
                    }
                    else -> {
                        return -1
                    }
                }
            } ?: return 0
        } else {
            return -1
        }

    }

    /**
     * Linear map from -100 to -50 dBm onto 0 to 100, clamped at both ends, e.g. -75 gives 50.
     */
    private fun dbmToRate(dbm: Int): Int {
        return when {
            dbm <= -100 -> {
                0
            }
            dbm >= -50 -> {
                100
            }
            else -> {
                (100f * ((dbm + 100) / 50f)).toInt()
            }
        }
    }

    enum class NetworkType {
        MOBILE, WIFI, NONE
    }

    /**
     * Values returned by getState, with speed in KB/s and memory in megabytes.
     */
    data class State(
        var networkType: NetworkType,
        var signal: Int,
        var speed: Float,
        var totalMemory: Long,
        var freeMemory: Long,
        var sysVerCode: Int,
        var appVerCode: Int,
        var brandAndModel: String
    )
}
