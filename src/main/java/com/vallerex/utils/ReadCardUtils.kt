package com.vallerex.utils

import app.http.util.CommandBuilder

/**
 * 读卡指令组帧
 */
object ReadCardUtils {
    /**
     * 发给解码服务器的一行指令：-1 卡片 dn，0 读卡板返回的 dn，1 认证，3..6 扇区数据，
     * 6 同时是指纹扇区，7 无指纹（不带数据）
     */
    fun socketCmd(type: Int, data: ByteArray): String = when (type) {
        -1 -> CommandBuilder.cmdDn(data, "dn")
        0 -> CommandBuilder.cmdDn(data)
        1 -> CommandBuilder.cmdData(data)
        7 -> CommandBuilder.cmdData(data, "BB21_2")
        else -> CommandBuilder.cmdData(data, "BB2$type")
    } ?: ""
}
