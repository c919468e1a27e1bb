// Stand-in for the runtime's com.ibm.security.pkcsutil.PKCSAttributes: a set of PKCS #9 attributes.
package com.ibm.security.pkcsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PKCSAttributes {
    private final List<PKCSAttribute> attributes;

    public PKCSAttributes(PKCSAttribute[] attributes) {
        this.attributes = new ArrayList<>(Arrays.asList(attributes));
    }

    public PKCSAttributes addAttribute(PKCSAttribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public PKCSAttribute[] getAttributes() {
        return attributes.toArray(new PKCSAttribute[0]);
    }
}
