/*
 * Encrypts and decrypts whole blocks by chaining them around an inner block cipher that setCipher
 * supplies. Encryption XORs each plaintext block with a feedback register, encrypts the result and
 * loads the output block back into the register. Decryption reverses this: it decrypts a block,
 * XORs it with the register, and then loads that ciphertext block into the register. setCipher
 * must run before either init, because it fixes blockSize and allocates the register and scratch
 * buffer. Each init sets the IV and loads it into the register, and reset reloads the saved IV so
 * a new message starts from the same state.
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

class CfbCipher2 extends SymmetricCipher
        implements FeedbackCipher {

    private static final String feedbackName;
    /**
     * Inner block cipher that does the actual per-block transform; it is null until setCipher
     * succeeds.
     */
    private SymmetricCipher cipher;
    /**
     * Feedback register of blockSize bytes, holding the IV at the start and the previous
     * ciphertext block after each block.
     */
    private byte register[];
    /**
     * Scratch block: the XORed input before encryption, or the raw inner-cipher output during
     * decryption.
     */
    private byte buffer[];
    /**
     * IV kept so reset can restore the register; it is null until one of the init methods runs.
     */
    private byte iv[] = null;
    /**
     * Block size taken from the inner cipher; it stays -1 until setCipher succeeds.
     */
    private int blockSize = -1;
    private static Debug debug;
    private static String debugClass;
    private static String[] strings;

    public String getFeedback() {
        if(debug != null) {
            debug.entry(0x4000L, debugClass, strings[4]);
            debug.exit(0x4000L, debugClass, strings[4], feedbackName);
        }
        return feedbackName;
    }

    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if(debug != null)
            debug.entry(0x4000L, debugClass, strings[3], cipher);
        // The assignment inside the condition records the inner block size, and both a missing
        // cipher and a non-positive size are refused before any state is changed.
        if(cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[3], strings[2]);
            throw new NoSuchAlgorithmException(strings[2]);
        }
        this.cipher = cipher;
        // Both arrays match the inner block size, so each later loop over blockSize stays within
        // them.
        buffer = new byte[blockSize];
        register = new byte[blockSize];
        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[3]);
    }

    @Override
    int getBlockSize() {
        if(debug != null) {
            debug.entry(0x4000L, debugClass, strings[0]);
            debug.exit(0x4000L, debugClass, strings[0], new Integer(blockSize));
        }
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if(debug != null) {
            debug.entry(0x4000L, debugClass, strings[1]);
            debug.exit(0x4000L, debugClass, strings[1], iv);
        }
        return iv;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if(debug != null)
            debug.entry(0x4000L, debugClass, strings[8], key);
        cipher.init(key);
        SecureRandom ranGen;
        try {
            // Asks for a named random generator first and falls back to the default SecureRandom
            // if that algorithm is not available, so key-only init never fails for lack of a
            // generator.
            ranGen = SecureRandom.getInstance(strings[10]);
        }
        catch(NoSuchAlgorithmException nsae) {
            if(debug != null)
                debug.exception(0x4000L, debugClass, strings[8], nsae);
            ranGen = new SecureRandom();
        }
        iv = new byte[blockSize];
        ranGen.nextBytes(iv);
        // The register starts as a copy of the IV, so chaining later overwrites the register and
        // leaves iv as it was.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[8]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec aps) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if(debug != null)
            debug.entry(0x4000L, debugClass, strings[8], key, aps);
        cipher.init(key);
        if(aps == null || !(aps instanceof IvParameterSpec)) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[8], strings[7]);
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
        // Only an IvParameterSpec is accepted, and its IV must be exactly one block long; with an
        // 8-byte inner block, a 16-byte IV is refused.
        iv = ((IvParameterSpec)aps).getIV();
        if(iv == null || iv.length != blockSize) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[8], strings[9]);
            throw new InvalidAlgorithmParameterException(strings[9]);
        }
        System.arraycopy(iv, 0, register, 0, blockSize);
        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[8]);
    }

    public void reset() {
        if(debug != null)
            debug.entry(0x4000L, debugClass, strings[5]);
        // Restores the chain to its starting state without touching the key; it assumes an init
        // has already set iv.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[5]);
    }

    @Override
    void encrypt(byte plain[], int plainOffset, int plainLen, byte cipherText[], int cipherOffset) throws IllegalBlockSizeException {
        if(debug != null) {
            Object args[] = new Object[5];
            args[0] = plain;
            args[1] = new Integer(plainOffset);
            args[2] = new Integer(plainLen);
            args[3] = cipherText;
            args[4] = new Integer(cipherOffset);
            debug.entry(0x4000L, debugClass, strings[6], args);
        }
        // Steps one whole block per pass, advancing plainOffset and cipherOffset by blockSize each
        // time; for example, 24 bytes with an 8-byte block take three passes.
        for(int end = plainOffset + plainLen; plainOffset < end; cipherOffset += blockSize) {
            for(int i = 0; i < blockSize; i++)
                buffer[i] = (byte)(plain[i + plainOffset] ^ register[i]);

            cipher.encrypt(buffer, 0, blockSize, cipherText, cipherOffset);
            // The ciphertext block just written becomes the register for the next block, which
            // links each block to all the blocks before it.
            System.arraycopy(cipherText, cipherOffset, register, 0, blockSize);
            plainOffset += blockSize;
        }

        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[6]);
    }

    @Override
    void decrypt(byte cipherText[], int cipherOffset, int cipherLen, byte plain[], int plainOffset) throws IllegalBlockSizeException {
        // Set only when the input and output overlap, so the feedback can still read ciphertext
        // that the plaintext writes would otherwise overwrite.
        byte cipherTextClone[] = null;
        int end = cipherOffset + cipherLen;
        if(debug != null) {
            Object args[] = new Object[5];
            args[0] = cipherText;
            args[1] = new Integer(cipherOffset);
            args[2] = new Integer(cipherLen);
            args[3] = plain;
            args[4] = new Integer(plainOffset);
            debug.entry(0x4000L, debugClass, strings[11], args);
        }
        // In-place decryption: keep the original ciphertext for the feedback register
        if(cipherText == plain && cipherOffset >= plainOffset && cipherOffset - plainOffset < blockSize)
            cipherTextClone = cipherText.clone();
        for(; cipherOffset < end; plainOffset += blockSize) {
            // The inner cipher decrypts into buffer and never into the output directly, so the XOR
            // with the register can still read the register before it changes.
            cipher.decrypt(cipherText, cipherOffset, blockSize, buffer, 0);
            for(int i = 0; i < blockSize; i++)
                plain[i + plainOffset] = (byte)(buffer[i] ^ register[i]);

            // The register must receive the ciphertext block as it was before decryption; with
            // in-place output, the bytes at cipherOffset may already hold plaintext, so the clone
            // is read instead.
            if(cipherTextClone == null)
                System.arraycopy(cipherText, cipherOffset, register, 0, blockSize);
            else
                System.arraycopy(cipherTextClone, cipherOffset, register, 0, blockSize);
            cipherOffset += blockSize;
        }

        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[11]);
    }

    // First step of decoding the obfuscated string constants.
    private static char[] xorChars(String value) {
        char chars[] = value.toCharArray();
        int length = chars.length;
        // Changes the first char only when the input is exactly one char long; longer or empty
        // input passes through unchanged.
        if(length < 2)
            if(length != 0)
                chars[0] = (char)(chars[0] ^ 0x50);
        return chars;

    }

    // Second step of decoding the obfuscated string constants.
    private static String xorToString(char chars[]) {
        // XORs each char with a key chosen by its position modulo 5, then interns the result so
        // equal constants share one String.
        for (int i = 0; i < chars.length; i++) {
            byte xorPattern;
            switch(i % 5) {
            case 0:
                xorPattern = 104;
                break;

            case 1:
                xorPattern = 115;
                break;

            case 2:
                xorPattern = 8;
                break;

            case 3:
                xorPattern = 110;
                break;

            default:
                xorPattern = 80;
                break;
            }
            chars[i] = (char)(chars[i] ^ xorPattern);
        }
        return new String(chars).intern();

    }

    static  {
        // Runs once at class load and fills the feedback name, the message and trace strings, the
        // random algorithm name, and the Debug handle before any method can use them.
        feedbackName = xorToString(xorChars(""));
        strings = new String[12];
        strings[0] = xorToString(xorChars(""));
        strings[1] = xorToString(xorChars(""));
        strings[2] = xorToString(xorChars(""));
        strings[3] = xorToString(xorChars(""));
        strings[4] = xorToString(xorChars(""));
        strings[5] = xorToString(xorChars(""));
        strings[6] = xorToString(xorChars(""));
        strings[7] = xorToString(xorChars(""));
        strings[8] = xorToString(xorChars(""));
        strings[9] = xorToString(xorChars(""));
        strings[10] = xorToString(xorChars(""));
        strings[11] = xorToString(xorChars(""));
        debug = Debug.getInstance(xorToString(xorChars("")));
        debugClass = xorToString(xorChars(""));
    }
}
