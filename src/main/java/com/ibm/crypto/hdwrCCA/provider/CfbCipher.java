/*
 * Wraps a block cipher given through setCipher and runs it in a feedback mode whose register holds
 * one block. Each encrypt or decrypt pass mixes the register with a block, calls the inner cipher
 * on that single block, and stores the block's plaintext xor ciphertext back in the register for
 * the next block. Calls must come in order: setCipher fixes blockSize and allocates the register,
 * an init method keys the inner cipher and loads the IV into the register, and only then can
 * encrypt, decrypt and reset run. The register persists between calls, so consecutive encrypt
 * calls continue one chain until reset or init reloads the IV.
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

/**
 * Not usable until setCipher succeeds, since blockSize stays -1 and register stays null until
 * then.
 */
class CfbCipher extends SymmetricCipher implements FeedbackCipher {

    // parent cipher object
    private SymmetricCipher cipher;

    // current content of the feedback register
    private byte[] register;

    // block size of parent cipher
    private int blockSize = -1;

    // initial iv, copied into the register on init and reset
    private byte[] iv = null;

    /**
     * Mode name returned by getFeedback, set once at class load and shared by all instances.
     */
    private static final String feedbackName;


    // initialize feedback name field
    static {
        feedbackName =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
    }

    /*
    * return this feedback mode name
    */

    public String getFeedback() {
        // Every method traces entry and exit only when the class-level debug instance is non-null,
        // so with tracing off the methods do only their own work.
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[6]);
            debug.exit(
                16384L,
                debugClass,
                strings[6],
                CfbCipher.feedbackName);
        }
        return CfbCipher.feedbackName;
    }


    /*
     * set the cipher reference
     */

    void setCipher(SymmetricCipher cipherIn) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[1],
                cipherIn);
        }
        // The assignment inside the condition stores blockSize before it is tested, so a cipher
        // reporting a non-positive size leaves that size in blockSize while cipher and register
        // keep their previous values; a null cipherIn short-circuits before getBlockSize and
        // leaves blockSize untouched.
        if (cipherIn == null || (blockSize = cipherIn.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(
                    16384L,
                    debugClass,
                    strings[1],
                    strings[0]);
            }
            throw new NoSuchAlgorithmException(strings[0]);
        }
        cipher = cipherIn;
        // The register is exactly one block long, e.g. 16 bytes for a 16-byte cipher; every later
        // arraycopy and xor loop indexes it from 0 to blockSize - 1.
        register = new byte[blockSize];
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[1]);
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
                strings[4]);
            debug.exit(
                16384L,
                debugClass,
                strings[4],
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
                strings[11]);
            debug
                .exit(16384L, debugClass, strings[11], iv);
        }
        // Returns the iv field itself, null before any init; it is the same array reset copies
        // into the register, so writing into the returned array changes what reset restores.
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
                strings[2],
                key);
        }
        // init the basic cipher
        cipher.init(key);

        // now generate the iv
        SecureRandom rand = null;
        // Asks for the random algorithm named by strings[3]; if the platform lacks it, the
        // exception is traced and the default SecureRandom is used, so IV generation does not fail
        // for that reason.
        try {
            rand = SecureRandom.getInstance(strings[3]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(
                    16384L,
                    debugClass,
                    strings[2],
                    e);
            }
            rand = new SecureRandom();
        }
        // A fresh random IV of one block on every call, copied into the register so the first
        // block chains with it; this relies on setCipher having set blockSize and allocated
        // register.
        iv = new byte[blockSize];
        rand.nextBytes(iv);
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[2]);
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
                strings[2],
                key,
                ivParam);
        }

        // init the basic cipher
        cipher.init(key);

        // Only an IvParameterSpec is accepted; null or any other spec type goes to the else
        // branch. The inner cipher is already keyed at this point, so a rejected parameter still
        // leaves it holding the new key while the register keeps its earlier contents.
        if (ivParam != null && ivParam instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) ivParam).getIV();

            // The IV must equal the block size exactly, e.g. 8 bytes for an 8-byte block. The iv
            // field has already been replaced by this point, so after a rejection getIV returns
            // the rejected array.
            if (iv == null || iv.length != blockSize) {
                if (debug != null) {
                    debug.text(
                        16384L,
                        debugClass,
                        strings[2],
                        strings[8]);
                }
                throw new java.security.InvalidAlgorithmParameterException(
                    strings[8]);
            }
            System.arraycopy(iv, 0, register, 0, blockSize);
            if (debug != null) {
                debug.exit(
                    16384L,
                    debugClass,
                    strings[2]);
            }
        } else {
            if (debug != null) {
                debug.text(
                    16384L,
                    debugClass,
                    strings[2],
                    strings[9]);
            }
            throw new java.security.InvalidAlgorithmParameterException(
                strings[9]);
        }
    }

    /*
     * restore the register from the iv
     */
    public void reset() {
        // Requires a prior init, since iv is assigned only there; restoring the register makes the
        // next encrypt or decrypt start a new chain from the IV under the same key.
        if (debug != null) {
            debug.entry(
                16384L,
                debugClass,
                strings[5]);
        }
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[5]);
        }
    }

    /*
     * Feedback kernel (encrypt): the register is xored with the input block,
     * encrypted into the output, then set to input xor output.
     */

    @Override
    void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
        throws IllegalBlockSizeException {
        // inEnd is exclusive. With inOffset 0 and length 24 on an 8-byte block, the loop runs
        // three times, with inPos 0, 8 and 16.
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
                strings[7],
                params);
        }
        int i;
        // Each pass consumes one full block, so length is expected to be a multiple of blockSize;
        // outOffset advances in step, so input block n lands at output block n.
        while (inPos < inEnd) {
            // do encrypt
            for (i = 0; i < blockSize; i++)
                register[i] ^= in[i + inPos];
            // The inner cipher encrypts the mixed register rather than the plaintext and writes
            // straight into out; the next loop reads that output back to build the new register.
            cipher.encrypt(register, 0, blockSize, out, outOffset);
            // The register becomes plaintext xor ciphertext, the same value decrypt computes,
            // which keeps the two directions in step block by block.
            for (i = 0; i < blockSize; i++)
                register[i] = (byte) (in[i + inPos] ^ out[i + outOffset]);
            inPos += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[7]);
        }
    }
    /*
     * Feedback kernel (decrypt): the input block is decrypted and xored with
     * the register, then the register is set to output xor input.
     */

    @Override
    void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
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
                strings[10],
                params);
        }
        int i;
        // in-place decryption: keep the ciphertext for the register
        byte[] cipherText = in;
        // If out is the same array and starts at, or less than one block before, the input,
        // writing a plaintext block overwrites ciphertext that the register update still needs, so
        // the update reads from a copy. With blockSize 8, inOffset 0 and outOffset 0 take a copy;
        // inOffset 16 and outOffset 0 do not, because each output block lands on input that has
        // already been consumed.
        if (in == out && inOffset >= outOffset && inOffset - outOffset < blockSize)
            cipherText = in.clone();
        // do decrypt
        while (inPos < inEnd) {
            cipher.decrypt(in, inPos, blockSize, out, outOffset);
            // Removes the register mix applied before encryption, leaving the plaintext block in
            // out.
            for (i = 0; i < blockSize; i++)
                out[i + outOffset] ^= register[i];
            // Reads cipherText rather than in, so the original ciphertext is still used after an
            // in-place write.
            for (i = 0; i < blockSize; i++)
                register[i] = (byte) (out[i + outOffset] ^ cipherText[i + inPos]);
            inPos += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) {
            debug
                .exit(16384L, debugClass, strings[10]);
        }
    }

    // ----------  Class constants and utility methods below ------------------

    // debugging
    private static Debug debug;
    private static String debugClass;
    private static String[] strings;
    static {
        // A Debug instance looked up by a fixed name at class load; every method checks it for
        // null before tracing.
        debug =
            Debug.getInstance(
                CfbCipher.decodeString(
                    CfbCipher.toXorChars("")));
        debugClass =
            CfbCipher.decodeString(
                CfbCipher.toXorChars(""));
        // A fixed table whose entries serve as trace labels, as exception messages (0, 8, 9) and
        // as the SecureRandom algorithm name (3). The indices are hard-wired in the methods above,
        // so reordering entries changes which text each use gets.
        strings = new String[12];

        strings[0] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[1] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[2] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[3] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[4] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[5] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[6] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[7] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[8] =
            CfbCipher.decodeString(CfbCipher.toXorChars(""));
        strings[9] =
            CfbCipher
                .decodeString(CfbCipher.toXorChars(""));
        strings[10] =
            CfbCipher
                .decodeString(CfbCipher.toXorChars(""));
        strings[11] =
            CfbCipher
                .decodeString(CfbCipher.toXorChars(""));
    }



    /**
     * Returns the characters of in unchanged, except that a one-element array has its only
     * character xored with 115; the loop breaks on its first pass, so it runs at most once.
     */
    static private char[] toXorChars(String in) {
        char[] ret = in.toCharArray();
        int constant = 115;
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
        // Character i is xored with the key chosen by i % 5 from 16, 115, 123, 48 and 115; for
        // example, index 7 gives 7 % 5 = 2 and key 123. The switch always replaces the starting
        // constant2 before use. The array is changed in place, and the result is interned, so
        // equal texts share one String.
        int i = 0, constant2 = 115;
        while (i < workspace.length) {
            switch (i % 5) {
                case 0 :
                    constant2 = 16;
                    break;
                case 1 :
                    constant2 = 115;
                    break;
                case 2 :
                    constant2 = 123;
                    break;
                case 3 :
                    constant2 = 48;
                    break;
                case 4 :
                    constant2 = 115;
                    break;
            }
            workspace[i] ^= (char) constant2;
            i++;
        }
        return new String(workspace).intern();
    }
}
