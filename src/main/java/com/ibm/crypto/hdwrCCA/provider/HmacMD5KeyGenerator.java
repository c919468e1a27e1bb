/*
 * Produces random secret keys on the JCE KeyGeneratorSpi contract for use with the keyed-hash
 * classes of this provider. The init methods set only two fields: the SecureRandom source, and the
 * key length in bytes, which is 64 unless set. engineGenerateKey reads both, creates a random
 * source the first time none has been given, and wraps fresh random bytes in a SecretKeySpec.
 * Names used for tracing, messages and algorithms come from a static table decoded at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD5KeyGenerator extends KeyGeneratorSpi {
    // Must be initialized before the encoded strings below are decoded
    private static int decodeKeys[] = {120 , 118 , 11 , 42 , 40 };
    private static String[] strings = {(decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars("")))};
    private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    private static String debugSource = decodeString(decodeChars(""));
    /**
     * Stays null until an init method sets it or engineGenerateKey first needs it; once created it
     * is reused for later keys.
     */
    private SecureRandom random = null;
    /**
     * Length of generated keys in bytes, not bits; only the keysize variant of engineInit changes
     * it.
     */
    private int keyLength = 64;

    public HmacMD5KeyGenerator() {
         if (debug != null) {
	    debug.entry(16384L, debugSource, strings[1]);
	}
	 // Construction fails if this call throws; the generator holds no other state to set up.
	 IBMJCECCA.verifyProvider();
         if (debug != null) {
	    debug.exit(16384L, debugSource, strings[1]);
	}        
         return;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], random);
        }
        // A null argument is stored as it is, which makes engineGenerateKey create its own source
        // later.
        this.random = random;
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
        return;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], params, random);
            debug.text(16384L, debugSource, strings[0], strings[2]);
        }
        // Parameter specs are never accepted, whatever their type, so this variant always throws.
        throw new InvalidAlgorithmParameterException(strings[2]);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], new Integer(keysize), random);
        }
        // Converts bits to bytes, rounding up: 128 gives 16 bytes and 100 gives 13. A keysize of 0
        // gives an empty key, which SecretKeySpec rejects when a key is generated.
        keyLength = (keysize + 7) / 8;
        // Reuses the single-argument init so the random source is stored in one place.
        engineInit(random);
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
        return;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[4]);
        }

        // The source is created lazily with the algorithm named in strings[3]; if that is
        // unavailable, the platform default SecureRandom is used instead.
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[3]);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(16384L, debugSource, strings[4], e);
                }
                random = new SecureRandom();
            }
        }


        // A new array for each call, so keys that were returned earlier never share bytes.
        byte[] key = new byte[keyLength];

        random.nextBytes(key);

        // The key is labelled with the algorithm name held in strings[5].
        SecretKey secretKey = new SecretKeySpec(key, (strings[5]));

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[4], secretKey);
        }
        return secretKey;
    }

        // XOR-decodes every character with a rotating five-value key
        private static String decodeString( char myChars[] ) {
                int inx = 0;
                int bound = myChars.length;
                for( ;;) {
                        if (bound <= inx) break;
                        // Each char is XORed with decodeKeys at index modulo 5, reusing the key
                        // values from the sixth char onward.
                        myChars[inx] = (char) (myChars[inx] ^ decodeKeys [inx % 5]);
                        inx++;
                }
                return new String( myChars ).intern();
        }

        // Single-character strings get an extra XOR on their only character
        private static char[] decodeChars( String s ) {
                char []myChars = s.toCharArray();
                // Single-char inputs also get XORed with 0x28 before the rotating key is applied.
                if (myChars.length == 1)
                        myChars[0] = (char) (myChars[0] ^ 0x28);
                return myChars;
        }
}
