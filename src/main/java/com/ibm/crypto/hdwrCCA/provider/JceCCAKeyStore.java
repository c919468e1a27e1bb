/*
 * Implements a keystore SPI that keeps three kinds of entries in one table keyed by lower-cased
 * alias: hardware key entries, trusted certificates and sealed secret keys. Hardware key entries
 * hold password-protected key tokens, hardware attributes and a certificate chain.
 * engineSetKeyEntry turns incoming private keys into hardware tokens, first converting software
 * RSA and DSA keys through KeyPairUtils, and protects them with a KeyProtector built from the
 * password; engineGetKey reverses this. engineStore writes a binary layout (type string, magic,
 * version 3, entry count, tagged entries) followed by a digest seeded by passwordDigest.
 * engineLoad parses that same layout, replaces the table and checks the digest when a password is
 * given. Setters, delete, store and load lock the table, and pendingAttribs passes WrapperKey
 * attributes into a recursive engineSetKeyEntry call.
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
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

public final class JceCCAKeyStore extends KeyStoreSpi
{
    /**
     * Maps each lower-cased alias to a HWKeyEntryV3W, TrustedCertEntryV2W or SecretKeyEntry. Every
     * lookup lower-cases its argument, so aliases differing only in case share one slot.
     * engineStore writes these table keys as the stored aliases.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Hardware attributes handed from a WrapperKey to the recursive engineSetKeyEntry call that
     * stores its inner key. Only the software RSA and DSA branches read it, falling back to
     * defaults when it is null. It is cleared right after use and again in the finally block, so
     * it never leaks into a later call.
     */
    private KeyHWAttributes pendingAttribs=null;

    /**
     * The Keystore Magic number
     */
    private static final int storeMagic = 306008024;
    /**
     * Keystore types
     */
    private static final String legacyType = unscrambleString(prepareChars(""));
    /**
     * Written into the header by engineStore; engineLoad accepts a header carrying either this
     * type or legacyType.
     */
    private static final String currentType = unscrambleString(prepareChars(""));
    /**
     * Key Entry Tags
     */
    private static final int hwKeyEntryTag = 1;
    /**
     * Entry tags written before each entry in the stream; engineLoad dispatches on them and skips
     * any other value.
     */
    private static final int trustedCertEntryTag = 2;
    private static final int secretKeyEntryTag = 3;
    /**
     * Key Types
     */
    private static final int dsaKeyType = 0;
    /**
     * Stored in keyType and used by engineGetKey and engineLoad to choose between RSA and DSA
     * handling; dsaKeyType is 0.
     */
    private static final int rsaKeyType = 1;
    /**
     * Decoded constants picked by index: debug method names and messages, exception texts, and the
     * algorithm, provider, certificate type and charset names passed to the JCA factories.
     */
    private static String[] strings = {
        /* 0 */ unscrambleString(prepareChars("")),
        /* 1 */ unscrambleString(prepareChars("")),
        /* 2 */ unscrambleString(prepareChars("")),
        /* 3 */ unscrambleString(prepareChars("")),
        /* 4 */ unscrambleString(prepareChars("")),
        /* 5 */ unscrambleString(prepareChars("")),
        /* 6 */ unscrambleString(prepareChars("")),
        /* 7 */ unscrambleString(prepareChars("")),
        /* 8 */ unscrambleString(prepareChars("")),
        /* 9 */ unscrambleString(prepareChars("")),
        /* 10 */ unscrambleString(prepareChars("")),
        /* 11 */ unscrambleString(prepareChars("")),
        /* 12 */ unscrambleString(prepareChars("")),
        /* 13 */ unscrambleString(prepareChars("")),
        /* 14 */ unscrambleString(prepareChars("")),
        /* 15 */ unscrambleString(prepareChars("")),
        /* 16 */ unscrambleString(prepareChars("")),
        /* 17 */ unscrambleString(prepareChars("")),
        /* 18 */ unscrambleString(prepareChars("")),
        /* 19 */ unscrambleString(prepareChars("")),
        /* 20 */ unscrambleString(prepareChars("")),
        /* 21 */ unscrambleString(prepareChars("")),
        /* 22 */ unscrambleString(prepareChars("")),
        /* 23 */ unscrambleString(prepareChars("")),
        /* 24 */ unscrambleString(prepareChars("")),
        /* 25 */ unscrambleString(prepareChars("")),
        /* 26 */ unscrambleString(prepareChars("")),
        /* 27 */ unscrambleString(prepareChars("")),
        /* 28 */ unscrambleString(prepareChars("")),
        /* 29 */ unscrambleString(prepareChars("")),
        /* 30 */ unscrambleString(prepareChars("")),
        /* 31 */ unscrambleString(prepareChars("")),
        /* 32 */ unscrambleString(prepareChars("")),
        /* 33 */ unscrambleString(prepareChars("")),
        /* 34 */ unscrambleString(prepareChars("")),
        /* 35 */ unscrambleString(prepareChars("")),
        /* 36 */ unscrambleString(prepareChars("")),
        /* 37 */ unscrambleString(prepareChars("")),
        /* 38 */ unscrambleString(prepareChars("")),
    };

    /**
     * Null when tracing is off, which is why every trace call is guarded; debugSource names this
     * class in each trace record.
     */
    private static Debug debug = Debug.getInstance(unscrambleString(prepareChars("")));
    private static String debugSource = unscrambleString(prepareChars(""));
    /*
     * Get the key for the specified alias. Validates the password, if any and
     * then returns the requested key (HW or SW).
     */
    @Override
    public Key engineGetKey(String alias, char[] pwdArray)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                        strings[28], alias);
        }

        // Stays null for a missing alias or a certificate-only alias, so those cases return null
        // rather than throw.
        Key key = null;
        try {
            // A null alias throws here inside the try, so it surfaces as
            // UnrecoverableKeyException.
            Object entry = entries.get(alias.toLowerCase());

            // These early returns skip the exit trace.
            if (entry == null) {
                return key;
            }
            if (entry instanceof TrustedCertEntryV2W) {
                // Requested alias is a certificate alias.
                return key;
            }

            // Setup the Key Protector for decrypting the token(s).
            KeyProtector keyProtector = new KeyProtector(pwdArray);

            // Both the token and the optional external key token are decrypted with the
            // password-based protector. Any failure from recover, such as a wrong password,
            // reaches the catch block and becomes UnrecoverableKeyException.
            if (entry instanceof HWKeyEntryV3W) {
                byte[] token = null;
                byte[] xkt = null;
                HWKeyEntryV3W hwKeyEntry = (HWKeyEntryV3W)entry;
                token = keyProtector.recover(hwKeyEntry.storeEntry.encToken);
                if (hwKeyEntry.storeEntry.externalKeyToken != null)  {
                    xkt = keyProtector.recover(hwKeyEntry.storeEntry.externalKeyToken);
                }
                // An RSA key is rebuilt from its token, its external token and the stored
                // attributes. A DSA key has no external token and takes p, q and g from the public
                // key of the first certificate in the chain, so a DSA entry needs that chain to be
                // recovered.
                if (hwKeyEntry.storeEntry.keyType == rsaKeyType) {
                    key = new RSAPrivateHWKey(token,xkt,(RSAKeyHWAttributes)hwKeyEntry.storeEntry.keyAttribs);
                } else if (hwKeyEntry.storeEntry.keyType == dsaKeyType) {
                    DSAParams dsaParams =
                        ((DSAPublicKey)hwKeyEntry.chain[0].getPublicKey()).getParams();
                    key = new DSAPrivateHWKey(token, dsaParams.getP(), dsaParams.getQ(),
                                              dsaParams.getG(),
                                              (DSAKeyHWAttributes)hwKeyEntry.storeEntry.keyAttribs);
                }

            } else if (entry instanceof SecretKeyEntry) {
                // Secret key entries keep the key as a SealedObject, which the same protector
                // opens.
                key = keyProtector.unsealKey(((SecretKeyEntry)entry).sealedKey);
            }
            if (debug != null) {
                debug.exit(16384L, debugSource, strings[28], key);
            }
            return key;
        } catch (Exception ex) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[28], ex);
            }
            // Only the message of the original exception is kept; its type and stack are dropped.
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    /*
     * Get the certificate chain for the specified HW key alias.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        Certificate[] chain=null;

        if (debug != null) {
            debug.entry(16384L, debugSource,
                        strings[19], alias);
        }

        Object entry = entries.get(alias.toLowerCase());
        // Only hardware key entries carry a chain, so trusted certificate and secret key entries
        // yield null.
        if (entry != null) {
            if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwKeyEntry = (HWKeyEntryV3W)entry;
                if (hwKeyEntry.chain != null) {
                    // The array is cloned so callers cannot reorder or replace the stored chain;
                    // the Certificate objects themselves are shared.
                    chain = hwKeyEntry.chain.clone();
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,
                       strings[19], chain);
        }

        return chain;
    }

    /*
     * Get the certificate for the specified alias.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                        strings[29], alias);
        }

        Certificate cert = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            // A trusted entry returns its certificate, and a key entry returns the first
            // certificate of its chain. A secret key entry returns null.
            if (entry instanceof TrustedCertEntryV2W) {
                cert = ((TrustedCertEntryV2W)entry).cert;
            } else {
                if (entry instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3W hwKeyEntry = (HWKeyEntryV3W)entry;
                    if (hwKeyEntry.chain != null) {
                        cert = hwKeyEntry.chain[0];
                    }
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,
                   strings[29], cert);
        }

        return cert;
    }

    /*
     * Get the creation date of the specified alias.
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                        strings[9], alias);
        }

        Date creationDate = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof TrustedCertEntryV2W) {
                TrustedCertEntryV2W certEntry = (TrustedCertEntryV2W)entry;
                // Each branch returns a fresh Date so a caller who changes it cannot alter the
                // stored creation time.
                creationDate = new Date(certEntry.storeEntry.date.getTime());
            } else if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwKeyEntry = (HWKeyEntryV3W)entry;
                creationDate = new Date(hwKeyEntry.storeEntry.date.getTime());
            } else if (entry instanceof SecretKeyEntry){
                SecretKeyEntry keyEntry = (SecretKeyEntry)entry;
                creationDate = new Date(keyEntry.date.getTime());
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,
                   strings[9], creationDate);
        }
        return creationDate;
    }

    /*
     * Stores a key (HW key, SW private key or secret key) protected with the
     * given password, together with its certificate chain, if any.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] pwdArray, Certificate[] chain)
                                                    throws KeyStoreException
    {
        if (debug != null) {
            // The password slot is replaced by null so the password never appears in the trace.
            Object[] methodArgs = { alias, key, null, chain };
            debug.entry(16384L, debugSource,
                                strings[6], methodArgs);
        }

        // Holding the table lock also covers the recursive WrapperKey call, since Java monitors
        // are reentrant, and keeps pendingAttribs private to one store operation.
        synchronized(entries) {
            try {
                // Create protector for encrypting token(s).
                KeyProtector keyProtector = new KeyProtector(pwdArray);
                // Every private key ends up as a HWKeyEntryV3W. Hardware keys are protected as
                // they are, and software RSA and DSA keys are first converted into hardware keys.
                if (key instanceof PrivateKey) {
                    // Create a new entry.
                    HWKeyEntryV3W entry = new HWKeyEntryV3W();
                    entry.storeEntry = new HWKeyEntryV3KS();
                    entry.storeEntry.date = new Date();
                    // Key entries store the alias lower-cased, unlike trusted certificate entries,
                    // which keep the caller's case.
                    entry.storeEntry.alias = new String(alias.toLowerCase());

                    // For an existing RSA hardware key, the token is encrypted with the password
                    // and the type and usage attributes are copied from the key. The external key
                    // token is protected only when present; otherwise a null is stored, which
                    // engineStore writes as a zero length.
                    if (key instanceof RSAPrivateHWKey)  {
                        entry.storeEntry.keyType = rsaKeyType;
                        entry.storeEntry.encToken = keyProtector.protect(((RSAPrivateHWKey)key).getToken());

                        // Process XKT if any
                        byte[] xkt = ((RSAPrivateHWKey)key).getExternalKeyToken();
                        if (xkt != null) {
                            //debug
                            if (debug != null) {
                                debug.text(16384L, debugSource,
                                                strings[6], strings[25]);
                            }
                            entry.storeEntry.externalKeyToken = keyProtector.protect(xkt);
                        } else {
                            // debug
                            if (debug != null) {
                                debug.text(16384L, debugSource,
                                                strings[6], strings[23]);
                            }
                            entry.storeEntry.externalKeyToken = null;
                        }
                        // Records the RSA key's own type and usage so engineGetKey can rebuild it
                        // with the same attributes.
                        entry.storeEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)key).getType(),
                                                                            ((RSAPrivateHWKey)key).getUsage());
                    } else if (key instanceof DSAPrivateHWKey) {
                        entry.storeEntry.keyType = dsaKeyType;
                        entry.storeEntry.encToken = keyProtector.protect(((DSAPrivateHWKey)key).getToken());
                        entry.storeEntry.externalKeyToken = null;
                        // DSA attributes keep the key's type but always use a usage value of 3.
                        entry.storeEntry.keyAttribs = new DSAKeyHWAttributes(((DSAPrivateHWKey)key).getType(),
                                                                        (byte) 3);
                    } else if ((key instanceof RSAPrivateKey) || (key instanceof RSAPrivateCrtKey)){
                        // Wrap the clear SW key with the CCA wrapping key

                        KeyPairUtils keyPairUtils = new KeyPairUtils();
                        // Without attributes from a WrapperKey, a software RSA key is converted
                        // with type 2 and usage 4.
                        if (pendingAttribs == null) {
                            pendingAttribs = new RSAKeyHWAttributes((byte) 2,(byte) 4);
                        }
                        // The size given to initRSA is the bit length of the private exponent, and
                        // the public key comes from the first certificate of the chain. A null or
                        // empty chain therefore fails here and is reported as KeyStoreException.
                        keyPairUtils.initRSA(((RSAPrivateKey)key).getPrivateExponent().bitLength(),
                                         null, (RSAKeyHWAttributes)pendingAttribs, null);
                        // Cleared at once so that no later conversion in this call reuses the same
                        // attributes.
                        pendingAttribs=null; // clear pendingAttribs
                        // Generate the private HW key
                        RSAPrivateHWKey privateHWKey =
                            (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(
                                chain[0].getPublicKey(), (PrivateKey)key);

                        // The converted key is protected exactly like an existing RSA hardware
                        // key, including its optional external key token.
                        entry.storeEntry.keyType = rsaKeyType;
                        entry.storeEntry.encToken = keyProtector.protect(privateHWKey.getToken());

                        //set the xkt if it exists
                        byte[] xkt = privateHWKey.getExternalKeyToken();
                        if (xkt != null) {
                            // debug
                            if (debug != null) {
                                debug.text(16384L, debugSource,
                                                strings[6], strings[25]);
                            }
                            entry.storeEntry.externalKeyToken = keyProtector.protect(xkt);
                        } else {
                            // debug
                            if (debug != null) {
                                debug.text(16384L, debugSource,
                                                strings[6], strings[23]);
                            }
                            entry.storeEntry.externalKeyToken = null;
                        }
                        entry.storeEntry.keyAttribs = new RSAKeyHWAttributes(privateHWKey.getType(),
                                                                             privateHWKey.getUsage());
                    } else if (key instanceof DSAPrivateKey) {
                        // Wrap the clear SW key with the CCA wrapping key

                        KeyPairUtils keyPairUtils = new KeyPairUtils();
                        // Without attributes from a WrapperKey, a software DSA key is converted
                        // with type 0 and usage 3.
                        if (pendingAttribs == null) {
                            pendingAttribs = new DSAKeyHWAttributes((byte) 0,(byte) 3);
                        }
                        // The size comes from p, so a key whose p is 1024 bits long is initialised
                        // at 1024 bits. p, q and g are passed on so the hardware key uses the same
                        // domain parameters.
                        keyPairUtils.initDSA(((DSAPrivateKey)key).getParams().getP().bitLength(), null,
                                       (DSAKeyHWAttributes)pendingAttribs, null,
                                       new DSAParameterSpec(((DSAPrivateKey)key).getParams().getP(),
                                                            ((DSAPrivateKey)key).getParams().getQ(),
                                                            ((DSAPrivateKey)key).getParams().getG()));
                        pendingAttribs=null; // clear pendingAttribs
                        // Generate the private HW key
                        DSAPrivateHWKey privateHWKey =
                            (DSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(
                                chain[0].getPublicKey(), (PrivateKey)key);

                        // A converted DSA key never has an external key token.
                        entry.storeEntry.keyType = dsaKeyType;
                        entry.storeEntry.encToken = keyProtector.protect(privateHWKey.getToken());
                        entry.storeEntry.externalKeyToken = null;
                        entry.storeEntry.keyAttribs = new DSAKeyHWAttributes(privateHWKey.getType(),
                                                                             (byte) 3);
                    } else {
                        // Any private key that is neither a hardware key nor a software RSA or DSA
                        // key is rejected.
                        throw new KeyStoreException(strings[26]);
                    }
                    // Set the certificate chain, if any.
                    if (chain != null) {
                        // The chain is cloned and also DER-encoded now, because engineStore writes
                        // only the encodings. A null chain leaves both fields null.
                        entry.chain = chain.clone();
                        entry.storeEntry.certChainEncoding = encodeCertChain(entry.chain);
                    }
                    // put replaces whatever entry already used this alias, whether key,
                    // certificate or secret key.
                    entries.put(alias.toLowerCase(), entry);
                } else if (key instanceof SecretKey) {
                    SecretKeyEntry entry = new SecretKeyEntry();
                    entry.date = new Date();
                    entry.alias = new String(alias.toLowerCase());
                    // A secret key is not turned into a hardware token; it is sealed with the
                    // password-based protector and kept as a SealedObject.
                    entry.sealedKey = keyProtector.sealKey(key);
                    entries.put(alias.toLowerCase(), entry);
                } else if (key instanceof WrapperKey){
                    if (debug != null) {
                        debug.text(16384L, debugSource,
                                     strings[6], strings[24]);
                    }
                    pendingAttribs = ((WrapperKey)key).getKeyHWAttributes();
                    engineSetKeyEntry(alias, ((WrapperKey)key).getKey(), pwdArray, chain);
                }
            } catch (Exception ex) {
                if (debug != null) {
                    debug.exception(16384L, debugSource, strings[6], ex);
                }
                // Every failure, including a null alias or chain, is reported as KeyStoreException
                // carrying only the original message.
                throw new KeyStoreException(ex.getMessage());
            } finally {
                // This runs after the recursive WrapperKey call as well, so attributes never
                // survive past one top-level store.
                pendingAttribs = null;
            }
        }
        if (debug != null) {
            debug.exit(16384L, debugSource,strings[6]);
        }
    }

    /*
    * Storing an already protected key is not supported; always throws.
    */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                                                throws KeyStoreException
    {
        if (debug != null) {
            debug.text(16384L, debugSource, strings[6], strings[8]);
        }

        // Keys in already protected form cannot be stored, so this overload always fails.
        throw new KeyStoreException(strings[7]);
    }

    /*
     * Stores a trusted certificate (assume its entry identifier is
     * <i>alias</i>).
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                        strings[34], alias, cert);
        }

        synchronized(entries) {
            // Check if we can overwrite this alias.
            Object entry = entries.get(alias.toLowerCase());
            // A certificate never overwrites a key entry, whether hardware or secret. An existing
            // trusted certificate under the alias is silently replaced.
            if (entry != null) {
                if (entry instanceof HWKeyEntryV3W) {
                    if (debug != null) {
                        debug.text(16384L, debugSource,
                                    strings[34], strings[36]);
                    }
                    throw new KeyStoreException(strings[35]);
                } else if (entry instanceof SecretKeyEntry){
                    throw new KeyStoreException(strings[37]);
                }
            }

            TrustedCertEntryV2W trustedCertEntry = new TrustedCertEntryV2W();
            trustedCertEntry.storeEntry = new TrustedCertEntryV2KS();
            trustedCertEntry.cert = cert;
            try {
                // The encoding is captured now because engineStore writes only these bytes.
                trustedCertEntry.storeEntry.certEncoding = cert.getEncoded();
            } catch (Exception ex) {
                throw new KeyStoreException(ex.getMessage());
            }
            trustedCertEntry.storeEntry.date = new Date();
            // The stored alias keeps the caller's case while the table key is lower-cased; only
            // the table key is written out by engineStore.
            trustedCertEntry.storeEntry.alias = new String(alias);
            entries.put(alias.toLowerCase(), trustedCertEntry);
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[34]);
        }
    }

    /*
     * Deletes the entry identified by the specified alias.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                                    strings[5], alias);
        }

        synchronized(entries) {
            // Removing an alias that does not exist has no effect and raises no error.
            entries.remove(alias.toLowerCase());
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,
                                    strings[5]);
        }
    }

    /*
     * Lists all the alias names of this keystore.
     */
    @Override
    public Enumeration engineAliases() {
        if (debug != null) {
            debug.entry(16384L, debugSource,strings[38]);
            debug.exit(16384L, debugSource,strings[38],
                                    entries.keys());
        }
        // The enumeration returns the lower-cased table keys, not the aliases as the caller passed
        // them.
        return entries.keys();
    }

    /*
    * Checks if the given alias exists in this keystore.
    */
    @Override
    public boolean engineContainsAlias(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource,
                                strings[10], alias);
            debug.exit(16384L, debugSource,
                                strings[10], new Boolean(entries.containsKey(alias.toLowerCase())));
        }

        return entries.containsKey(alias.toLowerCase());
    }

    /*
     * Retrieves the number of entries in this keystore.
     */
    @Override
    public int engineSize() {
        if (debug != null) {
            debug.entry(16384L, debugSource,strings[11]);
            debug.exit(16384L, debugSource, strings[11],
                        entries.size());
        }

        return entries.size();
    }

    /*
     * Returns true if the entry identified by the given alias
     * contains a HW or SW key. Returns false otherwise.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[22], alias);
        }

        boolean ret = false;
        Object entry = entries.get(alias.toLowerCase());
        // Secret key entries count as key entries, not only hardware key entries.
        if (entry != null && (entry instanceof HWKeyEntryV3W || entry instanceof SecretKeyEntry)) {
            ret = true;
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[22],
                        new Boolean(ret));
        }

        return ret;
    }

    /*
     * Returns true if the entry identified by the given alias
     * contains a certificate. Returns false otherwise.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[27], alias);
        }

        boolean ret = false;
        Object entry = entries.get(alias.toLowerCase());
        // Only trusted certificate entries qualify; a key entry whose chain holds certificates
        // returns false.
        if (entry != null && entry instanceof TrustedCertEntryV2W) {
            ret = true;
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[27],
                        new Boolean(ret));
        }

        return ret;
    }

    /*
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the specified certificate. Returns null, if no entry matches.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], cert);
        }

        Enumeration e = entries.keys();
        String alias = null;
        Certificate entryCert = null;

        // The loop stops at the first match. Since Hashtable order is unspecified, it is not
        // defined which alias wins when several entries hold the same certificate.
        while (e.hasMoreElements() && alias == null) {
            String nextAlias = (String)e.nextElement();
            Object entry = entries.get(nextAlias.toLowerCase());

            if (entry instanceof TrustedCertEntryV2W) {
                entryCert = ((TrustedCertEntryV2W)entry).cert;
            } else if ((entry instanceof HWKeyEntryV3W) &&
                       (((HWKeyEntryV3W)entry).chain != null)) {
                // For a key entry only the first certificate of the chain is compared; secret key
                // entries and key entries without a chain are skipped.
                entryCert = ((HWKeyEntryV3W)entry).chain[0];
            } else {
                continue;
            }

            // Certificate.equals compares encoded forms, so equal certificates from different
            // objects still match.
            if (entryCert.equals(cert)) {
                alias = nextAlias;
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[0], alias);
        }

        return alias;
    }

    /*
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     */
    @Override
    public void engineStore(OutputStream stream, char[] pwdArray)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource,strings[21], stream);
        }

        synchronized(entries) {

            // A password is required here, so every stored file ends with an integrity digest.
            if (pwdArray == null) {
                throw new IllegalArgumentException(strings[20]);
            }

            // The digest is already fed the password and a fixed string. Wrapping the output
            // stream makes every byte written below also enter the digest, so the final hash
            // covers password, fixed string and content.
            MessageDigest md = passwordDigest(pwdArray);
            DataOutputStream dos = new DataOutputStream(
                                        new DigestOutputStream(stream, md));

            // First, write out the prefix.
            dos.writeUTF(currentType);
            dos.writeInt(storeMagic);
            dos.writeInt(3);
            dos.writeInt(entries.size());

            // Next, write out the entries.
            for (Enumeration e = entries.keys(); e.hasMoreElements();) {
                String alias = (String)e.nextElement();
                // The table key, which is the lower-cased alias, is what gets written as the
                // entry's alias.
                Object entry = entries.get(alias);

                if (entry instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3KS hwKeyEntry = ((HWKeyEntryV3W)entry).storeEntry;
                    dos.writeInt(hwKeyEntryTag);
                    dos.writeUTF(alias);
                    dos.writeLong(hwKeyEntry.date.getTime());
                    dos.writeInt(hwKeyEntry.keyType);

                    // Write out the encrypted token.
                    if (null == hwKeyEntry.encToken) {
                        // A length of 0 marks an absent token. Otherwise the content length,
                        // content, iteration count, salt length and salt follow; for example a
                        // 32-byte token with an 8-byte salt takes 4+32+4+4+8 = 52 bytes.
                        dos.writeInt(0);
                    } else  {
                        dos.writeInt(hwKeyEntry.encToken.getEncryptedContent().length);
                        dos.write(hwKeyEntry.encToken.getEncryptedContent());
                        PBEParameterSpec spec = hwKeyEntry.encToken.getParameterSpec();
                        dos.writeInt(spec.getIterationCount());
                        dos.writeInt(spec.getSalt().length);
                        dos.write(spec.getSalt());
                    }

                    // Now do the XKT if any
                    if (null == hwKeyEntry.externalKeyToken) {
                        // The external key token uses the same layout, with 0 marking its absence.
                        dos.writeInt(0);
                    } else {
                        dos.writeInt(hwKeyEntry.externalKeyToken.getEncryptedContent().length);
                        dos.write(hwKeyEntry.externalKeyToken.getEncryptedContent());
                        PBEParameterSpec spec = hwKeyEntry.externalKeyToken.getParameterSpec();
                        dos.writeInt(spec.getIterationCount());
                        dos.writeInt(spec.getSalt().length);
                        dos.write(spec.getSalt());
                    }

                    // DataOutputStream.write(int) keeps only the low eight bits, so each attribute
                    // takes one byte; engineLoad reads them back with readByte.
                    dos.write(hwKeyEntry.keyAttribs.getKeyType());
                    dos.write(hwKeyEntry.keyAttribs.getKeyUsage());

                    // Write the certificate chain.
                    int numCerts = hwKeyEntry.certChainEncoding.length;
                    // The chain is written as a count followed by length-prefixed DER encodings.
                    dos.writeInt(numCerts);
                    for (int j = 0; j < numCerts; j++) {
                        dos.writeInt(hwKeyEntry.certChainEncoding[j].length);
                        dos.write(hwKeyEntry.certChainEncoding[j]);
                    }
                } else if(entry instanceof TrustedCertEntryV2W) {
                    // A trusted certificate is written as tag, alias, date in milliseconds, and a
                    // length-prefixed encoding.
                    TrustedCertEntryV2KS certEntry = ((TrustedCertEntryV2W)entry).storeEntry;
                    dos.writeInt(trustedCertEntryTag);
                    dos.writeUTF(alias);
                    dos.writeLong(certEntry.date.getTime());
                    dos.writeInt(certEntry.certEncoding.length);
                    dos.write(certEntry.certEncoding);
                } else {
                    // Must be a SecretKey object
                    SecretKeyEntry sKeyEntry = (SecretKeyEntry)entry;
                    // Any entry that is neither a key entry nor a trusted certificate is treated
                    // as a secret key.
                    dos.writeInt(secretKeyEntryTag);
                    dos.writeUTF(alias);
                    dos.writeLong(sKeyEntry.date.getTime());
                    // The SealedObject is written with Java serialization on top of the digesting
                    // stream, so it is also covered by the digest. A new ObjectOutputStream, with
                    // its own stream header, is made for each entry, matching the per-entry
                    // ObjectInputStream in engineLoad.
                    ObjectOutputStream o = new ObjectOutputStream(dos);
                    o.writeObject(sKeyEntry.sealedKey);
                }
            }

            // Write out the digest.
            dos.write(md.digest());
            // The stream is flushed but not closed; closing it is left to the caller.
            dos.flush();
        }

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[21]);
        }
    }

    /*
     * Reads in a keystore from the given input stream.
     * If a password is given, it checks the integrity
     * of the keystore data.
     */
    @Override
    public void engineLoad(InputStream stream, char[] pwdArray)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource,strings[2], stream);
        }

        synchronized(entries) {
            MessageDigest md = null;

            // A null stream leaves the current entries untouched and returns without an exit
            // trace.
            if (stream == null) {
                // Do not initialise if stream is null!
                return;
            }

            DataInputStream dis;
            int numEntries = 0;
            int tag = 0;
            String alias = null;
            Object entry = null;
            boolean insert = true;
            byte[] token = null;
            byte[] salt = null;
            PBEParameterSpec spec = null;
            byte keyType,keyUsage;

            // With a password the input is hashed while it is read. Without one no digest is
            // computed, and the trailing digest bytes are never read.
            if (pwdArray != null) {
                md = passwordDigest(pwdArray);
                dis = new DataInputStream(
                            new DigestInputStream(stream, md));
            } else {
                dis = new DataInputStream(stream);
            }

            String fileType = null;
            try {
                // A stream too short or malformed to yield the type string is reported as
                // IOException.
                fileType = dis.readUTF();
            }catch(Exception ex) {
                if (debug != null) {
                    debug.exception(16384L, debugSource,strings[2],ex);
                }
                throw new IOException(ex.getMessage());
            }
            int magic = dis.readInt();
            int version = dis.readInt();
            // A wrong magic, any version other than 3, or an unknown type rejects the stream
            // before the table is touched.
            if (magic != storeMagic || version != 3 ||
                (!fileType.equals(currentType) && !fileType.equals(legacyType))) {
                if (debug != null) {
                    debug.text(16384L, debugSource,strings[2], strings[3]);
                }
                throw new IOException(strings[3]);
            }

            // The old entries are dropped only after the header is accepted. A failure after this
            // point leaves the entries read so far in the table.
            entries.clear();
            numEntries = dis.readInt();

            // Each pass reads one tagged entry and decrements the count, whether or not the entry
            // is kept.
            while(numEntries > 0) {
                alias = null;
                entry = null;
                tag = 0;
                insert = true;

                tag = dis.readInt();

                // Reads a hardware key entry in the exact field order engineStore writes it.
                if (tag == hwKeyEntryTag)
                {
                    HWKeyEntryV3W entryW = new HWKeyEntryV3W();
                    entryW.storeEntry = new HWKeyEntryV3KS();
                    alias = dis.readUTF();
                    entryW.storeEntry.alias = alias;
                    entryW.storeEntry.date = new Date(dis.readLong());
                    entryW.storeEntry.keyType = dis.readInt();
                    // Read the encrypted token.
                    int tokenLength = dis.readInt();
                    // A zero length means the token was absent; otherwise the salt and iteration
                    // count are read back to rebuild the PBE parameters for the sealed token.
                    if (tokenLength == 0 ) {
                        entryW.storeEntry.encToken = null;
                    } else {
                        token = new byte[tokenLength];
                        dis.readFully(token);
                        int iteration = dis.readInt();
                        salt = new byte[dis.readInt()];
                        dis.readFully(salt);
                        spec = new PBEParameterSpec(salt, iteration);
                        entryW.storeEntry.encToken = new SealedTokenForKeyProtector(token, spec);
                    }
                    //do the XKT
                    tokenLength = dis.readInt();
                    if (tokenLength == 0 ) {
                        entryW.storeEntry.externalKeyToken = null;
                    } else {
                        token = new byte[tokenLength];
                        dis.readFully(token);
                        int iteration = dis.readInt();
                        salt = new byte[dis.readInt()];
                        dis.readFully(salt);
                        spec = new PBEParameterSpec(salt, iteration);
                        entryW.storeEntry.externalKeyToken = new SealedTokenForKeyProtector(token, spec);
                    }

                    keyType = dis.readByte();
                    keyUsage = dis.readByte();
                    // Any key type other than the RSA value gets DSA attributes.
                    if (entryW.storeEntry.keyType == rsaKeyType) {
                        entryW.storeEntry.keyAttribs = new RSAKeyHWAttributes(keyType,keyUsage);
                    } else {
                        entryW.storeEntry.keyAttribs = new DSAKeyHWAttributes(keyType,keyUsage);
                    }
                    int numCerts = dis.readInt();
                    // A count of 0 gives an empty encoding array, and therefore a zero-length
                    // chain rather than null.
                    entryW.storeEntry.certChainEncoding = new byte[numCerts][];
                    for (int j = 0; j < numCerts; j++) {
                        entryW.storeEntry.certChainEncoding[j] = new byte[dis.readInt()];
                        dis.readFully(entryW.storeEntry.certChainEncoding[j]);
                    }
                    entryW.chain = toCertificates(entryW.storeEntry.certChainEncoding);
                    entry = entryW;

                } else if (tag == trustedCertEntryTag) {
                    TrustedCertEntryV2W entryW = new TrustedCertEntryV2W();
                    entryW.storeEntry = new TrustedCertEntryV2KS();
                    alias = dis.readUTF();
                    entryW.storeEntry.alias = alias;
                    entryW.storeEntry.date = new Date(dis.readLong());
                    entryW.storeEntry.certEncoding = new byte[dis.readInt()];
                    dis.readFully(entryW.storeEntry.certEncoding);
                    // This may be null when neither certificate provider is available.
                    entryW.cert = parseCertificate(entryW.storeEntry.certEncoding);
                    entry = entryW;

                } else if (tag == secretKeyEntryTag) {
                    SecretKeyEntry sKeyEntry = new SecretKeyEntry();
                    alias = dis.readUTF();
                    sKeyEntry.alias = alias;
                    sKeyEntry.date = new Date(dis.readLong());
                    // The stream resolves only SealedObject classes and arrays of primitives, such
                    // as the byte arrays inside a SealedObject. Any other class is refused with
                    // InvalidClassException before it is instantiated.
                    ObjectInputStream o = new ObjectInputStream(dis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException
                        {
                            Class<?> cl = super.resolveClass(desc);
                            if (SealedObject.class.isAssignableFrom(cl)
                                || (cl.isArray() && cl.getComponentType().isPrimitive())) {
                                return cl;
                            }
                            throw new InvalidClassException(desc.getName());
                        }
                    };
                    try {
                        sKeyEntry.sealedKey = (SealedObject)o.readObject();
                    } catch (ClassNotFoundException cnfe) {
                        throw (new IOException(cnfe.getMessage()));
                    }
                    entry = sKeyEntry;
                } else {
                    // An unknown tag is not stored; only the tag itself has been read for it.
                    insert = false;
                }

                if (insert == false) {
                    numEntries--;
                    continue;
                }
                // Stored under the lower-cased alias. If the stream holds the same alias twice,
                // the later entry replaces the earlier one.
                entries.put(alias.toLowerCase(), entry);
                numEntries--;
            }

            if (pwdArray != null) {
                // The expected digest is finished before the stored one is read, so the stored
                // bytes are not hashed into it. A truncated stream makes readFully throw
                // EOFException.
                byte realDigest[] = md.digest();
                byte[] digest = new byte[realDigest.length];
                dis.readFully(digest);
                // A single differing byte rejects the stream, but the entries have already been
                // loaded into the table by then.
                for (int i = 0; i < realDigest.length; i++)
                    if (realDigest[i] != digest[i]) {
                        if (debug != null) {
                            debug.text(16384L, debugSource,strings[2], strings[1]);
                        }
                        throw new IOException(strings[4]);
                    }
            }
        }// synchronized(entries)

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[2]);
        }
    }

    /*
     * Prod the password with some salt.
     */
    private MessageDigest passwordDigest(char[] pwdArray)
                              throws NoSuchAlgorithmException,
                                     UnsupportedEncodingException
    {
        if (debug != null) {
            debug.entry(16384L, debugSource,strings[30]);
        }

        MessageDigest md = null;
        try {
            // The digest is looked up first from the provider named by strings[13], then from the
            // one named by strings[16], and finally from whichever provider supplies the
            // algorithm.
            md = MessageDigest.getInstance(strings[32], strings[13]);
        } catch (NoSuchProviderException nspe) {
            try {
                md = MessageDigest.getInstance(strings[32],strings[16]);
            } catch (NoSuchProviderException nspe2) {
                md = MessageDigest.getInstance(strings[32]);
            }
        }

        // Turn the passwords into bytes.
        byte[] pwdBytes = new byte[pwdArray.length * 2];
        // Each char becomes two bytes, high byte first; for example 'A' (0x0041) yields 0x00 then
        // 0x41.
        for (int i=0, j=0; i<pwdArray.length; i++) {
            pwdBytes[j++] = (byte)(pwdArray[i] >> 8);
            pwdBytes[j++] = (byte)(pwdArray[i]);
        }
        // After the password bytes, a fixed string encoded in the charset named by strings[33] is
        // added to the digest.
        md.update(pwdBytes);

        // Clear out the temporary byte array.
        for (int i=0; i<pwdBytes.length; i++) {
            // Only this temporary byte copy is zeroed; the caller's char array is left as it is.
            pwdBytes[i] = 0;
        }

        // Throw in a fixed string.
        md.update(strings[31].getBytes(strings[33]));

        if (debug != null) {
            debug.exit(16384L, debugSource,strings[30], md);
        }
        // The digest is returned still open, so the stream wrapped around it keeps adding data
        // until digest() is called.
        return md;
    }

    /**
     * Convert array of encoded certificates to certificates.
     */
    private Certificate[] toCertificates(byte[][] certEncodings)
        throws CertificateException
    {
        Certificate[] certChain = null;

        if (debug != null) {
            debug.entry(16384L, debugSource,strings[17], certEncodings);
        }

        // A null input gives a null chain; otherwise each encoding is parsed in order, and the
        // chain may contain null certificates.
        if (certEncodings != null) {
            certChain = new Certificate[certEncodings.length];

            for (int i=0; i<certEncodings.length; i++) {
                certChain[i] = parseCertificate(certEncodings[i]);
            }

            if (debug != null) {
                debug.exit(16384L, debugSource,strings[17], certEncodings);
            }
        }

        return certChain;
    }

    /**
     * Convert certificate chain of certificates to encoded certificates.
     */
    private byte[][] encodeCertChain(Certificate certChain[])
        throws CertificateException
    {
        byte[][] ret;

        if (debug != null) {
            debug.entry(16384L, debugSource,strings[18], certChain);
        }

        // The output keeps the chain's order, with one DER encoding per certificate.
        ret = new byte[certChain.length][];

        try {
            for (int i=0; i<certChain.length; i++) {
                ret[i] = certChain[i].getEncoded();
            }

            if (debug != null) {
                debug.exit(16384L, debugSource, strings[18], certChain);
            }

        } catch (Exception ex) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[18], ex.getMessage());
            }

            // Any failure while encoding is reported as CertificateException with the original
            // message only.
            throw new CertificateException(ex.getMessage());
        }

        return ret;
    }

    /**
     * Parse a certificate.
     */
    private Certificate parseCertificate(byte[] encoding)
        throws CertificateException
    {
        Certificate cert = null;

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[14], encoding);
        }

        if (encoding != null) {
            // If no suitable provider is available, the certificate stays null.
            try {
                CertificateFactory cf = null;
                try {
                    // The factory is looked up first from the provider named by strings[13], then
                    // from the one named by strings[16]. If neither exists, the outer catch leaves
                    // cert null instead of throwing.
                    cf = CertificateFactory.getInstance(strings[12], strings[13]);
                } catch (NoSuchProviderException nspe) {
                    cf = CertificateFactory.getInstance(strings[12], strings[16]);
                }

                // The whole encoding is parsed as one certificate; a parse error propagates as
                // CertificateException.
                cert = cf.generateCertificate(new ByteArrayInputStream(encoding));

            } catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.text(16384L, debugSource,strings[14],strings[15]);
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[14], encoding);
        }

        return cert;
    }

    /*
     * Prepares a masked string constant; a single character gets an extra mask.
     */
    private static char[] prepareChars(String s) {
        char[] c = s.toCharArray();
        // Empty arrays and arrays of two or more chars are returned unchanged; only a single char
        // is XORed with 7 before unscrambleString applies its own mask.
        if(c.length < 2) {
            if(c.length == 0) {
                return c;
            }
            c[0] ^= 7;
        }
        return c;
    }

    /*
     * Removes the rotating mask from a string constant.
     */
    private static String unscrambleString(char[] c) {
        // Each char is XORed in place with a key chosen by its position modulo 5: 44, 25, 69, 49,
        // then 7 for the fifth position. For example, index 6 gives 6 % 5 = 1 and uses 25.
        int v = c.length;
        for(int i = 0; i < v; i++) {
            char xor;
            switch(i % 5) {
            case 1:
                xor = 25;
                break;

            case 2:
                xor = 69;
                break;

            case 3:
                xor = 49;
                break;

            case 0:
                xor = 44;
                break;

            default:
                xor = 7;
                break;
            }
            c[i] ^= xor;
        }

        // The decoded text is interned, so each constant exists as a single shared String
        // instance.
        return new String(c).intern();
    }
}
