/*
 * Reuses DesCipher's block engine for triple DES by storing a 24-byte key, from which initSubKeys
 * builds 96 subkey words, so each block gets three DES passes. Only key checking is overridden;
 * encrypt, decrypt and subkey setup are inherited, so the same order applies: init, then
 * initSubKeys, then one block per call. Its own debug handle and message table are needed because
 * the parent's fields are private.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class TripleDesCipher extends DesCipher
implements DESConstants
{
    private static Debug debug;
    private static String debugSource;
    private static String[] messages = {decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

    static {
        debug = Debug.getInstance(decode(prepare("")));
        debugSource = decode(prepare(""));
    }

    /**
     * Only traces construction; no key or subkeys exist until init and initSubKeys run.
     */
    TripleDesCipher() {
        if (debug != null) {
            debug.entry(16384L, debugSource, messages[1]);
            debug.exit(16384L, debugSource, messages[1]);
        }
    }

    @Override
    void init(Key key)
    throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, debugSource, messages[0], key);

        if (key == null) {
            throw new InvalidKeyException(messages[9]);
        }

        // Two algorithm names are accepted here, while DesCipher.init accepts one.
        if (!key.getAlgorithm().equalsIgnoreCase(messages[5]) &&
                !key.getAlgorithm().equalsIgnoreCase(messages[2])) {
            if (debug != null) debug.text(16384L, debugSource, messages[0], messages[6]);
            throw new InvalidKeyException(messages[6]);
        }

        if (!key.getFormat().equalsIgnoreCase(messages[3])) {
            if (debug != null) debug.text(16384L, debugSource, messages[0], messages[7]);
            throw new InvalidKeyException(messages[7]);
        }

        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            if (debug != null) debug.text(16384L, debugSource, messages[0], messages[4]);
            throw new InvalidKeyException(messages[4]);
        }

        // Exactly 24 bytes is required: computeSubKeys then builds 96 words, and cryptBlocks makes
        // three passes of 32.
        if (encoded.length != 24) {
            if (debug != null) debug.text(16384L, debugSource, messages[0], messages[8]);
            throw new InvalidKeyException(messages[8]);
        }
        // Stores the array returned by getEncoded directly; DesCipher.init instead copies into a
        // new array.
        this.key = encoded;
        if (debug != null) debug.exit(16384L, debugSource, messages[0]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, debugSource, messages[0], key, params);
        // As in the parent, the parameter spec is ignored and only the key is checked.
        init(key);
        if (debug != null) debug.exit(16384L, debugSource, messages[0]);
    }

    // First step of restoring the obfuscated constant strings
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Same rule as DesCipher's prepare, but with this class's own constant.
        chars[0] ^= 0x37;
        return chars;
    }

    // Second step of restoring the obfuscated constant strings
    private static String decode(char[] chars) {
        // Same repeating-XOR scheme as DesCipher's decode, with this class's own five-entry key.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 95;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
