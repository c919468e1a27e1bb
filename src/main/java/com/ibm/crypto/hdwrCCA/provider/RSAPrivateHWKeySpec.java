/*
 * Wraps a hardware key token and its RSAKeyHWAttributes as a KeySpec. Both constructors store a
 * copy of the token. They then build the attributes from a key type limited to 0, 1 or 2 and a
 * usage limited to 3 or 4, replacing any other type with 2 and any other usage with 4. getToken
 * returns a fresh copy on each call, while getAttributes returns the stored object itself.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec
  implements KeySpec
{
  private static String[] encodedStrings = { decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")) };
  private static Debug debug = Debug.getInstance(decodeString(decryptChars("")));
  private static String className = decodeString(decryptChars(""));
  /**
   * Private copy of the caller's bytes, cloned on the way in and on the way out, so later changes
   * to either array never reach this field. A null token makes the clone throw
   * NullPointerException before any attributes are built.
   */
  private byte[] token;
  private RSAKeyHWAttributes attributes = null;

  public RSAPrivateHWKeySpec(byte[] token, byte keyType)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[1], token, new Byte(keyType));
    }
    this.token = token.clone();

    // The two-argument form always uses usage 4. For example, keyType 1 yields attributes (1, 4),
    // and keyType 7 falls through to (2, 4).
    if ((keyType == 0) || (keyType == 1) || (keyType == 2))
    {
      this.attributes = new RSAKeyHWAttributes(keyType, (byte)4);
    }
    else {
      this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
    }
    if (debug != null)
    {
      debug.exit(8192L, className, encodedStrings[1]);
    }
  }

  public RSAPrivateHWKeySpec(byte[] token, byte keyType, byte keyUsage)
  {
    if (debug != null)
    {
      Object[] args = { token, new Byte(keyType), new Byte(keyUsage) };
      debug.entry(16384L, className, encodedStrings[1], args);
    }
    byte type = keyType;
    byte usage = keyUsage;
    this.token = token.clone();

    // Each argument falls back on its own: (5, 3) becomes (2, 3), and (0, 9) becomes (0, 4).
    if ((keyType != 0) && (keyType != 1) && (keyType != 2)) {
      type = 2;
    }
    if ((keyUsage != 3) && (keyUsage != 4)) {
      usage = 4;
    }
    this.attributes = new RSAKeyHWAttributes(type, usage);
    if (debug != null)
    {
      debug.exit(8192L, className, encodedStrings[1]);
    }
  }

  public byte[] getToken()
  {
    if (debug != null)
    {
      debug.entry(8192L, className, encodedStrings[2]);
      debug.exit(8192L, className, encodedStrings[2], this.token.clone());
    }

    return this.token.clone();
  }

  public RSAKeyHWAttributes getAttributes()
  {
    if (debug != null)
    {
      debug.entry(8192L, className, encodedStrings[0]);
      debug.exit(8192L, className, encodedStrings[0], this.attributes);
    }

    return this.attributes;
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
    // Only a one-character array reaches this step. A zero-length array also returns at the check
    // above, since 0 is not 1, so the loop body runs exactly once.
    chars[0] = ((char)(chars[0] ^ '$'));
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
        key = 84;
        break;
      case 1:
        key = 74;
        break;
      case 2:
        key = 23;
        break;
      case 3:
        key = 100;
        break;
      default:
        key = 36;
      }
      chars[index] = ((char)(chars[index] ^ key));
      index++;
    }
    // The key is picked by index % 5, so the sixth character reuses the first key. Interning makes
    // equal decoded results share one instance.
    return new String(chars).intern();
  }
}
