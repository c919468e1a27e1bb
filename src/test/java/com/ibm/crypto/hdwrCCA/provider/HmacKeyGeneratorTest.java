/*
 * Generates HmacMD5 and HmacSHA1 keys with the provider and checks their sizes. It then feeds one
 * to a Mac chosen from the installed providers, so the key has to work outside this provider.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HmacKeyGeneratorTest {

    @ParameterizedTest
    @CsvSource({"HmacMD5, 16", "HmacSHA1, 20"})
    void generatedKeysServeTheJdkMac(String algorithm, int macLength) throws Exception {
        // A new provider object for each parameter; addProvider leaves the list unchanged if a
        // provider of that name is already installed.
        Provider provider = new IBMJCA4758();
        Security.addProvider(provider);
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
        SecretKey first = generator.generateKey();
        // Without init the key is 64 bytes for both algorithms, the HMAC block size of MD5 and
        // SHA-1.
        assertEquals(64, first.getEncoded().length);
        // Two keys from one generator differ, so each call draws fresh random bytes.
        assertFalse(Arrays.equals(first.getEncoded(), generator.generateKey().getEncoded()));

        // init takes bits: 160 gives a 20-byte key.
        generator.init(160);
        SecretKey key = generator.generateKey();
        assertEquals(20, key.getEncoded().length);
        // No provider is named, so the Mac comes from whichever installed provider accepts this
        // key.
        Mac mac = Mac.getInstance(algorithm);
        mac.init(key);
        // The MAC length follows the digest (16 bytes for MD5, 20 for SHA-1), whatever the key
        // length.
        assertEquals(macLength, mac.doFinal("data".getBytes()).length);

        assertThrows(InvalidAlgorithmParameterException.class, () -> generator.init(new IvParameterSpec(new byte[8])));
    }
}
