/*
 * Turns a PKCS5KeySpec into a SecretKey whose key bytes are the password's characters, each of
 * which must be printable ASCII, together with the spec's algorithm name. getEncoded serialises
 * the two as a DER octet string followed by a DER printable string, and equals compares those
 * encodings, so a match needs both bytes and name to agree. The password array taken from the spec
 * is overwritten once its bytes are copied, and finalize zeroes the stored key bytes. When a Debug
 * instance exists, each public method traces its entry and exit.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {
  static final long serialVersionUID = -3471069256160399636L;

  private byte [] key;
  private String algorithm;

 private static String[]
		strings = {
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      };

 private static Debug
		debug = Debug.getInstance(decodeString(toCharsXor("")));

 private static String
		className = decodeString(toCharsXor(""));

  public PKCS5Key(PKCS5KeySpec keySpec) throws InvalidKeySpecException {
    if (debug != null) debug.entry(16384L, className, strings[2], keySpec);
    char [] thePassword = keySpec.getPassword();
    if (thePassword == null) { if (debug != null) debug.text(16384L, className, strings[2], strings[0]); throw new InvalidKeySpecException(strings[0]); }
    for (int i = 0; i < thePassword.length; i++) {
      // Only characters from space (32) to tilde (126) are accepted; a tab or any non-ASCII char
      // throws before key bytes are allocated.
      if ((thePassword[i] < 32) || (thePassword[i] > 126)) { if (debug != null) debug.text(16384L, className, strings[2], strings[3]); throw new InvalidKeySpecException(strings[3]); }
    }
    key = new byte[thePassword.length];
    // Every char here is within 32..126, so masking with 127 keeps its full value; 'A' (65)
    // becomes byte 65.
    for (int i = 0; i < thePassword.length; i++) {key[i] = (byte) (thePassword[i] & 127);}
    // Blanks the password array returned by the spec once the bytes have been copied out.
    Arrays.fill(thePassword, ' ');
    String theAlgorithm = keySpec.getAlgorithm();
    // The algorithm is checked only after the conversion; a null name throws
    // InvalidKeySpecException.
    if (theAlgorithm == null) { if (debug != null) debug.text(16384L, className, strings[2], strings[1]); throw new InvalidKeySpecException(strings[1]); }
    algorithm = theAlgorithm;
    if (debug != null) debug.exit(16384L, className, strings[2]);
    return;
  }

  @Override
  protected void finalize() {
    if (debug != null) debug.entry(16384L, className, strings[16]);
    if (key != null) {
      Arrays.fill(key, (byte) 0);
      key = null;
    }
    if (debug != null) debug.exit(16384L, className, strings[16]);
  }

  /**
   * Each call builds a new encoding: the key bytes as an OCTET STRING, then the name as a
   * PrintableString, written one after the other. An IOException from either write makes the
   * method return null instead of throwing.
   */
  public byte[] getEncoded() {
    if (debug != null) debug.entry(16384L, className, strings[6]);
    DerOutputStream derOUT = new DerOutputStream();
    try {
      derOUT.putOctetString(key);
      derOUT.putPrintableString(algorithm);
    } catch (IOException ioe) {
      if (debug != null) {
        debug.exception(16384L, className, strings[6], ioe);
        debug.exit(16384L, className, strings[8], (byte[]) null);
      }
      return null;
    }
    byte[] theEncoded =  derOUT.toByteArray();
    if (debug != null) debug.exit(16384L, className, strings[7]);
    return theEncoded;
  } 

  public String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, strings[5]);
      debug.exit(16384L, className, strings[5], new String(algorithm));
    }
    return new String(algorithm);
  }

  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
      debug.exit(16384L, className, strings[14], strings[15]);
    }
    // The same interned string is returned on every call and is also traced as the result.
    return strings[15];
  }

  @Override
  public int hashCode() {
    if (debug != null) debug.entry(16384L, className, strings[4]);
    // weighted sum of the key bytes, mixed with the algorithm name
    int hash = 0;
    // Adds each byte times its index; for bytes {5, 7, 9} the sum is 7*1 + 9*2 = 25. Starting at 1
    // loses nothing, because index 0 would be weighted by zero. Bytes are signed in the product.
    for (int i = 1; i < key.length; hash += key[i] * i, i++);
    // The name is lower-cased before hashing to agree with equals, which compares names ignoring
    // case.
    hash = hash ^ getAlgorithm().toLowerCase().hashCode();
    if (debug != null) debug.exit(16384L, className, strings[4], hash);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (debug != null) debug.entry(16384L, className, strings[13], obj);
    if (obj == this) { if (debug != null) debug.exit(16384L, className, strings[11], true); return true; }
    // Any SecretKey can be equal, not only a PKCS5Key. The name check runs first, so a different
    // algorithm is rejected without encoding either key.
    if (obj instanceof SecretKey == false) { if (debug != null) debug.exit(16384L, className, strings[9], false); return false; }
    SecretKey sk = (SecretKey) obj;
    if (sk.getAlgorithm().equalsIgnoreCase(algorithm) == false) { if (debug != null) debug.exit(16384L, className, strings[12], false); return false; }
    byte[] skKeyBytes = sk.getEncoded();
    // Compares whole encodings, which include the algorithm name, so the other key's getEncoded
    // must produce the same layout to match.
    boolean equal = Arrays.equals(this.getEncoded(), skKeyBytes);
    // Zeroes the other key's encoded copy after the comparison. A null encoding matches only if
    // this key's encoding is also null.
    if (skKeyBytes != null) Arrays.fill(skKeyBytes, (byte) 0);
    if (debug != null) debug.exit(16384L, className, strings[10], equal);
    return equal;
  }

  // Decoding of the obfuscated string constants.
  private static char[] toCharsXor(String s) {
    // Same single-char rule as in the spec class, with its own XOR value.
    char[] data = s.toCharArray();
    do {
      if (data.length < 2) {
        if (data.length == 0) break;
        data[0] ^= 0x6b;
        break;
      }
      break;
    } while (true);
    return data;
  }

  /**
   * In-place five-key XOR cycle by index mod 5, followed by interning, using keys of its own.
   */
  private static String decodeString(char [] data) {
    int cc = 0;
    int ci = data.length;
    boolean b = (ci != 1);
    do {
      if (b) {
        if (ci <= cc) return new String(data).intern();
      }
      switch (cc % 5) {
        case 0:
          data[cc] ^= 0x5f;
          break;
        case 1:
          data[cc] ^= 0x2f;
          break;
        case 2:
          data[cc] ^= 0x4d;
          break;
        case 3:
          data[cc] ^= 0x6e;
          break;
        default:
          data[cc] ^= 0x6b;
      }
      cc++;
      b = (ci != 0);
    } while (true);
  }
}
