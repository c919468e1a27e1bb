// Stand-in for the runtime's com.ibm.security.x509.CertificateValidity: a certificate's validity period.
package com.ibm.security.x509;

import java.util.Date;

public class CertificateValidity {
    final Date notBefore;
    final Date notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
}
