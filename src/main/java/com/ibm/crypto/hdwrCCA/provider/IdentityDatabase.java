/*
 * Keeps identities in a Hashtable keyed by each identity's name, and reads a whole database back
 * from a stream by Java deserialization. Lookup by name is a single table lookup, while lookup by
 * public key scans the entries. Adding refuses a name that is already present, and removing fails
 * when the name is absent.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An identity database: the scope of the identities and signers of a
 * serialized identity database, as read by the key tool for import.
 */
public class IdentityDatabase extends IdentityScope {

    private Hashtable identities = new Hashtable();

    /**
     * Reads a serialized identity database from the stream.
     */
    public static IdentityDatabase fromStream(InputStream is) throws IOException {
        try {
            // Any exception from readObject other than ClassNotFoundException passes through
            // unchanged, and an object of another class fails the cast with ClassCastException.
            return (IdentityDatabase) new ObjectInputStream(is).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("not an identity database: " + e.getMessage());
        }
    }

    public int size() {
        return identities.size();
    }

    public Identity getIdentity(String name) {
        return (Identity) identities.get(name);
    }

    public Identity getIdentity(PublicKey key) {
        // The scan returns the first match in the Hashtable's unspecified order, so if two
        // identities share a key, either one may come back.
        for (Enumeration e = identities.elements(); e.hasMoreElements(); ) {
            Identity identity = (Identity) e.nextElement();
            if (key.equals(identity.getPublicKey())) {
                return identity;
            }
        }
        return null;
    }

    public void addIdentity(Identity identity) throws KeyManagementException {
        // A name check rather than an object check: a different Identity with an existing name is
        // rejected.
        if (identities.containsKey(identity.getName())) {
            throw new KeyManagementException("identity already exists: " + identity.getName());
        }
        identities.put(identity.getName(), identity);
    }

    public void removeIdentity(Identity identity) throws KeyManagementException {
        // Hashtable.remove returns null only when the name has no entry, which is how absence is
        // detected here.
        if (identities.remove(identity.getName()) == null) {
            throw new KeyManagementException("no such identity: " + identity.getName());
        }
    }

    public Enumeration identities() {
        return identities.elements();
    }
}
