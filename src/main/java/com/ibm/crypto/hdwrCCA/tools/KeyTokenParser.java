package com.ibm.crypto.hdwrCCA.tools;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Reads the RSA key held in an external PKA key token: an 8-byte token
 * header, then the sections, each beginning with its identifier (one byte),
 * version (one byte) and length (two bytes): the RSA private key in CRT form
 * (X'08'), then the RSA public key (X'04').
 */
final class KeyTokenParser {

    private final byte[] token;
    private final String provider;

    /**
     * @param token     the external key token
     * @param provider  the provider whose RSA key factory builds the key,
     *                  or null for the first one installed
     */
    KeyTokenParser(final byte[] token, final String provider) {
        this.token = token;
        this.provider = provider;
    }

    /**
     * Returns the RSA CRT private key of the token, or null if the token
     * holds no cleartext RSA CRT private key section.
     */
    RSAPrivateCrtKey generatePrivateCrtkey() throws GeneralSecurityException {
        int pvt = 8;
        if (token[pvt] != 8 || token[pvt + 28] != 0x40) {
            return null; // not a CRT private key, or enciphered
        }
        int pub = pvt + getShort(pvt + 2); // the public key section follows
        if (pub >= token.length || token[pub] != 4) {
            return null;
        }
        // the private values follow the 8-byte confounder at offset 124
        int off = pvt + 132;
        BigInteger p = getInteger(off, getShort(pvt + 54));
        off += getShort(pvt + 54);
        BigInteger q = getInteger(off, getShort(pvt + 56));
        off += getShort(pvt + 56);
        BigInteger dp = getInteger(off, getShort(pvt + 58));
        off += getShort(pvt + 58);
        BigInteger dq = getInteger(off, getShort(pvt + 60));
        off += getShort(pvt + 60);
        BigInteger u = getInteger(off, getShort(pvt + 62));
        off += getShort(pvt + 62) + getShort(pvt + 70); // and the padding
        BigInteger n = getInteger(off, getShort(pvt + 64));
        BigInteger e = getInteger(pub + 12, getShort(pub + 6));
        BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));

        KeyFactory factory = (provider == null) ? KeyFactory.getInstance("RSA")
                                                : KeyFactory.getInstance("RSA", provider);
        return (RSAPrivateCrtKey) factory.generatePrivate(
                    new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, u));
    }

    // a two-byte big-endian length
    private int getShort(final int offset) {
        return ((token[offset] & 0xff) << 8) | (token[offset + 1] & 0xff);
    }

    private BigInteger getInteger(final int offset, final int length) {
        byte[] value = new byte[length];
        System.arraycopy(token, offset, value, 0, length);
        return new BigInteger(1, value);
    }
}
