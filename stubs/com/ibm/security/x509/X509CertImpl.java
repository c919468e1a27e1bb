// Stand-in for the runtime's com.ibm.security.x509.X509CertImpl: an X.509 certificate, parsed by the
// JDK or built (version 3) from an X509CertInfo and signed with Bouncy Castle. Attributes by name: info, algorithm.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Holds a JDK-parsed or Bouncy Castle-built X509Certificate alongside its X509CertInfo and
 * forwards encoding, verification and key reads to it; unlike the runtime class, it extends
 * Certificate rather than X509Certificate.
 */
public class X509CertImpl extends Certificate {
    private static final long serialVersionUID = 1L;

    private final X509CertInfo info;
    private X509Certificate cert;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        super("X.509");
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
        info = new X509CertInfo(cert);
    }

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        this.info = info;
    }

    /**
     * Only info and algorithm are answered here, while the runtime class accepts further attribute
     * names.
     */
    public Object get(String name) throws CertificateException {
        if (name.equals("info")) {
            return info;
        }
        if (name.equals("algorithm")) {
            return new AlgorithmId(
                org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()).getSignatureAlgorithm());
        }
        throw new CertificateException("No certificate attribute " + name);
    }

    /**
     * Always yields a version 3 certificate with no extensions, while the runtime class signs the
     * fields its info carries.
     */
    public void sign(PrivateKey key, String algorithm, String provider)
        throws CertificateException, OperatorCreationException {
        CertificateValidity validity = (CertificateValidity) info.get("validity");
        cert = sign((X500Name) info.get("issuer"), ((CertificateSerialNumber) info.get("serialNumber")).serial,
                    validity.notBefore, validity.notAfter, (X500Name) info.get("subject"),
                    (PublicKey) info.get("key"), key, algorithm, provider);
    }

    static X509Certificate sign(X500Name issuer, BigInteger serial, Date notBefore, Date notAfter,
                                X500Name subject, PublicKey publicKey, PrivateKey key,
                                String algorithm, String provider)
        throws CertificateException, OperatorCreationException {
        return new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(issuer.asX500Principal(), serial, notBefore, notAfter,
                                            subject.asX500Principal(), publicKey)
                .build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(key)));
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
               SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider)
        throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
               SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public String toString() {
        return cert.toString();
    }
}
