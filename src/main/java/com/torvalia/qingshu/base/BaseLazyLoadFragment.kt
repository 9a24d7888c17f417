/*
 * Defers a fragment's data loading until the host activity is created and an outside caller has
 * asked for it. onLazyLoad runs once, at whichever of the two events arrives second. The fragment
 * also carries a title and an optional AppBarLayout for its host.
 */
package com.torvalia.qingshu.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.modules.index.TabClickRefreshDataCallback
import com.google.android.material.appbar.AppBarLayout

/**
 * 对fragment实现延迟加载
 * 1.正常加载流程为：onAttach/newInstance-->lazyLoad-->onActivityCreated-->onLazyLoad
 * 2.在不进行预加载操作时，即使调用了lazyLoad和onActivityCreated，但是控制变量isLazyLoaded、activityIsCreated同时满足时才执行onLazyLoad
 */
open class BaseLazyLoadFragment : Fragment(), TabClickRefreshDataCallback {
    private var isLazyLoaded: Boolean = false               //判断是否已经调用了lazyLoad方法
    private var activityIsCreated: Boolean = false          //判断当前fragment对应的activity是否已经执行了onCreated方法
    private var title: String = ""
    private var appBarLayout: AppBarLayout? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If lazyLoad came first, this is the moment both conditions hold; the flag is set
        // afterward, so this path fires only on the first call.
        if (!activityIsCreated && isLazyLoaded) {
            onLazyLoad()
        }
        activityIsCreated = true
    }

    /**
     * 外部调用,标识是否执行了加载方法
     */
    fun lazyLoad() {
        // Repeated calls do nothing, so this path triggers onLazyLoad at most once per instance.
        if (!isLazyLoaded) {
            isLazyLoaded = true
            if (activityIsCreated) {
                onLazyLoad()
            }
        }
    }

    /**
     * 正常的数据加载
     */
    protected open fun onLazyLoad() {

    }

    fun getTitle(): String {
        return title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setAppBarLayout(appBarLayout: AppBarLayout) {
        this.appBarLayout = appBarLayout
    }

    fun getAppBarLayout(): AppBarLayout? {
        return appBarLayout
    }
}
