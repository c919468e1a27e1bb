// Stand-in for the runtime's com.ibm.security.x509.CertificateSerialNumber: a certificate's serial number.
package com.ibm.security.x509;

import java.math.BigInteger;

public class CertificateSerialNumber {
    final BigInteger serial;

    public CertificateSerialNumber(int serial) {
        this(BigInteger.valueOf(serial));
    }

    CertificateSerialNumber(BigInteger serial) {
        this.serial = serial;
    }
}
