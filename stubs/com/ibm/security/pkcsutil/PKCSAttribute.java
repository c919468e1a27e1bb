// Stand-in for the runtime's com.ibm.security.pkcsutil.PKCSAttribute: a PKCS #9 attribute with one value,
// an OCTET STRING (local key id) or a BMPString (friendly name).
package com.ibm.security.pkcsutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

public class PKCSAttribute extends Attribute {
    public PKCSAttribute(ASN1ObjectIdentifier type, byte[] value) {
        super(type, new DERSet(new DEROctetString(value)));
    }

    public PKCSAttribute(ASN1ObjectIdentifier type, String value) {
        super(type, new DERSet(new DERBMPString(value)));
    }
}
