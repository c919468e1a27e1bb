// Stand-in for the runtime's com.ibm.security.pkcs8.PrivateKeyInfo: a PKCS #8 PrivateKeyInfo
// (version 0, algid, key as an OCTET STRING), and the base of the hardware private keys,
// which set algid and key and read key in parseKeyBits().
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    protected PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }

    /** Reads a subclass's fields from key; a plain PrivateKeyInfo has none. */
    protected void parseKeyBits() throws IOException {
    }

    /** Builds the PKCS #8 encoding from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        info.putInteger(BigInteger.ZERO);
        algid.encode(info);
        info.putOctetString(key);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, info);
        encodedKey = seq.toByteArray();
    }

    /** Reads algid and key from a PKCS #8 encoding, then parseKeyBits(). */
    protected void decode(byte[] encoded) throws IOException {
        DerValue[] info = new DerInputStream(encoded).getSequence(3);
        if (info.length < 3) {
            throw new IOException("not a PKCS #8 private key");
        }
        algid = AlgorithmId.parse(info[1]);
        key = info[2].getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }
}
