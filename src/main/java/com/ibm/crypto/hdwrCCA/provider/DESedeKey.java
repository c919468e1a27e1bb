package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class represents a DES-EDE key.
 */

class DESedeKey implements SecretKey {

  /**
   * @serial Key to the DES EDE key.
   */
  private byte[] key;

  private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
          decode(toChars("")), decode(toChars("")),
          decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
          decode(toChars("")), decode(toChars("")),
          decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
          decode(toChars("")), decode(toChars(""))};

  private static Debug debug = Debug.getInstance(decode(toChars("")));

  private static String className = decode(toChars(""));

  static final long serialVersionUID = -7197786037005065777L;

  /**
   * Creates a DES EDE key from the first 24 bytes of key material.
   *
   * @exception InvalidKeyException if the given key data is inappropriate
   * for a DES EDE key.
   */

  DESedeKey(byte[] key) throws InvalidKeyException {
      this(key, 0);
      if (debug != null) {
        debug.entry(
          16384L,
          className, strings[10]);
      }

	if (debug != null) {
          debug.exit(
            16384L,
            className, strings[10]);
        }
  }

  /**
   * Creates a DES EDE key from 24 bytes of key material.
   * @param key the byte array holding the key material.
   * @param offset is the byte offset in key.
   *
   */  	
   DESedeKey(byte[] key, int offset) throws InvalidKeyException {

      if (debug != null) {
        debug.entry(
          16384L,
          className, strings[10],
          new Integer(offset));
      }

      if (key == null || key.length - offset < 24) { 
        if (debug != null) {
          debug.text(
            16384L,
            className, strings[10],
            strings[11]);
        }
        throw new InvalidKeyException(
          strings[11]);
      } 
 
      this.key = new byte[24];
      System.arraycopy(key, offset, this.key, 0, 24);
      DESKeyGenerator.setOddParity(this.key, 0);
      DESKeyGenerator.setOddParity(this.key, 8);
      DESKeyGenerator.setOddParity(this.key, 16);

      if (debug != null) {
        debug.exit(
          16384L,
          className, strings[10]);
      }
    }

  /**
   * Returns the key material of this secret key.
   */
  public byte[] getEncoded() {

    if (debug != null) {
          debug.entry(
            16384L,
            className, strings[15]);
          debug.exit(
            16384L,
            className, strings[15]);
    }
    return this.key.clone();
  }
  /**
   * Returns the standard algorithm name for this key.
   *
   * @return the name of the algorithm associated with this key.
   */
  public String getAlgorithm() {

    if (debug != null) {
          debug.entry(
            16384L,
            className, strings[12]);
          debug.exit(
            16384L,
            className, strings[12],
	    strings[3]);
    }

    return strings[3];
  }
  /**
   * Returns the name of the encoding format for this secret key.
   *
   * @return the encoding format of this key.
   */
  public String getFormat() {

    if (debug != null) {
        debug.entry(
            16384L,
            className, strings[8]);
        debug.exit(
            16384L,
            className, strings[8],
	    strings[9]);
    }

    return strings[9];

  }
  /**
   * Calculates a hash code value for the object.
   * Objects
   * which are equal will also have the same hashcode.
   */
  @Override
  public int hashCode() {

    int retval=0;

    if (debug != null) {
          debug.entry(
            16384L,
            className, strings[13]);
    }
    for (int i = 1; i < this.key.length; i++) {
        retval += this.key[i] * i;
    }
    retval ^= strings[14].hashCode();

    if (debug != null) {
       debug.exit(
         16384L,
         className, strings[13],
	 retval);
    }
    return retval;
  }
  /**
   * Compares this DES EDE key against the specified object for
   * equality. Returns true if the given object is a secret key with
   * a matching algorithm name and the same key material.
   */
  @Override
  public boolean equals(Object obj) {

    boolean retval=false;

    if (debug != null) {
          debug.entry(
            16384L,
            className, strings[0], obj);
    }

    if (this == obj) {
       retval =  true;

       if (debug != null) {
          debug.exit(
            16384L,
            className, strings[4],
	    retval);
       }
       return retval;
    }

    if (!(obj instanceof SecretKey)) {
       if (debug != null) {
          debug.exit(
            16384L,
            className, strings[1],
	    retval);
       }
       return retval;
    }

    String thatAlgorithm = ((SecretKey) obj).getAlgorithm();
    if (!(thatAlgorithm.equalsIgnoreCase(strings[3])) &&
       !(thatAlgorithm.equalsIgnoreCase(strings[5])))
    {
       if (debug != null) {
          debug.exit(
            16384L,
            className, strings[2],
	    retval);
       }
       return retval;
    }

  final byte[] thisKey = this.key;
  final byte[] thatKey = ((SecretKey)obj).getEncoded();

    retval =  Arrays.equals(thisKey, thatKey);
    Arrays.fill(thatKey, (byte)0x00);

    if (debug != null) {
          debug.exit(
            16384L,
            className, strings[6],
	    retval);
    }
    return retval;
  }

    /**
     * Restore the state of this object from the stream.
     * @param stream the <code>ObjectInputStream</code> from which data is read
     * @exception IOException if an I/O error occurs
     * @exception ClassNotFoundException if a serialized class cannot be loaded
     */
    private void readObject(java.io.ObjectInputStream stream)
    throws IOException, ClassNotFoundException {

        if (debug != null) {
              debug.entry(
                8192L,
                className, strings[16],
                stream);
        }

        stream.defaultReadObject();
        this.key = this.key.clone();

        if (debug != null) {
              debug.exit(
                8192L,
                className, strings[16]);
        }
    }

    /**
     * Finalize this object. Zeroes the key material and drops the
     * reference to it.
     *
     */
    @Override
    protected void finalize() {

        if (debug != null) {
              debug.entry(
                16384L,
                className, strings[7]);
        }
        if (this.key != null) {
              Arrays.fill(this.key, (byte)0);
              this.key = null;
        }
        if (debug != null) {
              debug.exit(
                16384L,
                className, strings[7]);
        }
    }

    /**
     * First step of decoding an obfuscated string: a single character
     * is masked with a fixed value.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2e;
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string: each character is
     * masked with a repeating five-value key.
     */
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
