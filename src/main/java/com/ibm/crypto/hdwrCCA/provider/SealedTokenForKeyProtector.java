package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token encrypted with a password based cipher, together with the
 * salt and iteration count the encryption used.
 */
final class SealedTokenForKeyProtector
{
    private byte[] encryptedContent;
    private PBEParameterSpec params;

    SealedTokenForKeyProtector(byte[] encryptedContent, PBEParameterSpec params)
    {
        this.encryptedContent = encryptedContent.clone();
        this.params = params;
    }

    /** Returns the encrypted token. */
    byte[] getEncryptedContent()
    {
        return encryptedContent.clone();
    }

    /** Returns the salt and iteration count of the encryption. */
    PBEParameterSpec getParameterSpec()
    {
        return params;
    }
}
