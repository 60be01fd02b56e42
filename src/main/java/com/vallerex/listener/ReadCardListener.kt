package com.vallerex.listener

import com.vallerex.bean.IdCardData
import com.vallerex.bean.TalvaDexData

/**
 * 读卡回调
 */
interface ReadCardListener {
    /** 读卡状态 */
    fun onReadCardState(code: Int, msg: String?)

    /** IC 卡（及其他非身份证卡）读取成功：卡号与卡类型（StatusCode.CARD_*.code） */
    fun onReadICCardSuccess(uid: String?, cardType: Int)

    /** 身份证读取成功 */
    fun onReadIDCardSuccess(idCardData: IdCardData?)

    /** 护照读取成功 */
    fun onReadPassportSuccess(data: TalvaDexData) {}

    /** 异步模式的读卡结果 */
    fun onAsynResult(isSuccess: Boolean, msg: String, requestId: String?) {}

    /** APDU 模式寻卡成功，返回寻卡应答 */
    fun onAPDUFindCardSuccess(data: ByteArray) {}

    /** M1 卡数据 */
    fun onResultM1Data(data: ByteArray) {}
}
