/*
 * Equality and copy cover ip, port and priority only; the body properties are excluded.
 */
package com.vallerex.bean

/** 服务器地址池中的一个地址，priority 大者优先 */
data class IpPoolBean(val ip: String, val port: Int, val priority: Int = 0) {
    var type: Int = 0
    var canUse: Boolean = true
    var lastUseTime: Long = 0
}
