/*
 * Holds an 8-byte secret key as a SecretKey. The constructors copy 8 bytes from a caller's array
 * at an offset and pass the copy through DESKeyGenerator.setOddParity. After that, the private
 * array leaves the object only as clones. hashCode and equals work from the key bytes, and equals
 * matches any SecretKey whose algorithm name agrees. readObject re-copies the array after
 * deserialization, and finalize zeroes it. Tracing goes through a static Debug that may be null;
 * trace labels, messages and the returned algorithm and format names all come from a strings table
 * filled at class initialization.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey
  implements SecretKey
{

    // Constructors
    DESKey(byte key[]) throws InvalidKeyException
    {
        // Delegates with offset 0, so the length check and parity step run there; the trace calls
        // below record this constructor only after the copy already exists.
        this(key, 0);
        if(debug != null)
        {
            debug.entry(16384L, className, strings[0], key);
            debug.exit(16384L, className, strings[0]);
        }
    }

    DESKey(byte key[], int offset)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[0], key, new Integer(offset));
        // At least 8 bytes must remain from offset onward: a 10-byte array with offset 3 leaves 7
        // and is rejected with the message in strings[1]. Bytes past offset+8 are ignored.
        if(key == null || key.length - offset < 8)
        {
            if(debug != null)
                debug.text(16384L, className, strings[0], strings[1]);
            throw new InvalidKeyException(strings[1]);
        }
        this.key = new byte[8];
        System.arraycopy(key, offset, this.key, 0, 8);
        // Parity is adjusted on the private copy, so the caller's array is left unchanged.
        DESKeyGenerator.setOddParity(this.key, 0);
        if(debug != null)
            debug.exit(16384L, className, strings[0]);
    }

    // methods from SecretKey interface
    public byte[] getEncoded()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[6]);
            debug.exit(16384L, className, strings[6], key.clone());
        }
        // A fresh clone on each call, so a caller that clears or changes the returned array cannot
        // alter this key.
        return key.clone();
    }

    public String getAlgorithm()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[3]);
            debug.exit(16384L, className, strings[3], strings[2]);
        }
        // The name comes from strings[2], the same entry equals compares other keys' algorithm
        // names against.
        return strings[2];
    }

    public String getFormat()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[5]);
            debug.exit(16384L, className, strings[5], strings[4]);
        }
        return strings[4];
    }

    // From Object class
    public int hashCode()
    {
        int retVal = 0;
        if(debug != null)
            debug.entry(16384L, className, strings[15]);
        // Sums each byte times its index. Starting at 1 loses nothing, because byte 0 would be
        // multiplied by 0. Bytes are signed, so 0xFF at index 2 adds -2.
        for(int i = 1; i < key.length; i++)
            retVal += key[i] * i;

        // XORs in a fixed hash from the strings table; two keys with equal bytes still get equal
        // results.
        retVal ^= strings[14].hashCode();
        if(debug != null)
            debug.exit(16384L, className, strings[15], retVal);
        return retVal;
    }

    public boolean equals(Object other)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[12], other);
        if(this == other)
        {
            if(debug != null)
                debug.exit(16384L, className, strings[10], true);
            return true;
        }
        // Any SecretKey can match, not just a DESKey, as long as its algorithm name equals
        // strings[2] ignoring case and its encoded bytes equal these.
        if(!(other instanceof SecretKey))
        {
            if(debug != null)
                debug.exit(16384L, className, strings[13], false);
            return false;
        }
        if(!((SecretKey)other).getAlgorithm().equalsIgnoreCase(strings[2]))
        {
            if(debug != null)
                debug.exit(16384L, className, strings[11], false);
            return false;
        } else
        {
            byte encodedKey[] = ((SecretKey)other).getEncoded();
            boolean retVal = Arrays.equals(key, encodedKey);
            // Zeroes the array returned by other.getEncoded() after comparing; for a DESKey that
            // array is a clone, so the other key itself is unaffected.
            Arrays.fill(encodedKey, (byte)0);
            if(debug != null)
                debug.exit(16384L, className, strings[9], retVal);
            return retVal;
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        if(debug != null)
            debug.entry(8192L, className, strings[7], in);
        // defaultReadObject fills key from the stream; the clone on the next line replaces it with
        // a copy held only by this object.
        in.defaultReadObject();
        key = key.clone();
        if(debug != null)
            debug.exit(8192L, className, strings[7]);
    }

    protected void finalize()
    {
        if(debug != null)
            debug.entry(16384L, className, strings[8]);
        if(key != null)
        {
            // Overwrites the bytes before dropping the reference; the null check skips a key that
            // was never set.
            Arrays.fill(key, (byte)0);
            key = null;
        }
        if(debug != null)
            debug.exit(16384L, className, strings[8]);
    }

    // private data
    static final long serialVersionUID = 3275551846378258804L;
    /**
     * The constructors always set this to 8 bytes; hashCode and equals read it directly.
     */
    private byte key[];
    /**
     * Stays null unless the static block obtains an instance; every trace call checks it first.
     */
    private static Debug debug;
    private static String className;
    /**
     * Built during class initialization before the static block runs, then read by position for
     * trace labels, exception messages and returned names.
     */
    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    // Single-character strings get their only character XORed; longer ones are returned as they are
    private static char[] decodeChars(String encodedString)
    {
        char chars[] = encodedString.toCharArray();
        char current[] = chars;
        char checked[] = current;
        int length;
        for(length = current.length; length == 1; length = checked.length)
        {
            chars = current;
            char[] tmp = chars;
            checked = tmp;
            if(length == 0)
                continue;
            current = chars;
            tmp = current;
            tmp[0] ^= '\u0041';
            break;
        }

        return chars;
    }

    // Decodes the characters in place with a rotating five-value XOR mask
    private static String decodeString(char chars[])
    {
        // XORs each position i in place with the mask chosen by i % 5, e.g. position 7 gives 7 % 5
        // = 2 and mask 'K'. The input array is modified, and the result is interned so equal
        // results share one String.
        int index = 0;
        int length = chars.length;
        boolean checkEnd;
        // A one-char array goes straight to the XOR branch; longer arrays pass the end check
        // first, and an empty array exits at once.
        if(length == 1)
            checkEnd = false;
        else
            checkEnd = true;
        do
        {
            if(checkEnd)
            {
                if(length <= index)
                    break;
                checkEnd = false;
            } else
            {
                int pos = index;
                char buffer[] = chars;
                do
                {
                    char c = buffer[pos];
                    char mask;
                    switch(index % 5)
                    {
                    default:
                        mask = 'A';
                        break;

                    case 0: // '\0'
                        mask = ' ';
                        break;

                    case 1: // '\001'
                        mask = '>';
                        break;

                    case 2: // '\002'
                        mask = 'K';
                        break;

                    case 3: // '\003'
                        mask = 'q';
                        break;
                    }
                    buffer[pos] = (char)(c ^ mask);
                    index++;
                    checkEnd = length != 0;
                    if(checkEnd)
                        break;
                    buffer = chars;
                    pos = length;
                } while(true);
            }
        } while(true);
        return (new String(chars)).intern();
    }

    static 
    {
        // If Debug returns null here, all guarded tracing in the class is skipped.
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
    }
}
