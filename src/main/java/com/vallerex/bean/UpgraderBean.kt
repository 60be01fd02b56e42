package com.vallerex.bean

/** 固件升级检查结果 */
class UpgraderBean
