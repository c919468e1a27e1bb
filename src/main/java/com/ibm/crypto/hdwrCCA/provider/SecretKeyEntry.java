package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

import javax.crypto.SealedObject;

/**
 * A secret key entry: the key sealed with the key password.
 */
final class SecretKeyEntry
{
    String alias;
    Date date;
    SealedObject sealedKey;
}
