package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * This class creates a set of IBM CCA conforming DSA key parameters:
 * a key size or DSA domain parameters, key attributes and an optional label.
 */

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec {

  /** Key attributes */
  private DSAKeyHWAttributes attributes = null;
  /** Key size in bits */
  private int keySize;
  /** Optional key label */
  private byte[] label = null;
  /** Prime (p), subprime (q) and base (g), if given */
  private DSAParameterSpec dsaParams;

  static final long serialVersionUID = 8846210499809506552L;

  private static String[] strings = {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
  };
  private static Debug debug = Debug.getInstance(decode(toChars("")));
  private static String debugSource = decode(toChars(""));

  /**
   * Creates a set of CCA DSA key parameters using a key size and desired object attributes.
   */
    public DSAHWKeyParameterSpec(int keySize, byte type) throws InvalidParameterException, IllegalArgumentException {

        if (debug != null) {
            Object[] args = { new Integer(keySize), new Byte(type) };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if (keySize >= 512 && keySize <= 1024 && keySize%64 == 0) {
            if (type != 0) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[0], strings[3]);
                }

                throw new IllegalArgumentException(strings[1]);
            }
      
            this.attributes = new DSAKeyHWAttributes(type, (byte)3);
            this.keySize = keySize;
            this.label = null;
            this.dsaParams = null;

            if (debug != null) {
                debug.exit(16384L, debugSource, strings[0]);
            }

            return;
        }

        if (debug != null) {
            debug.text(16384L, debugSource, strings[0], strings[8]);
        }

        throw new InvalidParameterException(strings[7]);
    }

    /**
     * Creates a set of CCA DSA key parameters using a key size, a desired object attribute, and a label.
     */
    public DSAHWKeyParameterSpec(int keySize, byte type, byte[] label) throws InvalidParameterException, IllegalArgumentException {

        if (debug != null) {
            Object[] args = { new Integer(keySize), new Byte(type), label };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if (keySize >= 512 && keySize <= 1024 && keySize%64 == 0) {
            if (type != 0) {
                if (debug != null) {
                    debug.text(16384L, debugSource, strings[0], strings[3]);
                }

                throw new IllegalArgumentException(strings[1]);
            }

            if (label != null && label.length > 64) {
                if(debug != null) {
                    debug.text(16384L, debugSource, strings[0], strings[2]);
                }
                throw new IllegalArgumentException(strings[4]);
            }

            this.attributes = new DSAKeyHWAttributes(type, (byte)3);
            this.keySize = keySize;
            this.label = (label == null) ? null : label.clone();
            this.dsaParams = null;

            if (debug != null) {
                debug.exit(16384L, debugSource, strings[0]);
            }

            return;
        }

        if (debug != null) {
            debug.text(16384L, debugSource, strings[0], strings[10]);
        }

        throw new InvalidParameterException(strings[7]);

    }

    /**
     * Creates a set of DSA parameters using key Prime (p), Subprime (q), and Base (g) values, 
     *      a desired object attribute, and a label
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte type, byte[] label) throws IllegalArgumentException {

        if (debug != null) {
            Object[] args = { p, q, g, new Byte(type), label };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if (type != 0) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[3]);
            }
      
            throw new IllegalArgumentException(strings[1]);
        }

        if(label != null && label.length > 64) {
            if(debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[2]);
            }
            throw new IllegalArgumentException(strings[4]);
        }

        this.attributes = new DSAKeyHWAttributes(type, (byte)3);
        this.dsaParams = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = (label == null) ? null : label.clone();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }

    /**
     * Creates a set of DSA parameters using key Prime (p), Subprime (q), and Base (g) values, and a desired object attribute.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte type) throws IllegalArgumentException {

        if (debug != null) {
            Object[] args = { p, q, g, new Byte(type) };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if (type != 0) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[1]);
            }
      
            throw new IllegalArgumentException(strings[1]);
        }

        this.attributes = new DSAKeyHWAttributes(type, (byte)3);
        this.dsaParams = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = null;

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }

    /**
     * Creates a set of DSA parameters using key Prime (p), Subprime (q), and Base (g) values, 
     *      and a label
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label) throws IllegalArgumentException {

        if (debug != null) {
            Object[] args = { p, q, g, label };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if(label != null && label.length > 64) {
            if(debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[2]);
            }
            throw new IllegalArgumentException(strings[4]);
        }

        this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        this.dsaParams = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = (label == null) ? null : label.clone();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }

    /**
     * Creates a set of DSA key parameters using prime (p), subprime (q), and base (g) values.
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {

        if (debug != null) {
            Object[] args = { p, q, g };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        this.dsaParams = new DSAParameterSpec(p, q, g);
        this.keySize = p.bitLength();
        this.label = null;

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }
    

    /**
     * Constructor 
     *
     * @param dsaParams instance of <CODE>DSAParameterSpec</CODE>
     * @param type must be 0.
     * @param label optional label that is to be associated with the DSA
     *     parameters. The number of bytes in the label value must be between 0 and 64.
     *
     * @throws IllegalArgumentException - on any error.
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec dsaParams, byte type, byte[] label) throws IllegalArgumentException {

        if (debug != null) {
            Object[] args = { dsaParams, new Byte(type), label };
            debug.entry(16384L, debugSource, strings[0], args);
        }

        if (type != 0) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[1]);
            }
      
            throw new IllegalArgumentException(strings[1]);
        }

        if(label != null && label.length > 64) {
            if(debug != null) {
                debug.text(16384L, debugSource, strings[0], strings[2]);
            }
            throw new IllegalArgumentException(strings[4]);
        }

        this.attributes = new DSAKeyHWAttributes(type, (byte)3);
        this.dsaParams = dsaParams;
        this.keySize = dsaParams.getP().bitLength();
        this.label = (label == null) ? null : label.clone();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[0]);
        }
    }


    /**
     * Method returns the attributes that have been set for this DSA key parameter.
     *
     * @see DSAKeyHWAttributes
     */
    public DSAKeyHWAttributes getAttributes() {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[9]);
        }
    
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[9], this.attributes);
        }

        return attributes;
    }

    /**
     * Method returns the key size (in bits) that has been set for this DSA key parameter.
     */
    public int getKeySize() {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[11]);
        }
    
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[11], this.keySize);
        }

        return keySize;
    }

    /**
     * Method returns the DSA key parameter spec
     */
    public DSAParameterSpec getDSAParamSpec() {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[5]);
        }
    
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[5], this.dsaParams);
        }

        return dsaParams;
    }

    /**
     * Method returns a copy of the key label, or null if none was set.
     */
    public byte[] getLabel() {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[6]);
        }
        
        byte[] label = null;
        if (this.label != null) {
            label = this.label.clone();
        }

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[6], label);
        }

        return label;
    }

    /**
     * Unmasks a single-character constant; longer ones are returned as they are.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5d;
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
                    key = 106;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
