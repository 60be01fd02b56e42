/*
 * Holds one string, four byte arrays and a counter as a mutable, Serializable value, each
 * defaulting to empty or zero.
 */
package com.vallerex.bean

import java.io.Serializable

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, not by content.
 */
data class BLEDataCacheBean(var dn: String = "",
                            var bb11: ByteArray = byteArrayOf(),
                            var bb12: ByteArray = byteArrayOf(),
                            var bb13: ByteArray = byteArrayOf(),
                            var bb21: ByteArray = byteArrayOf(),
                            var count:Int = 0): Serializable
