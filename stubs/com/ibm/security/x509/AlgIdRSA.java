// Stand-in for the runtime's com.ibm.security.x509.AlgIdRSA: the AlgorithmIdentifier of an RSA key (rsaEncryption, NULL parameters).
package com.ibm.security.x509;

import org.bouncycastle.asn1.DERNull;

public class AlgIdRSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super("1.2.840.113549.1.1.1", DERNull.INSTANCE);
    }
}
