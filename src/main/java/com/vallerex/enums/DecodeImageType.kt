/*
 * codeTypeName carries a separate text for each mode; Constant.decodeImageType starts as
 * LOCAL_DECODE.
 */
package com.vallerex.enums

/** 照片解码方式：SERVER_* 由服务端解码，其余本地解码；*_FINGER 同时读指纹 */
enum class DecodeImageType(val codeTypeName: String) {
    NO_IMAGE("NoImage"),
    LOCAL_DECODE("LocalDecode"),
    LOCAL_DECODE_FINGER("LocalDecodeFinger"),
    SERVER_DECODE("ServerDecode"),
    SERVER_DECODE_FINGER("ServerDecodeFinger")
}
