// Stand-in for the runtime's com.ibm.security.x509.X500Name: an X.500 distinguished name, held as an X500Principal.
package com.ibm.security.x509;

import java.io.IOException;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps the name as an X500Principal, mapping parse failures to IOException; the six-part
 * constructor escapes each value, and getCommonName rereads the RFC 2253 form through LdapName.
 */
public class X500Name {
    private final X500Principal principal;

    public X500Name(String dname) throws IOException {
        try {
            principal = new X500Principal(dname);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public X500Name(String commonName, String organizationUnit, String organizationName,
                    String localityName, String stateName, String country) throws IOException {
        this("CN=" + Rdn.escapeValue(commonName) + ", OU=" + Rdn.escapeValue(organizationUnit)
             + ", O=" + Rdn.escapeValue(organizationName) + ", L=" + Rdn.escapeValue(localityName)
             + ", ST=" + Rdn.escapeValue(stateName) + ", C=" + Rdn.escapeValue(country));
    }

    X500Name(X500Principal principal) {
        this.principal = principal;
    }

    /** The first common name (CN), or null if there is none. */
    public String getCommonName() throws IOException {
        try {
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        } catch (InvalidNameException e) {
            throw new IOException(e.getMessage());
        }
    }

    public X500Principal asX500Principal() {
        return principal;
    }

    public String toString() {
        return principal.toString();
    }
}
