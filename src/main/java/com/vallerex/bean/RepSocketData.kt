/*
 * status is a plain constructor parameter, kept only as the read-only success property.
 */
package com.vallerex.bean

/**
 * 解码服务器一次应答：解密后的数据（data）或证件信息（idCard），以及状态
 */
class RepSocketData(
    val data: ByteArray?,
    val idCard: IdCardData?,
    val msg: String?,
    status: Boolean,
    val type: String,
    val code: String?
) {
    val success: Boolean = status
}
