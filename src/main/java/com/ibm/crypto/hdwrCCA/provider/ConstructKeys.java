/*
 * Static helpers that turn raw encoded key bytes into key objects: a SecretKeySpec for secret
 * keys, and a KeyFactory parse of X.509 or PKCS#8 bytes for public and private keys. Both parsing
 * helpers take the provider named by labels[4] when it is registered and the one named by
 * labels[2] otherwise, fall back to the default provider search when that provider lacks the
 * algorithm, and map parse and provider failures to InvalidKeyException or
 * NoSuchAlgorithmException. The log names and Debug instance are set once by the static
 * initializer and shared by all three helpers.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {
    /**
     * Indices 0, 1 and 6 name the traced helpers, 2 and 4 are provider names, and 5 and 3 go
     * before and after the algorithm in the unsupported-algorithm message.
     */
    private static String[] labels;
    private static String logClass;
    private static Debug debug;

    /**
     * The bytes are not checked here; a null or empty array makes the SecretKeySpec constructor
     * throw IllegalArgumentException, which reaches the caller unchanged.
     */
    static final SecretKey toSecretKey(byte[] encodedKey, String algorithm) {
        if (debug != null) {
            debug.entry(16384L, logClass, labels[0], (Object)encodedKey, (Object)algorithm);
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(encodedKey, algorithm);
        if (debug != null) {
            debug.exit(16384L, logClass, labels[0], (Object)secretKeySpec);
        }
        return secretKeySpec;
    }

    /**
     * Tries one named provider first and then the default search; when the chosen provider lacks
     * the algorithm but another registered provider has it, the first getInstance throws
     * NoSuchAlgorithmException, the fallback succeeds, and its key is returned.
     */
    static final PublicKey toPublicKey(byte[] encodedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, logClass, labels[1], (Object)encodedKey, (Object)algorithm);
        }
        PublicKey publicKey = null;
        try {
            // The registration test and the registered branch both use labels[4], so
            // NoSuchProviderException can arise here only when labels[2] is also not registered.
            KeyFactory keyFactory = Security.getProvider(labels[4]) == null ? KeyFactory.getInstance(algorithm, labels[2]) : KeyFactory.getInstance(algorithm, labels[4]);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[1], (Throwable)noSuchAlgorithmException);
            }
            try {
                publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException2) {
                if (debug != null) {
                    debug.exception(16384L, logClass, labels[1], (Throwable)noSuchAlgorithmException2);
                }
                // The original exceptions are only traced; the message is labels[5] + algorithm +
                // labels[3] and carries no cause.
                throw new NoSuchAlgorithmException(labels[5] + algorithm + labels[3]);
            }
            catch (InvalidKeySpecException invalidKeySpecException) {
                if (debug != null) {
                    debug.exception(16384L, logClass, labels[1], (Throwable)invalidKeySpecException);
                }
                throw new InvalidKeyException(invalidKeySpecException);
            }
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[1], (Throwable)invalidKeySpecException);
            }
            throw new InvalidKeyException(invalidKeySpecException);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[1], (Throwable)noSuchProviderException);
            }
            // The cause is kept, but a missing provider does not lead to the default-search
            // fallback.
            throw new NoSuchAlgorithmException(noSuchProviderException);
        }
        if (debug != null) {
            debug.exit(16384L, logClass, labels[1], (Object)publicKey);
        }
        return publicKey;
    }

    /**
     * Same provider choice, fallback and exception mapping as toPublicKey, but the bytes are read
     * as a PKCS#8 private-key encoding and passed to generatePrivate.
     */
    static final PrivateKey toPrivateKey(byte[] encodedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, logClass, labels[6], (Object)encodedKey, (Object)algorithm);
        }
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = Security.getProvider(labels[4]) == null ? KeyFactory.getInstance(algorithm, labels[2]) : KeyFactory.getInstance(algorithm, labels[4]);
            privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[6], (Throwable)noSuchAlgorithmException);
            }
            try {
                // This fallback runs only when the named provider lacked the algorithm, not when
                // the encoding was malformed.
                privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException2) {
                if (debug != null) {
                    debug.exception(16384L, logClass, labels[6], (Throwable)noSuchAlgorithmException2);
                }
                throw new NoSuchAlgorithmException(labels[5] + algorithm + labels[3]);
            }
            catch (InvalidKeySpecException invalidKeySpecException) {
                if (debug != null) {
                    debug.exception(16384L, logClass, labels[6], (Throwable)invalidKeySpecException);
                }
                throw new InvalidKeyException(invalidKeySpecException);
            }
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[6], (Throwable)invalidKeySpecException);
            }
            throw new InvalidKeyException(invalidKeySpecException);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[6], (Throwable)noSuchProviderException);
            }
            throw new NoSuchAlgorithmException(noSuchProviderException);
        }
        if (debug != null) {
            debug.exit(16384L, logClass, labels[6], (Object)privateKey);
        }
        return privateKey;
    }

    // Single-character constants get an extra mask on their only character.
    private static char[] xorChars(String stringVal) {
        char[] xval = stringVal.toCharArray();
        int slen;
        // The body runs once and changes only one-character constants, whose net mask becomes 0x6c
        // ^ 71 = 108 ^ 71 = 43.
        do {
            slen = xval.length;
            if (slen != 1) {
                return xval;
            }
        } while (slen == 0);
        xval[0] ^= 0x6c;
        return xval;
    }

    // Unmasks a string constant XOR-encoded with a repeating five-value key.
    private static String unxorString(char[] xval) {
        int slen = xval.length;
        int n = 0;
        while (n < slen) {
            // For index 9, 9 % 5 = 4 falls to the default case and selects 108.
            int key = switch (n % 5) {
                case 0 -> 71;
                case 1 -> 66;
                case 2 -> 74;
                case 3 -> 43;
                default -> 108;
            };
            xval[n] = (char)(xval[n] ^ key);
            ++n;
        }
        return new String(xval).intern();
    }

    static {
        // The seven entries back indices 0 to 6, and class initialization fills them before any
        // helper can read them.
        labels = new String[]{unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")), unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")),
                unxorString(xorChars(""))};
        debug = Debug.getInstance(ConstructKeys.unxorString(ConstructKeys.xorChars("")));
        logClass = ConstructKeys.unxorString(ConstructKeys.xorChars(""));
    }
}
