/*
 * Tracks the app's activity stack by registering one shared instance as lifecycle callbacks.
 * Created activities are appended to the alive list and removed on destroy, and resumed ones are
 * appended to the showing list and removed on pause, so each list's last element is the newest.
 * Nothing is tracked until init(application) runs.
 */
package com.vallerex.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityUtils private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        private val aliveActivity = ArrayList<Activity>()
        private val showingActivity = ArrayList<Activity>()

        val init: ActivityUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ActivityUtils() }

        fun init(application: Application) {
            application.registerActivityLifecycleCallbacks(init)
        }
    }

    /**
     * Returns the backing list itself, so callers see later lifecycle changes.
     */
    fun getAliveActivity(): ArrayList<Activity> = aliveActivity

    fun getShowingActivity(): ArrayList<Activity> = showingActivity

    /**
     * The last element is the newest created activity, because onActivityCreated appends; returns
     * null when nothing is tracked.
     */
    fun getTopAliveActivity(): Activity? {
        if (aliveActivity.size > 0) {
            return aliveActivity[aliveActivity.size - 1]
        }
        return null
    }

    fun getTopShowingActivity(): Activity? {
        if (showingActivity.size > 0) {
            return showingActivity[showingActivity.size - 1]
        }
        return null
    }

    @Synchronized
    fun clearActivity() {
        // Removing through the iterator lets the list shrink while it is walked; the later
        // onActivityDestroyed call for each finished activity finds nothing left to remove.
        val iterator = aliveActivity.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            activity.finish()
            iterator.remove()
        }
    }

    /** Finishes the topmost [count] alive activities. */
    @Synchronized
    fun closeLastActivity(count: Int) {
        // Pops one activity per call and recurses with count - 1: with [A, B, C] and count 2, C
        // then B are finished, leaving [A]; count <= 0 or an empty list does nothing.
        if (count > 0 && aliveActivity.size > 0) {
            val activity = aliveActivity.last()
            aliveActivity.remove(activity)
            activity.finish()
            closeLastActivity(count - 1)
        }
    }

    /** Finishes activities from the top until one whose class name contains [name] is on top. */
    @Synchronized
    fun closeLastActivityByName(name: String) {
        if (name.isNotEmpty() && aliveActivity.isNotEmpty()) {
            val lastActivity = aliveActivity.last()
            // Compares against the fully qualified class name; with [MainActivity, B, C] and name
            // "Main", C and B are finished, and if nothing matches every alive activity is
            // finished.
            if (!lastActivity.javaClass.name.contains(name)) {
                aliveActivity.remove(lastActivity)
                lastActivity.finish()
                closeLastActivityByName(name)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, saveb: Bundle?) {
        aliveActivity.add(activity)
        LogUtils.d("onActivityCreated: " + activity.localClassName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        aliveActivity.remove(activity)
        LogUtils.d("onActivityDestroyed: " + activity.localClassName)
    }

    override fun onActivityPaused(activity: Activity) {
        showingActivity.remove(activity)
        LogUtils.d("onActivityPaused: " + activity.localClassName)
    }

    override fun onActivityResumed(activity: Activity) {
        showingActivity.add(activity)
        LogUtils.d("onActivityResumed: " + activity.localClassName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        LogUtils.d("onActivitySaveInstanceState: " + activity.localClassName)
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.d("onActivityStarted: " + activity.localClassName)
    }

    override fun onActivityStopped(activity: Activity) {
        LogUtils.d("onActivityStopped: " + activity.localClassName)
    }
}
