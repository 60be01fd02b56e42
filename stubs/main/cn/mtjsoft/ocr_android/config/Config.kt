// Stand-in for the OCR scanner library cn.mtjsoft.ocr_android (not served): the scan settings.
package cn.mtjsoft.ocr_android.config

import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener

class Config(
    val showFlash: Boolean,
    val scanType: ScanTypeEnum,
    val cameraId: Int,
    val displayOrientation: Int,
    val returnImage: Boolean,
    val listener: ScanResultListener
)
