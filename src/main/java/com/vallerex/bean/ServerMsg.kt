/*
 * Matches by substring, so text around the phrase still counts, and a null message never matches.
 */
package com.vallerex.bean

/** 解码服务器的提示：token 过期、服务器繁忙、解码超时，三者读卡时都会重试 */
const val MSG_TOKEN_EXPIRED = "token已过期"
const val MSG_BUSY = "服务器繁忙"
const val MSG_OUT_TIME = "解码超时"

fun isTokenExpired(msg: String?): Boolean = msg?.contains(MSG_TOKEN_EXPIRED) == true

fun isBusy(msg: String?): Boolean = msg?.contains(MSG_BUSY) == true

fun isOutTime(msg: String?): Boolean = msg?.contains(MSG_OUT_TIME) == true

/**
 * Without the JvmName this extension would compile to the same static isTokenExpired(String) as
 * the function above.
 */
@JvmName("msgIsTokenExpired")
fun String?.isTokenExpired(): Boolean = isTokenExpired(this)

@JvmName("msgIsBusy")
fun String?.isBusy(): Boolean = isBusy(this)

@JvmName("msgIsOutTime")
fun String?.isOutTime(): Boolean = isOutTime(this)
