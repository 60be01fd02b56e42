/*
 * Members are stored in Constant.enableCardScanType and tested with hasEnableCardScanType.
 */
package com.vallerex.enums

/** 身份证之外允许识别的卡种 */
enum class EnableCardScanType {
    CARD_LCT,
    CARD_SB,
    CARD_BANK,
    CARD_M1,
    CARD_CMCC_SIM
}
