// Stand-in for the runtime's com.ibm.security.pkcs10.CertificationRequest: a PKCS #10 certification
// request, signed with Bouncy Castle through the given provider and printed in PEM.
package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSAttribute;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.security.PrivateKey;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificationRequest {
    private final CertificationRequestInfo info;
    private final String provider;
    private PKCS10CertificationRequest request;

    public CertificationRequest(CertificationRequestInfo info, String provider) {
        this.info = info;
        this.provider = provider;
    }

    public CertificationRequest sign(String algorithm, PrivateKey key) throws OperatorCreationException {
        PKCS10CertificationRequestBuilder builder =
            new JcaPKCS10CertificationRequestBuilder(info.subject.asX500Principal(), info.key);
        if (info.attributes != null) {
            for (PKCSAttribute a : info.attributes.getAttributes()) {
                builder.addAttribute(a.getAttrType(), a.getAttributeValues());
            }
        }
        request = builder.build(new JcaContentSignerBuilder(algorithm).setProvider(provider).build(key));
        return this;
    }

    public void print(PrintStream out) throws IOException {
        PemWriter pem = new PemWriter(new OutputStreamWriter(out));
        pem.writeObject(new PemObject("CERTIFICATE REQUEST", request.getEncoded()));
        pem.newLine();
        pem.flush();
    }
}
