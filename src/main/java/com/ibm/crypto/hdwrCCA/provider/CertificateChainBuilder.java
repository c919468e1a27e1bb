/*
 * Orders a loose set of X.509 certificates into a verified chain for one end entity certificate
 * and picks the certificate to trust as the chain's anchor. The constructor loads a trust store
 * file into keyStore. setChain checks its input and hands it to validateChain, which indexes the
 * certificates by subject DN and calls the recursive findPath to walk issuer links up to a
 * certificate whose subject equals its issuer. Each link's signature is then checked, the top
 * certificate is matched against the key store, and the results are left in the chain and
 * trustAnchor fields for getChain and getTrustAnchor.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CertificateChainBuilder {

    /**
     * Never set to false in this code; together with a non-null keyStore it gates both key store
     * lookups.
     */
    private boolean useKeyStore = true;
    private KeyStore keyStore = null;
    private String pendingName = null;
    /**
     * Holds the ordered chain without its last certificate. setChain empties it before each
     * attempt and validateChain replaces it only on success, so a failed attempt leaves it empty.
     */
    private ArrayList chain = null;
    /**
     * Null until validateChain succeeds, and a later failed attempt does not clear it.
     */
    private Certificate trustAnchor;

    private static Debug debug;
    private static String debugSource;
    private static String[] decodedStrings = {
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars(""))
    };

    static {
	debug = Debug.getInstance(decodeString(decodeChars("")));
	debugSource = decodeString(decodeChars(""));
    }

    CertificateChainBuilder() throws IOException {
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[17]);

	chain = new ArrayList();

	try {
	    keyStore = loadKeyStore();
	} catch (Exception e) {
	    if(debug != null) debug.exception(16384L, debugSource, decodedStrings[17], e);
	    // Any failure while loading, such as an unreadable file or a wrong store format, surfaces
	    // as an IOException that keeps only the original message.
	    throw new java.io.IOException(e.getMessage());
	}

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[17]);
    }

    /**
     * A utility method that chains a vector of X509 certificates,
     * constructing a valid certificate chain ending at a self-signed
     * certificate.
     * @param x509CertVector stores the correctly sorted chain. 
     */
    private boolean findPath(X509Certificate currentCert, 
	    			Vector x509CertVector, Hashtable crtTbl) {

	if(debug != null) {
	    Object[] objArray = { currentCert, x509CertVector, crtTbl };
	    debug.entry(16384L, debugSource, decodedStrings[6], objArray);
	}
	
	Principal currentDN = currentCert.getSubjectDN();
	Principal issuerDN = currentCert.getIssuerDN();

	// Recursion stops at a certificate whose subject DN equals its issuer DN. Only this case
	// starts filling the vector, so the vector always begins with that self-issued certificate.
	if(currentDN.equals(issuerDN)) {
	    x509CertVector.addElement(currentCert);

	    if(debug != null) debug.exit(16384L, debugSource, decodedStrings[6]);
	    return true;
	}

	// The candidates are every indexed certificate whose subject DN equals this issuer; having
	// none is a dead end.
	Vector vec = (Vector)crtTbl.get(issuerDN);

	if(vec == null) {
	    return false;
	}

	Enumeration elements = vec.elements();
	while(elements.hasMoreElements()) {
	    X509Certificate nextCert = (X509Certificate)elements.nextElement();
	    PublicKey nextPublicKey = nextCert.getPublicKey();

	    try {
		// A candidate whose key does not verify this signature is skipped, and a candidate whose
		// own path fails lets the loop try the next one, so the search backtracks.
		currentCert.verify(nextPublicKey);
	    } catch(Exception e) { 
		continue;
	    }

	    if(findPath(nextCert, x509CertVector, crtTbl)) {
		x509CertVector.addElement(currentCert);
		
		if(debug != null) debug.exit(16384L, debugSource, decodedStrings[6]);
		return true;
	    }
	}

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[6]);
	return false;
    }

    /**
     * Orders the given certificates into a chain for the given end entity
     * certificate and verifies each link of it.
     *
     * @param cert the end entity certificate
     * @param list the certificates that make up the chain
     * @exception InvalidAlgorithmParameterException thrown if the list is empty
     *            or holds only the end entity certificate
     * @exception CertificateException thrown if no valid chain can be built
     */
    protected void setChain(X509Certificate cert, ArrayList list)
	    throws Exception {

	if(debug != null) {
	    Object[] objArray = { cert, list };
	    debug.entry(16384L, debugSource, decodedStrings[0], objArray);
	}

	// Cleared first so that a failed build leaves no stale chain behind.
	chain.clear();
	// This resizes the caller's list in place; its contents are unchanged.
	list.trimToSize();

	Certificate[] chainArray = new Certificate[list.size()];
	for(int i = 0;i < list.size();i++) {
	    chainArray[i] = (Certificate)list.get(i);
	}

	if(list.isEmpty()) {
	    throw new InvalidAlgorithmParameterException(decodedStrings[7]);
	}

	// A lone entry equal to the end entity certificate gives nothing to chain to, so it is
	// rejected like an empty list.
	if(list.size() == 1 && chainArray[0].equals(cert)) {
	    throw new InvalidAlgorithmParameterException(decodedStrings[7]);
	}

	validateChain(cert, chainArray);

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[0]);
    }

    /**
     * Construct a correctly ordered chain.
     *
     */
    private void validateChain(X509Certificate endEntityCert,
	    Certificate[] chainCertArray) throws Exception {

	if(debug != null) {
	    Object[] objArray = { endEntityCert, chainCertArray };
	    debug.entry(16384L, debugSource, decodedStrings[0], objArray);
	}

	// Index the certificates by subject DN
	//

	X509Certificate cert;

	// Several certificates may share a subject DN, so each key maps to a Vector of candidates; a
	// certificate equal to one already listed is stored once.
	Hashtable crtTbl = new Hashtable();
	for(int i = 0;i < chainCertArray.length;i++) {
	    cert = (X509Certificate)chainCertArray[i]; 

	    Principal dn = cert.getSubjectDN();
	    Vector vec = (Vector)crtTbl.get(dn);

	    if(vec == null) {
		vec = new Vector();
		vec.addElement(chainCertArray[i]);
	    } else {
		if(!vec.contains(chainCertArray[i])) {
		    vec.addElement(chainCertArray[i]);
		}
	    }

	    crtTbl.put(dn, vec);
	}

	Certificate lastCert = null;
	Certificate nextCert = null;
	PublicKey nextPublicKey = null;
	Vector certVector = new Vector();

	cert = endEntityCert;
	Principal currentDN = cert.getSubjectDN();

	// The end entity certificate is the starting point whether or not the array contains it.
	if(findPath(cert, certVector, crtTbl)) {
	    int j = -1;
	    Certificate[] sortedArray = new Certificate[certVector.size()];
	    // Reversing the root-first vector puts the end entity at index 0: R, I, E becomes E, I, R.
	    for(int i = certVector.size() - 1;i >= 0;i--) {
		sortedArray[++j] = (Certificate)certVector.elementAt(i);

		if(debug != null) {
		    debug.text(16384L, debugSource, decodedStrings[0], 
			    decodedStrings[1] + j + decodedStrings[4] +
			    ((X509Certificate)sortedArray[j]).getSubjectDN());
		}
	    }

	    // At this point, sortedArray is a correctly sorted chain with
	    // "j+1" number of elements.
	    //

	    for(int i = 0;i < sortedArray.length - 1;i++) {
		// Get the issuer's public key for verification
		//

		nextCert = sortedArray[i+1];
		nextPublicKey = nextCert.getPublicKey();

		try {
		    // Each certificate must verify under the key of the one after it. Any failure here
		    // aborts the build with a CertificateException.
		    sortedArray[i].verify(nextPublicKey);
		} catch(Exception v) {
		    if(debug != null) debug.exception(16384L, debugSource, decodedStrings[0], v);
		    throw new CertificateException(decodedStrings[5]+v.getMessage());
		}
	    }

	    lastCert = sortedArray[sortedArray.length - 1];
	    // If the top certificate is itself stored in the key store, it becomes the anchor
	    // directly.
	    if(isInKeyStore(lastCert) == false) {
		Certificate cachedCert = null;
		boolean foundCert = false;

		if((useKeyStore == true) && (keyStore != null)) {
		    String alias = null;
		    // Otherwise the aliases are scanned in enumeration order, and the first stored
		    // certificate whose public key verifies the top certificate is taken; a failed
		    // verification just moves on to the next alias.
		    for(Enumeration aliases = keyStore.aliases();
			aliases.hasMoreElements();) {
			alias = (String)aliases.nextElement();
			cachedCert = keyStore.getCertificate(alias);
			if(cachedCert != null) {
			    // Attempt to verify the signature.  If no exception is thrown, the
			    //  cachedCert is valid
			    //
			    try {
				lastCert.verify(cachedCert.getPublicKey());
				foundCert = true;
				break;
			    } catch(Exception e) { } // No Action Here
			}  // checks to see if the cachedCert exists in the keystore
		    }  // Loop through each certificate in the keystore
		}  // useKeyStore is enabled

		if(foundCert == true) {
		    // A matching stored certificate is appended one past the end, so E, I, R with stored K
		    // becomes E, I, R, K, and K becomes the anchor.
		    Certificate[] tmpArray = 
			new Certificate[sortedArray.length + 1];
		    System.arraycopy(sortedArray, 0, tmpArray, 0, sortedArray.length);
		    tmpArray[tmpArray.length - 1] = cachedCert;
		    sortedArray = tmpArray;
		    trustAnchor = cachedCert;
		}

		if((foundCert != true) && (isSelfSigned((X509Certificate)lastCert) == true)) {
		    trustAnchor = lastCert;
		}

		if((foundCert != true) && (isSelfSigned((X509Certificate)lastCert) != true)) {
		    throw new CertificateException(decodedStrings[3]);
		}
	    } else {
		trustAnchor = lastCert;
	    }

	    chain = new ArrayList();
	    for(int i = 0;i < sortedArray.length - 1;i++) {
		// Exclude the last certificate from the List
		//

		chain.add(sortedArray[i]);
	    }

	    if(debug != null) debug.exit(16384L, debugSource, decodedStrings[0]);
	} else {
	    throw new CertificateException(decodedStrings[2]);
	}
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller show up in this builder.
     */
    protected List getChain() {
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[18]);

	if(chain != null) {
	    if(debug != null) debug.exit(16384L, debugSource, decodedStrings[18]);
	    return chain;
	}

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[18]);
	return null;
    }

    /**
     * Null until validateChain has succeeded once.
     */
    protected Certificate getTrustAnchor() {
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[9]);
	X509Certificate cert = (X509Certificate)trustAnchor;

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[9]);
	return trustAnchor;
    }

    private boolean isInKeyStore(Certificate cert) throws Exception { 
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[10], cert);

	if((useKeyStore == true) && (keyStore != null)) {
	    // getCertificateAlias looks for an entry whose certificate matches the given one, not one
	    // that merely signed it.
	    String result = keyStore.getCertificateAlias(cert);
	    if(result != null) {
		if(debug != null) debug.exit(16384L, debugSource, decodedStrings[10]);
		return true;
	    }
	}

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[10]);
	return false;
    }

    private boolean isSelfSigned(X509Certificate cert) {
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[8], cert);

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[8]);
	// Compares only the two DNs; no signature is checked.
	return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    private KeyStore loadKeyStore() throws Exception {
	if(debug != null) debug.entry(16384L, debugSource, decodedStrings[11]);

	char separator = File.separatorChar;
	// The trust store path is a system property value joined to three fixed segments by the
	// platform separator.
	File trustStore = new File(System.getProperty(decodedStrings[14])
		+ separator + decodedStrings[12] + separator
		+ decodedStrings[15] + separator + decodedStrings[13]);

	// A missing file yields null, which the key store checks treat as having no key store.
	if(!trustStore.exists()) {
	    return null;
	}

	FileInputStream in = new FileInputStream(trustStore);
	KeyStore keyStore = null;
	try {
	    keyStore = KeyStore.getInstance(decodedStrings[16]);
	} catch(KeyStoreException e) {
	    if(debug != null) debug.exception(16384L, debugSource, decodedStrings[11], e);
	    keyStore = KeyStore.getInstance(decodedStrings[16]);
	}

	// Read with a null password; the stream is closed after load returns.
	keyStore.load(in, null);
	in.close();

	if(debug != null) debug.exit(16384L, debugSource, decodedStrings[11]);
	return keyStore;
    }

	// Only a single-character string is masked here
	private static char[] decodeChars(String str) {
		// Only a one-character input gets this extra XOR before decodeString runs.
		char[] arr = str.toCharArray();
		if (arr.length == 1) {
			arr[0] ^= 119;
		}
		return arr;
	}

	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, then
	 * returns the interned result.
	 */
	private static String decodeString(char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			switch (i % 5) {
			case 0:
				arr[i] ^= 115;
				break;
			case 1:
				arr[i] ^= 11;
				break;
			case 2:
				arr[i] ^= 20;
				break;
			case 3:
				arr[i] ^= 111;
				break;
			default:
				arr[i] ^= 119;
			}
		}
		return new String(arr).intern();
	}
}
