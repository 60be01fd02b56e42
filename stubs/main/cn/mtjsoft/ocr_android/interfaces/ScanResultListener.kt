// Stand-in for the OCR scanner library cn.mtjsoft.ocr_android (not served): the scan result callback.
package cn.mtjsoft.ocr_android.interfaces

import android.graphics.Bitmap

interface ScanResultListener {
    fun onSuccessListener(result: String?, bitmap: Bitmap?)

    fun onFailureListener(error: String)
}
