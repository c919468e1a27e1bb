package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects key tokens and secret keys with a password, using password
 * based encryption. A token is encrypted together with its digest, which
 * checks the password when the token is recovered.
 */
final class KeyProtector
{
    private static final String PBE_ALGORITHM = "PBEWithMD5AndTripleDES";
    private static final String PBE_PROVIDER = "SunJCE";
    private static final String DIGEST_ALGORITHM = "SHA-1";
    private static final int SALT_LEN = 8;
    private static final int ITERATION_COUNT = 1024;

    private SecretKey pbeKey;

    KeyProtector(char[] password)
        throws GeneralSecurityException
    {
        PBEKeySpec keySpec = new PBEKeySpec(password);
        pbeKey = SecretKeyFactory.getInstance(PBE_ALGORITHM, PBE_PROVIDER).generateSecret(keySpec);
        keySpec.clearPassword();
    }

    /** Encrypts a key token, preceded by its digest. */
    SealedTokenForKeyProtector protect(byte[] token)
        throws GeneralSecurityException
    {
        byte[] check = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(token);
        byte[] plain = new byte[check.length + token.length];
        System.arraycopy(check, 0, plain, 0, check.length);
        System.arraycopy(token, 0, plain, check.length, token.length);

        PBEParameterSpec params = newParameterSpec();
        return new SealedTokenForKeyProtector(getCipher(Cipher.ENCRYPT_MODE, params).doFinal(plain), params);
    }

    /** Decrypts a key token; fails if the password is not the one it was protected with. */
    byte[] recover(SealedTokenForKeyProtector sealedToken)
        throws GeneralSecurityException
    {
        byte[] plain = getCipher(Cipher.DECRYPT_MODE, sealedToken.getParameterSpec()).doFinal(sealedToken.getEncryptedContent());
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        int checkLen = md.getDigestLength();
        if (plain.length < checkLen)
            throw new UnrecoverableKeyException("Password verification failed");

        byte[] token = Arrays.copyOfRange(plain, checkLen, plain.length);
        if (!MessageDigest.isEqual(md.digest(token), Arrays.copyOf(plain, checkLen)))
            throw new UnrecoverableKeyException("Password verification failed");
        return token;
    }

    /** Seals a secret key. */
    SealedObject sealKey(Key key)
        throws GeneralSecurityException, IOException
    {
        return new SealedObjectForKeyProtector(key, getCipher(Cipher.ENCRYPT_MODE, newParameterSpec()));
    }

    /** Unseals a secret key; fails if the password is not the one it was sealed with. */
    Key unsealKey(SealedObject sealedKey)
        throws GeneralSecurityException, IOException, ClassNotFoundException
    {
        return (Key)sealedKey.getObject(pbeKey, PBE_PROVIDER);
    }

    private PBEParameterSpec newParameterSpec()
    {
        byte[] salt = new byte[SALT_LEN];
        new SecureRandom().nextBytes(salt);
        return new PBEParameterSpec(salt, ITERATION_COUNT);
    }

    private Cipher getCipher(int mode, PBEParameterSpec params)
        throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(PBE_ALGORITHM, PBE_PROVIDER);
        cipher.init(mode, pbeKey, params);
        return cipher;
    }
}
