/*
 * One shared instance, created lazily, tracks at most one progress dialog and shows short toasts.
 */
package com.vallerex.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

/**
 * 提示：进度对话框与 Toast
 */
class HHTipUtils private constructor() {
    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog(activity: Activity, msg: String, cancelable: Boolean) {
        // Replaces rather than stacks: any earlier dialog is dismissed before the new one is
        // built.
        dismissProgressDialog()
        progressDialog = ProgressDialog(activity).apply {
            setMessage(msg)
            setCancelable(cancelable)
            show()
        }
    }

    fun dismissProgressDialog() {
        // Clears the reference even when the dialog is already hidden.
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        progressDialog = null
    }

    fun showToast(context: Context?, msg: String) {
        // A null context shows nothing.
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        private val tips by lazy { HHTipUtils() }

        @JvmStatic
        fun getInstance() = tips
    }
}
