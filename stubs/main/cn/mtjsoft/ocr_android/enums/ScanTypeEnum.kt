// Stand-in for the OCR scanner library cn.mtjsoft.ocr_android (not served): what a scan recognises.
package cn.mtjsoft.ocr_android.enums

enum class ScanTypeEnum {
    PASSPORT_ALL
}
