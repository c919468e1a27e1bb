package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    static Object getInstance(String type, String algorithm) throws Exception {
        String pkg = Arrays.asList("Cipher", "Mac", "KeyGenerator", "SecretKeyFactory").contains(type)
                ? "javax.crypto." : "java.security.";
        return Class.forName(pkg + type).getMethod("getInstance", String.class, Provider.class)
                .invoke(null, algorithm, provider);
    }

    @Test
    void servicesAreObtainedThroughTheProvider() throws Exception {
        List<String> services = Arrays.asList(
                "KeyGenerator.DES", "KeyGenerator.DESede", "KeyGenerator.HmacMD5", "KeyGenerator.HmacSHA1",
                "SecretKeyFactory.DES", "SecretKeyFactory.DESede");
        for (String service : services) {
            String[] parts = service.split("\\.", 2);
            Object instance = getInstance(parts[0], parts[1]);
            assertSame(provider, instance.getClass().getMethod("getProvider").invoke(instance), service);
        }
        assertEquals(provider.getService("MessageDigest", "SHA").getClassName(),
                provider.getService("MessageDigest", "SHA-1").getClassName());
    }
}
