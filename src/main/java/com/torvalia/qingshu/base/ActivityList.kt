/*
 * Records every live activity in the process, in creation order, by hooking application lifecycle
 * callbacks. Callers can then get the top activity, find one by simple class name, or finish them
 * all. init must be called with the Application before the lists fill. A second list holds only
 * MainActivity instances, so the newest one can be fetched directly.
 */
package com.torvalia.qingshu.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torvalia.qingshu.MainActivity

object ActivityList {

    /**
     * Ordered oldest to newest; the last element is treated as the top.
     */
    private val activities = ArrayList<Activity>()

    private val mainActivityList = ArrayList<MainActivity>()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                remove(activity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

        })
    }

    fun add(activity: Activity) {
        // Inserting at index size is a plain append, which keeps creation order.
        activities.add(activities.size, activity)

        if (activity is MainActivity) {
            mainActivityList.add(activity)
        }
    }

    fun remove(activity: Activity) {
        activities.remove(activity)

        if (activity is MainActivity) {
            mainActivityList.remove(activity)
        }
    }

    /**
     * Returns the most recently created MainActivity still alive, or null when none exists.
     */
    fun getMainActivity(): MainActivity? {
        return mainActivityList.lastOrNull()
    }

    fun top(): Activity? = activities.lastOrNull()


    fun finishAllActivities() {
        // Iterates a copy, because finish can lead to onActivityDestroyed calling remove, which
        // would change the list during the loop.
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
    }

    fun isEmpty(): Boolean = activities.isEmpty()

    /**
     * Walks backward so the newest activity wins when several share a simple class name; no match
     * returns null.
     */
    fun find(name: String): Activity? {
        val iterator = activities.listIterator(activities.size)
        while (iterator.hasPrevious()) {
            val o = iterator.previous()
            if (o.javaClass.simpleName == name) {
                return o
            }
        }
        return null
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun activities(): ArrayList<Activity> = ArrayList(activities)
}
