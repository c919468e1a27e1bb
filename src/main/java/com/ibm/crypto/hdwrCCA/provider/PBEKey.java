/*
 * Builds a password-based secret key from a key spec. The constructor takes the password from one
 * of three spec types, rejects any character outside printable ASCII, and stores one byte per
 * character in the private key array. That array is the only instance state: getEncoded hands out
 * copies, equals compares bytes against any SecretKey whose algorithm name begins with the name
 * getAlgorithm returns, and readObject and finalize keep the array private and wiped. Every trace
 * call is guarded because the Debug channel may be null, and all message and name strings come
 * from a table filled at class load through xorChars and then decodeString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey
implements SecretKey
{
    /**
     * Serialization checks this value against the one stored in the stream, so changing it makes
     * keys serialized earlier fail to deserialize with an InvalidClassException.
     */
    static final long serialVersionUID=6550714301310581595L;

    /**
     * Password bytes, one per accepted character, each from 0x20 to 0x7E when set by the
     * constructor; zeroed and set to null by finalize.
     */
    private byte[] key;
    
    /**
     * Stays null when Debug.getInstance returns null, which turns every guarded trace call into a
     * no-op.
     */
    private static Debug          debug;
    private static String         className;
    /**
     * Static field initializers and static blocks run in textual order, so this table is filled
     * before the static block below assigns debug and className.
     */
    private static String[]       strings
    = {
        /*  0 */decodeString(xorChars(""))
       ,/*  1 */decodeString(xorChars(""))
       ,/*  2 */decodeString(xorChars(""))
       ,/*  3 */decodeString(xorChars(""))
       ,/*  4 */decodeString(xorChars(""))
       ,/*  5 */decodeString(xorChars(""))
       ,/*  6 */decodeString(xorChars(""))
       ,/*  7 */decodeString(xorChars(""))
       ,/*  8 */decodeString(xorChars(""))
       ,/*  9 */decodeString(xorChars(""))
       ,/* 10 */decodeString(xorChars(""))
       ,/* 11 */decodeString(xorChars(""))
       ,/* 12 */decodeString(xorChars(""))
       ,/* 13 */decodeString(xorChars(""))
       ,/* 14 */decodeString(xorChars(""))
       ,/* 15 */decodeString(xorChars(""))
       ,/* 16 */decodeString(xorChars(""))
       ,/* 17 */decodeString(xorChars(""))
       ,/* 18 */decodeString(xorChars(""))
    };

    static
    {
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }



    // ======================================================================
    //

    public PBEKey(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[13],
            keySpec);

        // Only these three spec types carry a password here; anything else, including a null
        // keySpec (instanceof is false for null), is rejected before any password is read.
        if (!(keySpec instanceof PBEKeySpec) &&
            !(keySpec instanceof PKCS5KeySpec)&& 
            !(keySpec instanceof SecretKeySpec))
        {
            if (debug != null) debug.text(
                16384L,
                className,
                strings[13],
                strings[10]);
            
            throw new InvalidKeySpecException(strings[10]);
        }

        // Stays null if the chosen accessor returns null, which the check below turns into an
        // InvalidKeySpecException.
        char[] password = null;
            
        if (keySpec instanceof PBEKeySpec)
            password = ((PBEKeySpec)keySpec).getPassword();
            
        if (keySpec instanceof PKCS5KeySpec)
            password = ((PKCS5KeySpec)keySpec).getPassword();

        if (keySpec instanceof SecretKeySpec)
            try
            {
                // For a SecretKeySpec, the raw key bytes are taken as password text and decoded
                // with the charset named by strings[14]; an unknown charset name surfaces as an
                // unchecked RuntimeException rather than InvalidKeySpecException.
                byte[] passwordBytes = ((SecretKeySpec)keySpec).getEncoded();
                password = new String(passwordBytes, strings[14]).toCharArray();
            }
            catch (UnsupportedEncodingException unsupEnc)
            {
                if (debug != null) debug.exception(
                    16384L,
                    className,
                    strings[13],
                    unsupEnc);

                throw new RuntimeException(strings[11]);
            }
            
        if (password == null)
        {
            if (debug != null) debug.text(
                16384L,
                className,
                strings[13],
                strings[15]);
            
            throw new InvalidKeySpecException(strings[15]);
        }

        // only printable ASCII characters are accepted in a password
        for (int i = 0; i < password.length; i++)
        {
            // Accepts only 0x20 (space) through 0x7E (tilde). For example, a tab (0x09) or any
            // char above 0x7E fails the whole spec rather than being dropped.
            if (password[i] < ' ' ||
                password[i] > '~')
            {
                if (debug != null) debug.text(
                    16384L,
                    className,
                    strings[13],
                    strings[12]);

                throw new InvalidKeySpecException(strings[12]);
            }
        }

        // One byte per character, so an empty password gives a zero-length key. Each character was
        // checked to be at most 0x7E, so masking with 0x7F never changes it: 'a' (0x61) is stored
        // as byte 0x61.
        key = new byte[password.length];
            
        for (int i = 0; i < password.length; i++)
            key[i] = (byte)(password[i] & 0x007F);

        // Overwrites the char array the password was read into once its bytes have been taken, so
        // the plaintext does not stay in it.
        Arrays.fill(password,' ');

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[13]);
    }
    


    // ======================================================================
    //

    public byte[] getEncoded()
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[0]);

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[0]);
            
        // Returns a clone so callers cannot alter the stored key, and equals can zero what it
        // receives from another PBEKey without harming that key.
        return key.clone();
    }
    


    // ======================================================================
    //

    public String getAlgorithm()
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[16]);

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[2],
            strings[7]);

        // equals checks this same name as a prefix of the other key's upper-cased algorithm name.
        return strings[7];
    }



    // ======================================================================
    //

    public String getFormat()
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[2]);

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[2],
            strings[3]);

        return strings[3];
    }
    


    // ======================================================================
    //

    @Override
    public int hashCode()
    {
        int hashCode = 0;

        if (debug != null) debug.entry(
            16384L,
            className,
            strings[17]);

        // Weights each byte by its index starting at 1; index 0 would weigh zero anyway. For bytes
        // {0x61, 0x62, 0x63} the sum is 0x62*1 + 0x63*2 = 98 + 198 = 296. Bytes set by the
        // constructor are never negative, so every term is non-negative.
        for (int i = 1; i < key.length; ++i)
        {
           hashCode += key[i] * i;
        }

        // XORs in the hash of the lower-cased algorithm name, so for the example above the result
        // is 296 ^ that hash.
        hashCode = hashCode ^ getAlgorithm().toLowerCase().hashCode();

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[17],
            hashCode);

        return hashCode;
    }
    
        
        
    // ======================================================================
    //

    @Override
    public boolean equals(Object object)
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[4]);

        // Identity returns true before any bytes are fetched.
        if (object == this)
        {
            if (debug != null) debug.exit(
                16384L,
                className,
                strings[8],
                true);

            return true;
        }

        // Objects that are not SecretKeys, and null, are never equal.
        if (!(object instanceof SecretKey))
        {
            if (debug != null) debug.exit(
                16384L,
                className,
                strings[5],
                false);

            return false;
        }

        SecretKey that = (SecretKey) object;

        // Any SecretKey whose upper-cased algorithm name starts with this class's name qualifies,
        // so a key from another class with a longer name of that form can still compare equal.
        if (!that.getAlgorithm().toUpperCase().startsWith(strings[7]))
        {
            if (debug != null) debug.exit(
                16384L,
                className,
                strings[9],
                false);

            return false;
        }

        byte[] thatEncoding = that.getEncoded();

        boolean result = Arrays.equals(key,thatEncoding);

        // Zeroes the other key's encoding after the comparison. For a PBEKey that array is a clone
        // from getEncoded, so the other key keeps its bytes.
        Arrays.fill(thatEncoding, (byte) 0x00);
        
        if (debug != null) debug.exit(
            16384L,
            className,
            strings[6],
            result);

        return result;
    }
    
    

    // ======================================================================
    //

    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException
    {
        if (debug != null) debug.entry(
            8192L,
            className,
            strings[18],
            s);
        
        // Restores key from the stream first. The clone then gives this instance its own array, so
        // no other reference obtained from the same stream shares it.
        s.defaultReadObject();

        key = key.clone();
        
        if (debug != null) debug.exit(
            8192L,
            className,
            strings[18]);
    }
    
    

    // ======================================================================
    //

    @Override
    protected void finalize()
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[1]);

        // key may already be null if finalize ran before. Zeroing before the reference is dropped
        // clears the bytes instead of leaving them to the collector.
        if (key != null)
        {
            Arrays.fill(key, (byte)0x00);
            key = null;
        }

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[1]);
    }
    

    //-----------------------------------------------------------------------
    // static initializer methods: decode the obfuscated string constants
    //
    private static char[] xorChars(String text)
    {
        // Returns the characters of text as an array. Only a one-character array is altered, by
        // XORing that char with 0x75; any other length leaves through the early return inside the
        // loop unchanged.
        char[] chars = text.toCharArray();
        char[] view = chars;
        int length;
        char[] result;
        do {
            length = view.length;
            result = chars;
            if (length != 1) {
                return result;
            }
            chars = result;
            view = result;
        } while (length == 0);
        result = chars;
        view[0] ^= 0x75;
        return result;
    }

    /**
     * XORs each char in place with a mask chosen by its index modulo 5 from the switch, then
     * returns the interned string; for example, the char at index 7 has remainder 2 and so uses
     * mask 89. checkEnd alternates between testing index against the length and transforming the
     * char at index, so each position is processed once; a one-char array skips the first test.
     */
    private static String decodeString(char[] chars)
    {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int checkEnd;
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                checkEnd = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char c = target[position];
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 47;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                target[position] = (char) (c ^ mask);
                index++;
                if (limit != 0) {
                    checkEnd = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }
}
