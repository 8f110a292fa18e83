/*
 * Builds ISO 8583 request messages as uppercase hex and parses replies, using one static table of
 * field formats and one static table of field values that requests and replies share. A request is
 * built by resetAllFields, then setField for each field, then form. A reply goes through ulParse,
 * after which ulGetField, the ulGet header getters and formMacData read what it stored.
 * iValidateISOMsg and parseRV decode into local maps and leave the shared table alone, and the
 * remaining methods keep a reversal record in a file and step six-digit counters held in PubString
 * parameters.
 */
package com.sydetia.pos.utils;

import android.content.Context;

import com.sydetia.pos.data.T_REVERSAL_OBJECT;
import com.sydetia.pos.data.T_TRANS_OBJECT;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ISO 8583 builder and parser with one shared field table, plus the reversal file and the
 * counters. A message body (hex, without the 2-byte length) is: TPDU (5 bytes), header (6 bytes),
 * MTI (2 bytes BCD), primary bitmap (8 bytes), then the fields in order. Numeric fields are BCD
 * (right-aligned when fixed, left-aligned when variable), track 2 is BCD with '=' as 'D', text
 * fields are bytes of the text, binary fields are raw bytes; LL and LLL lengths are BCD (1 and 2
 * bytes) counting digits for numeric fields and bytes otherwise.
 */
public class ISOMSGOperate {

    /**
     * form writes g_acTPDU, g_acHeader and g_acMTI as they stand, with no length check. decode
     * always reads 10, 12 and 4 hex digits for them, so a value of another length shifts every
     * later field of the message.
     */
    public static String g_acMTI = "";
    public static String g_acTPDU = "";
    /** 报文头: 应用类别 60, 版本 22, 终端状态及处理要求, 保留 */
    public static String g_acHeader = "602200000000";

    /** [n]: text of response code n; [102] connect, [103] send, [104] receive stage errors. */
    public static String[] srISOMsg = new String[105];

    // field format: type (n numeric, z track, a text, b binary), length kind (0 fixed, 2 LL, 3 LLL), length
    private static final char[] TYPE = new char[65];
    private static final int[] LENKIND = new int[65];
    private static final int[] LEN = new int[65];

    /**
     * Indexed by field number, 2 to 64, and null means absent. ulParse writes only the fields the
     * reply carries, so a field set for the request and missing from the reply keeps its request
     * value until resetAllFields.
     */
    private static final String[] fields = new String[65];
    /**
     * These four hold the result of the last successful ulParse and stay empty strings before it.
     */
    private static String parsedTPDU = "";
    private static String parsedHeader = "";
    private static String parsedMTI = "";
    private static String parsedMacData = "";

    static {
        // Every field starts as LLL text of up to 999 bytes, and the calls below override the ones
        // with other formats. Entries 0 and 1 are never read, because only fields 2 to 64 are set,
        // built or parsed.
        for (int i = 0; i < 65; i++) {
            def(i, 'a', 3, 999);
        }
        // For example, field 2 is LL numeric of up to 19 digits and field 3 is fixed numeric of 6
        // digits.
        def(2, 'n', 2, 19);
        def(3, 'n', 0, 6);
        def(4, 'n', 0, 12);
        def(11, 'n', 0, 6);
        def(12, 'n', 0, 6);
        def(13, 'n', 0, 4);
        def(14, 'n', 0, 4);
        def(15, 'n', 0, 4);
        def(22, 'n', 0, 3);
        def(23, 'n', 0, 3);
        def(24, 'n', 0, 3);
        def(25, 'n', 0, 2);
        def(26, 'n', 0, 2);
        def(32, 'n', 2, 11);
        // Fields 35 and 36 take the track type, so digits plus '=' or 'D' are allowed.
        def(35, 'z', 2, 37);
        def(36, 'z', 3, 104);
        def(37, 'a', 0, 12);
        def(38, 'a', 0, 6);
        def(39, 'a', 0, 2);
        def(41, 'a', 0, 8);
        def(42, 'a', 0, 15);
        def(44, 'a', 2, 25);
        def(49, 'a', 0, 3);
        def(52, 'b', 0, 8);
        def(53, 'n', 0, 16);
        // Field 55 is LLL binary whose length prefix counts bytes, up to 255.
        def(55, 'b', 3, 255);
        def(64, 'b', 0, 8);

        // Any code without its own text below reads as the generic failure text.
        for (int i = 0; i < srISOMsg.length; i++) {
            srISOMsg[i] = "交易失败";
        }
        srISOMsg[0] = "交易成功";
        srISOMsg[1] = "请持卡人与发卡银行联系";
        srISOMsg[3] = "无效商户";
        srISOMsg[4] = "此卡被没收";
        srISOMsg[5] = "持卡人认证失败";
        srISOMsg[12] = "无效交易";
        srISOMsg[13] = "无效金额";
        srISOMsg[14] = "无效卡号";
        srISOMsg[15] = "此卡无对应发卡方";
        srISOMsg[22] = "操作有误";
        srISOMsg[25] = "未能找到原始交易";
        srISOMsg[30] = "报文格式错误";
        srISOMsg[33] = "过期卡";
        srISOMsg[40] = "发卡方不支持的交易类型";
        srISOMsg[41] = "挂失卡";
        srISOMsg[43] = "被窃卡";
        srISOMsg[51] = "可用余额不足";
        srISOMsg[54] = "该卡已过期";
        srISOMsg[55] = "密码错";
        srISOMsg[57] = "不允许此卡交易";
        srISOMsg[58] = "终端不允许此交易";
        srISOMsg[61] = "交易金额超限";
        srISOMsg[64] = "交易金额与原交易不匹配";
        srISOMsg[75] = "密码错误次数超限";
        srISOMsg[94] = "重复交易";
        srISOMsg[96] = "系统故障";
        srISOMsg[97] = "终端未登记";
        srISOMsg[99] = "PIN格式错，请重新签到";
        srISOMsg[102] = "连接服务器失败";
        srISOMsg[103] = "发送数据失败";
        srISOMsg[104] = "接收数据失败";
    }

    private static void def(int field, char type, int lenKind, int len) {
        TYPE[field] = type;
        LENKIND[field] = lenKind;
        LEN[field] = len;
    }

    /** 清除所有域 */
    public static void resetAllFields() {
        for (int i = 0; i < fields.length; i++) {
            fields[i] = null;
        }
    }

    /** 设置一个域: n/ans 域为文本, b 域为十六进制 (域64 也可为 8 个字符的文本) */
    public static boolean setField(int field, String value, int len) {
        // Fields 0 and 1 cannot be set, and a rejected value leaves the field's previous value in
        // place.
        if (field < 2 || field > 64 || value == null) {
            return false;
        }
        if (!valid(field, value)) {
            return false;
        }
        fields[field] = value;
        return true;
    }

    /**
     * Lengths are checked only against the field's maximum, so a short fixed value passes and is
     * padded by encode: field 4 accepts "100" and sends it as twelve digits. An empty string
     * passes for n, z and text fields.
     */
    private static boolean valid(int field, String value) {
        switch (TYPE[field]) {
            case 'n':
                return value.matches("[0-9]*") && value.length() <= LEN[field];
            case 'z':
                return value.matches("[0-9=D]*") && value.length() <= LEN[field];
            case 'b':
                if (LENKIND[field] == 0) {
                    // A fixed binary value is either hex of twice the byte length or raw text of
                    // exactly the byte length. For field 52, "0123456789ABCDEF" is taken as hex
                    // and any 8-character value as text.
                    return (value.length() == LEN[field] * 2 && isHex(value)) || value.length() == LEN[field];
                }
                return isHex(value) && value.length() % 2 == 0 && value.length() / 2 <= LEN[field];
            default:
                // Text is measured in UTF-8 bytes, so a non-ASCII character counts as more than
                // one.
                return value.getBytes(StandardCharsets.UTF_8).length <= LEN[field];
        }
    }

    private static boolean isHex(String s) {
        return s.matches("[0-9A-Fa-f]*");
    }

    /** 组包: TPDU + 报文头 + MTI + 位图 + 各域, 十六进制大写, 不含长度 */
    public static String form() {
        StringBuilder sb = new StringBuilder();
        sb.append(g_acTPDU).append(g_acHeader).append(g_acMTI);
        byte[] bitmap = new byte[8];
        StringBuilder data = new StringBuilder();
        // Fields are encoded in ascending number, which is the order decode reads them back in.
        // The loop starts at 2, so bit 1 stays clear and only a primary bitmap is sent.
        for (int i = 2; i <= 64; i++) {
            if (fields[i] != null) {
                // Field n maps to byte (n-1)/8 and mask 0x80 shifted right by (n-1)%8: field 3
                // sets 0x20 in byte 0, and field 64 sets 0x01 in byte 7.
                bitmap[(i - 1) / 8] |= (byte) (0x80 >> ((i - 1) % 8));
                data.append(encode(i, fields[i]));
            }
        }
        sb.append(hexConvert.bytesToHexString(bitmap, 8)).append(data);
        // Uppercasing covers the whole string, including the TPDU, the MTI and any lowercase hex
        // given for binary fields.
        return sb.toString().toUpperCase();
    }

    /**
     * Returns the field as hex, with its BCD length prefix in front for LL and LLL fields. count
     * is the number of digits for n and z fields and the number of bytes otherwise.
     */
    private static String encode(int field, String value) {
        String body;
        int count;
        switch (TYPE[field]) {
            case 'n':
            case 'z':
                // '=' becomes the nibble D so that track data stays packable as BCD.
                String digits = value.replace('=', 'D');
                count = digits.length();
                // Fixed numeric values are zero-padded on the left to the field length and then to
                // an even digit count: field 22 with "21" becomes "021" and then "0021", two
                // bytes.
                if (LENKIND[field] == 0) {
                    while (digits.length() < LEN[field]) {
                        digits = "0" + digits;
                    }
                    body = digits.length() % 2 == 1 ? "0" + digits : digits;
                } else {
                    // Variable numeric values get a trailing 0 nibble when their length is odd: 19
                    // digits in field 2 become "19" plus the digits plus "0", ten bytes after a
                    // one-byte prefix.
                    body = digits.length() % 2 == 1 ? digits + "0" : digits;
                }
                break;
            case 'b':
                // A fixed binary value that is not full-length hex is the raw-text form that valid
                // accepts, so it is sent as its bytes.
                if (LENKIND[field] == 0 && value.length() != LEN[field] * 2) {
                    body = text(value);
                } else {
                    body = value;
                }
                count = body.length() / 2;
                break;
            default:
                // Fixed text is padded with trailing spaces to the field length: "1234" in field
                // 41 becomes eight bytes.
                if (LENKIND[field] == 0) {
                    while (value.length() < LEN[field]) {
                        value = value + " ";
                    }
                }
                body = text(value);
                count = body.length() / 2;
                break;
        }
        // The count written in decimal reads as BCD when taken as hex nibbles. %02d gives the
        // one-byte LL prefix and %04d the two-byte LLL prefix, so 123 bytes give "0123".
        if (LENKIND[field] == 2) {
            return String.format("%02d", count) + body;
        } else if (LENKIND[field] == 3) {
            return String.format("%04d", count) + body;
        }
        return body;
    }

    private static String text(String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        return hexConvert.bytesToHexString(b, b.length);
    }

    /** 解包到域表; 失败时 err[0] 为原因 */
    public static boolean ulParse(String hexBody, int hexLen, String[] err) {
        String[] head = new String[4];
        Map<Integer, String> out = new HashMap<>();
        if (!decode(hexBody, hexLen, out, head, err)) {
            return false;
        }
        for (Map.Entry<Integer, String> e : out.entrySet()) {
            fields[e.getKey()] = e.getValue();
        }
        parsedTPDU = head[0];
        parsedHeader = head[1];
        parsedMTI = head[2];
        parsedMacData = head[3];
        return true;
    }

    /**
     * Reads a message back in the layout that form writes, filling out with field values and head
     * with the TPDU, header, MTI and MAC data. Any runtime exception from short input, bad hex or
     * bad length digits ends in "format error".
     */
    private static boolean decode(String hexBody, int hexLen, Map<Integer, String> out, String[] head, String[] err) {
        try {
            String s = hexBody.substring(0, hexLen).toUpperCase();
            int pos = 0;
            head[0] = s.substring(pos, pos += 10);
            head[1] = s.substring(pos, pos += 12);
            // The MAC data starts at the MTI.
            int macStart = pos;
            head[2] = s.substring(pos, pos += 4);
            byte[] bitmap = hexConvert.hexStringToByte(s.substring(pos, pos += 16));
            // Bit 1 marks a secondary bitmap, and fields 65 to 128 have no table entries, so such
            // a message is refused.
            if ((bitmap[0] & 0x80) != 0) {
                setErr(err, "secondary bitmap");
                return false;
            }
            // With no field 64 the MAC data runs to the end of the message; with field 64, it
            // stops where field 64 starts.
            int macEnd = s.length();
            for (int i = 2; i <= 64; i++) {
                if ((bitmap[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))) == 0) {
                    continue;
                }
                if (i == 64) {
                    macEnd = pos;
                }
                int count = LEN[i];
                if (LENKIND[i] > 0) {
                    int digits = LENKIND[i] == 2 ? 2 : 4;
                    // The prefix digits are read as a decimal number, so "0123" is a count of 123.
                    count = Integer.parseInt(s.substring(pos, pos += digits));
                    if (count > LEN[i]) {
                        setErr(err, "field " + i + " too long");
                        return false;
                    }
                }
                String value;
                if (TYPE[i] == 'n' || TYPE[i] == 'z') {
                    // An odd digit count takes one padding nibble, so 19 digits occupy 20 nibbles.
                    int nibbles = count + count % 2;
                    String raw = s.substring(pos, pos += nibbles);
                    // Fixed fields were padded on the left and variable ones on the right, so the
                    // pad is dropped from that side: field 22 read as "0021" gives "021".
                    value = LENKIND[i] == 0 ? raw.substring(nibbles - count) : raw.substring(0, count);
                    // Track fields are not checked here, so they may hold 'D'.
                    if (TYPE[i] == 'n' && !value.matches("[0-9]*")) {
                        setErr(err, "field " + i + " not numeric");
                        return false;
                    }
                } else if (TYPE[i] == 'b') {
                    value = s.substring(pos, pos += count * 2);
                } else {
                    // Text fields come back decoded from UTF-8, with any padding spaces kept.
                    value = new String(hexConvert.hexStringToByte(s.substring(pos, pos += count * 2)),
                            StandardCharsets.UTF_8);
                }
                out.put(i, value);
            }
            // The fields must end exactly at the end of the message, so extra characters after the
            // last field fail here.
            if (pos != s.length()) {
                setErr(err, "length mismatch");
                return false;
            }
            head[3] = s.substring(macStart, macEnd);
            return true;
        } catch (RuntimeException e) {
            setErr(err, "format error");
            return false;
        }
    }

    /**
     * err may be null or empty, in which case the reason is dropped.
     */
    private static void setErr(String[] err, String text) {
        if (err != null && err.length > 0) {
            err[0] = text;
        }
    }

    public static String ulGetTPDU() {
        return parsedTPDU;
    }

    public static String ulGetMTI() {
        return parsedMTI;
    }

    /**
     * Returns the 12-digit header read after the TPDU in the last parsed message.
     */
    public static String ulGetVersionNum() {
        return parsedHeader;
    }

    /** 取域值 (b 域为十六进制); 无此域时为 "" (空串) */
    public static String ulGetField(int field) {
        // A field number outside 2 to 64 gives null rather than "", while an absent field and one
        // stored as "" look the same.
        if (field < 2 || field > 64) {
            return null;
        }
        return fields[field] == null ? "" : fields[field];
    }

    /** MAC 数据块: 已解包报文从 MTI 起到域64 之前 (十六进制) */
    public static String formMacData() {
        // Set only by a successful ulParse, so it never reflects fields set for an outgoing
        // message.
        return parsedMacData;
    }

    /** 根据刷卡方式和是否有密码设置域22 */
    public static void getPOSEntryMode(T_TRANS_OBJECT obj) {
        // Writes only obj.szPOSEntryMode and does not touch the field table. The third digit is 1
        // when fCVMPin is 1 and 2 otherwise, so an inserted card with fCVMPin 1 gives "051".
        String mode;
        if (obj.iEntryMode == PubString.ENTRY_MODE_INSERT) {
            mode = "05";
        } else if (obj.iEntryMode == 2) {
            mode = "01";
        } else {
            mode = "02";
        }
        obj.szPOSEntryMode = mode + (obj.fCVMPin == 1 ? "1" : "2");
    }

    /**
     * True when the reply answers the request and is approved: MTI = request MTI + 10, the same
     * STAN, terminal and merchant, and response code 00. The request still carries its 4-hex length.
     */
    public static boolean iValidateISOMsg(String recvHex, int recvHexLen, String sendHexWithPrefix, int sendHexLen) {
        // Both messages are decoded into local maps, so the shared field table and the header
        // getters do not change.
        Map<Integer, String> recv = new HashMap<>();
        Map<Integer, String> send = new HashMap<>();
        String[] recvHead = new String[4];
        String[] sendHead = new String[4];
        // The first 4 hex characters of the request are its length and are skipped, so the string
        // must hold them plus sendHexLen characters.
        if (sendHexWithPrefix == null || sendHexWithPrefix.length() < 4 + sendHexLen) {
            return false;
        }
        if (!decode(recvHex, recvHexLen, recv, recvHead, null)
                || !decode(sendHexWithPrefix.substring(4), sendHexLen, send, sendHead, null)) {
            return false;
        }
        // The MTIs are compared as decimal numbers: a request MTI of 0200 needs a reply MTI of
        // 0210.
        if (!recvHead[2].equals(String.format("%04d", Integer.parseInt(sendHead[2]) + 10))) {
            return false;
        }
        // Each of fields 11, 41 and 42 is compared only when the request carries it; if the
        // request has it and the reply does not, the check fails.
        for (int f : new int[]{11, 41, 42}) {
            if (send.get(f) != null && !send.get(f).equals(recv.get(f))) {
                return false;
            }
        }
        // Any response code other than "00", or no code at all, counts as not approved.
        return "00".equals(recv.get(39));
    }

    /** 冲正文件为空或不存在 */
    public static boolean emptyRVFile(Context context) {
        File file = new File(PubString.getRVFileName(context));
        // A file that exists but has no bytes also counts as empty.
        return !file.exists() || file.length() == 0;
    }

    /** 读取冲正文件 */
    public static T_REVERSAL_OBJECT performReversal(Context context) {
        // Only reads the stored record; nothing is sent here.
        return (T_REVERSAL_OBJECT) FileOperate.readData(PubString.getRVFileName(context));
    }

    /** 冲正应答: 0410 且应答码 00 */
    public static boolean parseRV(int txnType, String hexReply) {
        Map<Integer, String> recv = new HashMap<>();
        String[] head = new String[4];
        // The whole reply string is decoded, so it must come without the length prefix.
        if (!decode(hexReply, hexReply.length(), recv, head, null)) {
            return false;
        }
        return "0410".equals(head[2]) && "00".equals(recv.get(39));
    }

    public static boolean delRVFile(Context context) {
        // File.delete returns false when there was no file to remove.
        return new File(PubString.getRVFileName(context)).delete();
    }

    /** 写冲正文件 */
    public static boolean writeFileRV(String hex, int hexLen, int txnType, int retry, Context context) {
        // Only the first hexLen characters are stored, and they must be hex.
        if (hex == null || hexLen <= 0 || hexLen > hex.length() || !isHex(hex.substring(0, hexLen))) {
            return false;
        }
        T_REVERSAL_OBJECT rv = new T_REVERSAL_OBJECT();
        rv.szISOMsg = hex.substring(0, hexLen);
        rv.iTxnType = txnType;
        rv.iRetry = retry;
        FileOperate.writeData(PubString.getRVFileName(context), rv);
        // The result reports whether a non-empty file is now present, not what writeData returned.
        return !emptyRVFile(context);
    }

    /** 流水号加一 (999999 之后为 1) */
    public static void increaseSTAN(Context context) {
        // The counter is stored as text in parameter (2, 0), so a non-numeric value makes parseInt
        // throw NumberFormatException. It is saved back zero-padded, for example 41 as "000041".
        int stan = Integer.parseInt(PubString.getParamValue(context, 2, 0));
        stan = stan >= 999999 ? 1 : stan + 1;
        PubString.savaParamValue(context, 2, 0, String.format("%06d", stan));
    }

    /** 流水号减一 (1 之前为 999999) */
    public static void decreaseSTAN(Context context) {
        int stan = Integer.parseInt(PubString.getParamValue(context, 2, 0));
        // A stored value of 0 or less also steps to 999999.
        stan = stan <= 1 ? 999999 : stan - 1;
        PubString.savaParamValue(context, 2, 0, String.format("%06d", stan));
    }

    /** 保存凭证号 */
    public static void saveInvNum(int invNum, Context context) {
        // Values below 1000000 are written as six digits; larger ones take more.
        PubString.savaParamValue(context, 2, 2, String.format("%06d", invNum));
    }
}
