// Stand-in for the runtime's com.ibm.security.pkcs12.SafeBag: a PKCS #12 SafeBag, a bag with its attributes.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSAttributes;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

public class SafeBag {
    final PKCS12SafeBag bag;

    public SafeBag(ShroudedKeyBag bag, PKCSAttributes attributes) {
        this(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, bag.value, attributes);
    }

    public SafeBag(CertBag bag, PKCSAttributes attributes) {
        this(PKCSObjectIdentifiers.certBag, bag.value, attributes);
    }

    private SafeBag(ASN1ObjectIdentifier type, ASN1Encodable value, PKCSAttributes attributes) {
        bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(type, value,
                                                                       new DERSet(attributes.getAttributes())));
    }
}
