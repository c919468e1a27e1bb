package com.ibm.crypto.hdwrCCA.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

/**
 * Protects key tokens with a password using message digests only: the
 * token is xored with a stream of digests of the password and a random
 * salt, and followed by a digest of the password and the token that
 * checks the password on recovery.
 */
final class JcaKeyProtector
{
    private static final String DIGEST_ALGORITHM = "SHA-1";
    private static final int DIGEST_LEN = 20;

    private byte[] passwdBytes;

    JcaKeyProtector(char[] password)
    {
        passwdBytes = new byte[password.length * 2];
        for (int i = 0, j = 0; i < password.length; i++) {
            passwdBytes[j++] = (byte)(password[i] >> 8);
            passwdBytes[j++] = (byte)password[i];
        }
    }

    /** Protects a key token: salt, xored token and check digest. */
    byte[] protect(byte[] token)
        throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        byte[] salt = new byte[DIGEST_LEN];
        new SecureRandom().nextBytes(salt);

        byte[] protectedToken = new byte[DIGEST_LEN + token.length + DIGEST_LEN];
        System.arraycopy(salt, 0, protectedToken, 0, DIGEST_LEN);
        System.arraycopy(xor(md, salt, token, 0, token.length), 0, protectedToken, DIGEST_LEN, token.length);
        md.update(passwdBytes);
        md.update(token);
        System.arraycopy(md.digest(), 0, protectedToken, DIGEST_LEN + token.length, DIGEST_LEN);
        return protectedToken;
    }

    /** Recovers a key token; fails if the password is not the one it was protected with. */
    byte[] recover(byte[] protectedToken)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        int tokenLen = protectedToken.length - 2 * DIGEST_LEN;
        if (tokenLen < 0)
            throw new UnrecoverableKeyException("Protected token is too short");

        byte[] salt = new byte[DIGEST_LEN];
        System.arraycopy(protectedToken, 0, salt, 0, DIGEST_LEN);
        byte[] token = xor(md, salt, protectedToken, DIGEST_LEN, tokenLen);

        byte[] check = new byte[DIGEST_LEN];
        System.arraycopy(protectedToken, DIGEST_LEN + tokenLen, check, 0, DIGEST_LEN);
        md.update(passwdBytes);
        md.update(token);
        if (!MessageDigest.isEqual(md.digest(), check))
            throw new UnrecoverableKeyException("Password verification failed");
        return token;
    }

    // Xors the data with a chain of digests of the password, started from the salt.
    private byte[] xor(MessageDigest md, byte[] salt, byte[] data, int off, int len)
    {
        byte[] out = new byte[len];
        byte[] digest = salt;
        for (int i = 0; i < len; i++) {
            if (i % DIGEST_LEN == 0) {
                md.update(passwdBytes);
                md.update(digest);
                digest = md.digest();
            }
            out[i] = (byte)(data[off + i] ^ digest[i % DIGEST_LEN]);
        }
        return out;
    }
}
