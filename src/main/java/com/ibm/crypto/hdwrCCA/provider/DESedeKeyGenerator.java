package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates DESede keys.
 *
 */
public final class DESedeKeyGenerator extends KeyGeneratorSpi {

  private SecureRandom random;
  private int keySize = 168;

  private static String[] strings = {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
  };
  private static Debug debug = Debug.getInstance(decode(toChars("")));
  private static String debugSource = decode(toChars(""));

  public DESedeKeyGenerator() {

    if (debug != null) {
      debug.entry(16384L, debugSource, strings[5]);
    }
    IBMJCECCA.verifyProvider();
    if (debug != null) {
      debug.exit(16384L, debugSource, strings[5]);
    }
  }

  /**
   * Initializes the key generator, using a user defined <i>random</i> instance.
   *
   * @param random The random number generator to use to generate the key.
   */
    protected void engineInit(java.security.SecureRandom random) {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], random);
        }
    
        this.random = random;

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }

    /**
     * Parameter specs are not supported; this method always throws.
     *
     * @param spec algorithm parameter set for this algorithm.
     * @param random The random number generator to use to generate the key.
     */    
    protected void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], spec, random);
            debug.text(16384L, debugSource, strings[0], strings[1]);
        }
    
        throw new InvalidAlgorithmParameterException(strings[1]);

    }
  
    /**
     * Initializes the key generator with a key size of 112 or 168 bits.
     */
    protected void engineInit(int keySize, java.security.SecureRandom random) {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[0], new Integer(keySize), random);
        }
    
        if (keySize != 112 && keySize != 168) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[4]);
            }

            throw new InvalidParameterException(strings[4]);
        }

        this.keySize = keySize;
        engineInit(random);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }

    /**
     * Generates a key.
     *
     * In the current implementation, this method returns SecretKeys of type DESedeKey.
     */
    protected SecretKey engineGenerateKey() {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[2]);
        }
    
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[3]);
            }
            catch (NoSuchAlgorithmException ex) {
                if (debug != null) {
                    debug.exception(16384L, debugSource, strings[2], ex);
                }

                random = new SecureRandom();
            }
        }

        byte[] keyBytes = new byte[24];

        if (keySize == 168) {
            random.nextBytes(keyBytes);
            DESKeyGenerator.setOddParity(keyBytes, 0);
            DESKeyGenerator.setOddParity(keyBytes, 8);
            DESKeyGenerator.setOddParity(keyBytes, 16);
        }
        else {
            // two-key triple DES: the third key is a copy of the first
            byte firstTwoKeys[] = new byte[16];
            random.nextBytes(firstTwoKeys);
            DESKeyGenerator.setOddParity(firstTwoKeys, 0);
            DESKeyGenerator.setOddParity(firstTwoKeys, 8);
            System.arraycopy(firstTwoKeys, 0, keyBytes, 0, firstTwoKeys.length);
            System.arraycopy(firstTwoKeys, 0, keyBytes, 16, 8);
            java.util.Arrays.fill(firstTwoKeys, (byte) 0);
        }

        DESedeKey desedeKey = null;
        try {
            desedeKey = new DESedeKey(keyBytes);
        }
        catch (InvalidKeyException ex) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[2], ex);
            }
      
            throw new RuntimeException(ex.getMessage());
        }
    
        java.util.Arrays.fill(keyBytes, (byte) 0);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[2], desedeKey);
        }

        return desedeKey;
    }

    /**
     * Unmasks a single-character constant; longer ones are returned as they are.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    /**
     * Decodes a masked string constant of this class.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
