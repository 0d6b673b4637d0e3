/*
 * Applies a repeating-key XOR to a byte array, and transform only delegates to xor, so applying it
 * twice with one key restores the input.
 */
package com.tm.ctf.clicker.codec;

public class XorCipher {

    public static byte[] xor(byte[] input, String keyString)
    {
        byte[] keyBytes = new byte[] {};
        byte[] output = new byte[input.length];

        // repeat the key until it covers the whole input
        while (keyBytes.length < input.length)
        {
            // Key "ab" on 5 input bytes grows to "ababab" and only the first 5 bytes are used.
            keyBytes = (new String(keyBytes) + keyString).getBytes();
        }

        for (int i = 0; i < input.length; i++)
        {
            output[i] = (byte) (input[i] ^ keyBytes[i]);
        }

        return output;
    }

    public static byte[] transform(byte[] input, String keyString)
    {
        return xor(input, keyString);
    }
}
