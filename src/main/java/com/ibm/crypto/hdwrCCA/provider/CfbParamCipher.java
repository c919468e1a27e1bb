/*
 * Runs a wrapped block cipher in a one-block feedback mode and also accepts RC2 and RC5 parameter
 * specs, forwarding them whole to the inner cipher. setCipher fixes blockSize and allocates the
 * register. An init method then loads an IV into the register and keys the inner cipher, either
 * with the key alone or with the key and the RC spec. After that, encrypt and decrypt chain blocks
 * through the register, which persists across calls, and reset restores it from the stored IV.
 * Every block's register update is plaintext xor ciphertext, so both directions stay in step.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Not usable until setCipher succeeds; blockSize is -1 and register is null before that.
 */
class CfbParamCipher extends SymmetricCipher implements FeedbackCipher {

    // parent cipher object
    private SymmetricCipher cipher;

    // current content of the feedback register
    private byte[] register;

    // block size of parent cipher
    private int blockSize = -1;

    // initial iv, copied into the register on init and reset
    private byte[] iv = null;

    /**
     * Mode name returned by getFeedback, decoded once at class load and shared by all instances.
     */
    private static final String feedbackName;


    // initialize feedback name field
    static {
        feedbackName =
            CfbParamCipher.decodeString(
                CfbParamCipher.toXorChars(""));
    }

    /*
    * return this feedback mode name
    */

    public String getFeedback() {
        // Tracing happens only when the static debug instance is non-null; otherwise the method
        // just returns the shared name.
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[7]);
            debug.exit(
                16384L,
                debugClass,
                strings[7],
                CfbParamCipher.feedbackName);
        }
        return CfbParamCipher.feedbackName;
    }


    /*
     * set the cipher reference
     */

    void setCipher(SymmetricCipher cipherIn) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[9],
                cipherIn);
        }
        // blockSize is assigned inside the test, so a cipher reporting zero or a negative size
        // still writes that size into blockSize before the exception, while cipher and register
        // stay as they were; a null cipherIn skips getBlockSize entirely.
        if (cipherIn == null || (blockSize = cipherIn.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(
                    16384L,
                    debugClass,
                    strings[9],
                    strings[8]);
            }
            throw new NoSuchAlgorithmException(strings[8]);
        }
        cipher = cipherIn;
        // One block of register, indexed 0 to blockSize - 1 by every copy and xor loop below.
        register = new byte[blockSize];
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[9]);
        }
    }

    /*
     * return the cipher block size
     */

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[10]);
            debug.exit(
                16384L,
                debugClass,
                strings[10],
                blockSize);
        }
        // Returns -1 until setCipher has succeeded.
        return blockSize;
    }
    /*
     * return the current IV, part of the SymmetricCipher api
     */
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[3]);
            debug
                .exit(16384L, debugClass, strings[3], iv);
        }
        // Returns the iv field itself, null until an init method assigns it; it is the same array
        // reset later copies from.
        return iv;
    }

    /*
     * do specific functions to initialize the cipher.
     */

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[1],
                key);
        }
        // init the basic cipher
        cipher.init(key);

        // now generate the iv
        SecureRandom rand = null;
        try {
            // Uses the random algorithm named by strings[0] when available; otherwise the
            // exception is traced and the default SecureRandom is used, so this path does not fail
            // for lack of that algorithm.
            rand = SecureRandom.getInstance(strings[0]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(
                    16384L,
                    debugClass,
                    strings[1],
                    e);
            }
            rand = new SecureRandom();
        }
        // A new random one-block IV per call, also loaded into the register so the first block
        // chains with it.
        iv = new byte[blockSize];
        rand.nextBytes(iv);
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[1]);
        }
    }

    /*
     * do specific functions to initialize the cipher by using params in
     * AlgorithmParameterSpec obj. This may throw
     * InvalidAlgorithmParameterException.
     */

    @Override
    void init(Key key, AlgorithmParameterSpec ivParam)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[1],
                key,
                ivParam);
        }

        // An IvParameterSpec must carry exactly blockSize bytes, and the inner cipher then
        // receives only the key. Unlike the RC branches, this path never passes a spec to the
        // inner cipher.
        if (ivParam != null && ivParam instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) ivParam).getIV();
            // The length check comes before keying, so a rejected IV throws strings[5] while the
            // inner cipher keeps its previous key; the iv field, however, already holds the
            // rejected value.
            if (iv != null && iv.length == blockSize) {
                System.arraycopy(iv, 0, register, 0, blockSize);
                // init the basic cipher
                cipher.init(key);
            } else {
                if (debug != null) {
                    debug.text(
                        16384L,
                        debugClass,
                        strings[1],
                        strings[5]);
                }
                throw new java.security.InvalidAlgorithmParameterException(
                    strings[5]);
            }
        } else if (ivParam != null && ivParam instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec) ivParam).getIV();
            // The RC5 IV is checked against 8 rather than against blockSize. blockSize bytes are
            // then copied into the register, and the whole spec goes to the inner cipher's init so
            // it receives the spec's other parameters.
            if (iv != null && iv.length == 8) {
                System.arraycopy(iv, 0, register, 0, blockSize);
                // init the basic cipher
                cipher.init(key, ivParam);
            } else {
                if (debug != null) {
                    debug.text(
                        16384L,
                        debugClass,
                        strings[1],
                        strings[4]);
                }
                throw new java.security.InvalidAlgorithmParameterException(
                    strings[4]);
            }
        } else if (ivParam != null && ivParam instanceof RC2ParameterSpec) {
            // Handled like RC5: an 8-byte IV is required, the message on failure is the same
            // strings[4], and the spec is forwarded unchanged to the inner cipher.
            iv = ((RC2ParameterSpec) ivParam).getIV();
            if (iv != null && iv.length == 8) {
                System.arraycopy(iv, 0, register, 0, blockSize);
                // init the basic cipher
                cipher.init(key, ivParam);
            } else {
                if (debug != null) {
                    debug.text(
                        16384L,
                        debugClass,
                        strings[1],
                        strings[4]);
                }
                throw new java.security.InvalidAlgorithmParameterException(
                    strings[4]);
            }
        } else {
            // Null or any other spec type is rejected with strings[6] before the inner cipher or
            // the register is touched.
            if (debug != null) {
                debug.text(
                    16384L,
                    debugClass,
                    strings[1],
                    strings[6]);
            }
            throw new java.security.InvalidAlgorithmParameterException(
                strings[6]);
        }

        // Reached only after one of the three accepted branches has loaded the register and keyed
        // the inner cipher.
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[1]);
        }
    }

    /*
     * restore the register from the iv
     */
    public void reset() {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[11]);
        }
        // Requires a prior init, because only init assigns iv; the key stays, and the next block
        // starts a fresh chain from the IV.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[11]);
        }
    }

    /*
     * Feedback kernel (encrypt): the register is xored with the input block,
     * encrypted into the output, then set to input xor output.
     */
    @Override
    public void encrypt(
        byte[] in,
        int inOffset,
        int length,
        byte[] out,
        int outOffset)
        throws IllegalBlockSizeException {
        // inEnd is exclusive; for inOffset 8 and length 16 on an 8-byte block, the loop runs
        // twice, with inPos 8 and 16.
        int inPos = inOffset, inEnd = inPos + length;
        if (debug != null) {
            Object[] params =
                {
                    in,
                    new Integer(inOffset),
                    new Integer(length),
                    out,
                    new Integer(outOffset)};
            debug.entry(
                16384L,
                debugClass,
                strings[12],
                params);
        }
        int i;
        // Each pass takes a full block, so length is expected to be a whole number of blocks; the
        // input and output offsets advance together.
        while (inPos < inEnd) {
            // do encrypt
            for (i = 0; i < blockSize; i++)
                register[i] ^= in[i + inPos];
            // What gets encrypted is the register after the xor with plaintext; the ciphertext
            // goes straight to out and is read back on the next line.
            cipher.encrypt(register, 0, blockSize, out, outOffset);
            // Sets the register to plaintext xor ciphertext, the value decrypt rebuilds for the
            // same block.
            for (i = 0; i < blockSize; i++)
                register[i] = (byte) (in[i + inPos] ^ out[i + outOffset]);
            inPos += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[12]);
        }
    }
    /*
     * Feedback kernel (decrypt): the input block is decrypted and xored with
     * the register, then the register is set to output xor input.
     */
    @Override
    public void decrypt(
        byte[] in,
        int inOffset,
        int length,
        byte[] out,
        int outOffset)
        throws IllegalBlockSizeException {
        int inPos = inOffset, inEnd = inPos + length;
        if (debug != null) {
            Object[] params =
                {
                    in,
                    new Integer(inOffset),
                    new Integer(length),
                    out,
                    new Integer(outOffset)};
            debug.entry(
                16384L,
                debugClass,
                strings[2],
                params);
        }
        int i;
        // in-place decryption: keep the ciphertext for the register
        byte[] cipherText = in;
        // When out aliases in and starts at, or less than one block before, the input offset,
        // writing plaintext would destroy ciphertext that the register update still needs, so the
        // update uses a copy of the input. Equal offsets copy; an output lagging by 8 or more
        // bytes on an 8-byte block does not.
        if (in == out && inOffset >= outOffset && inOffset - outOffset < blockSize)
            cipherText = in.clone();
        // do decrypt
        while (inPos < inEnd) {
            // The inner decrypt yields the register-mixed plaintext, which the next loop unmixes.
            cipher.decrypt(in, inPos, blockSize, out, outOffset);
            for (i = 0; i < blockSize; i++)
                out[i + outOffset] ^= register[i];
            // The new register is plaintext xor ciphertext taken from cipherText, so in-place
            // output does not corrupt the chain.
            for (i = 0; i < blockSize; i++)
                register[i] = (byte) (out[i + outOffset] ^ cipherText[i + inPos]);
            inPos += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[2]);
        }
    }

    // ----------  Class constants and utility methods below ------------------

    // debugging
    private static Debug debug;
    private static String debugClass;
    private static String[] strings;
    static {
        // Debug handle looked up by a fixed name at class load; a null result turns off all
        // tracing.
        debug =
            Debug.getInstance(
                CfbParamCipher.decodeString(
                    CfbParamCipher.toXorChars("")));
        debugClass =
            CfbParamCipher.decodeString(
                CfbParamCipher.toXorChars(""));
        // Thirteen fixed texts used as trace labels, as exception messages (4, 5, 6, 8) and as the
        // SecureRandom algorithm name (0); the methods hard-wire the indices.
        strings = new String[13];

        strings[0] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[1] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[2] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[3] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[4] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[5] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[6] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[7] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[8] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[9] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[10] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[11] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
        strings[12] =
            CfbParamCipher
                .decodeString(CfbParamCipher.toXorChars(""));
    }



    /**
     * Returns the characters of in, xoring the single character with 44 only when the array has
     * exactly one element; the break ends the loop after one pass, and other lengths come back as
     * they were.
     */
    static private char[] toXorChars(String in) {
        char[] ret = in.toCharArray();
        int constant = 44;
        // a single character is xored with the key once more
        while (ret.length == 1) {
            if (ret.length != 0) {
                ret[0] ^= constant;
                break;
            }
        }
        return ret;
    }

    // xors every character with a key repeating every five positions
    private static String decodeString(char[] workspace) {
        // Character i is xored with the key picked by i % 5 from 116, 113, 64, 1 and 44; index 9
        // gives 9 % 5 = 4 and key 44. The switch covers every remainder, so the starting constant2
        // is never used. The result is interned, so equal texts share one instance.
        int i = 0, constant2 = 44;
        while (i < workspace.length) {
            switch (i % 5) {
                case 0 :
                    constant2 = 116;
                    break;
                case 1 :
                    constant2 = 113;
                    break;
                case 2 :
                    constant2 = 64;
                    break;
                case 3 :
                    constant2 = 1;
                    break;
                case 4 :
                    constant2 = 44;
                    break;
            }
            workspace[i] ^= (char) constant2;
            i++;
        }
        return new String(workspace).intern();
    }
}
