/*
 * Checks that DESede keys from the provider's generator have three independent 8-byte parts. The
 * exception is a 112-bit request, where the third part repeats the first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

    @Test
    void desedeKeysAreThreeKeyUnlessTwoKeyIsAsked() throws Exception {
        Provider provider = new IBMJCA4758();
        Security.addProvider(provider);
        KeyGenerator generator = KeyGenerator.getInstance("DESede", provider);
        assertFalse(firstKeyIsThird(generator.generateKey().getEncoded()), "default");
        generator.init(new SecureRandom());
        assertFalse(firstKeyIsThird(generator.generateKey().getEncoded()), "init(random)");
        // 168 bits asks for three independent parts, like the default and init(random).
        generator.init(168);
        assertFalse(firstKeyIsThird(generator.generateKey().getEncoded()), "168");
        generator.init(112);
        assertTrue(firstKeyIsThird(generator.generateKey().getEncoded()), "112");
    }

    /**
     * Compares bytes 0 to 7 with bytes 16 to 23 of a 24-byte key. With three random parts they
     * match only by chance, while a two-key DESede key copies the first part into the third.
     */
    private static boolean firstKeyIsThird(byte[] key) {
        assertEquals(24, key.length);
        return Arrays.equals(key, 0, 8, key, 16, 24);
    }
}
