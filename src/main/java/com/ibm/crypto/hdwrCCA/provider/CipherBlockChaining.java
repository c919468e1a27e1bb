/*
 * Runs cipher block chaining on top of another SymmetricCipher. setCipher must come first, because
 * it records the underlying block size and allocates the scratch and chaining buffers. One of the
 * init methods then keys the underlying cipher and loads an IV into chainBlock. encrypt XORs each
 * plaintext block with chainBlock before handing it to the underlying cipher, and decrypt reverses
 * this; both leave the last ciphertext block in chainBlock, so consecutive calls continue one
 * chain until reset copies the IV back in. When the static Debug instance is non-null, each method
 * apart from the two string helpers brackets its work with entry and exit trace calls.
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

class CipherBlockChaining extends SymmetricCipher implements FeedbackCipher {

    /**
     * Set by either init method and copied back into chainBlock by reset; getIV hands out this
     * same array reference rather than a copy.
     */
    private byte[] iv = null;  // the original IV
    /**
     * Holds the XOR of a plaintext block with chainBlock during encrypt, and the raw underlying
     * output during decrypt; it is sized in setCipher.
     */
    private byte[] tempBlock; // scratch block for the underlying cipher
    /**
     * Starts as a copy of the IV, and after each processed block holds that block's ciphertext,
     * which is what the next block is XORed against.
     */
    private byte[] chainBlock; // the previous ciphertext block
    private SymmetricCipher underlying = null;
    /**
     * Stays -1 until setCipher succeeds, so getBlockSize reports -1 before then.
     */
    private int blockSize = -1; // the underlying cipher's block size
    private static final String feedbackName;
    static private Debug debug;
    static private String debugTag;
    private static String[] stringTable;

    static {
        // Every trace call and exception message indexes into stringTable, so the table has to be
        // filled here before any instance method can run.
        String[] table = new String[15];
        feedbackName = decode (prepareChars (""));
        table[ 0] = decode (prepareChars (""));
        table[ 1] = decode (prepareChars (""));
        table[ 2] = decode (prepareChars (""));
        table[ 3] = decode (prepareChars (""));
        table[ 4] = decode (prepareChars (""));
        table[ 5] = decode (prepareChars (""));
        table[ 6] = decode (prepareChars (""));
        table[ 7] = decode (prepareChars (""));
        table[ 8] = decode (prepareChars (""));
        table[ 9] = decode (prepareChars (""));
        table[10] = decode (prepareChars (""));
        table[11] = decode (prepareChars (""));
        table[12] = decode (prepareChars (""));
        table[13] = decode (prepareChars (""));
        table[14] = decode (prepareChars (""));
        stringTable = table;
        // When Debug.getInstance yields null, every tracing branch below is skipped, because each
        // one is guarded by a debug != null test.
        debug = Debug.getInstance (decode (prepareChars ("")));
        debugTag = decode (prepareChars (""));
    }

    public String getFeedback () {
        if (debug != null){
            debug.entry (16384L,
                debugTag, stringTable[ 1]);
            debug.exit (16384L,
                debugTag, stringTable[ 1], feedbackName);
        }
        return feedbackName;
    }

    void setCipher (SymmetricCipher cipher)
    throws NoSuchAlgorithmException {
        if (debug != null)
            debug.entry (16384L,
                debugTag, stringTable[11], cipher);
        // blockSize is assigned inside the test, so a cipher reporting a block size of 0 or less
        // still overwrites blockSize before the exception is thrown; a null cipher leaves it
        // unchanged.
        if (cipher == null || (blockSize = cipher.getBlockSize ()) <= 0) {
            if (debug != null)
                debug.text (16384L,
                    debugTag, stringTable[11], stringTable[12]);
            throw new NoSuchAlgorithmException ( stringTable[12]);
        }
        underlying = cipher;
        // Both buffers are reallocated on each successful call, which drops any chaining state;
        // init must run again afterwards to load an IV.
        tempBlock = new byte[blockSize];
        chainBlock = new byte[blockSize];
        if (debug != null)
            debug.exit (16384L,
                debugTag, stringTable[11]);
    }

// get the cipher block size
    @Override
    int getBlockSize () {
        if (debug != null) {
            debug.entry (16384L,
                debugTag, stringTable[ 9]);
            debug.exit (16384L,
                debugTag, stringTable[ 9], new Integer (blockSize));
        }
        return blockSize;
    }

    @Override
    public byte[] getIV (){
        if (debug != null){
            debug.entry (16384L,
               debugTag, stringTable[ 0]);
            debug.exit (16384L,
               debugTag, stringTable[ 0], iv);}
            return iv;}

    /**
     * Requires setCipher first, since it uses underlying and blockSize. It keys the underlying
     * cipher and generates a fresh random IV of blockSize bytes (8 for an 8-byte block cipher),
     * then loads it into chainBlock; callers read it back with getIV.
     */
    @Override
    void init (Key key)
    throws InvalidKeyException {
      if (debug != null)
         debug.entry (16384L,
            debugTag, stringTable[ 4], key);
        underlying.init(key);
        SecureRandom random = null;
        try {
            // Asks for a specific named SecureRandom algorithm and falls back to the platform
            // default when that lookup fails, so a missing algorithm does not abort init.
            random = SecureRandom.getInstance (stringTable[14]);
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null)
               debug.exception (16384L,
                  debugTag, stringTable[ 4], e);
             random = new SecureRandom ();
        }
        iv = new byte[blockSize];
        random.nextBytes (iv);
        System.arraycopy (iv, 0, chainBlock, 0, blockSize);
      if (debug != null)
         debug.exit (16384L,
            debugTag, stringTable[ 4]);
    }

    /**
     * Accepts three spec types; null or any other spec is rejected before the underlying cipher is
     * keyed. An IvParameterSpec keys the underlying cipher with the key alone, while RC5 and RC2
     * specs are passed on to the underlying init together with the key.
     */
    @Override
    void init (Key key,
        AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null)
         debug.entry (16384L,
            debugTag, stringTable[ 4], key, params);
        if (params != null && params instanceof IvParameterSpec) {
            // iv is replaced before the length test, so a rejected spec still leaves its IV in the
            // field.
            iv = ((IvParameterSpec)params).getIV ();
            // The IV must exactly fill one block before it is copied into chainBlock; a 16-byte IV
            // for an 8-byte block is therefore rejected.
            if (iv != null && iv.length == blockSize) {
                System.arraycopy (iv, 0, chainBlock, 0, blockSize);
                underlying.init (key);
            }
            else {
              if (debug != null)
                debug.text (16384L,
                   debugTag, stringTable[ 4], stringTable[ 6]);
              throw new InvalidAlgorithmParameterException ( stringTable[ 6]);
            }
        }
        else if (params != null && params instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec)params).getIV ();
            // For RC5 and RC2 specs the IV length is compared with the fixed value 8 rather than
            // with blockSize.
            if (iv != null && iv.length == 8) {
                System.arraycopy (iv, 0, chainBlock, 0, blockSize);
                underlying.init (key, params);
            }
            else {
              if (debug != null)
                debug.text (16384L,
                   debugTag, stringTable[ 4], stringTable[ 3]);
                throw new InvalidAlgorithmParameterException ( stringTable[ 7]);
            }
        }
        else if (params != null && params instanceof RC2ParameterSpec){
            iv = ((RC2ParameterSpec)params).getIV ();
            if (iv != null && iv.length == 8) {
                System.arraycopy (iv, 0, chainBlock, 0, blockSize);
                underlying.init (key, params);
            }
            else {
               if (debug != null)
                  debug.text (16384L,
                      debugTag, stringTable[ 4], stringTable[ 5]);
                throw new InvalidAlgorithmParameterException ( stringTable[ 7]);
            }
        }
        else {
          if (debug != null)
            debug.text (16384L,
               debugTag, stringTable[ 4], stringTable[ 2]);
            throw new InvalidAlgorithmParameterException ( stringTable[ 2]);

        }
      if (debug != null)
         debug.exit (16384L,
            debugTag, stringTable[ 4]);
    }

    /**
     * Restarts the chain from the IV of the last init without rekeying the underlying cipher; iv
     * is null until init has run.
     */
    public void reset () {
      if (debug != null)
         debug.entry (16384L,
            debugTag, stringTable[10]);
        System.arraycopy (iv, 0, chainBlock, 0, blockSize);
      if (debug != null)
         debug.exit (16384L,
            debugTag, stringTable[10]);
    }

// encrypt/decrypt data using the underlying cipher
    @Override
    void encrypt (final byte[] src, int offset, final int len,
        final byte[] dst, int dstOffset)
        throws IllegalBlockSizeException {
      // The loop advances both offsets by whole blocks until offset reaches offset + len, so len
      // is expected to be a multiple of blockSize. For example, len 24 with blockSize 8 runs three
      // blocks.
      if (debug != null) {
         Object[] obj = { src, new Integer(offset), new Integer(len), dst,
          new Integer(dstOffset)};
         debug.entry (16384L,
            debugTag, stringTable[13], obj);
      }
        for (final int end = offset + len; offset < end;
        offset += blockSize, dstOffset += blockSize) {
// XOR input using previous encryption data
            for (int i = 0; i < blockSize; i++)
                tempBlock[i] = (byte) (src[i+offset] ^ chainBlock[i]);
            underlying.encrypt (tempBlock, 0, blockSize, dst, dstOffset);
            // Copying the ciphertext just written back into chainBlock links block n+1 to block n;
            // this copy reads from dst, so it has to come after the underlying encrypt has filled
            // that block.
            System.arraycopy (dst, dstOffset, chainBlock, 0, blockSize);
        }
      if (debug != null)
         debug.exit (16384L,
            debugTag, stringTable[13]);
    }

    @Override
    void decrypt (final byte[] src, int offset, final int len,
        final byte[] dst, int dstOffset)
        throws IllegalBlockSizeException {
      if (debug != null) {
         Object[] obj = { src, new Integer(offset), new Integer(len), dst,
          new Integer(dstOffset)};
         debug.entry (16384L,
            debugTag, stringTable[ 8], obj);
      }
// if src and dst buffers overlap, copy the ciphertext first
        byte[] cipherBlock = src;
        // Example: with src == dst, offset 0, dstOffset 0 and blockSize 8, writing the plaintext
        // into dst[0..7] would destroy the ciphertext that chainBlock still needs, so the source
        // is cloned first.
        if (src == dst && offset >= dstOffset &&
              offset-dstOffset < blockSize)
            cipherBlock = src.clone ();
        for (final int end = offset + len; offset < end;
        offset += blockSize, dstOffset += blockSize) {
                // The underlying decrypt reads the whole source block into tempBlock before any
                // byte of dst is written for that block.
                underlying.decrypt (src, offset, blockSize, tempBlock, 0);
// XOR with the previous ciphertext block
                for (int i = 0; i < blockSize; i++)
                    dst[i+dstOffset] = (byte) (tempBlock[i] ^ chainBlock[i]);
                    // Reads from cipherBlock, which is the clone when the buffers overlap, so
                    // chainBlock receives the ciphertext even after dst has overwritten those
                    // positions with plaintext.
                    System.arraycopy (cipherBlock, offset, chainBlock, 0, blockSize);
        }
      if (debug != null)
         debug.exit (16384L,
            debugTag, stringTable[ 8]);}

// decoding of the class's string constants
    private static char[] prepareChars (String text) {
        // Returns the array untouched unless the text is exactly one character long; in that case
        // the character is XORed with a fixed value before decode runs. The loop returns on its
        // first pass for any other length, and exits for length 1 because that is not 0.
        char[] chars = text.toCharArray ();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 0x51;
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed values chosen by its index modulo 5, so
     * positions 0, 5 and 10 share a value. The result is then interned so equal strings share one
     * instance.
     */
    private static String decode (char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String (chars).intern ();
    }
} // CipherBlockChaining
