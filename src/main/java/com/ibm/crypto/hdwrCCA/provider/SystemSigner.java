package com.ibm.crypto.hdwrCCA.provider;

import java.security.Signer;

/**
 * A signer of the identity database (an identity with a private key), trusted or not.
 */
public class SystemSigner extends Signer {

    private boolean trusted = false;

    public boolean isTrusted() {
        return trusted;
    }
}
