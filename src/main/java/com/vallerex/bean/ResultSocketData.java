/*
 * Gson fills the private fields by reflection and callers only read them; a field absent from the
 * JSON stays null, or false for success.
 */
package com.vallerex.bean;

/**
 * 解码服务器应答的 JSON（Gson 解析）
 */
public class ResultSocketData {
    private boolean success;
    private String msg;
    private String requestId;
    private String type;
    private String code;
    private String token;
    private byte[] data;
    /**
     * Card details may come in idCard, gatCard, yjzNewCard or yjzOldCard; the last two share the
     * YjzCard type.
     */
    private IdCardDataResult idCard;
    private IdCardDataResult gatCard;
    private YjzCard yjzNewCard;
    private YjzCard yjzOldCard;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public byte[] getData() {
        return data;
    }

    public IdCardDataResult getIdCard() {
        return idCard;
    }

    public IdCardDataResult getGatCard() {
        return gatCard;
    }

    public YjzCard getYjzNewCard() {
        return yjzNewCard;
    }

    public YjzCard getYjzOldCard() {
        return yjzOldCard;
    }

    /**
     * Delegates to the top-level isTokenExpired in ServerMsg, so a null msg gives false.
     */
    public boolean isTokenExpired() {
        return ServerMsgKt.isTokenExpired(msg);
    }
}
