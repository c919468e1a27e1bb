package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry in memory: its stored part and the decoded
 * certificate chain.
 */
final class JcaHWKeyEntryV2W
{
    JcaHWKeyEntryV2KS storeEntry;
    Certificate[] chain;
}
