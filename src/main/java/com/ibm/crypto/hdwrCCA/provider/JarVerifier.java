/*
 * Verifies that the jar at a code base URL, and every jar reachable through its manifest
 * Class-Path attribute, is signed by certificates that chain to caller-supplied trusted
 * certificates. verify starts verifyRecursive, which calls verifyJar. verifyJar opens the jar
 * through a privileged JarFileAction, reads every entry, checks the signers of each non-directory
 * entry and returns the Class-Path value. verifyClassPath then splits that value and recurses on
 * each dependency, resolved against the current URL. The JarFile opened for the code base itself
 * is kept and handed out by getJarFile. Trace output goes through a static Debug instance that
 * JarFileAction also reads via getDebug and getDebugClass.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier
{
    /**
     * Root URL of the verification; verifyJar compares each URL against it to decide which JarFile
     * to keep.
     */
    private URL codeBase;
    /**
     * Set only when verifyJar processes the code base URL, so it stays null until verify has
     * reached that point.
     */
    private JarFile jarFile;
    private boolean jarFileObtained;
    /**
     * May be null; every trace call in the class is guarded by a null check.
     */
    private static Debug debug = Debug.getInstance(decodeString(xorChars("")));
    private static String debugClass = decodeString(xorChars(""));
    /**
     * Looked up by position throughout the class as message text and trace names; for example,
     * index 14 is compared with a URL protocol and index 17 with the set of critical extension
     * OIDs.
     */
    private static String[] strings = {
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars(""))
    };
    
    /**
     * Only stores the URL; no jar is opened until verify runs.
     */
    JarVerifier(URL codeBase) {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[28], codeBase);
            debug.exit(0x4000L, debugClass, strings[28]);
        }
        this.codeBase = codeBase;
    }
    
    /**
     * NoSuchProviderException and CertificateException from the recursion become a JarException
     * naming the code base; IOException and JarException propagate as thrown, and the
     * SecurityException that verifyJar raises passes through unchecked.
     */
    public void verify(X509Certificate[] trustedCerts)
        throws JarException, IOException {
        if (debug != null)
            debug.entry(0x4000L, debugClass, strings[16], trustedCerts);
        try {
            // A null resource list marks the top-level call.
            verifyRecursive(codeBase, null, trustedCerts);
        } catch (NoSuchProviderException nspe) {
            if (debug != null)
                debug.exception(0x4000L, debugClass, strings[16], nspe);
            throw new JarException(new StringBuffer().append(strings[15])
                                       .append(codeBase.toString())
                                       .toString());
        } catch (CertificateException ce) {
            if (debug != null)
                debug.exception(0x4000L, debugClass, strings[16], ce);
            throw new JarException(new StringBuffer().append(strings[15])
                                       .append(codeBase.toString())
                                       .toString());
        }
        if (debug != null)
            debug.exit(0x4000L, debugClass, strings[16]);
    }
    
    public JarFile getJarFile() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[35]);
            debug.exit(0x4000L, debugClass, strings[35], jarFile);
        }
        jarFileObtained = true;
        return jarFile;
    }
    
    /**
     * verifiedResources acts as a visited set. At the top level it is null, so no check is made; a
     * list is created only once the code base turns out to have a Class-Path, and it is seeded
     * with the code base so that a cycle back to it stops. Example: A lists B and B lists A,
     * giving the list [A], then [A, B]; when A comes up again it is found and skipped.
     */
    private void verifyRecursive
        (URL url, Vector verifiedResources, 
         X509Certificate[] trustedCerts) throws NoSuchProviderException,
						CertificateException,
						IOException {
        String urlString = url.toString();
        if (debug != null)
            debug.entry(8192L, debugClass, strings[27], verifiedResources,
                        trustedCerts);
        if ((verifiedResources == null) || !verifiedResources.contains(urlString)) {
            String classPath = verifyJar(url, trustedCerts);
            // Recorded after a successful check, so a jar named by several dependencies is
            // verified only once.
            if (verifiedResources != null)
                verifiedResources.addElement(urlString);
            if (classPath != null) {
                if (verifiedResources == null) {
                    verifiedResources = new Vector();
                    verifiedResources.addElement(urlString);
                }
                verifyClassPath(url, classPath, verifiedResources,
						trustedCerts);
            }
        }
        if (debug != null)
            debug.exit(8192L, debugClass, strings[27]);
    }
    
    /**
     * Each token is resolved relative to url, so "lib/x.jar" listed by file:/app/a.jar becomes
     * file:/app/lib/x.jar; each resulting URL goes back through verifyRecursive with the shared
     * list.
     */
    private void verifyClassPath
        (URL url, String classPath, Vector verifiedResources, X509Certificate
         []trustedCerts)
        throws NoSuchProviderException, CertificateException,
	       IOException {
        if (debug != null) {
            Object[] parms = { url, classPath, verifiedResources, trustedCerts };
            debug.entry(8192L, debugClass, strings[23], parms);
        }
        String[] dependencies = parseClassPath(classPath);
        try {
            for (int i = 0; i < dependencies.length; i++) {
                URL dependencyURL = new URL(url, dependencies[i]);
                verifyRecursive(dependencyURL, verifiedResources, trustedCerts);
            }
        } catch (MalformedURLException muel) {
            if (debug != null)
                debug.exception(8192L, debugClass, strings[23], muel);
            // Rethrown with the parent jar's URL and the text of the original exception in the
            // message.
            throw new MalformedURLException(new StringBuffer
						     ().append(strings[25]).
						     append(url.toString
							    ()).append
					(strings[24]).append
				     (strings[26]).append
				(muel).toString());
        }
        if (debug != null)
            debug.exit(8192L, debugClass, strings[23]);
    }
    
    /**
     * Returns the manifest's Class-Path main attribute, or null when there is none. It throws
     * JarException when the manifest is missing, when an entry is unsigned outside the allowed
     * name prefix, or when no signer chain of an entry is trusted.
     */
    private String verifyJar
        (URL url, X509Certificate[] trustedCerts) throws
	NoSuchProviderException,
						 CertificateException,
						 IOException {
        if (debug != null)
            debug.entry(8192L, debugClass, strings[5], url, trustedCerts);
        // A URL whose protocol matches strings[14] is used as is; any other URL is wrapped between
        // the prefix strings[13] and the suffix strings[12], and the result must open as a
        // JarURLConnection for JarFileAction's cast.
        URL nonNestedJarURL =
	    (url.getProtocol().equalsIgnoreCase(strings[14])) ? 
		url :
		new URL(new StringBuffer().append(strings[13]).append
				(url.toString()).append
			     (strings[12]).toString());
        JarFile jar;
        try { 
            // Run privileged so that opening the jar depends on this class's own permissions; a
            // failure is rethrown as SecurityException carrying the URL and the cause.
            jar = (JarFile)AccessController.doPrivileged(new
							JarFileAction(this,
										       nonNestedJarURL));
        } catch (PrivilegedActionException pae) {
            if (debug != null)
                debug.exception(8192L, debugClass, strings[5], pae);
            throw new
		  SecurityException(new StringBuffer().append(strings[11]).
					    append
				     (nonNestedJarURL.toString()).append
				(pae).toString());
        }
        InputStream is = null;
        byte[] buffer = new byte[8192];
        Vector jarFileEntries = new Vector();
        // every entry is read fully so that its signature gets checked
        for (Enumeration e = jar.entries(); e.hasMoreElements();) {
            JarEntry je = (JarEntry)e.nextElement();
            // Kept for the certificate pass below, which runs after every entry has been read.
            jarFileEntries.addElement(je);
            is = jar.getInputStream(je);
            for (int n = 0; (n = is.read(buffer, 0, buffer.length)) != -1;) ;
            is.close();
        }
        // Only the code base jar is retained; dependency JarFiles are not stored.
        if (url.equals(codeBase))
            jarFile = jar;
        Manifest manifest = jar.getManifest();
        if (manifest == null) {
            if (debug != null)
                debug.text(8192L, debugClass, strings[5], new
			   StringBuffer().append(url.toString()).append
			   (strings[10]).toString());
            throw new JarException(new StringBuffer().append(url.toString
								  ()).
					   append(strings[10]).toString());
        }
        // Leaf certificates of chains already accepted for this jar, so that later entries with
        // the same signer can skip verifyCertChain.
        Vector verifiedCerts = new Vector(2);
        for (Enumeration e = jarFileEntries.elements(); e.hasMoreElements();) {
            JarEntry je = (JarEntry)e.nextElement();
            if (je.isDirectory())
                continue;
            // JarEntry.getCertificates reports signers only once the entry has been read to the
            // end, which the first loop guarantees.
            Certificate[] entryCerts = je.getCertificates();
            if ((entryCerts == null) || (entryCerts.length == 0)) {
                // An unsigned entry is tolerated only when its name starts with strings[9]; any
                // other unsigned entry rejects the whole jar.
                if (!je.getName().startsWith(strings[9])) {
                    if (debug != null)
                        debug.text(8192L, debugClass, strings[5], new
				   StringBuffer().append(url.toString()).
				   append(strings[8]).toString());
                    throw new JarException(new StringBuffer().append
							       (url.toString
								()).
						   append(strings[8]).
						   toString());
                } else 
                    continue;
            }
            boolean verified = false;
            int i = 0;
            X509Certificate[] chain;
            // One entry's certificates may hold several signer chains back to back; buildChain
            // cuts one out starting at i, and i then skips past it. Example: [L1, CA1, L2], where
            // CA1 issued L1, gives [L1, CA1] and i = 2, then [L2] and i = 3, then null.
            while ((chain = buildChain(entryCerts, i)) != null) {
                for (int j = 0; j < chain.length; j++)
                    if (verifiedCerts.contains(chain[0])) {
                        verified = true;
                        break;
                    } else if (verifyCertChain(chain, trustedCerts)) {
                        verified = true;
                        verifiedCerts.addElement(chain[0]);
                        break;
                    }
                i += chain.length;
                if (verified)
                    break;
            }
            if (!verified) {
                throw new JarException(new StringBuffer().append(url.toString
								  ()).
					   append(strings[7]).append
				    (strings[6]).toString());
            }
        }
        // A null Class-Path value leaves verifyRecursive with nothing more to follow.
        Attributes mainAttributes = manifest.getMainAttributes();
        return mainAttributes.getValue(Attributes.Name.CLASS_PATH);
    }
    
    /**
     * Trims the value and splits it at spaces; runs of spaces collapse because each remainder is
     * trimmed again. Every token must end with strings[29], and the first one that does not raises
     * JarException. Example with suffix S: "aS  bS" gives token "aS", remainder "bS", then ["aS",
     * "bS"].
     */
    private String[] parseClassPath(String s)
        throws JarException {
        if (debug != null)
            debug.entry(8192L, debugClass, strings[30], s);
        String classPathEntry = s.trim();
        boolean endOfString = false;
        int spaceIndex = classPathEntry.indexOf(' ');
        String token = null;
        Vector classPathVector = new Vector();
        for (;;) {
            // After trimming, a space can never be at index 0, so -1 (no space left) is the only
            // case that takes the else branch.
            if (spaceIndex > 0) {
                token = classPathEntry.substring(0, spaceIndex);
                classPathEntry = classPathEntry.substring(spaceIndex +
								 1).trim();
                spaceIndex = classPathEntry.indexOf(' ');
            } else {
                token = classPathEntry;
                endOfString = true;
            }
            if (!token.endsWith(strings[29])) 
                break;
            classPathVector.addElement(token);
            if (endOfString) {
                String[] classPathArray = new String[classPathVector.size()];
                classPathVector.copyInto(classPathArray);
                if (debug != null)
                    debug.exit(8192L, debugClass, strings[30],
				   classPathArray);
                return classPathArray;
            }
		}
        if (debug != null)
            debug.text(8192L, debugClass, strings[30], strings[31]);
        throw new JarException(strings[31]);
    }
    
    /**
     * Each certificate must be valid now, pass the critical extension check for its position, and
     * be signed by the key of the certificate after it; any exception makes the result false. The
     * last certificate must then either equal a trusted certificate or verify under the key of a
     * trusted certificate whose subject DN matches its issuer DN.
     */
    private boolean verifyCertChain
        (X509Certificate[] certs,
         X509Certificate[] trustedCerts) {
        if (debug != null)
            debug.entry(8192L, debugClass, strings[0], certs,
			trustedCerts);
        int i = 0;
        try {
            for (i = 0; i < certs.length; i++) {
                X509Certificate cert = certs[i];
                cert.checkValidity();
                checkCriticalExtensions(cert, i);
                if (i + 1 < certs.length)
                    cert.verify(certs[i + 1].getPublicKey());
            }
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(8192L, debugClass, strings[0], e);
                debug.exit(8192L, debugClass, strings[3], false);
            }
            return false;
        }
        // Because buildChain orders the chain subject before issuer, this is the certificate
        // nearest the root.
        X509Certificate endCert = certs[certs.length - 1];
        for (i = 0; i < trustedCerts.length; i++)
            if ((endCert.getSubjectDN().equals(trustedCerts[i].getSubjectDN()))
		&&
                (endCert.equals(trustedCerts[i]))) {
                if (debug != null)
                    debug.exit(8192L, debugClass, strings[1], true);
                return true;
            }
        for (i = 0; i < trustedCerts.length; i++)
            if (endCert.getIssuerDN().equals
                (trustedCerts[i].getSubjectDN())) {
                try {
                    endCert.verify(trustedCerts[i].getPublicKey());
                    if (debug != null)
                        debug.exit(8192L, debugClass, strings[4], true);
                    return true;
                } catch (Exception e) {
                    if (debug != null)
                        debug.exception(8192L, debugClass, strings[0], e);
                }
            }
        if (debug != null)
            debug.exit(8192L, debugClass, strings[2], false);
        return false;
    }
    
    /**
     * Returns at once when the certificate has no critical extensions; otherwise basic constraints
     * is the only extension examined.
     */
    private void checkCriticalExtensions(X509Certificate cert, int index)
        throws Exception {
        if (debug != null)
            debug.entry(8192L, debugClass, strings[33], cert,
			new Integer(index));
        Set criticalExts = cert.getCriticalExtensionOIDs();
        if ((criticalExts == null) || (criticalExts.size() == 0)) {
            if (debug != null)
                debug.exit(8192L, debugClass, strings[32]);
            return;
        }
        checkBasicConstraints(cert, criticalExts, index);
        if (debug != null)
            debug.exit(8192L, debugClass, strings[34]);
    }
    
    /**
     * getBasicConstraints gives -1 for a non-CA certificate, otherwise its path length limit. The
     * index is the certificate's position in the chain, with 0 for the leaf, and the chain fails
     * when index - 1 exceeds the limit. Example: limit 1 at index 3 gives 2 > 1 and throws; at
     * index 2 it gives 1 > 1, which passes. Index 0 is never rejected.
     */
    private void checkBasicConstraints
        (X509Certificate cert, Set criticalExtensions, int index) throws
	Exception {
        if (debug != null) {
            Object[] parms = { cert, criticalExtensions, new Integer(index) };
            debug.entry(8192L, debugClass, strings[18], parms);
        }
        // strings[17] is looked up in the certificate's set of critical extension OIDs; without
        // it, no constraint applies.
        if (criticalExtensions == null || criticalExtensions.isEmpty()
            || !criticalExtensions.contains(new
					    String(strings[17]))) {
            if (debug != null)
                debug.exit(8192L, debugClass, strings[18]);
            return;
        }
        int pathLenConstraint = cert.getBasicConstraints();
        if ((pathLenConstraint >= 0) && (index > 0) && (index - 1 
							    > pathLenConstraint)) {
            if (debug != null)
                debug.exit(8192L, debugClass, strings[18], strings[19]);
            throw new Exception(strings[19]);
        }
        if (debug != null)
            debug.exit(8192L, debugClass, strings[18]);
    }
    
    /**
     * Starting at startIndex, the chain grows while the next certificate's subject DN equals the
     * current one's issuer DN. The result holds at least one certificate, or is null when
     * startIndex is past the end, which ends the caller's loop.
     */
    private X509Certificate[] buildChain
        (Certificate[] certs, int startIndex) {
        Vector chainVec = new Vector(3);
        if (debug != null)
            debug.entry(8192L, debugClass, strings[20], certs, new
			Integer(startIndex));
        if (startIndex > certs.length - 1) {
            if (debug != null)
                debug.exit(8192L, debugClass, strings[22], null);
            return null;
        }
        int i = startIndex;
        for (i = startIndex; i < certs.length - 1;) {
            if (((X509Certificate)certs[i + 1]).getSubjectDN().equals
                (((X509Certificate)certs[i]).getIssuerDN())) {
                chainVec.addElement(certs[i]);
                i++;
            } else
                break;
        }
        // The certificate where linking stopped always closes the chain, even when no link
        // matched.
        chainVec.addElement(certs[i]);
        X509Certificate[] chain = new X509Certificate[chainVec.size()];
        chainVec.copyInto(chain);
        if (debug != null)
            debug.exit(8192L, debugClass, strings[21], chain);
        return chain;
    }
    
    /**
     * Exposed so that JarFileAction can trace with the same Debug instance and class name.
     */
    static Debug getDebug() {
        return debug;
    }
    
    static String getDebugClass() {
        return debugClass;
    }
    
    // first decoding step: single-character strings get their first character masked
    private static char[] xorChars(String chars) {
        char[] a = chars.toCharArray();
        int length;
        do {
            // Arrays of any other length, including empty ones, are returned untouched; the same
            // array object then goes on to decodeString.
            length = a.length;
            if (length != 1)
                return a;
        } while (length == 0);
        a[0] ^= 0x4d;
        return a;
    }
    
    // second decoding step: every character is masked with a key that repeats every five characters
    private static String decodeString(char[] a) {
        int i = 0;
        while (i < a.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 84;
                break;

            case 1:
                key = 31;
                break;

            case 2:
                key = 71;
                break;

            case 3:
                key = 65;
                break;

            default:
                key = 77;
                break;
            }
            a[i] = (char) (a[i] ^ key);
            i++;
        }
        // Interned, so equal decoded strings share one instance.
        return (new String(a)).intern();
    }
}
