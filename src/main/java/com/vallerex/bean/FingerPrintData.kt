package com.vallerex.bean

/** 一枚指纹：指位、指位名称与指纹数据 */
data class FingerPrintData(val position: Byte, val name: String, val data: ByteArray)
