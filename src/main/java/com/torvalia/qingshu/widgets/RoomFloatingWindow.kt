/*
 * Shows a draggable floating bubble for the active voice chat room, driven by activity lifecycle
 * callbacks registered in init. When an activity resumes, it decides whether to show the bubble
 * and prefers an overlay window if the app has float permission. If that fails or permission is
 * missing, it attaches the bubble to the resumed activity's window instead. The single shared
 * wmParams object holds both the layout and, through its type field, which mode is showing (0
 * means none). The touch listener moves that same params object, then snaps it to the nearest side
 * edge.
 */
package com.torvalia.qingshu.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.animation.ValueAnimator
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.util.FloatPermissionChecker
import com.torvalia.qingshu.util.PressEffectUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Arrays
import kotlin.math.abs

/** 语聊房窗口类
 * 添加到系统窗口，以便app退到后台也能显示
 * */
object RoomFloatingWindow {

    /**
     * 支持后台显示的窗口类型
     * */
    private val systemWindowType =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY
        else TYPE_SYSTEM_ALERT

    /**
     * One params object is reused for every add, move and remove, so its x/y position survives
     * switching between overlay and activity-attached modes.
     */
    private val wmParams = WindowManager.LayoutParams()

    /**
     * Inflated once in init; every other member assumes init has already run, since touching these
     * lateinit views earlier throws.
     */
    private lateinit var roomFloatingWindowView: View
    private lateinit var contentLayout: View
    private lateinit var haloView: View
    private lateinit var progressAnimationView: SimpleDraweeView
    private lateinit var avatarView: SimpleDraweeView

    /**
     * The manager that last added the view successfully; it is not cleared on removal, so later
     * removes may target a view that is no longer attached, which the try blocks absorb.
     */
    private var wm: WindowManager? = null

    /**
     * Number of started but not yet stopped activities; reaching zero means no activity is visible
     * and the bubble is removed.
     */
    private var count = 0

    /**
     * 窗口默认的大小
     * */
    private var rootFloatingWindowSize = 0
    private var screenWidth = 0
    /**
     * Half the platform touch slop, so smaller drags already count as moves and suppress the tap
     * action.
     */
    private var scaledTouchSlop = 0

    /**
     * Activity classes on which the bubble must never show; checked by exact class on every
     * resume.
     */
    private val ignoreActivityList = hashSetOf<Class<out Activity>>()

    /**
     * A res-scheme URI whose path is the drawable's resource id, so Fresco can load and auto-play
     * that local animated resource.
     */
    private val animationUri = Uri.Builder().scheme("res")
        .path(R.drawable.dou.toString())
        .build()

    /**
     * Rocks the content back and forth between 0 and -34.38 degrees around its own centre, 1.2 s
     * per swing, forever.
     */
    private val contentLayoutAnimation = RotateAnimation(
        0f,
        -34.38f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    ).apply {
        duration = 1200
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    /**
     * Pulses the halo between fully transparent and opaque every 600 ms, forever.
     */
    private val haloAnimation = AlphaAnimation(0f, 1f).apply {
        duration = 600
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    private lateinit var application: Application

    init {
        // Type 0 marks "not shown"; the create methods compare against this field to decide
        // whether to skip, re-add or fall back.
        wmParams.type = 0
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_HARDWARE_ACCELERATED
        wmParams.width = LayoutParams.WRAP_CONTENT
        wmParams.height = LayoutParams.WRAP_CONTENT
        wmParams.format = PixelFormat.RGBA_8888
        // With BOTTOM|END gravity, x is measured leftward from the right edge and y upward from
        // the bottom edge.
        wmParams.gravity = Gravity.BOTTOM or Gravity.END
    }

    /**
     * 在application init()时调用此方法
     * */
    fun init(application: Application) {
        this.application = application
        // Pixel values below round dp to px: at density 3, 62 dp gives (186 + 0.5).toInt() = 186.
        val density = application.resources.displayMetrics.density

        //初始Y坐标
        wmParams.y = (density * 62 + 0.5f).toInt()

        roomFloatingWindowView = LayoutInflater.from(application)
            .inflate(R.layout.widgets_room_floating_window, null, false)

        // Assumed bubble width, used only to centre and clamp the edge snap.
        rootFloatingWindowSize = (density * 62 + 0.5f).toInt()
        // Read once here, so later screen size changes are not reflected in snapping.
        screenWidth = application.resources.displayMetrics.widthPixels
        val configuration = ViewConfiguration.get(application)
        scaledTouchSlop = configuration.scaledTouchSlop / 2

        contentLayout = roomFloatingWindowView.findViewById(R.id.contentLayout)
        haloView = roomFloatingWindowView.findViewById(R.id.halo)
        progressAnimationView = roomFloatingWindowView.findViewById(R.id.progressAnimation)
        avatarView = roomFloatingWindowView.findViewById(R.id.avatar)

        setContentLayoutOnTouchListener()

        // Visibility decisions happen on resume and stop only; create, pause, save and destroy are
        // ignored.
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {
                count++
            }

            // Both checks are needed: the room must want floating and must have state, because the
            // add paths read roomStateInfo.avatar.
            override fun onActivityResumed(activity: Activity) {
                val needFloat = RoomController.getInstance().isNeedFloat &&
                        RoomController.getInstance().roomManager.roomStateInfo != null
                if (!needFloat || activity.javaClass in ignoreActivityList) {
                    removeRoomFloatingWindow()
                } else {
                    // The overlay path returns false when its add throws, which triggers the
                    // activity-attached fallback on the same resume.
                    if (FloatPermissionChecker.hasFloatPermission(activity)) {
                        if (!createSystemLevelRoomFloatingView()) {
                            createAppLevelRoomFloatingView(activity)
                        }
                    } else {
                        createAppLevelRoomFloatingView(activity)
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
            }

            // When the count drops to zero, the bubble is removed in either mode, so it is not
            // left showing once no activity is started.
            override fun onActivityStopped(activity: Activity) {
                count--
                if (count == 0) {
                    removeRoomFloatingWindow()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })
    }

    fun hideFloatingWindow() {
        removeRoomFloatingWindow()
    }

    /**
     * 忽略Activity界面, 防止此界面显示悬浮窗
     * */
    fun ignoreActivity(vararg activities: Class<out Activity>): Boolean {
        // Returns true if at least one class was not already in the set.
        return ignoreActivityList.addAll(activities)
    }

    /**
     * 移除语聊房窗口
     * */
    fun removeRoomFloatingWindow() {
        // Every step may throw if the view was never added or the manager is stale; errors are
        // swallowed so type is always reset below.
        try {
            contentLayout.clearAnimation()
            haloView.clearAnimation()
            avatarView.setImageBitmap(null)
            progressAnimationView.controller = null
            progressAnimationView.setImageBitmap(null)

            // removeViewImmediate detaches synchronously, so the view can be re-added on the same
            // call path.
            wm?.removeViewImmediate(roomFloatingWindowView)
        } catch (e: Throwable) {
        }
        wmParams.type = 0
    }

    /**
     * 创建系统级窗口
     * 添加后的窗口可以在后台显示
     * */
    fun createSystemLevelRoomFloatingView(): Boolean {
        // A repeat call while the overlay is already shown returns true without doing anything;
        // any other state is torn down first.
        if (wmParams.type != systemWindowType) {
            removeRoomFloatingWindow()
            wmParams.type = systemWindowType
        } else {
            return true
        }
        // Overlay windows need no token; clearing it drops any token left from an
        // activity-attached add.
        wmParams.token = null

        val wm = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The view is added before images and animations are set, so a failed add skips them and
        // rolls back to type 0.
        try {
            wm.addView(roomFloatingWindowView, wmParams)
            with(RoomController.getInstance().roomManager.roomStateInfo) {
                avatarView.setImageURI(OtherUtils.getFileUrl(avatar))
                val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(animationUri)
                    .setAutoPlayAnimations(true)
                    .setOldController(progressAnimationView.controller)
                    .build()
                progressAnimationView.controller = controller
            }
            contentLayout.startAnimation(contentLayoutAnimation)
            haloView.startAnimation(haloAnimation)
            this.wm = wm
        } catch (e: Throwable) {
            try {
                wm.removeViewImmediate(roomFloatingWindowView)
            } catch (ignore: Throwable) {
            }
            wmParams.type = 0
            return false
        }
        return true
    }

    /**
     * 创建应用窗口级别的窗口
     * 需要在后台显示的时候自动隐藏
     * */
    fun createAppLevelRoomFloatingView(activity: Activity) {
        val wm = activity.windowManager
        // Skips the work only when the bubble is already attached to this same activity's window
        // manager.
        if (wm == this.wm && wmParams.type == TYPE_APPLICATION_ATTACHED_DIALOG) {
            return
        }

        // Detaches from the previous activity or overlay before attaching to this activity.
        removeRoomFloatingWindow()

        wmParams.type = TYPE_APPLICATION_ATTACHED_DIALOG
        val window = activity.window
        val decorView = window.decorView

        // Shared by the immediate and the deferred path, because the decor view's token is only
        // valid once it is attached.
        val runnable = Runnable {
            // Attached-dialog windows need the parent window's token; reading it inside the
            // runnable ensures it is read after attachment.
            wmParams.token = decorView.windowToken
            try {
                wm.addView(roomFloatingWindowView, wmParams)
                with(RoomController.getInstance().roomManager.roomStateInfo) {
                    avatarView.setImageURI(OtherUtils.getFileUrl(avatar))
                    val controller = Fresco.newDraweeControllerBuilder()
                        .setUri(animationUri)
                        .setAutoPlayAnimations(true)
                        .setOldController(progressAnimationView.controller)
                        .build()
                    progressAnimationView.controller = controller
                }
                contentLayout.startAnimation(contentLayoutAnimation)
                haloView.startAnimation(haloAnimation)
                this@RoomFloatingWindow.wm = wm
            } catch (e: Throwable) {
                try {
                    wm.removeViewImmediate(roomFloatingWindowView)
                } catch (ignore: Throwable) {
                }
                wmParams.type = 0
            }
        }

        // A freshly resumed activity may not yet be attached; the listener defers the add until it
        // is, and removes itself either way so it fires at most once.
        if (decorView.isAttachedToWindow) {
            runnable.run()
        } else {
            decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    runnable.run()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                }
            })
        }
    }


    /**
     * 设置contentLayout的观察滑动监听器，使了contentLayout可以被滑动
     * */
    @SuppressLint("ClickableViewAccessibility")
    private fun setContentLayoutOnTouchListener() {

        PressEffectUtil.addPressEffect(contentLayout)

        // Drag state captured by the listener below; posX/posY hold the last raw pointer position,
        // downX/downY the press point.
        var posX = 0F
        var posY = 0F
        var isMoved = false
        var downX = 0F
        var downY = 0F
        PressEffectUtil.setOnTouchListener(contentLayout, object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // DOWN, UP and CANCEL all fall through to the snap and position update below; only
                // MOVE and other actions return early.
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isMoved = false
                        downX = event.rawX
                        downY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Because x grows leftward under END gravity, the delta is last minus
                        // current: moving the finger 30 px left adds 30 to x.
                        val x = posX - event.rawX
                        val y = posY - event.rawY

                        wmParams.x += x.toInt()
                        wmParams.y += y.toInt()


                        try {
                            wm?.updateViewLayout(roomFloatingWindowView, wmParams)
                        } catch (ignore: Throwable) {
                        }

                        // Measured from the press point, not the last move, so slow drags still
                        // add up past the slop.
                        if (abs(event.rawX - downX) >= scaledTouchSlop || abs(event.rawY - downY) >= scaledTouchSlop) {
                            isMoved = true
                        }
                        posX = event.rawX
                        posY = event.rawY
                        return false
                    }
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_UP -> {

                    }
                    else -> {
                        // Other actions only record the pointer so the next MOVE delta starts from
                        // here.
                        posX = event?.rawX ?: 0F
                        posY = event?.rawY ?: 0F
                        return false
                    }
                }

                // True when the bubble's centre is in the right half, since x counts from the
                // right edge. At width 1080 and size 186: x=300 gives 393 <= 540, snap to 0; x=600
                // gives 693 > 540, snap to 894 (left edge).
                val right = wmParams.x + rootFloatingWindowSize / 2 <= screenWidth / 2
                val endWidth =
                    when {
                        right -> {
                            0
                        }
                        else -> {
                            screenWidth - rootFloatingWindowSize
                        }
                    }
                // Animates x over 200 ms, pushing each frame to the window manager; update
                // failures are ignored so a detached view does not crash the animation.
                val valueAnimator = ValueAnimator.ofInt(wmParams.x, endWidth)
                valueAnimator.duration = 200
                valueAnimator.interpolator = DecelerateInterpolator()
                valueAnimator.addUpdateListener {
                    wmParams.x = it.animatedValue as Int
                    try {
                        wm?.updateViewLayout(roomFloatingWindowView, wmParams)
                    } catch (ignore: Throwable) {
                    }
                }
                valueAnimator.start()

                // A release with no movement past the slop counts as a tap; after a 64 ms delay it
                // opens the room from the top activity, or from the application if no activity is
                // listed.
                if ((!isMoved && event?.action == MotionEvent.ACTION_UP)) {
                    contentLayout.postDelayed({
                        RoomController.getInstance().startActivityFromFloat(ActivityList.top() ?: application)
                    }, 64)
                }
                // Records the release or press point so the next MOVE computes its delta from
                // here.
                posX = event?.rawX ?: 0F
                posY = event?.rawY ?: 0F
                return false
            }
        })
    }


    /**
     * 用代理替换系统的 IActivityManager 单例，调用原样转发给原实例
     * */
    private fun hookSingleton() {
        val singleton = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activityManagerClass = Class.forName("android.app.ActivityManager")
            activityManagerClass.getDeclaredField("IActivityManagerSingleton")
        } else {
            val activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative")
            activityManagerNativeClass.getDeclaredField("gDefault")
        }
        singleton.isAccessible = true
        val defaultInstance = singleton.get(null)!!

        val singletonClass = Class.forName("android.util.Singleton")
        val instanceField = singletonClass.getDeclaredField("mInstance")
        instanceField.isAccessible = true
        val mInstance = instanceField.get(defaultInstance)
        val iActivityManagerClass = Class.forName("android.app.IActivityManager")
        val mInstanceProxy = Proxy.newProxyInstance(
            InvocationHandler::class.java.classLoader, arrayOf(iActivityManagerClass),
            InvocationHandler { _, method, args ->
                if (args == null) {
                    method.invoke(mInstance)
                } else {
                    method.invoke(mInstance, *Arrays.copyOf(args, args.size))
                }
            })
        instanceField.set(defaultInstance, mInstanceProxy)
    }
}
