/*
 * Until init runs, or once the context is collected, context.get() returns null and SpManager
 * falls back to its defaults.
 */
package com.vallerex.cache

import android.content.Context
import java.lang.ref.WeakReference

/**
 * 持有应用 Context，SpManager 用它打开 SharedPreferences
 */
object MmkvManager {
    var context: WeakReference<Context> = WeakReference(null)

    fun init(context: Context, flag: Boolean) {
        this.context = WeakReference(context.applicationContext ?: context)
    }
}
