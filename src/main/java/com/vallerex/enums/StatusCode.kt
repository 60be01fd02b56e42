/*
 * Codes fall into ranges: 0 to 2 setup, 10 to 17 reading, 20 to 30 errors, 40 to 50 M1 operations
 * and 100 to 111 card types.
 */
package com.vallerex.enums

/**
 * 读卡 SDK 的状态码：code 两两不同，卡类型码不为 -1（驱动用 -1 表示“尚未识别”）。
 */
enum class StatusCode(val code: Int, val msg: String) {
    // 初始化
    ININ_OK(0, "初始化成功"),
    ININ_FAILE(1, "初始化失败，请先初始化"),
    ININ_ING(2, "初始化中..."),

    // 读卡流程
    READCARD_START(10, "读卡中..."),
    READCARD_READING(11, "正在读卡"),
    READCARD_SUCCESS(12, "读卡成功"),
    /**
     * The M1 tasks send this code with other texts, such as LOCAL_DATA_ERROR's message or a
     * write-failure text, so a listener cannot take msg from the code.
     */
    READCARD_FAILE(13, "读卡失败"),
    FIND_CARD_START(14, "开始寻卡"),
    FIND_CARD_SUCCESS(15, "寻卡成功"),
    FIND_CARD_FAIL(16, "寻卡失败"),
    READ_UID_FAILE(17, "读取UID失败"),

    // 异常
    LOCAL_DATA_ERROR(20, "本地数据异常"),
    UNKONW_ERROR(21, "未知异常"),
    SOCKET_SYS_CODE(22, "网络连接异常"),
    SERIALPORT_DATA_ERROR(23, "串口数据异常"),
    SERIALPORT_NOINTERFACE_CODE(24, "串口打开失败，请检查设备"),
    USB_NOCHANNLE_CODE(25, "USB通道打开失败"),
    USB_NODEVICE_CODE(26, "未找到USB设备"),
    USB_NOINTERFACE_CODE(27, "USB异常，请检查设备"),
    USB_NOREADCARD_CODE(28, "未找到读卡器"),
    USB_NOSERVICE_CODE(29, "USB服务不可用"),
    USB_SYSYTEMREEOE_CODE(30, "USB系统异常"),

    // M1 卡
    M1_ERROR(40, "M1卡异常："),
    M1_PSW_FAIL(41, "M1卡密码验证失败"),
    M1_READ_START(42, "M1卡开始读取"),
    M1_READ_SUCCESS(43, "M1卡读取成功"),
    M1_READ_FAIL(44, "M1卡读取失败"),
    M1_WRITE_START(45, "M1卡开始写入"),
    M1_WRITE_SUCCESS(46, "M1卡写入成功"),
    M1_WRITE_FAIL(47, "M1卡写入失败"),
    M1_UPPSW_START(48, "M1卡开始修改密码"),
    M1_UPPSW_SUCCESS(49, "M1卡修改密码成功"),
    M1_UPPSW_FAIL(50, "M1卡修改密码失败"),

    // 卡类型
    CARD_IDCARD(100, "身份证"),
    CARD_IDCARD_GAT(101, "港澳台居民居住证"),
    CARD_IDCARD_FOREIGN(102, "外国人永久居留身份证"),
    CARD_IDCARD_FOREIGN_OLD(103, "旧版外国人永久居留身份证"),
    CARD_IC(104, "IC卡"),
    CARD_M1(105, "M1卡"),
    CARD_SB(106, "社保卡"),
    CARD_BANK(107, "银行卡"),
    CARD_CMCC_SIM(108, "移动SIM卡"),
    /**
     * LctCardScanner sends these three as the card type: 6604 gives STUDENT, 6605 gives OLD, and
     * any other code starting with 66 gives NORMAL.
     */
    CARD_LCT_STUDENT(109, "绿城通学生卡"),
    CARD_LCT_OLD(110, "绿城通老人卡"),
    CARD_LCT_NORMAL(111, "绿城通普通卡")
}
