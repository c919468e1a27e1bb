// Stand-in for the runtime's com.ibm.security.x509.CertAndKeyGen: generates a key pair with a provider's
// KeyPairGenerator and a self-signed certificate for it.
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import org.bouncycastle.operator.OperatorCreationException;

public class CertAndKeyGen {
    private final String keyAlg;
    private final String sigAlg;
    private final String provider;
    private KeyPair pair;

    public CertAndKeyGen(String keyAlg, String sigAlg, String provider) {
        this.keyAlg = keyAlg;
        this.sigAlg = sigAlg;
        this.provider = provider;
    }

    public void generate(AlgorithmParameterSpec params) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg, provider);
        generator.initialize(params);
        pair = generator.generateKeyPair();
    }

    public PrivateKey getPrivateKey() {
        return pair.getPrivate();
    }

    /** A certificate for the key pair, issued by name to name, valid from now for the given seconds. */
    public X509Certificate getSelfCertificate(X500Name name, long validity)
        throws CertificateException, OperatorCreationException {
        Date now = new Date();
        return X509CertImpl.sign(name, BigInteger.valueOf(now.getTime() / 1000), now,
                                 new Date(now.getTime() + validity * 1000), name,
                                 pair.getPublic(), pair.getPrivate(), sigAlg, provider);
    }
}
