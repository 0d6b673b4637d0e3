/*
 * Decodes standard Base64 text and builds a String from the bytes using the platform default
 * charset.
 */
package com.tm.ctf.clicker.codec;

import android.util.Base64;

public class Base64Decoder {

    // decode a base64 string
    public static String decode(String base64String)
    {
        return new String(Base64.decode(base64String, Base64.DEFAULT));
    }

}
