/*
 * Fills the given provider's property table with its services when run as a PrivilegedAction. Each
 * SERVICES row pairs a JCA key of the form "Type.Algorithm" with a class name in this package. The
 * run method prefixes that name with the package, so the framework can load the class when the
 * service is requested. It then adds one alias so that "SHA-1" resolves to the SHA digest.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Registers, by class name, the provider's services under their JCA standard names.
 */
final class ProviderSetupAction implements PrivilegedAction {

    /**
     * The trailing dot is needed because short names are appended directly, so "DESCipher" becomes
     * "com.ibm.crypto.hdwrCCA.provider.DESCipher".
     */
    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    /**
     * Column 0 is the property key, and column 1 is a class name without its package. The
     * "Cipher.DES/CBC/NoPadding" row registers a full transformation, which Cipher.getInstance
     * with exactly that string finds before it falls back to "Cipher.DES".
     */
    private static final String[][] SERVICES = {
        {"Cipher.DES", "DESCipher"},
        {"Cipher.DES/CBC/NoPadding", "DCNP"},
        {"Cipher.DESede", "DESedeCipher"},
        {"Cipher.RSA", "RSA"},
        {"Cipher.PBEWithMD2AndDES", "PBEWithMD2AndDESCipher"},
        {"Cipher.PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher"},
        {"Cipher.PBEWithMD5AndDES", "PBEWithMD5AndDESCipher"},
        {"Cipher.PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher"},
        {"Cipher.PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher"},
        {"Cipher.PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher"},
        {"Cipher.PBEWithSHAAnd2KeyTripleDES-CBC", "PBEWithSHAAnd2KeyTripleDESCipher"},
        {"Cipher.PBEWithSHAAnd3KeyTripleDES-CBC", "PBEWithSHAAnd3KeyTripleDESCipher"},
        {"Signature.SHA1withRSA", "SHA1withRSA"},
        {"Signature.MD5withRSA", "MD5withRSA"},
        {"Signature.SHA1withDSA", "SHA1withDSA"},
        {"Signature.NONEwithRSA", "DatawithRSA"},
        {"Signature.NONEwithDSA", "DatawithDSA"},
        {"MessageDigest.MD5", "MD5"},
        {"MessageDigest.SHA", "SHA"},
        {"Mac.HmacMD5", "HmacMD5"},
        {"Mac.HmacSHA1", "HmacSHA1"},
        {"Mac.PBM", "PBM"},
        {"KeyGenerator.DES", "DESKeyGenerator"},
        {"KeyGenerator.DESede", "DESedeKeyGenerator"},
        {"KeyGenerator.HmacMD5", "HmacMD5KeyGenerator"},
        {"KeyGenerator.HmacSHA1", "HmacSHA1KeyGenerator"},
        {"KeyPairGenerator.RSA", "RSAKeyPairGenerator"},
        {"KeyPairGenerator.DSA", "DSAKeyPairGenerator"},
        {"KeyFactory.RSA", "RSAKeyFactory"},
        {"KeyFactory.DSA", "DSAKeyFactory"},
        {"SecretKeyFactory.DES", "DESKeyFactory"},
        {"SecretKeyFactory.DESede", "DESedeKeyFactory"},
        {"SecretKeyFactory.PBE", "PBEKeyFactory"},
        {"SecretKeyFactory.PKCS5Key", "PKCS5DerivedKeyFactory"},
        {"AlgorithmParameters.DES", "DESParameters"},
        {"AlgorithmParameters.DESede", "DESedeParameters"},
        {"AlgorithmParameters.PBE", "PBEParameters"},
        {"AlgorithmParameters.PBM", "PBMParameters"},
        {"AlgorithmParameterGenerator.DSA", "DSAParameterGenerator"},
        {"KeyStore.JCA4758KS", "Jca4758KeyStore"},
        {"KeyStore.JCE4758KS", "Jce4758KeyStore"},
        {"KeyStore.JCECCAKS", "JceCCAKeyStore"},
    };

    private final Provider provider;

    ProviderSetupAction(Provider provider) {
        this.provider = provider;
    }

    public Object run() {
        // A later put under an existing key would overwrite the earlier one, so every key in the
        // table must be distinct.
        for (int i = 0; i < SERVICES.length; i++) {
            provider.put(SERVICES[i][0], PACKAGE + SERVICES[i][1]);
        }
        // An alias value names an algorithm, not a class: "SHA-1" maps to the "MessageDigest.SHA"
        // entry above, so both names load the same class.
        provider.put("Alg.Alias.MessageDigest.SHA-1", "SHA");
        // No result is needed; the property puts are the action's only effect.
        return null;
    }
}
