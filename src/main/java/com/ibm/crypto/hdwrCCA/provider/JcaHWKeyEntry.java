package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A hardware key entry as written by version 1 key stores.
 */
final class JcaHWKeyEntry implements Serializable
{
    String alias;
    Date date;
    int keyType;
    byte[] encToken;
    KeyHWAttributes keyAttribs;
    Certificate[] chain;
}
