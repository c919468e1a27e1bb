/*
 * Gives CipherSpi subclasses key wrapping and unwrapping built on their own engineDoFinal:
 * wrapping encrypts a key's encoded bytes, and unwrapping decrypts bytes and rebuilds a key of the
 * requested type. Secret keys become a SecretKeySpec over the raw bytes, while public and private
 * keys are parsed from X.509 and PKCS#8 encodings by a KeyFactory whose provider depends on which
 * names are registered, with the default provider search as fallback. The labels table, log class
 * name and Debug instance are filled once by the static initializer and shared by every method for
 * tracing. Both engine methods run through engineDoFinal, so the mode the subclass was initialized
 * in decides what they produce.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi
extends CipherSpi {
    /**
     * Trace method names, provider names and message pieces, read by position: 8 and 0 for the two
     * engine methods, 9, 4 and 10 for the three converters, 1, 2 and 5 as provider names, and 3, 6
     * and 7 as message text.
     */
    private static String[] labels;
    private static String logClass;
    private static Debug debug;

    /**
     * Encrypts the key's whole encoding in a single engineDoFinal call; an
     * IllegalBlockSizeException from that call is not caught and reaches the caller.
     */
    @Override
    protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, logClass, labels[8], (Object)key);
        }
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding, null or zero-length, is rejected with labels[7] as the
            // message before the cipher is used.
            if (encodedKey == null || encodedKey.length == 0) {
                if (debug != null) {
                    debug.text(16384L, logClass, labels[8], labels[7]);
                }
                throw new InvalidKeyException(labels[7]);
            }
            wrappedKey = this.engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[8], (Throwable)badPaddingException);
            }
        }
        if (debug != null) {
            debug.exit(16384L, logClass, labels[8], (Object)wrappedKey);
        }
        return wrappedKey;
    }

    /**
     * Decrypts the whole wrapped array, then dispatches on wrappedKeyType to rebuild the key;
     * padding and block-size failures both become an InvalidKeyException with no message or cause,
     * after the original is traced.
     */
    @Override
    protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if (debug != null) {
            Object[] objectArray = new Object[]{wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
            debug.entry(16384L, logClass, labels[0], objectArray);
        }
        Key key = null;
        byte[] encodedKey = null;
        try {
            // wrappedKey is read from offset 0 for its full length, so it must be non-null.
            encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[0], (Throwable)badPaddingException);
            }
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            if (debug != null) {
                debug.exception(16384L, logClass, labels[0], (Throwable)illegalBlockSizeException);
            }
            throw new InvalidKeyException();
        }
        // Cipher.SECRET_KEY, PRIVATE_KEY and PUBLIC_KEY each select one converter; a type value
        // outside these three matches no case and key stays null.
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY: {
                key = this.toSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                key = this.toPrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PUBLIC_KEY: {
                key = this.toPublicKey(encodedKey, wrappedKeyAlgorithm);
            }
        }
        if (debug != null) {
            debug.exit(16384L, logClass, labels[0], (Object)key);
        }
        return key;
    }

    /**
     * Parses X.509 bytes with a KeyFactory for the given algorithm, taken from the provider named
     * by labels[5] when that name is registered and from labels[2] otherwise. When the chosen
     * provider lacks the algorithm, the default provider search is tried on the same bytes, and
     * only if that also lacks it is a NoSuchAlgorithmException built from labels[6], the algorithm
     * and labels[3] thrown.
     */
    private final PublicKey toPublicKey(byte[] encodedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        if (debug != null) {
            Object[] objectArray = new Object[]{encodedKey, algorithm};
            debug.entry(8192L, logClass, labels[9], objectArray);
        }
        PublicKey publicKey = null;
        try {
            // Security.getProvider returns null for an unregistered name, which selects the
            // labels[2] branch.
            KeyFactory keyFactory = Security.getProvider(labels[5]) == null ? KeyFactory.getInstance(algorithm, labels[2]) : KeyFactory.getInstance(algorithm, labels[5]);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[9], (Throwable)noSuchAlgorithmException);
            }
            try {
                // KeyFactory.getInstance without a provider name takes the first registered
                // provider, in preference order, that supports the algorithm.
                publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException2) {
                if (debug != null) {
                    debug.exception(8192L, logClass, labels[9], (Throwable)noSuchAlgorithmException2);
                }
                throw new NoSuchAlgorithmException(labels[6] + algorithm + labels[3]);
            }
            catch (InvalidKeySpecException invalidKeySpecException) {
                if (debug != null) {
                    debug.exception(8192L, logClass, labels[9], (Throwable)invalidKeySpecException);
                }
                throw new InvalidKeyException(invalidKeySpecException);
            }
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[9], (Throwable)invalidKeySpecException);
            }
            throw new InvalidKeyException(invalidKeySpecException);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[9], (Throwable)noSuchProviderException);
            }
            throw new NoSuchAlgorithmException(noSuchProviderException);
        }
        if (debug != null) {
            debug.exit(8192L, logClass, labels[9], (Object)publicKey);
        }
        return publicKey;
    }

    /**
     * Same flow as toPublicKey for PKCS#8 bytes and generatePrivate, except that registration of
     * labels[1] decides the branch, while the registered branch asks for labels[5] and the other
     * for labels[2].
     */
    private final PrivateKey toPrivateKey(byte[] encodedKey, String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        if (debug != null) {
            Object[] objectArray = new Object[]{encodedKey, algorithm};
            debug.entry(8192L, logClass, labels[4], objectArray);
        }
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = Security.getProvider(labels[1]) == null ? KeyFactory.getInstance(algorithm, labels[2]) : KeyFactory.getInstance(algorithm, labels[5]);
            privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[4], (Throwable)noSuchAlgorithmException);
            }
            try {
                privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException2) {
                if (debug != null) {
                    debug.exception(8192L, logClass, labels[4], (Throwable)noSuchAlgorithmException2);
                }
                // The original exceptions are only traced; the message is labels[6] + algorithm +
                // labels[3] and carries no cause.
                throw new NoSuchAlgorithmException(labels[6] + algorithm + labels[3]);
            }
            catch (InvalidKeySpecException invalidKeySpecException) {
                if (debug != null) {
                    debug.exception(8192L, logClass, labels[4], (Throwable)invalidKeySpecException);
                }
                throw new InvalidKeyException(invalidKeySpecException);
            }
        }
        catch (InvalidKeySpecException invalidKeySpecException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[4], (Throwable)invalidKeySpecException);
            }
            throw new InvalidKeyException(invalidKeySpecException);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(8192L, logClass, labels[4], (Throwable)noSuchProviderException);
            }
            throw new NoSuchAlgorithmException(noSuchProviderException);
        }
        if (debug != null) {
            debug.exit(8192L, logClass, labels[4], (Object)privateKey);
        }
        return privateKey;
    }

    /**
     * Secret keys need no parsing: the decrypted bytes and the requested algorithm name go
     * straight into a SecretKeySpec, whose constructor throws IllegalArgumentException for a null
     * or empty array.
     */
    private final SecretKey toSecretKey(byte[] encodedKey, String algorithm) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(encodedKey, algorithm);
        if (debug != null) {
            Object[] objectArray = new Object[]{encodedKey, algorithm};
            debug.entry(8192L, logClass, labels[10], objectArray);
            debug.exit(8192L, logClass, labels[10], (Object)secretKeySpec);
        }
        return secretKeySpec;
    }

    // Single-character constants get an extra mask on their only character.
    private static char[] xorChars(String stringVal) {
        char[] xval = stringVal.toCharArray();
        int slen;
        // The body runs once and changes only one-character constants, whose net mask becomes 0x2f
        // ^ 66 = 47 ^ 66 = 109.
        do {
            slen = xval.length;
            if (slen != 1) {
                return xval;
            }
        } while (slen == 0);
        xval[0] ^= 0x2f;
        return xval;
    }

    // Unmasks a string constant XOR-encoded with a repeating five-value key.
    private static String unxorString(char[] xval) {
        int slen = xval.length;
        int n = 0;
        while (n < slen) {
            // For index 13, 13 % 5 = 3 selects 38; other positions follow the same five-step
            // cycle.
            int key = switch (n % 5) {
                case 0 -> 66;
                case 1 -> 31;
                case 2 -> 25;
                case 3 -> 38;
                default -> 47;
            };
            xval[n] = (char)(xval[n] ^ key);
            ++n;
        }
        return new String(xval).intern();
    }

    static {
        // The eleven entries back indices 0 to 10, and class initialization fills them before any
        // method can read them.
        labels = new String[]{unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")), unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")), unxorString(xorChars("")),
                unxorString(xorChars("")), unxorString(xorChars(""))};
        debug = Debug.getInstance(CipherWithWrappingSpi.unxorString(CipherWithWrappingSpi.xorChars("")));
        logClass = CipherWithWrappingSpi.unxorString(CipherWithWrappingSpi.xorChars(""));
    }
}
