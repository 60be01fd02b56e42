/*
 * Callbacks for the decoding-server connection: success, a typed error, and read or write failure.
 */
package com.vallerex.listener

/**
 * 与解码服务器的连接状态回调
 */
interface SocketDataListener {
    fun onSocketOK()

    fun onSocketError(type: Int)

    fun onSocketReadError()

    fun onSocketWriteError()
}
