/*
 * Base activity that applies window styling and tracks the content view's height to detect changes
 * such as the soft keyboard showing or hiding. onCreate runs setMaxAspect and the overridable
 * setWindowAttributes before super.onCreate. It then attaches a layout listener to the content
 * view, which calls onScreenHeightChanged whenever the height differs from the stored value. The
 * listener is detached in onDestroy.
 */
package com.torvalia.qingshu.base

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * 这是一个根Activity，继承自AppCompatActivity。它提供了一些通用的功能和特性，包括全面屏适配、状态栏沉浸和改变等等。
 *
 * 根 Activity 可以作为其他 Activity 的基类，提供对通用功能的支持。
 *
 * @note 阅读代码前请先了解：
 * 1.全面屏
 * 2.监听软键盘的显示与隐藏
 * 3.安卓状态栏沉浸、设置状态栏字体和图标的颜色
 */

abstract class RootActivity : AppCompatActivity() {

    /**
     * Named for icon tint: DARK sets the light-status-bar flag so icons draw dark, and LIGHT
     * clears it.
     */
    enum class StatusBarIconAndTextStyle {
        LIGHT, DARK
    }

    /**
     * 屏幕高度
     */
    var screenHeight: Int = 0
        private set

    /**
     * Activity 的内容视图，即根视图
     */
    private var activityContentView: View? = null

    /**
     * 监听 Activity 内容视图发生变化的监听器
     */
    private val onLayoutChangeListener =
        View.OnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val height = bottom - top
            if (height != screenHeight) {
                screenHeight = height
                onScreenHeightChanged(screenHeight)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        setMaxAspect() // 设置 App 的最大宽高比
        // Both calls run before super.onCreate, ahead of any content view being set.
        setWindowAttributes() // 设置状态栏
        super.onCreate(savedInstanceState)
        activityContentView =
            window.decorView.findViewById(android.R.id.content)
        activityContentView!!.addOnLayoutChangeListener(onLayoutChangeListener)
        // The starting value is the full physical display height on Lollipop and above, otherwise
        // the display metrics height. The first layout pass then compares against it: if the
        // content view measures 2200 on a 2340-pixel display, onScreenHeightChanged(2200) fires.
        screenHeight =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Point().let {
                    windowManager.defaultDisplay.getRealSize(it)
                    it.y
                }
            } else {
                resources.displayMetrics.heightPixels
            }
    }

    /**
     * 销毁
     */
    override fun onDestroy() {
        super.onDestroy()
        activityContentView!!.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    /**
     * 需要特殊处理的页面可以单独重写这个方法
     */
    protected open fun setWindowAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Clears translucency, lays content out behind a transparent status bar with
                // stable insets, keeps a white navigation bar and requests light icons.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                val window = window
                val decorView = window.decorView
                val option =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                decorView.systemUiVisibility = option
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                window.navigationBarColor = Color.WHITE

                //浅色状态栏文字和图标
                setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * 设置应用程序的最大宽高比
     */
    private fun setMaxAspect() {
        // Lookup failures are swallowed, leaving the metadata untouched.
        var applicationInfo: ApplicationInfo? = null
        try {
            applicationInfo =
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (ignored: Exception) {
        }
        if (applicationInfo != null) {
            val bundle = applicationInfo.metaData
            if (bundle != null) {
                bundle.putString("android.max_aspect", "2.1")
            }
        }
    }

    /**
     * 设置状态栏图标和文本样式
     */
    fun setStatusBarIconAndTextStyle(style: StatusBarIconAndTextStyle) {
        // The light-status-bar flag is applied only from Marshmallow on; older versions ignore the
        // style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            if (style == StatusBarIconAndTextStyle.DARK) {
                //字体颜色黑色
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if ((decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**
     * 屏幕高度改变时调用 (软键盘弹起/收起)
     */
    protected open fun onScreenHeightChanged(newHeight: Int) {

    }
}
