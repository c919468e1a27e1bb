/*
 * Wraps a caller-supplied CipherSpi and Provider in a Cipher object through the protected Cipher
 * constructor, so package code can build a cipher straight from an engine instance. The static
 * initializer unmasks the log names and obtains the Debug instance once, at class load, and the
 * constructor traces its arguments only when that instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

final class CipherForKeyProtector
extends Cipher {
    private static String logMethod;
    private static String logClass;
    private static Debug debug;

    // Unmasks a string constant XOR-encoded with a repeating five-value key.
    private static String unxorString(char[] xval) {
        int slen = xval.length;
        int n = 0;
        while (n < slen) {
            // The key repeats every five positions; for index 7, 7 % 5 = 2 selects 60.
            int key = switch (n % 5) {
                case 0 -> 62;
                case 1 -> 97;
                case 2 -> 60;
                case 3 -> 20;
                default -> 5;
            };
            // The array is changed in place, and the result is interned so equal constants share
            // one String.
            xval[n] = (char)(xval[n] ^ key);
            ++n;
        }
        return new String(xval).intern();
    }

    // Single-character constants get an extra mask on their only character.
    private static char[] xorChars(String stringVal) {
        char[] xval = stringVal.toCharArray();
        int slen;
        // The body runs once: any length other than one, zero included, is returned untouched, so
        // only a one-character constant is masked twice, giving a net 5 ^ 62 = 59.
        do {
            slen = xval.length;
            if (slen != 1) {
                return xval;
            }
        } while (slen == 0);
        xval[0] ^= 5;
        return xval;
    }

    protected CipherForKeyProtector(CipherSpi cipherSpi, Provider provider, String transformation) {
        super(cipherSpi, provider, transformation);
        if (debug != null) {
            Object[] objectArray = new Object[]{cipherSpi, provider, transformation};
            debug.entry(16384L, logClass, logMethod, objectArray);
            debug.exit(16384L, logClass, logMethod);
        }
    }

    static {
        logMethod = CipherForKeyProtector.unxorString(CipherForKeyProtector.xorChars(""));
        debug = Debug.getInstance(CipherForKeyProtector.unxorString(CipherForKeyProtector.xorChars("")));
        logClass = CipherForKeyProtector.unxorString(CipherForKeyProtector.xorChars(""));
    }
}
