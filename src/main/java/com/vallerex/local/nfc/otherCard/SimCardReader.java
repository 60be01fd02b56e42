/*
 * Reads two values from a contactless ISO-DEP card over NFC and reports them to a ReadCardListener
 * as hex strings in a JSON object under the keys cardInfo and seid. load opens one connection,
 * then calls readCardInfo and readSeid on it in that order, and closes it in a finally block. Each
 * reader sends a fixed select command and reads only if the reply ends in SUCCESS_SW. readCardInfo
 * also follows MORE_DATA_SW replies with continuation commands and joins the data parts. Both
 * readers turn any failure into an empty array instead of throwing, so load still reports success
 * with empty strings.
 */
package com.vallerex.local.nfc.otherCard;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Parcelable;

import com.vallerex.enums.StatusCode;
import com.vallerex.listener.ReadCardListener;
import com.vallerex.utils.BytesUtils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

@SuppressWarnings("all")
public final class SimCardReader {
    /** 运营商管理卡SW状态码 */
    public static final byte[] SUCCESS_SW = new byte[]{(byte) 0x90, (byte) 0x00};
    /**
     * Both status-word arrays are compared with Arrays.equals against the last two bytes of a
     * response, so changing them changes every check in this class.
     */
    public static final byte[] MORE_DATA_SW = new byte[]{(byte) 0x63, (byte) 0x10};

    private static final String cardInfoCmd = "00A4040010D15600010180000000000004B0015200";

    /**
     * Sent by readSeid only after its own select command succeeds.
     */
    private static final String seidCmd = "80CA004400";

    /** 读取卡信息 */
    public static byte[] readCardInfo(IsoDep isoDep) {
        // 选择应用
        byte[] cmd = BytesUtils.hexStringToBytes(cardInfoCmd);
        // Starts empty, so every path that fails to read returns a zero-length array, never null.
        byte[] finalrespData = new byte[0];
        try {
            // transceive blocks until the card answers; a lost tag raises an IOException, which
            // the catch below turns into an empty result.
            byte[] sendTransceive = isoDep.transceive(cmd);
            /*
             * 以下读取报文需判断响应SW是9000还是6310
             * 响应SW是9000情况 : 应答报文的数据域是最后一段数据
             * 响应SW是6310情况 : 数据还未接收完，继续发送 00863F0100 读取后续数据
             */
            if (endsWithSuccessSw(sendTransceive)) {  // 若SW是9000的情况
                // The first read command runs only when the select reply ends in SUCCESS_SW; any
                // other status leaves the result empty.
                byte[] cmdReadRecord = BytesUtils.hexStringToBytes("00863F0000");
                byte[] respReadRecord= isoDep.transceive(cmdReadRecord);
                if (endsWithSuccessSw(respReadRecord)) {  // 若SW是9000的情况
                    // Passing 0 and length-2 keeps the data before the two status bytes.
                    finalrespData = BytesUtils.subBytesFromBeginToEnd(respReadRecord,0,respReadRecord.length-2);
                } else if (endsWithMoreDataSw(respReadRecord)) {
                    // A MORE_DATA_SW reply keeps this first part, then moves on to the
                    // continuation command for the rest.
                    finalrespData = BytesUtils.subBytesFromBeginToEnd(respReadRecord,0,respReadRecord.length-2);
                    byte[] cmdReadRecord2 = BytesUtils.hexStringToBytes("00863F0100");
                    byte[] respReadRecord2 = isoDep.transceive(cmdReadRecord2);
                    // Parts are appended in arrival order. The loop stops when the card returns
                    // any status other than MORE_DATA_SW, or when transceive throws.
                    while (endsWithMoreDataSw(respReadRecord2)){
                        finalrespData = BytesUtils.concatByteArray(finalrespData,BytesUtils.subBytesFromBeginToEnd(respReadRecord2,0,respReadRecord2.length-2));
                        respReadRecord2 = isoDep.transceive(BytesUtils.hexStringToBytes("00863F0100"));
                    }
                    // The last part is appended only if it ends in SUCCESS_SW. For example,
                    // replies ending 6310, 6310, 9000 give first + second + third parts; if the
                    // last reply has another status, only the first two parts are returned.
                    if (endsWithSuccessSw(respReadRecord2)) {
                        finalrespData = BytesUtils.concatByteArray(finalrespData,BytesUtils.subBytesFromBeginToEnd(respReadRecord2,0,respReadRecord2.length-2));
                    }
                }
            }
        } catch (final Exception e) {
            e.getMessage();
            // Any exception drops the parts gathered so far, so callers never see partial data.
            finalrespData = new byte[0];
        }
        return finalrespData;
    }

    public static byte[] readSeid(IsoDep isoDep){
        // Selects a different application from readCardInfo, with its own fixed command.
        byte[] cmd = BytesUtils.hexStringToBytes("00A4040010D1560001010001600000000100000000");
        byte[] read = BytesUtils.hexStringToBytes(seidCmd);
        byte[] finalrespData = new byte[0];
        try {
            byte[] sendTransceive = isoDep.transceive(cmd);
            // 选择应用成功后读取SEID
            if (endsWithSuccessSw(sendTransceive)) {  // 若SW是9000的情况
                byte[] respReadRecord= isoDep.transceive(read);
                // Only a reply exactly 17 bytes long is accepted; any other length, or null,
                // leaves the result empty.
                if(respReadRecord!=null&&respReadRecord.length==17){
                    // Keeps the slice between offsets 5 and 15 of the 17-byte reply.
                    respReadRecord = BytesUtils.subBytesFromBeginToEnd(respReadRecord,5,15);
                    finalrespData = respReadRecord;
                }
            }
        } catch (final Exception e) {
            e.getMessage();
            finalrespData = new byte[0];
        }
        return finalrespData;
    }

    /**
     * 读取
     * @param tag NFC Tag等标签
     */
    public static void load(Parcelable tag, final ReadCardListener listener) {
        // IsoDep.get returns null for a tag without ISO-DEP support; the cast throws
        // ClassCastException if the Parcelable is not a Tag.
        IsoDep iso = IsoDep.get((Tag) tag);
        if(iso==null){
            listener.onReadCardState(StatusCode.READCARD_FAILE.getCode() , "读取失败");
            return;
        }
        try {
            // One connection serves both reads; readSeid runs even when readCardInfo returned
            // nothing.
            iso.connect();
            byte[] cardInfo = readCardInfo(iso);
            byte[] seid = readSeid(iso);
            JSONObject jsonObject = new JSONObject();
            // Both keys are always present: an empty read becomes an empty string.
            if(cardInfo.length==0){
                jsonObject.put("cardInfo","");
            }else {
                jsonObject.put("cardInfo",BytesUtils.bytesToHex(cardInfo));
            }
            if(seid.length==0){
                jsonObject.put("seid","");
            }else {
                jsonObject.put("seid",BytesUtils.bytesToHex(seid));
            }
            // Success is reported even when both values are empty; only exceptions from connect or
            // from building the JSON reach the failure callback.
            listener.onReadICCardSuccess(jsonObject.toString(), StatusCode.CARD_CMCC_SIM.getCode());
        } catch (Exception e) {
            e.getMessage();
            listener.onReadCardState(StatusCode.READCARD_FAILE.getCode() , "读取失败");
        } finally {
            try {
                // Runs on both success and failure; a close error is only printed, so the listener
                // has already been notified.
                iso.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 检查字节数组是否以成功字sw结尾
     * @param resp 数组对象
     * @return true:是  false:否
     */
    public static boolean endsWithSuccessSw(final byte[] resp) {
        // A null response or one shorter than two bytes never matches.
        if ((resp != null) && (resp.length >= 2)) {
            final int size = resp.length;
            final byte[] sw = new byte[]{resp[size - 2], resp[size - 1]};
            return Arrays.equals(SUCCESS_SW, sw);
        }
        return false;
    }

    /**
     * 检查字节数组是否以有后续数据的sw结尾
     * @param resp 数组对象
     * @return true:是  false:否
     */
    public static boolean endsWithMoreDataSw(final byte[] resp) {
        if ((resp != null) && (resp.length >= 2)) {
            final int size = resp.length;
            final byte[] sw = new byte[]{resp[size - 2], resp[size - 1]};
            return Arrays.equals(MORE_DATA_SW, sw);
        }
        return false;
    }


}
