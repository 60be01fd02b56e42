package com.vallerex.bean

/** 服务器返回的身份证 / 港澳台居住证信息 */
data class IdCardDataResult(
    val address: String = "",
    val birthday: String = "",
    val endDate: String = "",
    val id: String = "",
    val issue: String = "",
    val name: String = "",
    val nation: String = "",
    val sex: String = "",
    val startDate: String = "",
    val cardType: String = "",
    val passCheckId: String = "",
    val issuesNumber: String = "",
    val image: ByteArray? = null,
    val fingerPrint: ByteArray? = null
)
