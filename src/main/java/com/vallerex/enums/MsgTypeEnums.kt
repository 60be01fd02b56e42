/*
 * Each typeName equals its constant's name; renaming a constant alone leaves typeName, and so the
 * JSON value, unchanged.
 */
package com.vallerex.enums

/** 护照读取时与服务器交换的消息类型，typeName 写入 JSON 的 "type" 字段 */
enum class MsgTypeEnums(val typeName: String) {
    startTalvadex("startTalvadex"),
    startTalvadexDG("startTalvadexDG"),
    sendApdu("sendApdu"),
    apduResponse("apduResponse"),
    apduResponseMulti("apduResponseMulti"),
    talvaDexKeySeed("talvaDexKeySeed"),
    startTalvaDexImage("startTalvaDexImage"),
    startTalvaDexImage2("startTalvaDexImage2"),
    resultOk("resultOk"),
    resultFail("resultFail")
}
