// Stand-in for the runtime's com.ibm.security.x509.AlgorithmId: an X.509 AlgorithmIdentifier
// (OID and parameters), held as its DER encoding; Bouncy Castle and the installed providers do the naming.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    protected AlgorithmId(String oid, ASN1Encodable params) {
        this(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), params));
    }

    AlgorithmId(AlgorithmIdentifier id) {
        try {
            encoded = id.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The identifier of a message digest, by its name (SHA-1, MD5, ...). */
    public static AlgorithmId getAlgorithmId(String name) throws NoSuchAlgorithmException {
        AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(name);
        if (id == null) {
            throw new NoSuchAlgorithmException(name);
        }
        return new AlgorithmId(id);
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        try {
            return new AlgorithmId(AlgorithmIdentifier.getInstance(val.toByteArray()));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        out.write(encoded);
    }

    AlgorithmIdentifier toASN1() {
        return AlgorithmIdentifier.getInstance(encoded);
    }

    /** The standard name an installed provider gives the OID, else Bouncy Castle's name, else the OID. */
    public String getName() {
        ASN1ObjectIdentifier oid = toASN1().getAlgorithm();
        for (Provider p : Security.getProviders()) {
            for (String type : new String[] { "KeyFactory", "MessageDigest", "Mac", "Signature" }) {
                Provider.Service s = p.getService(type, oid.getId());
                if (s != null) {
                    return s.getAlgorithm();
                }
            }
        }
        return new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
    }

    /** The parameters, or null if there are none or no provider reads them. */
    public AlgorithmParameters getAlgParameters() {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(getName());
            params.init(toASN1().getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER));
            return params;
        } catch (Exception e) {
            return null;
        }
    }
}
