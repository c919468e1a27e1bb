/*
 * Represents an RSA public key both as X.509 key material and as a hardware key token. Building
 * from a modulus and exponent DER-encodes them as a two-integer sequence into the inherited key
 * bytes and then calls encode. Building from encoded bytes goes through decode, with parseKeyBits
 * reading that same sequence back into the two fields. Either path then sizes a KeyPairUtils by
 * the modulus bit length and stores the token it builds from this object. The fields must
 * therefore be assigned before buildKeyToken runs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key
  implements java.security.interfaces.RSAPublicKey, Serializable
{
  /**
   * Fixed stream identifier. Changing it makes previously serialized instances fail to
   * deserialize.
   */
  static final long serialVersionUID = 5424059953276639461L;
  private BigInteger publicExponent;
  private BigInteger modulus;
  /**
   * Produced by KeyPairUtils.buildKeyToken at the end of either constructor. It is not part of the
   * DER key bytes.
   */
  private byte[] token;
  private static String[] encodedStrings = { decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")) };
  /**
   * Every trace call below is guarded because this reference may be null.
   */
  private static Debug debug = Debug.getInstance(decodeString(decryptChars("")));

  private static String className = decodeString(decryptChars(""));

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
    throws InvalidKeyException, InternalError
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[8], modulus, publicExponent);
    }
    KeyPairUtils utils = new KeyPairUtils();
    this.algid = new AlgIdRSA();
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    try
    {
      DerValue[] values = new DerValue[2];
      // toByteArray gives minimal two's-complement bytes, so a value with its top bit set gains a
      // leading zero. For example, 128 becomes 00 80, which keeps the DER INTEGER positive.
      values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());
      DerOutputStream out = new DerOutputStream();
      out.putSequence(values);
      // key now holds SEQUENCE { modulus, publicExponent }. encode runs only after this
      // assignment.
      this.key = out.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[8], e);
      }
      // Encoding failures surface as InvalidKeyException, with the IOException's message appended.
      throw new InvalidKeyException(encodedStrings[13] + e.getMessage());
    }
    try
    {
      // Only the size is passed on; for example, a 2048-bit modulus gives bitLength 2048.
      utils.initRSA(modulus.bitLength(), null, null, null);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[8], e);
      }
      // A rejected size is reported as InternalError rather than InvalidKeyException, even though
      // the key bytes were already built.
      throw new InternalError(encodedStrings[14]);
    }
    // buildKeyToken receives this object, so modulus, publicExponent and the encoding are all
    // assigned by this point.
    this.token = utils.buildKeyToken(this);
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[8]);
    }
  }

  public RSAPublicKey(byte[] encoded)
    throws InvalidKeyException, InternalError
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[8], encoded);
    }
    KeyPairUtils utils = new KeyPairUtils();
    // The modulus must be populated by this call, since getModulus returns the field that
    // parseKeyBits assigns. A null modulus would make bitLength below throw NullPointerException.
    decode(encoded);
    try
    {
      utils.initRSA(getModulus().bitLength(), null, null, null);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[8], e);
      }
      // Same handling as the other constructor, but with a different message entry.
      throw new InternalError(encodedStrings[7]);
    }
    this.token = utils.buildKeyToken(this);
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[8]);
    }
  }

  public BigInteger getModulus()
  {
    BigInteger value = this.modulus;
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[15]);
      debug.exit(16384L, className, encodedStrings[15], value);
    }
    return value;
  }

  public BigInteger getPublicExponent()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[12]);
      debug.exit(16384L, className, encodedStrings[12], this.publicExponent);
    }
    return this.publicExponent;
  }

  public byte[] getToken()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[9]);
      debug.exit(16384L, className, encodedStrings[9], this.token);
    }
    // Returns the stored token array itself rather than a clone, unlike
    // RSAPrivateHWKeySpec.getToken.
    return this.token;
  }

  public String toString()
  {
    String description = null;
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[3]);
    }
    // The label depends on whether either of two named providers is registered with Security at
    // call time, so the same key can print differently. The label is followed by separators, then
    // the modulus and exponent in decimal, each ending in a newline.
    if ((Security.getProvider(encodedStrings[6]) != null) || (Security.getProvider(encodedStrings[4]) != null)) {
      description = new String(encodedStrings[6]);
    } else
      description = new String(encodedStrings[0]);
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[3]);
    }
    return description + encodedStrings[5] + encodedStrings[1] + this.modulus.toString() + "\n" + encodedStrings[2] + this.publicExponent.toString() + "\n";
  }

  protected void parseKeyBits()
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[11]);
    }
    try
    {
      DerInputStream in = new DerInputStream(this.key);
      // Only the first two elements are read, as modulus and then exponent, matching the order the
      // first constructor writes.
      DerValue[] sequence = in.getSequence(2);
      this.modulus = sequence[0].getInteger();
      this.publicExponent = sequence[1].getInteger();
    }
    catch (Exception e)
    {
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[11], e);
      }
      // Any failure here, such as a malformed sequence or a non-integer element, becomes
      // InvalidKeyException with the cause's message appended.
      throw new InvalidKeyException(encodedStrings[10] + e.getMessage());
    }
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[11]);
    }
  }

  private static char[] decryptChars(String value)
  {
    char[] chars = value.toCharArray();
    int length;
    // Strings of two or more characters pass through unchanged
    do
    {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ '4'));
    return chars;
  }

  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    int index = 0;
    // XOR each character with a key that repeats every five characters
    while (index < length)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        key = 22;
        break;
      case 1:
        key = 24;
        break;
      case 2:
        key = 62;
        break;
      case 3:
        key = 30;
        break;
      default:
        key = 52;
      }
      // This class uses its own five keys, so the same input decodes differently here than in the
      // sibling classes.
      chars[index] = ((char)(chars[index] ^ key));
      index++;
    }
    return new String(chars).intern();
  }
}
