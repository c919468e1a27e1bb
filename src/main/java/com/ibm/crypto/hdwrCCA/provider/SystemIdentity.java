package com.ibm.crypto.hdwrCCA.provider;

import java.security.Identity;

/**
 * An identity of the identity database, trusted or not.
 */
public class SystemIdentity extends Identity {

    private boolean trusted = false;

    public boolean isTrusted() {
        return trusted;
    }
}
