package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry as written by version 1 key stores.
 */
final class TrustedCertEntry implements Serializable
{
    String alias;
    Date date;
    Certificate cert;
}
