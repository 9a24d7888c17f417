/*
 * Works out whether the app may connect to MQTT from two inputs, a user id other than 0 (logged
 * in) and network availability, and calls the listener only when the combined result flips. Login
 * and logout arrive as in-process local broadcasts, and network changes come from a default
 * network callback or the legacy connectivity broadcast. Each handler updates its own field and
 * then calls onStatusChanged, which recomputes the result and compares it with the stored
 * isConnectable. A separate count of started activities keeps isForeground current, but it does
 * not feed into the connectable result.
 */
package com.torvalia.qingshu.mqtt

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelvonor.chat.PreferenceManager

/**
 * MQTT连接检查器
 *
 * 检查:
 * - 网络
 * - 登录
 */
internal class MqttConnectableChecker(private val application: Application, private val onConnectableChangedListener: (isLogin: Boolean, isConnectable: Boolean) -> Unit) {

    // 用户id, 0表示没有登录
    private var userId = PreferenceManager.getInstance().userId
    // 总共的页面数量
    private var activityCount = 0

    /** 是否有网络 */
    private var hasNetwork = false

    /** 是否在前台 */
    var isForeground = true
    private set

    /** 是否可以连接MQTT */
    var isConnectable = false
    private set

    /**
     * 注册登录退出的广播监听
     */
    private fun registerUserLoginLogoutListener() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(application)
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Locks the checker so these login updates and the network callback updates never
                // run onStatusChanged at the same time.
                synchronized(this@MqttConnectableChecker) {
                    // An intent with no action is ignored.
                    when (intent.action ?: return) {
                        "com.yixin.qingshu.action.userLogout" -> {
                            userId = 0
                            onStatusChanged()
                        }

                        "com.yixin.qingshu.action.userLogin" -> {
                            userId = PreferenceManager.getInstance().userId
                            // Clearing the flag forces a notification on login even when the state
                            // was already connectable. For example, if the state was true and a
                            // new user logs in without a logout, the new value true differs from
                            // false, so the listener gets (true, true).
                            isConnectable = false
                            onStatusChanged()
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.yixin.qingshu.action.userLogin")
        intentFilter.addAction("com.yixin.qingshu.action.userLogout")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    private fun registerNetworkChangedListener() {
        // On API 24 and above, onAvailable and onLost follow the system's default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            application.getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        synchronized(this@MqttConnectableChecker) {
                            // The guard keeps repeated onAvailable calls for the same state from
                            // reaching onStatusChanged.
                            if (!hasNetwork) {
                                hasNetwork = true
                                onStatusChanged()
                            }
                        }
                    }

                    override fun onLost(network: Network) {
                        synchronized(this@MqttConnectableChecker) {
                            if (hasNetwork) {
                                hasNetwork = false
                                onStatusChanged()
                            }
                        }
                    }
                })
        } else {
            val filter = IntentFilter()
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            application.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without a NetworkInfo extra under that key is dropped.
                    val networkInfo = intent.getParcelableExtra<Parcelable>("networkInfo") as? NetworkInfo ?: return
                    // Only a connected, available Wi-Fi or mobile network counts; any other type
                    // or state marks the network as lost.
                    if (networkInfo.state == NetworkInfo.State.CONNECTED && networkInfo.isAvailable && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)) {
                        if (!hasNetwork) {
                            hasNetwork = true
                            onStatusChanged()
                        }
                    } else {
                        if (hasNetwork) {
                            hasNetwork = false
                            onStatusChanged()
                        }
                    }
                }
            }, filter)
        }
    }

    private fun registerActivityLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                // Example: A starts (0→1, foreground), B starts (2), A stops (1), B stops (0,
                // background). Moving between activities keeps the app in the foreground because
                // the next start comes before the last stop.
                if (activityCount == 0) {
                    isForeground = true
                }
                activityCount += 1
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                activityCount -= 1
                if (activityCount == 0) {
                    isForeground = false
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    private fun onStatusChanged() {
        // Example: logged in with the network lost gives false. If isConnectable was true, it
        // becomes false and the listener gets (true, false).
        val newIsConnectable = isLogin() && hasNetwork()
        if (newIsConnectable != isConnectable) {
            isConnectable = newIsConnectable
            // The login flag lets the listener tell a logout apart from a lost network when both
            // report false.
            onConnectableChangedListener(isLogin(), newIsConnectable)
        }
    }

    /**
     * Runs after the property initializers above, so userId and hasNetwork already hold values
     * when the listeners are registered. No initial check is made, so the first notification waits
     * for an event.
     */
    init {
        registerUserLoginLogoutListener()
        registerNetworkChangedListener()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerActivityLifecycleCallbacks()
        }
    }

    /**
     * 是否登录
     */
    fun isLogin(): Boolean {
        return userId != 0
    }

    /**
     * 是否有网络
     */
    fun hasNetwork(): Boolean {
        return hasNetwork
    }
}
