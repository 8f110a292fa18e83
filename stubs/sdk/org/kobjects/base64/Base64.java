/*
 * Stand-in for kobjects' Base64 codec (org.kobjects.base64.Base64, not served by any registry):
 * the members the app calls, handed on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

    public byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
