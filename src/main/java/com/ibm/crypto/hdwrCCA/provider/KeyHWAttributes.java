package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The attributes of a hardware key pair: the key type and the key usage.
 * They are kept with hardware key entries in the key stores.
 */
public interface KeyHWAttributes extends Serializable
{
    /** Returns the hardware key type. */
    byte getKeyType();

    /** Returns the hardware key usage. */
    byte getKeyUsage();
}
