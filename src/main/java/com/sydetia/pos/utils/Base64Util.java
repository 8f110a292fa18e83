/*
 * Thin wrappers over the kobjects Base64 codec. The String variants convert through UTF-8, and on
 * any exception they log under the tag "3des" and return null. The byte-array encode and decode do
 * not catch anything.
 */
package com.sydetia.pos.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kobjects.base64.Base64;

public class Base64Util {
    private static final String ENCODING = "UTF-8";

    public static String encode(byte[] plainText) {
        Base64 base64 = new Base64();
        return new String(base64.encode(plainText));
    }


    public static String encode(String plainText) {
        Base64 base64 = new Base64();
        // Stays null if getBytes or encoding throws, so callers get null rather than an exception.
        String securityText = null;
        try {
            securityText = new String(base64.encode(plainText
                    .getBytes(ENCODING)));
        } catch (UnsupportedEncodingException e) {
            Log.d("3des", e.getMessage());
        } catch (Exception e) {
            Log.d("3des", e.getMessage());
        }
        return securityText;

    }


    public static byte[] decode(String securityText) {
        Base64 base64 = new Base64();
        return base64.decode(securityText);
    }

    public static String decodeString(String securityText) {
        Base64 base64 = new Base64();
        String plainText = null;
        try {
            // The decoded bytes are interpreted as UTF-8; a malformed input string yields null via
            // the catch blocks.
            plainText = new String(base64.decode(securityText), ENCODING);
        } catch (IOException e) {
            Log.d("3des", e.getMessage());
        } catch (Exception e) {
            Log.d("3des", e.getMessage());
        }
        return plainText;
    }
}
