/*
 * Callback interface for an initialization result code, with an optional message that defaults to
 * empty.
 */
package com.vallerex.listener

/**
 * 初始化回调
 */
interface InitListener {
    fun onResponse(code: Int, msg: String = "")
}
