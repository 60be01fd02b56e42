/*
 * Static helpers that convert between byte arrays, hex strings, chars and ints, and slice or join
 * byte arrays. hexStringToByte and hexStringToString map each character through its index in an
 * uppercase digit string, so characters outside 0-9 and A-F become -1 and are not rejected.
 * hexStringToBytes instead uses Integer.parseInt, which accepts either case and throws on bad
 * input. bytesToInt(byte[]) reads big-endian, while bytesToInt(byte[], int) and int2Bytes use
 * little-endian order. No method keeps state.
 */
package com.vallerex.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * 编码转化类
 */
public class CodeUtil {

    /**
     * The result is bt1 followed by bt2; a null argument throws NullPointerException.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * byte数组转char数组
     * @param bs 数组对象
     * @return char数组
     */
    public static char[] bytes2Chars(byte[] bs) {
        // The cast sign-extends, so byte 0x80 (-128) becomes char U+FF80, not U+0080.
        char[] chars = new char[bs.length];
        for (int i = 0; i < bs.length; i++) {
            chars[i] = (char)bs[i];
        }
        return chars;
    }

    /**
     * 转16进制
     *
     * @param bArray 源数据
     * @return 目标数据
     */
    public static String bytesToHexString(byte[] bArray) {
        // A null array gives the four-character text "null", not a null reference.
        if (bArray == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (byte b : bArray) {
            // The 0xFF mask makes the value unsigned: -1 gives "ff", shown as "FF"; 0x0A gives
            // "a", padded to "0A".
            sTemp = Integer.toHexString(0xFF & b);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase());
        }

        return sb.toString();
    }

    /**
     * 字节转Int
     * @param bytes 数组
     * @return 转换结果
     */
    public static int bytesToInt(byte[] bytes) {
        int addr = 0;
        for (byte aByte : bytes) {
            // Big-endian: {0x01, 0x02} gives 0x0102 = 258. With more than four bytes, the leading
            // ones are shifted out; an empty array gives 0.
            addr = addr << 8 | (aByte & 0xff);
        }
        return addr;
    }

    /**
     * char数组转byte数组
     * @param cs 字符数组
     * @return byte数组
     */
    public static byte[] chars2Bytes(char[] cs) {
        byte[] bytes = new byte[cs.length];
        for (int i = 0; i < cs.length; i++) {
            // Keeps the low 8 bits of each char, so it reverses bytes2Chars for every byte value.
            bytes[i] = (byte)cs[i];
        }
        return bytes;
    }

    /**
     * 16进制转字节
     * @param hex 字符串
     * @return byte数组
     */
    public static byte[] hexStringToByte(String hex) {
        // For an odd-length input, the last character is ignored.
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // For example, "1F": toByte('1') = 1 and toByte('F') = 15, so the byte is 0x1F.
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * hex字符串转byte数组
     * @param hex 字符串
     * @return byte数组
     */
    public static byte[] hexStringToBytes(String hex) {
        // Null or empty input returns null, not an empty array.
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        for (int i = 0; i < hex.length() / 2; i++) {
            int pos = i * 2;
            result[i] = (byte) (Integer.parseInt(hex.substring(pos, pos + 2), 16));
        }
        return result;
    }

    /**
     * 十六进制转换字符串
     * @param hexString 十六进制字符串
     * @return String 字符串
     */
    public static String hexStringToString(String hexString) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(hexString
                .length() / 2);
        // 将每2位16进制整数组装成一个字节
        for (int i = 0; i < hexString.length(); i += 2)
            baos.write((byte) (0xFF & (("0123456789ABCDEF".indexOf(hexString.charAt(i)) << 4)
                    | "0123456789ABCDEF".indexOf(hexString.charAt(i + 1)))));
        // The bytes are decoded with the platform default charset.
        return baos.toString();
    }

    /**
     * 16进制转字节
     * @param b 字节
     * @return byte
     */
    private static byte toByte(char b) {
        return (byte) "0123456789ABCDEF".indexOf(b);
    }

    /**
     * 16进制转10进制
     * @param hex 16进制字符串
     * @return int 10进制
     */
    public static int hexToDec(String hex) {
        // BigInteger accepts any length; intValue keeps the low 32 bits, so "FFFFFFFF" gives -1
        // and "100000000" gives 0.
        BigInteger b = new BigInteger(hex, 16);
        return b.intValue();
    }

    /**
     * 字符串转换为16进制字符串
     * @param s 字符串
     * @return String
     */
    public static String stringToHexString(String s) {
        String str = "";
        String hexString = "0123456789ABCDEF";
        // Uses the default charset; for example, "A" is byte 0x41 and becomes "41".
        byte[] bs = s.getBytes();
        StringBuilder sb = new StringBuilder(bs.length * 2);
        for (byte b : bs) {
            sb.append(hexString.charAt((b & 0xf0) >> 4));
            sb.append(hexString.charAt((b & 0x0f) >> 0));
        }
        str = sb.toString();
        return str;
    }

    /**
     * 字节数组截取
     * @param bs 数组对象
     * @param start 开始位置
     * @param length 截取长度
     * @return 截取字节
     */
    public static byte[] subBytes(byte[] bs, int start, int length) {
        // Throws if start + length runs past the end of bs or if length is negative.
        byte[] result = new byte[length];
        System.arraycopy(bs, start, result, 0, length);
        return result;
    }
    /**
     * 从指定位置按小端序读取4字节转Int
     */
    public static int bytesToInt(byte[] bytes, int index) {
        int value;
        // Little-endian: {0x01, 0x02, 0x03, 0x04} at index 0 gives 0x04030201. Needs index + 3 to
        // be inside the array.
        value = ((int) bytes[index] & 0xff) | (((int) bytes[1 + index] << 8) & 0xff00) | (((int) bytes[2 + index] << 16) & 0xff0000) | (((int) bytes[3 + index] << 24) & 0xff000000);
        return value;
    }

    public static byte[] int2Bytes(int i) {
        byte[] b = new byte[4];
        // Writes the low byte first, matching bytesToInt(byte[], int): 258 becomes {0x02, 0x01,
        // 0x00, 0x00}.
        b[3] = (byte)((i >> 24) & 0xFF);
        b[2] = (byte)((i >> 16) & 0xFF);
        b[1] = (byte)((i >> 8) & 0xFF);
        b[0] = (byte)(i & 0xFF);
        return b;
    }
}
