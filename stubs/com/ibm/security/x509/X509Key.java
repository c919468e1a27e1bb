// Stand-in for the runtime's com.ibm.security.x509.X509Key: base of public keys held as an X.509
// SubjectPublicKeyInfo; subclasses set algid and key (the key bits) and read them in parseKeyBits().
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public abstract class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }

    /** Reads the subclass's fields from key. */
    protected abstract void parseKeyBits() throws InvalidKeyException;

    /** Builds the SubjectPublicKeyInfo from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        algid.encode(info);
        byte[] bits = new byte[key.length + 1];
        System.arraycopy(key, 0, bits, 1, key.length);
        info.write(DerValue.tag_BitString, bits);
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, info);
        encodedKey = seq.toByteArray();
    }

    /** Reads algid and key from a SubjectPublicKeyInfo, then parseKeyBits(). */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
            algid = new AlgorithmId(info.getAlgorithm());
            key = info.getPublicKeyData().getOctets();
        } catch (RuntimeException e) {
            throw new InvalidKeyException("not an X.509 public key: " + e.getMessage());
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }
}
