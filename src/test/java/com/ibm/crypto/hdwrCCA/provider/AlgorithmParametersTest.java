/*
 * Checks the provider's AlgorithmParameters for DES, DESede and PBE. Each spec is encoded to DER
 * and compared byte for byte with a fixed value; for PBE it is also compared with the SunJCE
 * encoding. The encoding is then decoded into a new instance and re-encoded, which shows the round
 * trip keeps every byte. A spec of the wrong class must raise InvalidParameterSpecException, and
 * malformed DER must raise IOException. The provider object is registered once before all tests
 * and passed to every lookup except the SunJCE one.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AlgorithmParametersTest {

    static Provider provider;

    static final HexFormat HEX = HexFormat.of();

    @BeforeAll
    static void addProvider() {
        provider = new IBMJCA4758();
        // Security.addProvider appends at the lowest preference and does nothing when a provider
        // of the same name is already installed, so test classes that each add one don't stack
        // copies.
        Security.addProvider(provider);
    }

    @ParameterizedTest
    @ValueSource(strings = {"DES", "DESede"})
    void ivIsEncodedAsOctetStringAndReadBack(String algorithm) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, provider);
        params.init(new IvParameterSpec(HEX.parseHex("1234567890abcdef")));
        byte[] encoded = params.getEncoded();
        // Expected DER is tag 04 (OCTET STRING), length 08, then the eight IV bytes unchanged,
        // with no SEQUENCE around them.
        assertArrayEquals(HEX.parseHex("04081234567890abcdef"), encoded);

        AlgorithmParameters decoded = AlgorithmParameters.getInstance(algorithm, provider);
        // init(byte[]) parses the DER, and comparing the re-encoding with the input shows that
        // decoding and encoding lose nothing.
        decoded.init(encoded);
        assertArrayEquals(encoded, decoded.getEncoded());
    }

    @ParameterizedTest
    @ValueSource(strings = {"DES", "DESede"})
    void ivLengthAndEncodingAreChecked(String algorithm) throws Exception {
        // A DES or DESede IV must be eight bytes, and seven is already refused when the spec is
        // given.
        assertThrows(InvalidParameterSpecException.class, () -> AlgorithmParameters.getInstance(algorithm, provider)
                .init(new IvParameterSpec(new byte[7])));
        // A spec of the wrong class is refused, even though its eight-byte salt has the right
        // length.
        assertThrows(InvalidParameterSpecException.class, () -> AlgorithmParameters.getInstance(algorithm, provider)
                .init(new PBEParameterSpec(new byte[8], 1)));
        // seven-byte IV, trailing data, and an INTEGER where the OCTET STRING belongs
        for (String encoding : new String[] {"040712345678901234", "04081234567890abcdef00", "02081234567890abcdef"}) {
            // The hex string is the assertion message, so a failure names the encoding that was
            // wrongly accepted.
            assertThrows(IOException.class, () -> AlgorithmParameters.getInstance(algorithm, provider)
                    .init(HEX.parseHex(encoding)), encoding);
        }
    }

    @Test
    void pbeParametersEncodeAsTheJdkDoes() throws Exception {
        PBEParameterSpec spec = new PBEParameterSpec(HEX.parseHex("0102030405060708"), 1000);
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", provider);
        params.init(spec);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithMD5AndDES", "SunJCE");
        jdk.init(spec);
        byte[] encoded = params.getEncoded();
        // Expected: SEQUENCE (30) of 14 bytes, holding an OCTET STRING with the 8-byte salt and
        // then INTEGER 02 02 03e8, which is the iteration count 1000.
        assertArrayEquals(HEX.parseHex("300e04080102030405060708020203e8"), encoded);
        // The bytes equal SunJCE's PBEWithMD5AndDES parameters, so either provider can read what
        // the other wrote.
        assertArrayEquals(jdk.getEncoded(), encoded);

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", provider);
        decoded.init(encoded);
        assertArrayEquals(encoded, decoded.getEncoded());
    }

    @Test
    void pbeParameterSpecAndEncodingAreChecked() throws Exception {
        // PBE takes a PBEParameterSpec, and an IV spec is refused.
        assertThrows(InvalidParameterSpecException.class, () -> AlgorithmParameters.getInstance("PBE", provider)
                .init(new IvParameterSpec(new byte[8])));
        // an OCTET STRING where the SEQUENCE belongs, and trailing data inside the SEQUENCE
        for (String encoding : new String[] {"04080102030405060708", "301004080102030405060708020203e80500"}) {
            // The second case puts a NULL (05 00) after the iteration count, and the SEQUENCE
            // length 0x10 counts it, so the parser has to check that nothing follows the count.
            assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", provider)
                    .init(HEX.parseHex(encoding)), encoding);
        }
    }
}
