// Stand-in for the runtime's com.ibm.security.pkcs12.ShroudedKeyBag: a PKCS #12 bag holding an encrypted private key.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import org.bouncycastle.asn1.ASN1Encodable;

public class ShroudedKeyBag {
    final ASN1Encodable value;

    public ShroudedKeyBag(EncryptedPrivateKeyInfo epki) {
        value = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(epki.getEncoded());
    }
}
