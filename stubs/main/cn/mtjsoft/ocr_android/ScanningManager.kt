// Stand-in for the OCR scanner library cn.mtjsoft.ocr_android (not served): it opens a camera
// activity that recognises a passport's MRZ. No camera runs here, so every scan ends in onFailureListener.
package cn.mtjsoft.ocr_android

import android.content.Context
import cn.mtjsoft.ocr_android.config.Config

class ScanningManager private constructor() {
    fun openCamera1Activity(context: Context, config: Config) {
        config.listener.onFailureListener("无可用摄像头")
    }

    companion object {
        private val instance = ScanningManager()

        @JvmStatic
        fun getInstance(): ScanningManager = instance
    }
}
