package com.vallerex.bean

/** 护照读取时服务器发来的消息 */
data class SDKMsgBean(
    val msg: String = "",
    val code: String? = null,
    val type: String? = null,
    val data: ByteArray = ByteArray(0),
    val dataMulti: List<ByteArray>? = null,
    val uid: String = "",
    val ssc: Long = 0
)
