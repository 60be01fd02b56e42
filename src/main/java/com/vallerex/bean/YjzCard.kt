package com.vallerex.bean

/** 服务器返回的外国人永久居留身份证信息（新版 / 2017 版） */
data class YjzCard(
    val endDate: String = "",
    val id: String = "",
    val sex: String = "",
    val startDate: String = "",
    val birthday: String = "",
    val cardType: String = "",
    val historicalNumber: String = "",
    val nameChinese: String = "",
    val nameEnglish: String = "",
    val nameEnglishAdd: String = "",
    val nationlity: String = "",
    val renewalNumber: String = "",
    val issue: String = "",
    val cardVersion: String = "",
    val image: ByteArray? = null,
    val fingerPrint: ByteArray? = null
)
