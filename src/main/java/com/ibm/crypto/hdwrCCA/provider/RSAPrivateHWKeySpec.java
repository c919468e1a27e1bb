package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec
  implements KeySpec
{
  private static String[] encodedStrings = { decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")) };
  private static Debug debug = Debug.getInstance(decodeString(decryptChars("")));
  private static String className = decodeString(decryptChars(""));
  private byte[] token;
  private RSAKeyHWAttributes attributes = null;

  public RSAPrivateHWKeySpec(byte[] token, byte keyUsage)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[1], token, new Byte(keyUsage));
    }
    this.token = ((byte[])token.clone());

    if ((keyUsage == 0) || (keyUsage == 1) || (keyUsage == 2))
    {
      this.attributes = new RSAKeyHWAttributes(keyUsage, (byte)4);
    }
    else {
      this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
    }
    if (debug != null)
    {
      debug.exit(8192L, className, encodedStrings[1]);
    }
  }

  public RSAPrivateHWKeySpec(byte[] token, byte keyUsage, byte keyFormat)
  {
    if (debug != null)
    {
      Object[] args = { token, new Byte(keyUsage), new Byte(keyFormat) };
      debug.entry(16384L, className, encodedStrings[1], args);
    }
    byte usage = keyUsage;
    byte format = keyFormat;
    this.token = ((byte[])token.clone());

    if ((keyUsage != 0) && (keyUsage != 1) && (keyUsage != 2)) {
      usage = 2;
    }
    if ((keyFormat != 3) && (keyFormat != 4)) {
      format = 4;
    }
    this.attributes = new RSAKeyHWAttributes(usage, format);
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

    return (byte[])this.token.clone();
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
    return new String(chars).intern();
  }
}
