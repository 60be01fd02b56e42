// Stand-in for the OCR scanner library cn.mtjsoft.ocr_android (not served): it opens a camera activity that
// recognises a passport's MRZ. No camera runs here: the MRZ text put in front of it (`mrzText`, the two lines of a
// passport's MRZ) is read with jmrtd and given to the listener as the library's JSON result; with none, the scan fails.
package cn.mtjsoft.ocr_android

import android.content.Context
import cn.mtjsoft.ocr_android.config.Config
import org.jmrtd.lds.icao.MRZInfo
import org.json.JSONObject

class ScanningManager private constructor() {
    @Volatile
    var mrzText: String? = null

    fun openCamera1Activity(context: Context, config: Config) {
        val text = mrzText ?: return config.listener.onFailureListener("无可用摄像头")
        val mrz = try { MRZInfo(text.replace("\n", "")) } catch (e: Exception) { return config.listener.onSuccessListener(null, null) }
        config.listener.onSuccessListener(JSONObject().put("documentNumber", mrz.documentNumber).put("dateOfBirth", mrz.dateOfBirth)
            .put("dateOfExpiry", mrz.dateOfExpiry).put("nationality", mrz.nationality).put("primaryIdentifier", mrz.primaryIdentifier)
            .put("secondaryIdentifier", mrz.secondaryIdentifier.trim()).put("gender", mrz.gender.toString()).toString(), null)
    }

    companion object {
        private val instance = ScanningManager()
        @JvmStatic
        fun getInstance(): ScanningManager = instance
    }
}
