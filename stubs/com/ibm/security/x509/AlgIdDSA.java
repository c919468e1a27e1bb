// Stand-in for the runtime's com.ibm.security.x509.AlgIdDSA: the AlgorithmIdentifier of a DSA key (id-dsa, parameters p, q, g).
package com.ibm.security.x509;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.DSAParameter;

public class AlgIdDSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super("1.2.840.10040.4.1", new DSAParameter(p, q, g));
    }
}
