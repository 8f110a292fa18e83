package com.sydetia.pos.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES helpers for the PIN block (ANSI X9.8 format 0). Keys are hex: 32 hex characters of a
 * double-length key, optionally followed by an 8-hex check value, which is ignored.
 */
public class DESUtil {

    /**
     * Encrypts the PIN of the card PAN with the PIN key. The PIN key comes encrypted under the
     * master key. Returns the PIN block as 16 hex characters, or "" when it cannot be built.
     */
    public static String des3EncodePwd(String pin, String pan, String masterKey, String pinKey) {
        try {
            byte[] workKey = des3(false, key(masterKey), hexConvert.hexStringToByte(pinKey.substring(0, 32)));
            byte[] block = pinBlock(pin, pan);
            return hexConvert.bytesToHexString(des3(true, workKey, block), 8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Format 0: PIN field XOR PAN field (the 12 rightmost digits without the check digit). */
    public static byte[] pinBlock(String pin, String pan) {
        String pinField = String.format("0%d%s", pin.length(), pin);
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String digits = pan.length() > 13 ? pan.substring(pan.length() - 13, pan.length() - 1)
                : String.format("%12s", pan.substring(0, Math.max(0, pan.length() - 1))).replace(' ', '0');
        byte[] p = hexConvert.hexStringToByte(pinField);
        byte[] a = hexConvert.hexStringToByte("0000" + digits);
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (p[i] ^ a[i]);
        }
        return out;
    }

    /** 3DES (EDE, K1K2K1) in ECB mode, no padding. */
    public static byte[] des3(boolean encrypt, byte[] key16, byte[] data) throws Exception {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] key(String hex) {
        return hexConvert.hexStringToByte(hex.substring(0, 32));
    }
}
