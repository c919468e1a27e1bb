/*
 * Computes a keyed hash on the JCE MacSpi contract by wrapping a MessageDigest that the
 * constructor obtains. engineInit turns the secret key into two 64-byte pads, ipad and opad, which
 * are kept for as long as that key is in use. Each message then goes through engineUpdate, which
 * feeds ipad into the digest ahead of the first data, and engineDoFinal, which closes this inner
 * hash and hashes opad followed by the inner result. The ipadPending flag is the state shared by
 * these steps: init, reset and finalization all leave it true, so every message starts with ipad.
 * The names used for providers, algorithms and tracing come from a static table built at class
 * load by the XOR routines at the end.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD5 extends MacSpi implements Cloneable {
     // Must be initialized before the encoded strings below are decoded
     private static int decodeKeys[] = {50 , 4 , 46 , 55 , 116 };
     /**
      * True while ipad still has to be fed to the digest for the current message; only the update
      * methods clear it.
      */
     private boolean ipadPending = true;
     private MessageDigest digest;
     /**
      * Key XORed with 0x36 and with 0x5c respectively, one byte per block position; both are all
      * zero bytes until engineInit runs.
      */
     private byte[] ipad;
     private byte[] opad;
     private final static int digestLength = 16;
     private final static int blockLength = 64;
     /**
      * Built at class load, after decodeKeys, by passing each literal through decodeChars and then
      * decodeString; entries are looked up by index only, as method names for tracing, error
      * messages and provider and algorithm names.
      */
     private static String[] strings = {(decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars(""))), (decodeString(decodeChars("")))};
     private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));
     private static String debugSource = decodeString(decodeChars(""));

    /**
     * Constructs a MAC with the HMAC/MD5 algorithm
     */
    public HmacMD5() throws NoSuchAlgorithmException {
        // Tracing is done only when debug is non-null, and every entry and exit call below is
        // guarded the same way.
        if (debug != null)
            debug.entry(16384L, debugSource, strings[12]);
        try {
            // If the provider named in strings[11] is not installed, the digest comes from the
            // provider in strings[10]; in both cases the algorithm name is strings[9].
            if (Security.getProvider(strings[11]) == null) {
                digest = MessageDigest.getInstance(strings[9], strings[10]);
            } else {
                digest = MessageDigest.getInstance(strings[9], strings[11]);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[12], e);
            }
            // Both lookup failures become unchecked exceptions that carry only the original
            // message, so callers of this constructor never see NoSuchAlgorithmException from
            // here.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[12], e);
            }
            throw new RuntimeException(e.getMessage());
        }
        // The pads get their fixed block size here so that engineInit can overwrite them in place
        // for each new key.
        ipad = new byte[blockLength];
        opad = new byte[blockLength];
        // Called only after the digest and pads exist; if it throws, no instance is returned.
        IBMJCECCA.verifyProvider();
        if (debug != null)
            debug.exit(16384L, debugSource, strings[12]);
        return;
    }

    /**
     * Returns the length of the MAC in bytes
     */
    @Override
    protected int engineGetMacLength() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0]);
            debug.exit(16384L, debugSource, strings[0], digest.getDigestLength());
        }
        // The final step returns a digest of opad plus the inner hash, so the MAC is exactly one
        // digest long.
        return digest.getDigestLength();
    }

    /**
     * Initializes the MAC with a key
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[7], key, params);
        }

        // Only SecretKey instances are accepted; any other Key, or null, is rejected before its
        // encoding is read.
        if (key == null || !(key instanceof SecretKey)) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[7], strings[6]);
            }
            throw new InvalidKeyException(strings[6]);
        }

        // Init the key
        byte[] k = key.getEncoded();

        // A key with no encoding or an empty encoding is rejected, which leaves the pads from any
        // earlier key unchanged.
        if (k == null || k.length == 0) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[7], strings[8]);
            }
            throw new InvalidKeyException(strings[8]);
        }

        // Discards any partial message from an earlier key, because the pads are about to change.
        digest.reset();
        ipadPending = true;

        // HMAC say we must digest if k > blockLength
        if (k.length > blockLength) {
            // Keys longer than the 64-byte block are hashed first, using the same digest, so a
            // 100-byte key becomes one digest-length value.
            k = digest.digest(k);
        }

        // HMAC says if k < blockLength we use padding;
        byte[] paddedKey;
        // A key of exactly 64 bytes is used in place, so paddedKey and k are then the same array,
        // and the cleanup below has to allow for that.
        if (k.length == blockLength)
            paddedKey = k;
        else {
            // A shorter key fills the front of a fresh block and the rest stays zero; a 10-byte
            // key gives 10 key bytes followed by 54 zeros.
            paddedKey = new byte[blockLength];
            // Copy key to the first chars
            System.arraycopy(k, 0, paddedKey, 0, k.length);
            // Zero out rest of key array.
            for (int i = k.length; i < blockLength; i++)
                paddedKey[i] = 0;
        }

        // Compute xor blocks xor key with constants - these will be remembered
        for (int i = 0; i < blockLength; i++) {
            // Every block byte is XORed with the constant, so a zero padding byte becomes 0x36 in
            // ipad and 0x5c in opad.
            ipad[i] = (byte) (paddedKey[i] ^ (byte) 0x36);
            opad[i] = (byte) (paddedKey[i] ^ (byte) 0x5c);
        }

        // Clear out key data stored in local vars
        // (careful to zero out only one of k and paddedKey if they are the same...)
        for (int i = 0; i < k.length; i++)
            k[i] = 0;
        // The second array is wiped only when it is a separate copy; otherwise it was already
        // zeroed through k.
        if (k != paddedKey)
            for (int i = 0; i < paddedKey.length; i++) paddedKey[i] = 0;
        k = null;
        paddedKey = null;

        if (debug != null)
            debug.exit(16384L, debugSource, strings[7]);
        return;
    }

    /**
     * Adds a byte to the MAC
     */
    @Override
    protected void engineUpdate(byte input) {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[5], new Byte(input));
        }

        // ipad goes in lazily, on the first data of a message, so reset and finalization need only
        // set the flag and never touch the digest.
        if (ipadPending) {
            digest.update(ipad);
            ipadPending = false;

        }
        digest.update(input);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[5]);
        }

        return;
    }

    /**
     * Adds bytes to the MAC
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        if (debug != null) {
            Object[] args = new Object[3];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(len);

            debug.entry(16384L, debugSource, strings[4], args);
        }

        if (ipadPending) {
            digest.update(ipad);
            ipadPending = false;

        }
        digest.update(input, offset, len);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[4]);
        }

        return;
    }

    /**
     * Calculates the MAC
     */
    @Override
    protected byte[] engineDoFinal() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[3]);
        }
        //if update() never previously called
        if (ipadPending) {
            digest.update(ipad);
        } else {
            ipadPending = true;
        }
        // digest() also resets the MessageDigest, so the outer hash below starts from empty
        // without an explicit reset.
        byte result[] = digest.digest();
        digest.update(opad);
        // The outer hash covers opad and then the inner result, and it resets the digest again, so
        // the instance is ready for a new message under the same key.
        result = digest.digest(result);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[3], result);
        }

        return result;
    }

    /**
     * Resets the HMAC
     */
    @Override
    protected void engineReset() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[2]);
        }

        // Only the message in progress is dropped; ipad and opad stay, so no new engineInit is
        // needed.
        digest.reset();
        ipadPending = true;

        if (debug != null)
            debug.exit(16384L, debugSource, strings[2]);
        return;
    }

    /**
     * Clone this MAC
     */
    @Override
    public Object clone() {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[1]);
        }

        HmacMD5 myClone = null;
        try {
            myClone = (HmacMD5) super.clone();
            // The digest and both pads are copied so the clone and the original can go on with
            // separate messages without sharing state.
            myClone.digest = (MessageDigest) digest.clone();
            myClone.ipad = ipad.clone();
            myClone.opad = opad.clone();
            // Copying the flag lets a clone made in the middle of a message finish that message
            // without feeding ipad a second time.
            myClone.ipadPending = this.ipadPending;

            return myClone;
        } catch (CloneNotSupportedException e) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[1], e);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[1], myClone);
        }

        return myClone;
    }

        // XOR-decodes every character with a rotating five-value key
        private static String decodeString( char myChars[] ) {
                // Each char is XORed in place with decodeKeys at index modulo 5, so the sixth char
                // uses the same key value as the first.
                int inx = 0;
                int bound = myChars.length;
                for( ;;) {
                        if (bound <= inx) break;
                        myChars[inx] = (char) (myChars[inx] ^ decodeKeys [inx % 5]);
                        inx++;
                }
                // Interning makes equal decoded values share one String instance.
                return new String( myChars ).intern();
        }

        // Single-character strings get an extra XOR on their only character
        private static char[] decodeChars( String s ) {
                char []myChars = s.toCharArray();
                // A one-char input gets an extra XOR with 0x74 before decodeString adds the
                // rotating key.
                if (myChars.length == 1)
                        myChars[0] = (char) (myChars[0] ^ 0x74);
                return myChars;
        }
}
