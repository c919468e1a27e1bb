// Stand-in for the runtime's com.ibm.security.x509.X509CertInfo: the to-be-signed fields of an X.509
// certificate, read and set by name: validity, serialNumber, subject, issuer, key, algorithmID.
package com.ibm.security.x509;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class X509CertInfo {
    private static final List<String> NAMES =
        List.of("validity", "serialNumber", "subject", "issuer", "key", "algorithmID");

    private final Map<String, Object> fields = new HashMap<>();

    X509CertInfo(X509Certificate cert) {
        fields.put("validity", new CertificateValidity(cert.getNotBefore(), cert.getNotAfter()));
        fields.put("serialNumber", new CertificateSerialNumber(cert.getSerialNumber()));
        fields.put("subject", new X500Name(cert.getSubjectX500Principal()));
        fields.put("issuer", new X500Name(cert.getIssuerX500Principal()));
        fields.put("key", cert.getPublicKey());
    }

    public Object get(String name) throws CertificateException {
        if (!NAMES.contains(name)) {
            throw new CertificateException("No certificate attribute " + name);
        }
        return fields.get(name);
    }

    public void set(String name, Object value) throws CertificateException {
        get(name); // refuses an unknown name
        fields.put(name, value);
    }
}
