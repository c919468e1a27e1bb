/*
 * Implements a java.security KeyStoreSpi that keeps its entries in an in-memory table keyed by
 * lower-cased alias and can write them to, and read them from, one binary stream. Private keys are
 * held as hardware key tokens. Hardware key objects hand over their tokens directly, while
 * software RSA or DSA private keys are first converted through KeyPairUtils; either way the tokens
 * are sealed by a password-based KeyProtector before being kept. Secret keys are kept as sealed
 * objects, and trusted certificates are kept both decoded and encoded. engineStore and engineLoad
 * share one layout (header string, magic number, version 3, entry count, tagged entries, then a
 * digest seeded with the password), and every method that changes the table synchronizes on it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Each alias maps to one of three holder types. HWKeyEntryV3W and TrustedCertEntryV2W keep the
 * persisted fields in a storeEntry part and the decoded certificates beside it. SecretKeyEntry
 * keeps its fields directly.
 */
final public
class Jce4758KeyStore
    extends KeyStoreSpi
{
    /**
     * Written first by engineStore with writeUTF and compared by engineLoad with equals. A stream
     * whose first string differs is rejected before the table is touched.
     */
    private static final String storeHeader
        = charsToString(decryptChars(""));


    /**
     * Written right after the header and checked on load together with the version int 3. Any
     * other value makes engineLoad throw IOException.
     */
    private static final int MAGIC_NUMBER = 306008024;


    /**
     * Maps a lower-cased alias to an entry holder. Because every lookup lower-cases too, "MyKey"
     * and "mykey" name the same slot. Writers hold the table's monitor for their whole update;
     * single reads rely on Hashtable's own per-call locking.
     */
    private Hashtable entries = new Hashtable();

    
    /**
     * Int tags written before each entry's alias in the stream. engineLoad picks the reader for an
     * entry from this value.
     */
    private static final int TAG_KEY_ENTRY = 1;
    private static final int TAG_CERT_ENTRY = 2;
    private static final int TAG_SECRET_ENTRY = 3;

    
    /**
     * Stored in HWKeyEntryV3KS.keyType. engineGetKey builds an RSAPrivateHWKey for KEY_TYPE_RSA
     * and a DSAPrivateHWKey for KEY_TYPE_DSA. On load, any value other than KEY_TYPE_RSA gets DSA
     * attributes.
     */
    private static final int KEY_TYPE_DSA = 0;
    private static final int KEY_TYPE_RSA = 1;
    
    
    
    /**
     * Set only by the WrapperKey branch of engineSetKeyEntry just before it calls itself with the
     * inner key. The software RSA and DSA conversions read it and fall back to defaults when it is
     * null. The finally block clears it, so it never carries over to a later call.
     */
    private KeyHWAttributes pendingAttribs = null;

    /**
     * Decoded once when the class loads. Entries serve as the trace label in debug calls, as
     * exception messages, and as the algorithm, provider, type and charset names that createDigest
     * and decodeCertificate pass to MessageDigest, CertificateFactory and String.getBytes. Indices
     * are fixed; for example strings[16] is the label on every trace in engineSetKeyEntry.
     */
    private static String[] strings = new String[38];
    static {
        strings[0] = charsToString(decryptChars(""));
        strings[1] = charsToString(decryptChars(""));
        strings[2] = charsToString(decryptChars(""));
        strings[3] = charsToString(decryptChars(""));
        strings[4] = charsToString(decryptChars(""));
        strings[5] = charsToString(decryptChars(""));
        strings[6] = charsToString(decryptChars(""));
        strings[7] = charsToString(decryptChars(""));
        strings[8] = charsToString(decryptChars(""));
        strings[9] = charsToString(decryptChars(""));
        strings[10] = charsToString(decryptChars(""));
        strings[11] = charsToString(decryptChars(""));
        strings[12] = charsToString(decryptChars(""));
        strings[13] = charsToString(decryptChars(""));
        strings[14] = charsToString(decryptChars(""));
        strings[15] = charsToString(decryptChars(""));
        strings[16] = charsToString(decryptChars(""));
        strings[17] = charsToString(decryptChars(""));
        strings[18] = charsToString(decryptChars(""));
        strings[19] = charsToString(decryptChars(""));
        strings[20] = charsToString(decryptChars(""));
        strings[21] = charsToString(decryptChars(""));
        strings[22] = charsToString(decryptChars(""));
        strings[23] = charsToString(decryptChars(""));
        strings[24] = charsToString(decryptChars(""));
        strings[25] = charsToString(decryptChars(""));
        strings[26] = charsToString(decryptChars(""));
        strings[27] = charsToString(decryptChars(""));
        strings[28] = charsToString(decryptChars(""));
        strings[29] = charsToString(decryptChars(""));
        strings[30] = charsToString(decryptChars(""));
        strings[31] = charsToString(decryptChars(""));
        strings[32] = charsToString(decryptChars(""));
        strings[33] = charsToString(decryptChars(""));
        strings[34] = charsToString(decryptChars(""));
        strings[35] = charsToString(decryptChars(""));
        strings[36] = charsToString(decryptChars(""));
        strings[37] = charsToString(decryptChars(""));
    }


    /**
     * Stays null unless Debug.getInstance returns an instance. Every trace call below is guarded
     * by a null check, so with no instance no trace work is done.
     */
    private static Debug debug = null;
    private static String debugTag = "";
    static {
        debug = Debug.getInstance(charsToString(decryptChars("")));
        debugTag = charsToString(decryptChars(""));
    }

    /**
     * The table starts empty; engineLoad or the set methods fill it.
     */
    public Jce4758KeyStore()
    {
        super();
    }

    /**
     * Returns null when the alias is absent or holds only a trusted certificate. Otherwise it
     * unseals the stored material with a KeyProtector built from the given password and rebuilds
     * the key object. Any failure inside the try block is rethrown as UnrecoverableKeyException
     * carrying the original message, including a wrong password, a bad cast or a missing chain.
     */
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[8], alias, password);
        }
        Key key = null;

        try {
            Object entry = entries.get(alias.toLowerCase());
    
            if (entry == null || entry instanceof TrustedCertEntryV2W)
            {
                // an entry with that alias doesn't exist (or else it is a
                // trusted certificate entry and not a key entry).
                return null;
            }
    
            
            // Built from the caller's password; recover and unsealKey below both run through this
            // one protector.
            KeyProtector protector = new KeyProtector(password);
            
            if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwEntry = ((HWKeyEntryV3W)entry);
                
                // The main token is always recovered for a hardware entry. The external token is
                // optional and is recovered only when one was stored; otherwise null is passed to
                // the RSA constructor.
                byte[] token = protector.recover(hwEntry.storeEntry.encToken);
                
                byte[] externalKeyToken = null;
                
                if (hwEntry.storeEntry.externalKeyToken != null)
                   externalKeyToken = protector.recover(hwEntry.storeEntry.externalKeyToken);
                
                if (hwEntry.storeEntry.keyType == KEY_TYPE_RSA) {
                    key = new RSAPrivateHWKey(token, 
                            externalKeyToken, 
                            (RSAKeyHWAttributes)hwEntry.storeEntry.keyAttribs);
                    
                } else if (hwEntry.storeEntry.keyType == KEY_TYPE_DSA) {
                    // The DSA token carries no domain parameters here, so p, q and g come from the
                    // public key of the first chain certificate. A DSA entry without a chain, or
                    // whose first certificate does not hold a DSA public key, fails here and
                    // surfaces as UnrecoverableKeyException.
                    DSAParams dsaParams = ((java.security.interfaces.DSAPublicKey)hwEntry.chain[0].getPublicKey()).getParams();
                    key = new DSAPrivateHWKey(token,
                                dsaParams.getP(),
                                dsaParams.getQ(),
                                dsaParams.getG(),
                                (DSAKeyHWAttributes)hwEntry.storeEntry.keyAttribs);
                }
                                                                    
            } else if (entry instanceof SecretKeyEntry) {
                // A secret key was sealed whole by sealKey, so unsealing it yields the key object
                // directly, with no hardware rebuild.
                key = protector.unsealKey(((SecretKeyEntry) entry).sealedKey);
            }
            
            
            if (debug != null)
                debug.exit(16384L, debugTag, strings[8], key);
            return key;
        } catch (Exception e) {
            if (debug != null)
                debug.exception(16384L, debugTag, strings[8], e);
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    /**
     * Only hardware key entries that have a chain return one; trusted certificate and secret
     * entries give null. The array is cloned, so a caller that reorders or replaces elements does
     * not change the stored chain, although the certificate objects themselves are shared.
     */
    public Certificate[] engineGetCertificateChain(String alias)
    {
        Certificate[] chain = null;
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[11], alias);
        }

        Object entry = entries.get(alias.toLowerCase());

        if (entry != null && entry instanceof HWKeyEntryV3W &&
                ((HWKeyEntryV3W)entry).chain != null)
        {
            chain = ((HWKeyEntryV3W)entry).chain.clone();
        }
        if (debug != null)
            debug.exit(16384L, debugTag, strings[11], chain);
        return chain;
    }

    /**
     * A trusted entry returns its certificate. A key entry returns the first element of its chain,
     * which is the one the store treats as the key's own certificate. Secret entries and absent
     * aliases give null.
     */
    public Certificate engineGetCertificate(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[18], alias);
        }
        Certificate cert = null;

        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            if (entry instanceof TrustedCertEntryV2W) {
                cert = ((TrustedCertEntryV2W)entry).cert;
            }
            else if (entry instanceof HWKeyEntryV3W &&
                   ((HWKeyEntryV3W)entry).chain != null)
            {
                cert = ((HWKeyEntryV3W)entry).chain[0];
            }
        }
        if (debug != null)
            debug.exit(16384L, debugTag, strings[18], cert);
        return cert;
    }

    /**
     * Secret entries keep the date directly and the other two kinds keep it in storeEntry. A fresh
     * Date is returned in each case, so a caller mutating it leaves the stored time unchanged.
     */
    public Date engineGetCreationDate(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[5], alias);
        }
        Date date = null;

        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            if (entry instanceof TrustedCertEntryV2W) {
                date = new Date(((TrustedCertEntryV2W)entry).storeEntry.date.getTime());
            } else if (entry instanceof HWKeyEntryV3W) {
                date = new Date(((HWKeyEntryV3W)entry).storeEntry.date.getTime());
            }
            else if (entry instanceof SecretKeyEntry) {
                date = new Date(((SecretKeyEntry)entry).date.getTime());
            }
        }
        if (debug != null)
            debug.exit(16384L, debugTag, strings[5], date);
        return date;
    }

    /**
     * Dispatches on the key's class. Hardware RSA and DSA keys give their tokens directly;
     * software RSA and DSA private keys are first converted to hardware keys using the first chain
     * certificate's public key. Secret keys are sealed, and a WrapperKey records its attributes
     * and recurses on the key it wraps. The table is written only by the final put, so a failure
     * at any step leaves a previous entry for the alias unchanged, and every failure is rethrown
     * as KeyStoreException.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException
    {
        if (debug != null) {
            Object[] args = { alias, key, password, chain };
            debug.entry(16384L, debugTag, strings[16], args);
        }
        
        // The lock spans building the entry and the pendingAttribs handling. The recursive call
        // for a WrapperKey takes the same monitor again, which Java permits because monitors are
        // reentrant.
        synchronized(entries) {
            try {
                KeyProtector protector = new KeyProtector(password);
                
                
                if (key instanceof PrivateKey) {
                    HWKeyEntryV3W hwEntry = new HWKeyEntryV3W();
                    hwEntry.storeEntry = new HWKeyEntryV3KS();
                    hwEntry.storeEntry.date = new Date();
                    // The lower-cased alias is kept in storeEntry as well. engineStore, however,
                    // writes the table key, which is also lower-cased.
                    hwEntry.storeEntry.alias = new String(alias.toLowerCase());

                    if (key instanceof RSAPrivateHWKey) {
                        hwEntry.storeEntry.keyType = KEY_TYPE_RSA;
                        // protect seals the raw token. The result later supplies the encrypted
                        // content, iteration count and salt that engineStore writes out.
                        hwEntry.storeEntry.encToken = protector.protect(((RSAPrivateHWKey)key).getToken());
                        byte[] externalKeyToken = ((RSAPrivateHWKey)key).getExternalKeyToken();

                        if (externalKeyToken != null) {
                            if (debug != null)
                                debug.text(16384L, debugTag, strings[16], strings[13]);
                            hwEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        }
                        else {
                            if (debug != null)
                                debug.text(16384L, debugTag, strings[16], strings[12]);
                            hwEntry.storeEntry.externalKeyToken = null;
                        }
                        // Keeps the key's own type and usage bytes. engineStore writes them as two
                        // single bytes, and engineLoad rebuilds the attributes from them.
                        hwEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)key).getType(), 
                                                                               ((RSAPrivateHWKey)key).getUsage());
                    } else if (key instanceof DSAPrivateHWKey) {
                        hwEntry.storeEntry.keyType = KEY_TYPE_DSA;
                        hwEntry.storeEntry.encToken = protector.protect(((DSAPrivateHWKey)key).getToken());
                        hwEntry.storeEntry.externalKeyToken = null;
                        // DSA usage is the fixed byte 3 here, in the software DSA branch and in
                        // the DSA default, so only the type byte comes from the key.
                        hwEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(((DSAPrivateHWKey)key).getType(),
                                                                        (byte)3);
                    } else if ((key instanceof RSAPrivateKey) || 
                            (key instanceof RSAPrivateCrtKey)) {
                        // Software RSA key: initRSA is sized by the bit length of the private
                        // exponent. For example, an exponent whose highest set bit is bit 2046
                        // passes 2047. The hardware key is then generated from this private key
                        // together with the first chain certificate's public key.
                        KeyPairUtils kpUtils = new KeyPairUtils();
                        
                        // Used when no WrapperKey supplied attributes for this call.
                        if (pendingAttribs == null)
                        {
                            pendingAttribs = new RSAKeyHWAttributes((byte)2, (byte)4);
                        }                 
                        
                        kpUtils.initRSA(((RSAPrivateKey)key).getPrivateExponent().bitLength(), 
                                            null, 
                                            (RSAKeyHWAttributes)pendingAttribs, 
                                            null);
                                           
                        // Cleared right after initRSA has taken the attributes, so attributes from
                        // a WrapperKey apply to this one conversion only.
                        pendingAttribs = null;
                        
                                                
                        // A null or empty chain fails here, and the catch block turns that failure
                        // into KeyStoreException.
                        RSAPrivateHWKey hwKey = (RSAPrivateHWKey)kpUtils.generatePrivateHWKey(chain[0].getPublicKey(), 
                                                           (PrivateKey)key);

                        hwEntry.storeEntry.keyType = KEY_TYPE_RSA;
                        hwEntry.storeEntry.encToken = protector.protect(hwKey.getToken());
                        byte[] externalKeyToken = hwKey.getExternalKeyToken();

                        if (externalKeyToken != null) {
                            if (debug != null)
                                debug.text(16384L, debugTag, strings[16], strings[13]);
                            hwEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        }
                        else {
                            if (debug != null)
                                debug.text(16384L, debugTag, strings[16], strings[12]);
                            hwEntry.storeEntry.externalKeyToken = null;
                        }
                        // Unlike the hardware branch, the type and usage come from the newly
                        // generated hardware key rather than from the attributes passed in.
                        hwEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(hwKey.getType(), 
                                hwKey.getUsage());
                    } else if (key instanceof DSAPrivateKey) {
                        // Software DSA key: initDSA is sized by the bit length of p and also
                        // receives p, q and g as a DSAParameterSpec. As in the RSA branch, the
                        // first chain certificate supplies the public key for the conversion.
                        KeyPairUtils kpUtils = new KeyPairUtils();
                        
                        if (pendingAttribs == null)
                        {
                            pendingAttribs = new DSAKeyHWAttributes((byte)0, (byte)3);
                        }
                        
                        kpUtils.initDSA(((DSAPrivateKey)key).getParams().getP().bitLength(), 
                                            null, 
                                            (DSAKeyHWAttributes)pendingAttribs, 
                                            null, 
                                            new DSAParameterSpec(((DSAPrivateKey)key).getParams().getP(), 
                                                                 ((DSAPrivateKey)key).getParams().getQ(), 
                                                                 ((DSAPrivateKey)key).getParams().getG()));
                        
                        // Cleared here for the same reason as in the RSA branch.
                        pendingAttribs = null;
                        
                                                
                        DSAPrivateHWKey hwKey = (DSAPrivateHWKey)kpUtils.generatePrivateHWKey(chain[0].getPublicKey(), 
                                                           (PrivateKey)key);
                                                
                        hwEntry.storeEntry.keyType = KEY_TYPE_DSA;
                        hwEntry.storeEntry.encToken = protector.protect(hwKey.getToken());
                        hwEntry.storeEntry.externalKeyToken = null;
                        hwEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(hwKey.getType(),
                                (byte)3);
                    } else
                        throw new KeyStoreException(strings[14]);

                    // The chain is optional for key entries. When present, both a cloned array and
                    // its encodings are kept, and the encodings are what engineStore writes.
                    if (chain != null) {
                        hwEntry.chain = chain.clone();
                        hwEntry.storeEntry.certChainEncoding = encodeCertChain(hwEntry.chain);
                    }

                    // Stored only after every step above has succeeded.
                    entries.put(alias.toLowerCase(), hwEntry);
                }
                else 
                    if (key instanceof SecretKey) {
                        // Secret key entries carry no chain. The key is sealed as a whole object,
                        // which engineStore serializes.
                        SecretKeyEntry secretEntry = new SecretKeyEntry();
                        secretEntry.date = new Date();
                        secretEntry.alias = new String(alias.toLowerCase());
                        secretEntry.sealedKey = protector.sealKey(key);

                        entries.put(alias.toLowerCase(), secretEntry);
                    } else {
                        // The wrapped attributes are placed in pendingAttribs and the inner key
                        // goes through this method again. The inner call's finally block clears
                        // them, and the outer call's finally block clears them once more.
                        if (key instanceof WrapperKey) {
                            if (debug != null)
                                debug.text(16384L, debugTag, strings[16], strings[15]);
                            pendingAttribs = ((WrapperKey)key).getKeyHWAttributes();
                            engineSetKeyEntry(alias, ((WrapperKey)key).getKey(), password, chain);
                        }
                    }
            } catch (Exception e) {
                if (debug != null)
                    debug.exception(16384L, debugTag, strings[16], e);
                throw new KeyStoreException(e.getMessage());
            } finally {
                // Runs on both success and failure, so attributes left from a failed conversion
                // cannot reach a later call.
                pendingAttribs = null;
            }
        }
        
        if (debug != null)
            debug.exit(16384L, debugTag, strings[16]);

        return;
    }

    /**
     * Keys supplied in already-protected byte form are not accepted; this overload throws on every
     * call.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException
    {
        // This operation is not supported
        if (debug != null) {
            debug.text(16384L, debugTag, strings[16], strings[35]);
        }
        throw new KeyStoreException(strings[36]);
    }

    /**
     * Refuses to replace a hardware key or secret key entry under the same alias, but replaces an
     * existing trusted certificate entry. The table key is lower-cased, while storeEntry keeps the
     * alias as given; engineStore writes the table key.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[20], alias, cert);
        }
        synchronized(entries) {
            Object entry = entries.get(alias.toLowerCase());

            if (entry != null) {
                if (entry instanceof HWKeyEntryV3W) {
                    if (debug != null) {
                        debug.text(16384L, debugTag, strings[20], strings[22]);   
                    }
                    throw new KeyStoreException(strings[21]);
                } else if (entry instanceof SecretKeyEntry) {
                    throw new KeyStoreException(strings[19]);
                }
            }
            TrustedCertEntryV2W trustedCertEntry = new TrustedCertEntryV2W();
            
            trustedCertEntry.storeEntry = new TrustedCertEntryV2KS();
            trustedCertEntry.cert = cert;
            try {
                // The encoding is taken now so that engineStore can write it without re-encoding.
                // If encoding fails, KeyStoreException is thrown before anything is added to the
                // table.
                trustedCertEntry.storeEntry.certEncoding = cert.getEncoded();
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            }

            trustedCertEntry.storeEntry.date = new Date();
            trustedCertEntry.storeEntry.alias = new String(alias);

            entries.put(alias.toLowerCase(), trustedCertEntry);
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[20]);
        }
        return;
    }

    /**
     * Removing an alias that is not present changes nothing and raises no error.
     */
    public void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[29], alias);
        }

        synchronized(entries) {
            entries.remove(alias.toLowerCase());
        }
        
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[29]);
        }
            
        return;
    }

    /**
     * The keys are the lower-cased aliases, so callers see the lower-case form even for aliases
     * that were set with capitals.
     */
    public Enumeration engineAliases()
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[28]);
            debug.exit(16384L, debugTag, strings[28], entries.keys());
        }
        return entries.keys();
    }

    /**
     * The lookup is case-insensitive because the argument is lower-cased just as the stored keys
     * are.
     */
    public boolean engineContainsAlias(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[7], alias);
            debug.exit(16384L, debugTag, strings[7], new Boolean(entries.containsKey(alias.toLowerCase())));                
        }
        return entries.containsKey(alias.toLowerCase());
    }

    public int engineSize()
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[23]);
            debug.exit(16384L, debugTag, strings[23], entries.size());
        }
            
        return entries.size();
    }

    /**
     * Secret key entries count as key entries as well as hardware private keys; trusted
     * certificates do not.
     */
    public boolean engineIsKeyEntry(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[33], alias);
        }
        boolean rv = false;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null && (entry instanceof HWKeyEntryV3W ||
                entry instanceof SecretKeyEntry))
        {
            rv = true;
        }
        if (debug != null)
            debug.exit(16384L, debugTag, strings[33], new Boolean(rv));

        return rv;
    }

    public boolean engineIsCertificateEntry(String alias)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[6], alias);
        }
        boolean rv = false;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null && entry instanceof TrustedCertEntryV2W)
            rv = true;

        if (debug != null)
            debug.exit(16384L, debugTag, strings[6], new Boolean(rv));

        return rv;
    }

    /**
     * Linear scan comparing cert with each trusted certificate and with the first certificate of
     * each key chain, using equals. The first match in Hashtable enumeration order is returned,
     * which is lower-cased. Null is returned when nothing matches, and secret entries are never
     * compared.
     */
    public String engineGetCertificateAlias(Certificate cert)
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[17], cert);
        }
        Certificate c;
        String alias;
        Object entry;

        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            alias = (String)e.nextElement();

            // Table keys are already lower-case, so this lookup uses the key exactly as stored.
            entry = entries.get(alias.toLowerCase());

            if (entry instanceof TrustedCertEntryV2W)
                c = ((TrustedCertEntryV2W)entry).cert;
            else if (entry instanceof HWKeyEntryV3W &&
                    ((HWKeyEntryV3W)entry).chain != null)
                c = ((HWKeyEntryV3W)entry).chain[0];
            else
                continue;

            if (c.equals(cert)) {
                if (debug != null)
                    debug.exit(16384L, debugTag, strings[17], alias);
                return alias;
            }
        }
        if (debug != null)
            debug.exit(16384L, debugTag, strings[17], null);
        return null;
    }

    /**
     * Writes the whole table in the layout engineLoad reads. Every byte goes through a
     * DigestOutputStream, so the digest seeded with the password covers everything from the header
     * through the last entry, and that digest is appended at the end. A null password is rejected
     * with IllegalArgumentException before anything is written.
     */
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[9], stream, password);
        }
        
        synchronized(entries) {
            if (password == null)
                throw new IllegalArgumentException(strings[10]);

            MessageDigest digest = createDigest(password);
            DataOutputStream dos = new DataOutputStream(new DigestOutputStream(stream, digest));

            // Header order is string, magic number, then version 3. engineLoad reads these fields
            // in the same order and rejects any mismatch.
            dos.writeUTF(storeHeader);
            dos.writeInt(MAGIC_NUMBER);
            dos.writeInt(3);
    
            // The count comes first so that engineLoad knows how many tagged entries to read.
            dos.writeInt(entries.size());
    
            Enumeration e = entries.keys();
            
            while (e.hasMoreElements()) {
                String alias = (String)e.nextElement();
                Object entry = entries.get(alias);
    
                // Key entry layout: tag, alias, creation time in milliseconds, key type int, two
                // token blocks, then attribute type and usage bytes and the length-prefixed
                // certificate encodings.
                if (entry instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3KS hwEntry = ((HWKeyEntryV3W)entry).storeEntry;
    
                    dos.writeInt(TAG_KEY_ENTRY);
                    dos.writeUTF(alias);
                    dos.writeLong(hwEntry.date.getTime());
                    dos.writeInt(hwEntry.keyType);
                    
                    // A length of 0 marks an absent token; engineLoad reads 0 back as null. A
                    // present token is written as its length, encrypted bytes, iteration count,
                    // salt length and salt.
                    if (null == hwEntry.encToken)
                        dos.writeInt(0);
                    else {
                        dos.writeInt(hwEntry.encToken.getEncryptedContent().length);
                        dos.write(hwEntry.encToken.getEncryptedContent());
                        PBEParameterSpec ps = hwEntry.encToken.getParameterSpec();
                        dos.writeInt(ps.getIterationCount());
                        dos.writeInt(ps.getSalt().length);
                        dos.write(ps.getSalt());
                    }
                    
                    
                    if (null == hwEntry.externalKeyToken)
                        dos.writeInt(0);
                    else {
                        dos.writeInt(hwEntry.externalKeyToken.getEncryptedContent().length);
                        dos.write(hwEntry.externalKeyToken.getEncryptedContent());
                        PBEParameterSpec ps = hwEntry.externalKeyToken.getParameterSpec();
                        dos.writeInt(ps.getIterationCount());
                        dos.writeInt(ps.getSalt().length);
                        dos.write(ps.getSalt());
                    }
                    
                    
                    // DataOutputStream.write(int) writes only the low eight bits, so each
                    // attribute takes exactly one byte, matching readByte on load.
                    dos.write(hwEntry.keyAttribs.getKeyType());
                    dos.write(hwEntry.keyAttribs.getKeyUsage());
    
                    int numCerts;
    
                    // numCerts comes from the chain encodings kept by engineSetKeyEntry, and each
                    // encoding is written with its own int length prefix.
                    numCerts = hwEntry.certChainEncoding.length;
                    dos.writeInt(numCerts);
                    
                    for (int i = 0; i < numCerts; i++) {
                        dos.writeInt(hwEntry.certChainEncoding[i].length);
                        dos.write(hwEntry.certChainEncoding[i]);
                    }                    
                } else if (entry instanceof TrustedCertEntryV2W) {
                    // Trusted entry layout: tag, alias, time, encoding length and the encoding
                    // bytes.
                    TrustedCertEntryV2KS trustedCertEntry = ((TrustedCertEntryV2W)entry).storeEntry;
    
                    dos.writeInt(TAG_CERT_ENTRY);
                    dos.writeUTF(alias);
                    dos.writeLong(trustedCertEntry.date.getTime());
                    dos.writeInt(trustedCertEntry.certEncoding.length);
                    dos.write(trustedCertEntry.certEncoding);
                } else {
                    // Any entry that is neither a key nor a trusted certificate is treated as a
                    // secret entry. Its sealed key is serialized through a new ObjectOutputStream
                    // over the same stream, so those bytes also feed the digest.
                    SecretKeyEntry secretEntry = (SecretKeyEntry)entry;
    
                    dos.writeInt(TAG_SECRET_ENTRY);
                    dos.writeUTF(alias);
                    dos.writeLong(secretEntry.date.getTime());
    
                    (new ObjectOutputStream(dos)).writeObject(secretEntry.sealedKey);
                }
            }
    
            // digest() finalizes over all bytes written so far; the result is then written through
            // the same stream as the trailer.
            dos.write(digest.digest());
    
            
            // Flushing pushes the data to the caller's stream, which is left open for the caller
            // to close.
            dos.flush();
        }
        
        if (debug != null)
            debug.exit(16384L, debugTag, strings[9]);
    }

    /**
     * A null stream returns at once and keeps the current entries. With a password, a digest is
     * computed while reading and compared with the trailer; without one, the trailer is neither
     * read nor checked. Header, magic number and version are verified before the table is cleared.
     * A failure while reading entries leaves the table holding only the entries read up to that
     * point.
     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[27], stream, password);
        }
        
        synchronized(entries) {
            MessageDigest digest = null;
            DataInputStream dis;
    
            if (stream == null)
                return;
    
            if (password != null) {
                digest = createDigest(password);
                dis = new DataInputStream(new DigestInputStream(stream, digest));
            } else
                dis = new DataInputStream(stream);
    
            String storeType = null;
            try {
                // End of stream or a malformed string is reported as IOException with the cause's
                // message.
                storeType = dis.readUTF();
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, debugTag, strings[27], e);   
                }
                throw new IOException(e.getMessage());
            }
            int magic = dis.readInt();
            int version = dis.readInt();
            
            if ((magic != MAGIC_NUMBER) || (version != 3) ||
                    !storeType.equals(storeHeader)) {
                if (debug != null) {
                    debug.text(16384L, debugTag, strings[27], strings[25]);   
                }
                throw new IOException(strings[25]);
            }
    
            // Cleared only after the header passed its checks, so a foreign stream leaves the
            // existing entries in place.
            entries.clear();
            int numEntries = dis.readInt();
    
            // set for entries of an unknown type, which are skipped
            boolean skip = false;
    
            for (int i = 0; i < numEntries; i++) {
                skip = false;
    
                Object entry = null;
    
                int entryType = dis.readInt();
    
                String alias = null;
    
                // Key entries are read in the same field order that engineStore writes them.
                if (entryType == TAG_KEY_ENTRY) {
                    entry = new HWKeyEntryV3W();
    
                    ((HWKeyEntryV3W)entry).storeEntry = 
                        new HWKeyEntryV3KS();
    
                    alias = dis.readUTF();
                    ((HWKeyEntryV3W)entry).storeEntry.alias = alias;
                    ((HWKeyEntryV3W)entry).storeEntry.date = 
                            new Date(dis.readLong());
                    ((HWKeyEntryV3W)entry).storeEntry.keyType = dis.readInt();
                    
                    // Token block mirror: 0 means no token; otherwise read the bytes, iteration
                    // count, salt length and salt.
                    int len = dis.readInt();
                    
                    if (len == 0)
                        ((HWKeyEntryV3W)entry).storeEntry.encToken = null;
                    else {
                        byte[] encToken = new byte[len];
                        dis.readFully(encToken);
                        int iterCount = dis.readInt();
                        int saltLen = dis.readInt();
                        byte[] salt = new byte[saltLen];
                        dis.readFully(salt);
                        // Rebuilds the PBE parameters from the stored salt and iteration count, so
                        // that KeyProtector.recover in engineGetKey gets back the same values that
                        // protect produced.
                        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterCount);
                        ((HWKeyEntryV3W)entry).storeEntry.encToken = new SealedTokenForKeyProtector(encToken, pbeSpec);
                    }                    
                    
                    len = dis.readInt();
                    
                    if (len == 0)
                        ((HWKeyEntryV3W)entry).storeEntry.externalKeyToken = null;
                    else {
                        byte[] externalKeyToken = new byte[len];
                        dis.readFully(externalKeyToken);
                        int iterCount = dis.readInt();
                        int saltLen = dis.readInt();
                        byte[] salt = new byte[saltLen];
                        dis.readFully(salt);
                        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterCount);
                        ((HWKeyEntryV3W)entry).storeEntry.externalKeyToken = new SealedTokenForKeyProtector(externalKeyToken, pbeSpec);
                    }                    
                    
                    byte keyType = dis.readByte();
                    byte keyUsage = dis.readByte();
                    
                    // The attribute class follows the key type just read: RSA attributes for
                    // KEY_TYPE_RSA, DSA attributes for every other value.
                    if (((HWKeyEntryV3W)entry).storeEntry.keyType == KEY_TYPE_RSA)
                        ((HWKeyEntryV3W)entry).storeEntry.keyAttribs = 
                            new RSAKeyHWAttributes(keyType, keyUsage);
                    else
                        ((HWKeyEntryV3W)entry).storeEntry.keyAttribs = 
                            new DSAKeyHWAttributes(keyType, keyUsage);                    

                    // The encodings are read first and decoded afterwards. A count of 0 yields an
                    // empty chain array rather than null.
                    int numCerts = dis.readInt();
                    ((HWKeyEntryV3W)entry).storeEntry.certChainEncoding = new byte[numCerts][];
                    for  (int j=0; j<numCerts; j++)
                    {
                        ((HWKeyEntryV3W)entry).storeEntry.certChainEncoding[j] = new byte[dis.readInt()];
                        dis.readFully (((HWKeyEntryV3W)entry).storeEntry.certChainEncoding[j]);
                    }
                    

                    ((HWKeyEntryV3W)entry).chain =
                        decodeCertChain(((HWKeyEntryV3W)entry).storeEntry.certChainEncoding);
    
                } else if (entryType == TAG_CERT_ENTRY) {
                    // Trusted certificate entries hold alias, time and one length-prefixed
                    // encoding, which is decoded into the certificate object.
                    entry = new TrustedCertEntryV2W();

                    ((TrustedCertEntryV2W)entry).storeEntry = new TrustedCertEntryV2KS();
    
                    alias = dis.readUTF();
                    ((TrustedCertEntryV2W)entry).storeEntry.alias = alias;
                    ((TrustedCertEntryV2W)entry).storeEntry.date = new Date(dis.readLong());

                    ((TrustedCertEntryV2W)entry).storeEntry.certEncoding = new byte[dis.readInt()];
                    dis.readFully (((TrustedCertEntryV2W)entry).storeEntry.certEncoding);
                    
                    ((TrustedCertEntryV2W)entry).cert = 
                        decodeCertificate(((TrustedCertEntryV2W)entry).storeEntry.certEncoding);
                } else if (entryType == TAG_SECRET_ENTRY) {
                    // The alias and time are read with DataInputStream; the sealed key follows as
                    // a Java serialized object.
                    entry = new SecretKeyEntry();
    
                    alias = dis.readUTF();
                    ((SecretKeyEntry)entry).alias = alias;
                    ((SecretKeyEntry)entry).date = new Date(dis.readLong());
    
                    // Resolution is limited to byte[] and SealedObject or its subclasses. Any
                    // other class named in the stream raises InvalidClassException and aborts the
                    // load.
                    ObjectInputStream ois = new ObjectInputStream(dis) {
                        protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException
                        {
                            Class cl = super.resolveClass(desc);
                            if (cl == byte[].class || SealedObject.class.isAssignableFrom(cl))
                                return cl;
                            throw new InvalidClassException(desc.getName());
                        }
                    };
                    try {
                        ((SecretKeyEntry)entry).sealedKey = (SealedObject)ois.readObject();
                    } catch (ClassNotFoundException cnfe) {
                        // Converted so that the method keeps its declared IOException.
                        throw new IOException(cnfe.getMessage());
                    }
                } else
                    skip = true;
    
                // The table key is the lower-cased alias, whatever case the stream used.
                if (!skip)
                    entries.put(alias.toLowerCase(), entry);
            }
    
            // The digest is finalized before the trailer is read, so the stored digest bytes
            // themselves are not included. Exactly computed.length bytes are read, matching the
            // algorithm's output size, and the first differing byte raises IOException.
            if (password != null) {
                byte computed[], actual[];
    
                computed = digest.digest();
                actual = new byte[computed.length];
                dis.readFully(actual);
                for (int i = 0; i < computed.length; i++) {
                    if (computed[i] != actual[i]) {
                        if (debug != null) {
                            debug.text(16384L, debugTag, strings[27], strings[24]);   
                        }
                        throw new IOException(strings[26]);
                    }
                }
            }
        }
        
        if (debug != null)
            debug.exit(16384L, debugTag, strings[27]);
        return;
    }


    /**
     * Creates the digest from a named provider and falls back to any provider if that one is
     * missing. It is seeded with the password and then a fixed string, so storing and loading with
     * the same password start from the same state.
     */
    private MessageDigest createDigest(char[] password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[0], password);
        }
        
        MessageDigest digest = null;

        try {
            digest = java.security.MessageDigest.getInstance(strings[3], strings[1]);
        } catch (NoSuchProviderException e) {
            digest = java.security.MessageDigest.getInstance(strings[3]);
        }
        
        // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00 then
        // 0x41, so a 5-char password yields 10 bytes.
        byte[] passwdBytes = new byte[password.length * 2];
        int j = 0;

        for (int i = 0; i < password.length; i++) {
            passwdBytes[j++] = (byte)(password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }
        
        digest.update(passwdBytes);

        // The temporary byte copy of the password is zeroed after the digest has consumed it; the
        // caller's char array is left unchanged.
        for (int i = 0; i < passwdBytes.length; i++)
            passwdBytes[i] = 0;

        // The fixed string is encoded with the charset named by strings[2] and follows the
        // password bytes, giving the same order on store and on load.
        digest.update(strings[4].getBytes(strings[2]));

        if (debug != null)
            debug.exit(16384L, debugTag, strings[0], digest);
        return digest;
    }

    /**
     * A null input gives null. Otherwise each encoding is decoded in order, so the chain keeps the
     * order in which it was stored.
     */
    private Certificate[] decodeCertChain(byte[][] encoded)
        throws CertificateException
    {
        Certificate[] certs = null;
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[34], encoded);
        }
        if (encoded != null) {
            certs = new Certificate[encoded.length];
            for (int i = 0; i < encoded.length; i++)
                certs[i] = decodeCertificate(encoded[i]);
            if (debug != null) {
                debug.exit(16384L, debugTag, strings[34], encoded);
            }
        }
        return certs;
    }

    /**
     * Any failure from getEncoded is rethrown as CertificateException with the original message,
     * and no partial array is returned.
     */
    private byte[][] encodeCertChain(Certificate[] chain)
        throws CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[37], chain);
        }
        byte[][] encoded = new byte[chain.length][];
        try {
            for (int i = 0; i < chain.length; i++)
                encoded[i] = chain[i].getEncoded();
            if (debug != null) {
                debug.exit(16384L, debugTag, strings[37], chain);
            }
            return encoded;
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, debugTag, strings[37], e.getMessage());   
            }
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Parses one encoding with a CertificateFactory from the provider named by strings[1]. If that
     * provider is missing, the result stays null and no exception is thrown; a null input also
     * gives null.
     */
    private Certificate decodeCertificate(byte[] encoded)
        throws CertificateException
    {
        Certificate cert = null;
        
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[31], encoded);
        }
        
        if (encoded != null) {
            try {
                cert = CertificateFactory.getInstance(strings[30], strings[1]).generateCertificate(new
                        ByteArrayInputStream(encoded));
            } catch (NoSuchProviderException e) {
                if  (debug != null) {
                    debug.text(16384L, debugTag, strings[31], strings[32]);   
                }
            }
        }
        
        if (debug != null)
            debug.exit(16384L, debugTag, strings[31], encoded);
        return cert;
    }
	
     /**
      * An empty input gives an empty array. The array returned is passed to charsToString, which
      * changes it in place.
      */
     private static char[] decryptChars (String key)
     {
             char[] chars = key.toCharArray();
             // single-character strings get an extra XOR
             if (chars.length == 1)
                     chars[0] ^= 0x31;
             return chars;
     }

     /**
      * Each char is XORed in place with a key char chosen by its index modulo 5. For example,
      * indexes 0 and 5 both use 'L' and index 7 uses 'v'. The caller's array is modified, and the
      * result is interned.
      */
     private static String charsToString(char[] keyChars) 
     {
             char localkeyChars[] = keyChars;
             for (int index = 0; index < localkeyChars.length; index++) {
                     switch (index % 5) {
                     case 0:
                             localkeyChars[index] ^= 'L';
                             break;
                     case 1:
                             localkeyChars[index] ^= 'y';
                             break;
                     case 2:
                             localkeyChars[index] ^= 'v';
                             break;
                     case 3:
                             localkeyChars[index] ^= '0';
                             break;
                     default:
                             localkeyChars[index] ^= '1';
                     }
             }
             return new String(localkeyChars).intern();
     }	
}
