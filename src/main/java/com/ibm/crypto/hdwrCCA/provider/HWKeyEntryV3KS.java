package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

/**
 * The stored part of a hardware key entry: the token and the optional
 * external key token sealed with the key password, the key attributes
 * and the encoded certificate chain.
 */
final class HWKeyEntryV3KS
{
    String alias;
    Date date;
    int keyType;
    SealedTokenForKeyProtector encToken;
    SealedTokenForKeyProtector externalKeyToken;
    KeyHWAttributes keyAttribs;
    byte[][] certChainEncoding;
}
