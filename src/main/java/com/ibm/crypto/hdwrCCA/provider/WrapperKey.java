package com.ibm.crypto.hdwrCCA.provider;

import java.security.Key;
import java.security.PrivateKey;

/**
 * A software private key together with the hardware attributes it is to
 * get when a key store imports it into the coprocessor.
 */
public final class WrapperKey implements Key
{
    private PrivateKey key;
    private KeyHWAttributes keyAttribs;

    public WrapperKey(PrivateKey key, KeyHWAttributes keyAttribs)
    {
        this.key = key;
        this.keyAttribs = keyAttribs;
    }

    /** Returns the wrapped private key. */
    public PrivateKey getKey()
    {
        return key;
    }

    /** Returns the hardware attributes for the wrapped key. */
    public KeyHWAttributes getKeyHWAttributes()
    {
        return keyAttribs;
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }
}
