/*
 * Holds a key type and key usage byte pair for DSA hardware keys. The constructor accepts only
 * type 0 and usage 3, so every instance it completes carries exactly those values, and the getters
 * return them unchanged. Tracing follows the factory's pattern: a debug sink, a class name and a
 * message table, all filled at class initialisation through decodeChars and decodeString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes
    implements KeyHWAttributes
{

    /**
     * Package-visible, so code in this package can change it after the constructor's checks; the
     * same holds for keyUsage.
     */
    byte keyType;

    byte keyUsage;

    static final long serialVersionUID = 8846210499809506552L;

    private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));

    private static String className = decodeString(decodeChars(""));

    private static String messages[];

    static 
    {
        String as[] = new String[5];
        as[0] = decodeString(decodeChars(""));
        as[1] = decodeString(decodeChars(""));
        as[2] = decodeString(decodeChars(""));
        as[3] = decodeString(decodeChars(""));
        as[4] = decodeString(decodeChars(""));
        messages = as;
    }

    /**
     * The fields are zeroed first, and the type is checked before the usage, so a call with both
     * wrong reports only the type error. Values are stored only when both checks pass, for example
     * (0, 3).
     */
    public DSAKeyHWAttributes(byte keyType, byte keyUsage)
        throws InvalidParameterException
    {
        this.keyType = 0;
        this.keyUsage = 0;
        if(debug != null)
            debug.entry(0x4000L, className, messages[1], new Byte(keyType), new Byte(keyUsage));
        if(keyType != 0)
        {
            if(debug != null)
                debug.text(0x4000L, className, messages[1], messages[0]);
            throw new InvalidParameterException(messages[0]);
        }
        if(keyUsage != 3)
        {
            if(debug != null)
                debug.text(0x4000L, className, messages[1], messages[2]);
            throw new InvalidParameterException(messages[2]);
        } else
        {
            this.keyType = keyType;
            this.keyUsage = keyUsage;
            if(debug != null)
                debug.exit(0x4000L, className, messages[1]);
            return;
        }
    }

    public byte getKeyType()
    {
        if(debug != null)
        {
            debug.entry(0x4000L, className, messages[4]);
            debug.exit(0x4000L, className, messages[4], keyType);
        }
        return keyType;
    }

    public byte getKeyUsage()
    {
        if(debug != null)
        {
            debug.entry(0x4000L, className, messages[3]);
            debug.exit(0x4000L, className, messages[3], keyUsage);
        }
        return keyUsage;
    }

    /**
     * The loop exits on its first pass for every length except 1, and the lone character is
     * changed only in that one case.
     */
    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        int length;
        // No characters, or two or more, pass through
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0xb;
        return chars;
    }

    /**
     * Decodes in place with a key chosen by index modulo 5; for example, index 6 gives 6 % 5 = 1
     * and uses 84. The result is interned.
     */
    private static String decodeString(char chars[])
    {
        int length = chars.length;
        int i = 0;
        // XOR each character with a repeating five-value key
        while(i < length)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 99;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 113;
                break;
            default:
                key = 11;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return (new String(chars)).intern();
    }
}
