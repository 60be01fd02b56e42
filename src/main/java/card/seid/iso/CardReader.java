/*
 * Reads data from an ISO-DEP smart card over NFC by sending fixed command byte strings and
 * checking the two-byte status word at the end of each reply. readSeid sends a second command only
 * if the first succeeds, then keeps part of the reply. readCardData keeps sending a follow-up
 * command while replies carry the more-data status, and joins the payloads. Both methods return an
 * empty array when a transceive throws or the statuses do not match.
 */
package card.seid.iso;

import android.nfc.tech.IsoDep;

import com.vallerex.utils.BytesUtils;

import java.util.Arrays;

public final class CardReader {

    public static final byte[] SUCCESS_STATUS = {(byte) 0x90, (byte) 0x00};
    public static final byte[] MORE_DATA_STATUS = {(byte) 0x63, (byte) 0x10};

    /**
     * Only the last two bytes are checked. A null reply or one shorter than two bytes counts as
     * failure, so a raw transceive result can be passed in directly.
     */
    public static boolean isSuccess(byte[] buffer) {
        if (buffer != null && buffer.length >= 2) {
            byte[] src = {buffer[buffer.length - 2], buffer[buffer.length - 1]};
            return Arrays.equals(SUCCESS_STATUS, src);
        } else {
            return false;
        }
    }

    /**
     * Uses the same trailing two-byte check as isSuccess, but against MORE_DATA_STATUS.
     */
    public static boolean isMoreData(byte[] buffer) {
        if (buffer != null && buffer.length >= 2) {
            byte[] src = {buffer[buffer.length - 2], buffer[buffer.length - 1]};
            return Arrays.equals(MORE_DATA_STATUS, src);
        } else {
            return false;
        }
    }

    /**
     * 读取seid
     *
     * @param tag iso tag
     * @return 返回数据，获取失败时返回的是长度为0的空byte数组
     */
    public static byte[] readSeid(IsoDep tag) {

        byte[] ret = new byte[0];
        try {
            byte[] selectApp = tag.transceive(BytesUtils.hexStringToBytes("00A4040010D1560001010001600000000100000000"));
            if (isSuccess(selectApp)) {
                byte[] seidBuff = tag.transceive(BytesUtils.hexStringToBytes("80CA004400"));
                // Only a reply of exactly 17 bytes is accepted, and any other length leaves ret
                // empty. The result is the slice between offsets 5 and 15.
                if (seidBuff != null && seidBuff.length == 17) {
                    ret = BytesUtils.subBytesFromBeginToEnd(seidBuff, 5, 15);
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 读取全部数据
     *
     * @param tag iso tag
     * @return 返回数据，获取失败时返回的是长度为0的空byte数组
     */
    public static byte[] readCardData(IsoDep tag) {

        byte[] ret = new byte[0];
        try {
            byte[] readCardInfoBuff = tag.transceive(BytesUtils.hexStringToBytes("00863F0000"));
            if (isSuccess(readCardInfoBuff)) {
                // If the first reply already ends in success, its payload without the two status
                // bytes is returned and no more commands are sent.
                return BytesUtils.subBytesFromBeginToEnd(readCardInfoBuff, 0, readCardInfoBuff.length - 2);
            } else if (isMoreData(readCardInfoBuff)) {
                byte[] datas = BytesUtils.subBytesFromBeginToEnd(readCardInfoBuff, 0, readCardInfoBuff.length - 2);
                byte[] moreDataCmd = BytesUtils.hexStringToBytes("00863F0100");
                byte[] moreCardInfoBuff = tag.transceive(moreDataCmd);
                // The loop stops on the first reply whose status is not more-data, and each
                // earlier reply adds its payload.
                while (isMoreData(moreCardInfoBuff)) {
                    datas = BytesUtils.concatByteArray(datas, BytesUtils.subBytesFromBeginToEnd(moreCardInfoBuff, 0, moreCardInfoBuff.length - 2));
                    moreCardInfoBuff = tag.transceive(moreDataCmd);
                }
                // If the final reply does not end in success, its bytes are dropped but the data
                // gathered so far is still returned. For example, replies ending more-data,
                // more-data, success give three joined payloads.
                if (isSuccess(moreCardInfoBuff)) {
                    datas = BytesUtils.concatByteArray(datas, BytesUtils.subBytesFromBeginToEnd(moreCardInfoBuff, 0, moreCardInfoBuff.length - 2));
                }
                return datas;
            }
        } catch (Exception e) {
        }
        // Reached when the first reply has neither status or when a transceive throws.
        return ret;
    }
}
