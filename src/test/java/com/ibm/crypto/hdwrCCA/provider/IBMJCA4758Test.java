/*
 * Looks up each listed service of the provider through reflection and checks that the engine
 * object reports this very provider instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IBMJCA4758Test {

    static Provider provider;

    @BeforeAll
    static void addProvider() {
        provider = new IBMJCA4758();
        Security.addProvider(provider);
    }

    /**
     * Chooses the package from the engine type: the four JCE types are in javax.crypto and the
     * rest are in java.security. It then calls the static getInstance(String, Provider). Example:
     * ("Cipher", "RSA") calls javax.crypto.Cipher.getInstance("RSA", provider). A type in neither
     * package fails in Class.forName.
     */
    static Object getInstance(String type, String algorithm) throws Exception {
        String pkg = Arrays.asList("Cipher", "Mac", "KeyGenerator", "SecretKeyFactory").contains(type)
                ? "javax.crypto." : "java.security.";
        return Class.forName(pkg + type).getMethod("getInstance", String.class, Provider.class)
                .invoke(null, algorithm, provider);
    }

    @Test
    void servicesAreObtainedThroughTheProvider() throws Exception {
        // Every registered service but those whose construction stops on a hidden value
        // (DesCipher's tables, DSAParameterGenerator's constants, a hidden provider name).
        List<String> services = Arrays.asList(
                "AlgorithmParameters.DES", "AlgorithmParameters.DESede", "AlgorithmParameters.PBE",
                "AlgorithmParameters.PBM", "Cipher.RSA", "KeyFactory.DSA", "KeyFactory.RSA",
                "KeyGenerator.DES", "KeyGenerator.DESede", "KeyGenerator.HmacMD5", "KeyGenerator.HmacSHA1",
                "KeyPairGenerator.DSA", "KeyPairGenerator.RSA", "KeyStore.JCA4758KS", "KeyStore.JCE4758KS",
                "KeyStore.JCECCAKS", "Mac.PBM", "MessageDigest.MD5", "MessageDigest.SHA", "MessageDigest.SHA-1",
                "SecretKeyFactory.DES", "SecretKeyFactory.DESede", "SecretKeyFactory.PBE",
                "SecretKeyFactory.PKCS5Key", "Signature.NONEwithDSA", "Signature.NONEwithRSA");
        for (String service : services) {
            // Splits at the first dot only: "MessageDigest.SHA-1" gives type MessageDigest and
            // algorithm SHA-1.
            String[] parts = service.split("\\.", 2);
            Object instance = getInstance(parts[0], parts[1]);
            // getProvider is reached by reflection because the engine classes share no common
            // type. assertSame requires the same object, not an equal one, and the service name
            // labels a failure.
            assertSame(provider, instance.getClass().getMethod("getProvider").invoke(instance), service);
        }
    }
}
