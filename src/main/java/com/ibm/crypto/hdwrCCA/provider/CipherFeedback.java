/*
 * Runs cipher feedback mode over another SymmetricCipher, and uses only the underlying encrypt
 * direction for both encrypt and decrypt. setCipher must be called first to record the block size,
 * allocate the keystream and feedback register, and cap feedbackSize at the block size. An init
 * method then keys the underlying cipher and loads the IV into the register. Each step encrypts
 * the register to get a keystream, XORs up to feedbackSize bytes of input with it, and shifts the
 * resulting ciphertext into the register. The register therefore carries state across calls until
 * reset reloads the IV; tracing through the static Debug instance happens only when it is
 * non-null.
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

class CipherFeedback extends SymmetricCipher implements FeedbackCipher {

    /**
     * Set by init and copied into feedbackRegister by reset; getIV returns this same array
     * reference.
     */
    private byte[] iv = null;  // the original IV
    /**
     * Holds the input for the next keystream block: the IV at first, then ciphertext shifted in
     * feedbackSize bytes at a time.
     */
    private byte[] feedbackRegister = null;
    /**
     * Receives the underlying encryption of feedbackRegister. Each full step uses only its first
     * feedbackSize bytes, and a trailing step uses leftOver bytes.
     */
    private byte[] keystream;
    private SymmetricCipher underlying = null;
    private int blockSize = -1;
    /**
     * Segment size in bytes, not bits; getFeedbackBits multiplies it by 8. It must be positive,
     * since encrypt and decrypt divide len by it.
     */
    private int feedbackSize = 8; // default
    private static final String feedbackName;
    static private Debug debug;
    static private String debugTag;
    private static String[] stringTable;

    static {
        // stringTable feeds every trace label and exception message, so it is filled here before
        // any constructor or method can use it; a null result from Debug.getInstance turns all
        // tracing off.
        String[] table = new String[14];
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
        stringTable = table;
        debug = Debug.getInstance (decode (prepareChars ("")));
        debugTag = decode (prepareChars (""));
    }

    /**
     * Keeps the default segment of 8 bytes.
     */
    CipherFeedback () {
      if (debug != null) {
         debug.entry (16384L,
            debugTag, stringTable[ 8]);
         debug.exit (16384L,
            debugTag, stringTable[ 8]);
      }
    }

    /**
     * Takes the segment size in bytes. Values larger than the block size are cut back only later,
     * in setCipher; for example, 16 becomes 8 for an 8-byte block.
     */
    CipherFeedback (int feedbackSize) {
      if (debug != null) {
       debug.entry (16384L,
         debugTag, stringTable[ 8], new Integer (feedbackSize));
      }
        this.feedbackSize = feedbackSize;
      if (debug != null) {
         debug.exit (16384L,
              debugTag, stringTable[ 8]);
      }
    }

    public String getFeedback () {
      if (debug != null) {
         debug.entry (16384L,
             debugTag, stringTable[ 5]);
         debug.exit (16384L,
             debugTag, stringTable[ 5], feedbackName);
      }
        return feedbackName;
    }

    @Override
    public byte[] getIV (){
      if (debug != null){
          debug.entry (16384L,
             debugTag, stringTable[ 11]);
          debug.exit (16384L,
             debugTag, stringTable[ 11], iv);
      }
        return iv;}

    void setCipher (SymmetricCipher cipher)
    throws NoSuchAlgorithmException {
        if (debug != null)
           debug.entry (16384L,
              debugTag, stringTable[ 7], cipher);
        // blockSize is assigned inside the test, so a cipher reporting a block size of 0 or less
        // still overwrites it before the exception is thrown.
        if (cipher == null || (blockSize = cipher.getBlockSize ()) <= 0) {
          if (debug != null)
            debug.text (16384L,
               debugTag, stringTable[ 7], stringTable[ 6]);
          throw new NoSuchAlgorithmException ( stringTable[ 6]);
        }
        underlying = cipher;
        keystream = new byte[blockSize];
        feedbackRegister = new byte[blockSize];
        // Because the cap is applied here, getFeedbackBits reports the constructor value until
        // setCipher has run, and the capped value afterwards.
        if (feedbackSize > blockSize)
            feedbackSize = blockSize;
      if (debug != null)
           debug.exit (16384L,
              debugTag, stringTable[ 7]);
    }

    /**
* Get the block size for the cipher.
*/
    @Override
    int getBlockSize () {
      if (debug != null) {
         debug.entry (16384L,
            debugTag, stringTable[ 4]);
         debug.exit (16384L,
            debugTag, stringTable[ 4], new Integer (blockSize));
      }
        return blockSize;
    }

/**
* Get the number of feedback bits for the cipher.
*/
    int getFeedbackBits () {
      // Converts the byte count to bits: feedbackSize 1 gives 8, and 8 gives 64.
      if (debug != null) {
         debug.entry (16384L,
           debugTag, stringTable[ 9]);
         debug.exit (16384L,
           debugTag, stringTable[ 9], new Integer (feedbackSize * 8));
      }
        return feedbackSize * 8;
    }

    /**
     * Needs setCipher first, since it uses underlying and blockSize. It keys the underlying cipher
     * and loads a fresh random IV of blockSize bytes into the register.
     */
    @Override
    void init (Key key)
    throws InvalidKeyException {
          if (debug != null)
             debug.entry (16384L,
                debugTag, stringTable[ 1], key);
        underlying.init(key);
        SecureRandom random = null;
        try {
            // Asks for a specific named SecureRandom algorithm and falls back to the platform
            // default if that lookup fails.
            random = SecureRandom.getInstance (stringTable[ 10]);
        }
        catch (NoSuchAlgorithmException e) {
            random = new SecureRandom ();
        }
        iv = new byte[blockSize];
        random.nextBytes (iv);
        System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
        if (debug != null)
           debug.exit (16384L,
              debugTag, stringTable[ 1]);
    }

    @Override
    void init (Key key,
        AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null)
           debug.entry (16384L,
                debugTag, stringTable[ 1], key, params);
        // The underlying cipher is keyed before the spec is examined, so it stays keyed with the
        // new key even when the spec is then rejected. Only an IvParameterSpec whose IV is exactly
        // blockSize bytes long is accepted.
        underlying.init (key);
        if (params != null && params instanceof IvParameterSpec) {
            // iv is replaced before the length test, so a rejected IV still ends up in the field.
            iv = ((IvParameterSpec)params).getIV ();
            if (iv != null && iv.length == blockSize) {
                System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
                if (debug != null)
                      debug.exit (16384L,
                          debugTag, stringTable[ 1]);
                return;
            }
            else{
             if (debug != null)
                debug.text (16384L,
                    debugTag, stringTable[ 1], stringTable[ 2]);
             throw new InvalidAlgorithmParameterException (stringTable[ 2]);
            }
        }
        else {
             if (debug != null)
                  debug.text (16384L,
                       debugTag, stringTable[ 1], stringTable[ 0]);
             throw new InvalidAlgorithmParameterException ( stringTable[ 0]);
        }
    }

    /**
     * Restarts the feedback register from the IV of the last init without rekeying; iv is null
     * before init.
     */
    public void reset () {
       if (debug != null)
           debug.entry (16384L,
              debugTag, stringTable[ 13]);
        System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
       if (debug != null)
           debug.exit (16384L,
              debugTag, stringTable[ 13]);
    }

    @Override
    void encrypt (byte[] src, int srcOffset, int len,
        byte[] dst, int dstOffset)
        throws IllegalBlockSizeException {
          if (debug != null) {
             Object[] obj = { src, new Integer(srcOffset), new Integer(len), dst,
              new Integer(dstOffset)};
             debug.entry (16384L,
                debugTag, stringTable[ 3], obj);
          }
          // offset counts the register bytes kept from the previous step. blockSize 8 with
          // feedbackSize 1 gives offset 7, loopCount = len and leftOver 0. blockSize 8 with
          // feedbackSize 8 and len 20 gives offset 0, loopCount 2 and leftOver 4.
          int offset = blockSize - feedbackSize;
          int loopCount = len / feedbackSize;
          int leftOver = len % feedbackSize;
        // Full-block feedback: the whole register is replaced by the new ciphertext block, so no
        // shift is needed.
        if (offset == 0) {
            while (loopCount > 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                for (int i = 0; i < blockSize; i++) {
                    feedbackRegister[i] = (byte)
                    (keystream[i] ^ src[i+srcOffset]);
                    dst[i+dstOffset] = feedbackRegister[i];
                }
                srcOffset += feedbackSize;
                dstOffset += feedbackSize;
                loopCount--;
            }
            // A trailing partial segment consumes a fresh keystream block but overwrites only the
            // first leftOver register bytes, leaving the rest of the previous ciphertext in place
            // for the next call.
            if (leftOver > 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                for (int i = 0; i < leftOver; i++) {
                    feedbackRegister[i] = (byte)
                    (keystream[i] ^ src[i+srcOffset]);
                    dst[i+dstOffset] = feedbackRegister[i];
                }
            }
        }
        else {
            while (loopCount > 0) {
                // The keystream must be taken from the register before it is shifted. For example,
                // with blockSize 8 and feedbackSize 2, bytes 2..7 then move to 0..5, and the two
                // new ciphertext bytes fill positions 6 and 7.
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                System.arraycopy (feedbackRegister, feedbackSize,
                    feedbackRegister, 0, offset);
                for (int i = 0; i < feedbackSize; i++) {
                    feedbackRegister[i+offset] = (byte)
                    (keystream[i] ^ src[i+srcOffset]);
                    dst[i+dstOffset] = feedbackRegister[i+offset];
                }
                srcOffset += feedbackSize;
                dstOffset += feedbackSize;
                loopCount--;
            }
            // The full shift still happens for a trailing segment, but only leftOver of the
            // vacated slots are filled; slots from offset + leftOver onward keep the bytes they
            // held before the shift.
            if (leftOver != 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                System.arraycopy (feedbackRegister, feedbackSize,
                    feedbackRegister, 0, offset);
                for (int i = 0; i < leftOver; i++) {
                    feedbackRegister[i+offset] = (byte)
                    (keystream[i] ^ src[i+srcOffset]);
                    dst[i+dstOffset] = feedbackRegister[i+offset];
                }
            }
        }
        if (debug != null)
            debug.exit (16384L,
                debugTag, stringTable[ 3]);
    }

    /**
     * Mirrors encrypt but feeds the received ciphertext, src, into the register. It also calls
     * underlying.encrypt, because this mode produces the keystream the same way in both
     * directions.
     */
    @Override
    void decrypt (byte[] src, int srcOffset, int len,
        byte[] dst, int dstOffset)
        throws IllegalBlockSizeException {
      if (debug != null) {
         Object[] obj = { src, new Integer(srcOffset), new Integer(len), dst,
          new Integer(dstOffset)};
         debug.entry (16384L,
            debugTag, stringTable[ 12], obj);
      }
        int offset = blockSize - feedbackSize;
        int loopCount = len / feedbackSize;
        int leftOver = len % feedbackSize;
        if (offset == 0) {
            while (loopCount > 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                for (int i = 0; i < blockSize; i++) {
                    // Each src byte is stored in the register and used in the XOR before the
                    // matching dst byte is written. Decrypting in place with src == dst and equal
                    // offsets therefore still shifts ciphertext into the register.
                    feedbackRegister[i] = src[i+srcOffset];
                    dst[i+dstOffset] = (byte)(src[i+srcOffset] ^ keystream[i]);
                }
                dstOffset += feedbackSize;
                srcOffset += feedbackSize;
                loopCount--;
            }
            if (leftOver > 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                for (int i = 0; i < leftOver; i++) {
                    feedbackRegister[i] = src[i+srcOffset];
                    dst[i+dstOffset] = (byte)(src[i+srcOffset] ^ keystream[i]);
                }
            }
        }
        else {
            while (loopCount > 0) {
                // As in encrypt, the keystream comes from the unshifted register, and the shift
                // then makes room at positions offset onward for the incoming ciphertext bytes.
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                System.arraycopy (feedbackRegister, feedbackSize,
                    feedbackRegister, 0, offset);
                for (int i = 0; i < feedbackSize; i++) {
                    feedbackRegister[i+offset] = src[i+srcOffset];
                    dst[i+dstOffset] = (byte)(src[i+srcOffset] ^ keystream[i]);
                }
                dstOffset += feedbackSize;
                srcOffset += feedbackSize;
                loopCount--;
            }
            // Updates the register exactly as the encrypting side does for a trailing segment, so
            // both sides stay in step if more data follows.
            if (leftOver != 0) {
                underlying.encrypt
                    (feedbackRegister, 0, blockSize, keystream, 0);
                System.arraycopy (feedbackRegister, feedbackSize,
                    feedbackRegister, 0, offset);
                for (int i = 0; i < leftOver; i++) {
                    feedbackRegister[i+offset] = src[i+srcOffset];
                    dst[i+dstOffset] = (byte)(src[i+srcOffset] ^ keystream[i]);
                }
            }
        }
        if (debug != null)
            debug.exit (16384L,
                debugTag, stringTable[ 12]);    }

// decoding of the class's string constants
    private static char[] prepareChars (String text) {
        // Returns the array untouched unless the text is exactly one character long; in that case
        // the character is XORed with a fixed value before decode runs.
        char[] chars = text.toCharArray ();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 3;
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed values chosen by its index modulo 5,
     * then interns the result so equal strings share one instance.
     */
    private static String decode (char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String (chars).intern ();
    }
} // CipherFeedback
