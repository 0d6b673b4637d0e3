/*
 * Checks Base64Decoder against the JDK encoder, and checks that XorCipher applied twice with one
 * key gives back the input.
 */
package com.tm.ctf.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tm.ctf.clicker.codec.Base64Decoder;
import com.tm.ctf.clicker.codec.XorCipher;

import org.junit.Test;

import java.util.Base64;

/** The codecs: Base64Decoder and XorCipher. */
public class CodecTest {
    @Test
    public void decodeAndXorRoundTrip() {
        assertEquals("click", Base64Decoder.decode(Base64.getEncoder().encodeToString("click".getBytes())));

        byte[] input = "a longer input than the key".getBytes();
        assertArrayEquals(input, XorCipher.xor(XorCipher.xor(input, "key"), "key"));
        assertArrayEquals(input, XorCipher.transform(XorCipher.transform(input, "key"), "key"));
    }

    @Test
    public void xorRepeatsTheKeyToTheInputsLength() {
        // The key repeats: C^A is 0x43^0x41, which is 0x02.
        assertArrayEquals(new byte[] {0, 0, 0x02, 0x06, 0x04}, XorCipher.xor("ABCDE".getBytes(), "AB"));
        // The output keeps the input's length when the key is longer.
        assertArrayEquals(new byte[] {0, 0}, XorCipher.transform("AB".getBytes(), "ABCDE"));
    }
}
