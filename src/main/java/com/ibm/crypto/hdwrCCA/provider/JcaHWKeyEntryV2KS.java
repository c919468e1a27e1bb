package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored part of a hardware key entry: the token protected with the
 * key password, its attributes and the encoded certificate chain.
 */
final class JcaHWKeyEntryV2KS implements Serializable
{
    static final long serialVersionUID = 1L;

    String alias;
    Date date;
    int keyType;
    byte[] encToken;
    KeyHWAttributes keyAttribs;
    byte[][] certChainEncoding;
}
