package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored part of a trusted certificate entry.
 */
final class TrustedCertEntryV2KS implements Serializable
{
    static final long serialVersionUID = 1L;

    String alias;
    Date date;
    byte[] certEncoding;
}
