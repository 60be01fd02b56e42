/*
 * Mutable holder for the fields of one identity document; every text field may be null and starts
 * as an empty string, and status starts at 0.
 */
package com.vallerex.bean

import android.graphics.Bitmap

/**
 * 证件信息（身份证、港澳台居住证、外国人永久居留证）
 */
data class IdCardData(
    var address: String? = "",
    var birthday: String? = "",
    var dn: String? = "",
    var expiryDate: String? = "",
    var id: String? = "",
    var image: ByteArray? = null,
    var issue: String? = "",
    var mark: String? = "",
    var name: String? = "",
    var nation: String? = "",
    var sex: String? = "",
    var startDate: String? = "",
    var status: Int = 0,
    var type: String? = "",
    var cardType: String? = "",
    var historicalNumber: String? = "",
    var nameChinese: String? = "",
    var nameEnglish: String? = "",
    var nameEnglishAdd: String? = "",
    var nationlity: String? = "",
    var renewalNumber: String? = "",
    var cardVersion: String? = "",
    var passCheckId: String? = "",
    var issuesNumber: String? = ""
) {
    /** 有效期截止日期 */
    val endDate: String? get() = expiryDate
    /**
     * Properties declared in the body, not the constructor, are left out of equals, hashCode,
     * toString and copy, and copy gives them their defaults.
     */
    var distime: Long = 0
    var uuid: String = ""
    var requestId: String? = null
    var bitmap: Bitmap? = null
    var fingerPrint: ByteArray = ByteArray(0)
    var fingerPrintData: List<FingerPrintData>? = null
}
