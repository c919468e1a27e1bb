/*
 * Generates random 8-byte keys as a KeyGeneratorSpi. engineInit only stores the SecureRandom; a
 * size must be 56, and parameter specs are always refused. engineGenerateKey picks a SecureRandom
 * on first use if none was given. It then draws bytes until setOddParity followed by
 * DESKeySpec.isWeak gives a non-weak value, and wraps that in a DESKey. setOddParity is
 * package-visible and is also called by DESKey's constructor, so both paths adjust the low bits
 * the same way.
 */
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
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi
{

    public DESKeyGenerator()
    {
        if(debug != null)
            debug.entry(16384L, className, strings[0]);
        // IBMJCECCA.verifyProvider() runs first; if it throws, no generator is constructed.
        IBMJCECCA.verifyProvider();
        if(debug != null)
            debug.exit(16384L, className, strings[0]);
    }

    protected void engineInit(SecureRandom secureRandom)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[1], secureRandom);
        // Null is accepted; engineGenerateKey then picks its own source on first use.
        random = secureRandom;
        if(debug != null)
            debug.exit(16384L, className, strings[1]);
    }

    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[1], algorithmParameterSpec, secureRandom);
            debug.text(16384L, className, strings[1], strings[7]);
        }
        // No parameter spec is supported, so this overload always fails with strings[7], even for
        // a null spec.
        throw new InvalidAlgorithmParameterException(strings[7]);
    }

    protected void engineInit(int size, SecureRandom secureRandom)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[1], new Integer(size), secureRandom);
        // Only 56 passes; a size of 64, for example, throws InvalidParameterException with
        // strings[2].
        if(size != 56)
        {
            if(debug != null)
                debug.text(16384L, className, strings[1], strings[2]);
            throw new InvalidParameterException(strings[2]);
        } else
        {
            engineInit(secureRandom);
            if(debug != null)
                debug.exit(16384L, className, strings[1]);
            return;
        }
    }

    protected SecretKey engineGenerateKey()
    {
        DESKey retValue = null;
        if(debug != null)
            debug.entry(16384L, className, strings[6]);
        // The source is chosen on first use and kept in the field for later calls.
        if(random == null)
            try
            {
                random = SecureRandom.getInstance(strings[5]);
            }
            catch(NoSuchAlgorithmException nsae)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[6], nsae);
                // Falls back to a default SecureRandom when the algorithm named in strings[5] is
                // unavailable.
                random = new SecureRandom();
            }
        try
        {
            byte keyBytes[] = new byte[8];
            // Redraws all 8 bytes until DESKeySpec.isWeak no longer flags the parity-adjusted
            // value, so the weak test runs on exactly the bytes that become the key.
            do
            {
                random.nextBytes(keyBytes);
                setOddParity(keyBytes, 0);
            } while(DESKeySpec.isWeak(keyBytes, 0));
            // DESKey copies the array and runs setOddParity again on its copy.
            retValue = new DESKey(keyBytes);
        }
        catch(InvalidKeyException ike)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[6], ike);
        }
        if(debug != null)
            debug.exit(16384L, className, strings[6], retValue);
        // Null only if the DESKey constructor threw, which the catch logs and does not rethrow.
        return retValue;
    }

    /**
     * For each of the 8 bytes from offset, counts how many parityMask entries have all their bits
     * set in that byte. An odd count clears bit 0 (& -2), and an even count sets it (| 1); for
     * example, a count of 3 turns 0x07 into 0x06. A null key returns silently, and offset+8 must
     * not exceed the array length.
     */
    static void setOddParity(byte key[], int offset)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[4], key, new Integer(offset));
        if(key == null)
        {
            if(debug != null)
                debug.exit(16384L, className, strings[3]);
            return;
        }
        for(int i = 0; i < 8; i++)
        {
            int count = 0;
            for(int j = 0; j < parityMask.length; j++)
                if((key[i + offset] & parityMask[j]) == parityMask[j])
                    count++;

            if((count & 1) == 1)
                key[i + offset] &= -2;
            else
                key[i + offset] |= 1;
        }

        if(debug != null)
            debug.exit(16384L, className, strings[4]);
    }

    /**
     * Set by engineInit, or on first use by engineGenerateKey, and kept across calls.
     */
    private SecureRandom random;
    private static Debug debug;
    private static String className;
    /**
     * Assigned in the static block; the counts in setOddParity depend entirely on its entries.
     */
    private static final byte parityMask[];
    private static String strings[] = {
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
            tmp[0] ^= 0x59;
            break;
        }

        return chars;
    }

    // Decodes the characters in place with a rotating five-value XOR mask
    private static String decodeString(char chars[])
    {
        // XORs each position in place with a mask cycling on i % 5, e.g. index 1 uses '\035'. The
        // input array is modified, and the result is interned.
        int index = 0;
        int length = chars.length;
        boolean checkEnd;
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
                        mask = 'Y';
                        break;

                    case 0: // '\0'
                        mask = '=';
                        break;

                    case 1: // '\001'
                        mask = '\035';
                        break;

                    case 2: // '\002'
                        mask = 'H';
                        break;

                    case 3: // '\003'
                        mask = 'm';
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
        // If Debug returns null here, every guarded trace call in the class is skipped.
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
        parityMask = new byte[] {};
    }
}
