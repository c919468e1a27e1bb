// Stand-in for the runtime's com.ibm.security.pkcsutil.PKCSOID: the PKCS #9 attribute OIDs the callers use.
package com.ibm.security.pkcsutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PKCSOID {
    public static final ASN1ObjectIdentifier FRIENDLY_NAME_OID = PKCSObjectIdentifiers.pkcs_9_at_friendlyName;
    public static final ASN1ObjectIdentifier LOCAL_KEY_ID_OID = PKCSObjectIdentifiers.pkcs_9_at_localKeyId;
}
