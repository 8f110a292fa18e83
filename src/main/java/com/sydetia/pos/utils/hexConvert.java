/*
 * Converts hex text to bytes and bytes to uppercase hex text; HexString2Bytes and hexStringToByte
 * do the same work.
 */
package com.sydetia.pos.utils;

/**
 * Hex text and byte array conversions.
 */
public class hexConvert {

    // 十六进制字符串转字节数组 (keys, EMV parameters)
    public static byte[] HexString2Bytes(String hex) {
        return hexStringToByte(hex);
    }

    // 十六进制字符串转字节数组 (messages)
    public static byte[] hexStringToByte(String hex) {
        // Odd-length input drops its last character, so "0A1" gives one byte 0x0A, and a non-hex
        // pair throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    // 字节数组前len个字节转十六进制字符串 (大写)
    public static String bytesToHexString(byte[] buf, int len) {
        if (len < 0 || len > buf.length) {
            throw new IllegalArgumentException("length " + len);
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 prints as "FF".
            sb.append(String.format("%02X", buf[i] & 0xFF));
        }
        return sb.toString();
    }
}
