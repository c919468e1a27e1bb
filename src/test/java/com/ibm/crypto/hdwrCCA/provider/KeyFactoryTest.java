/*
 * Exercises the provider's RSA and DSA key factories on hardware key specs, which name a key by a
 * label instead of carrying key material. It also tests the range checks on the attribute objects
 * those specs hold. Last, it checks that the DES and DESede secret key factories refuse key bytes
 * that are one short.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KeyFactoryTest {

    static Provider provider;

    /**
     * The label given to each spec; getToken returns the same bytes, so the key carries the label
     * as its token.
     */
    static final byte[] LABEL = "TEST.KEY.LABEL".getBytes();

    @BeforeAll
    static void addProvider() {
        provider = new IBMJCA4758();
        Security.addProvider(provider);
    }

    @Test
    void rsaHardwareKeyRefersToItsTokenWithItsAttributes() throws Exception {
        // Type 1 and usage 3 are in range, so they come back unchanged, unlike the out-of-range
        // values in attributeValuesAndSpecTypesAreChecked.
        RSAPrivateHWKey key = (RSAPrivateHWKey) KeyFactory.getInstance("RSA", provider)
                .generatePrivate(new RSAPrivateHWKeySpec(LABEL, (byte) 1, (byte) 3));
        assertArrayEquals(LABEL, key.getToken());
        assertEquals(1, key.getType());
        assertEquals(3, key.getUsage());
    }

    @Test
    void dsaHardwareKeyRefersToItsLabelWithItsParameters() throws Exception {
        // The test only checks that p, q and g come back unchanged, so small values serve: q = 11
        // divides p - 1 = 22, and 4 has order 11 modulo 23.
        DSAParameterSpec params = new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11),
                BigInteger.valueOf(4));
        DSAPrivateHWKey key = (DSAPrivateHWKey) KeyFactory.getInstance("DSA", provider)
                .generatePrivate(new DSAPrivateHWKeySpec(LABEL, params, (byte) 0));
        assertArrayEquals(LABEL, key.getToken());
        assertEquals(0, key.getType());
        DSAParams keyParams = key.getParams();
        assertEquals(params.getP(), keyParams.getP());
        assertEquals(params.getQ(), keyParams.getQ());
        assertEquals(params.getG(), keyParams.getG());
    }

    @Test
    void attributeValuesAndSpecTypesAreChecked() throws Exception {
        // out-of-range RSA key type and usage fall back to the defaults
        RSAKeyHWAttributes defaults = new RSAPrivateHWKeySpec(LABEL, (byte) 7, (byte) 9).getAttributes();
        assertEquals(2, defaults.getKeyType());
        assertEquals(4, defaults.getKeyUsage());
        // Passed straight to the attribute constructors, out-of-range values raise
        // InvalidParameterException instead of falling back; each pair here has at least one value
        // outside its range.
        assertThrows(InvalidParameterException.class, () -> new RSAKeyHWAttributes((byte) 3, (byte) 4));
        assertThrows(InvalidParameterException.class, () -> new RSAKeyHWAttributes((byte) 0, (byte) 5));
        // The DSA attributes are checked the same way, against their own ranges.
        assertThrows(InvalidParameterException.class, () -> new DSAKeyHWAttributes((byte) 1, (byte) 3));
        assertThrows(InvalidParameterException.class, () -> new DSAKeyHWAttributes((byte) 0, (byte) 4));
        // A PKCS#8 spec of sixteen zero bytes must raise InvalidKeySpecException from both
        // factories; the algorithm name labels a failure.
        for (String algorithm : new String[] {"RSA", "DSA"}) {
            assertThrows(InvalidKeySpecException.class, () -> KeyFactory.getInstance(algorithm, provider)
                    .generatePrivate(new PKCS8EncodedKeySpec(new byte[16])), algorithm);
        }
    }

    @ParameterizedTest
    @CsvSource({"DES, 8", "DESede, 24"})
    void secretKeyFactoryRejectsShortKeyMaterial(String algorithm, int length) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, provider);
        // A DES key is 8 bytes and a DESede key 24, and the factory returns a key of exactly the
        // length it was given.
        assertEquals(length, factory.generateSecret(new SecretKeySpec(new byte[length], algorithm)).getEncoded().length);
        // One byte short (7 or 23) must raise InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new SecretKeySpec(new byte[length - 1], algorithm)));
    }
}
