package com.ibm.crypto.hdwrCCA.provider;

import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The self-check that the JCE services of this provider call before they work:
 * the provider's own jar, where it is loaded from one, must verify against the
 * certificates that signed this class, and only classes from this class's own
 * code source are trusted.
 */
final class IBMJCECCA {

    private static final CodeSource codeSource =
        IBMJCECCA.class.getProtectionDomain().getCodeSource();

    private static boolean verified;

    private IBMJCECCA() {
    }

    /**
     * Verifies, once, the jar the provider is loaded from; throws
     * SecurityException when it fails. A provider not loaded from a jar, or a
     * jar found outside this class's own code source, has nothing of the
     * provider's to verify.
     */
    static synchronized void verifyProvider() {
        if (verified) {
            return;
        }
        URL codeBase = (URL) AccessController.doPrivileged(
            new ResourceLookupAction(IBMJCECCA.class.getClassLoader()));
        if (codeBase != null && "jar".equalsIgnoreCase(codeBase.getProtocol()) && codeSource != null
                && codeBase.getFile().startsWith(codeSource.getLocation() + "!/")) {
            List<X509Certificate> trusted = new ArrayList<>();
            Certificate[] signers = codeSource.getCertificates();
            for (int i = 0; signers != null && i < signers.length; i++) {
                if (signers[i] instanceof X509Certificate) {
                    trusted.add((X509Certificate) signers[i]);
                }
            }
            try {
                new JarVerifier(codeBase).verify(trusted.toArray(new X509Certificate[0]));
            } catch (Exception e) {
                throw new SecurityException("The provider's jar " + codeBase + " cannot be verified: " + e, e);
            }
        }
        verified = true;
    }

    /** Returns true when the class comes from the same code source as this one. */
    static boolean isTrustedClass(Class<?> c) {
        return Objects.equals(c.getProtectionDomain().getCodeSource(), codeSource);
    }
}
