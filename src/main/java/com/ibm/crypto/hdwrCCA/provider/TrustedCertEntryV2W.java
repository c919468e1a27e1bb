package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry in memory: its stored part and the decoded
 * certificate.
 */
final class TrustedCertEntryV2W
{
    TrustedCertEntryV2KS storeEntry;
    Certificate cert;
}
