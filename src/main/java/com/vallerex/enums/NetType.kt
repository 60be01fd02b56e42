/*
 * Only the four constants, with no stored values or behavior.
 */
package com.vallerex.enums

/** 与解码服务器的连接方式，按服务器地址的前缀选择 */
enum class NetType {
    TCP_SOCKET,
    HTTP_S,
    WEB_SOCKET,
    MQTT
}
