/*
 * Converts between key specs and DESKey objects as a SecretKeyFactorySpi. engineGenerateSecret
 * builds a DESKey from a DESKeySpec or a SecretKeySpec. engineGetKeySpec turns a key that has the
 * expected algorithm and format names back into a DESKeySpec. engineTranslateKey chains those two
 * for other keys and returns DESKey instances unchanged. Checked failures are rethrown as the
 * exception type each method declares, with messages taken from a strings table filled at class
 * initialization.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DESKeyFactory extends SecretKeyFactorySpi
{
    /**
     * IBMJCECCA.verifyProvider() runs first; if it throws, no factory is constructed.
     */
    public DESKeyFactory()
    {
        if(debug != null)
            debug.entry(16384L, className, strings[2]);
        IBMJCECCA.verifyProvider();
        if(debug != null)
            debug.exit(16384L, className, strings[2]);
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        DESKey retValue = null;
        if(debug != null)
            debug.entry(16384L, className, strings[1], keySpec);
        // Null and any other spec type are rejected up front with the message in strings[0].
        if(keySpec == null || !(keySpec instanceof DESKeySpec) && !(keySpec instanceof SecretKeySpec))
        {
            if(debug != null)
                debug.text(16384L, className, strings[1], strings[0]);
            throw new InvalidKeySpecException(strings[0]);
        }
        try
        {
            if(keySpec instanceof SecretKeySpec)
            {
                // The raw bytes pass through DESKeySpec, whose constructor throws
                // InvalidKeyException for fewer than 8 bytes, and DESKey keeps only the first 8. A
                // 24-byte SecretKeySpec is therefore accepted and cut to its first 8 bytes.
                byte encodedKey[] = ((SecretKeySpec)keySpec).getEncoded();
                DESKeySpec desKeySpec = new DESKeySpec(encodedKey);
                retValue = new DESKey(desKeySpec.getKey());
            } else
            {
                DESKeySpec desKeySpec = (DESKeySpec)keySpec;
                retValue = new DESKey(desKeySpec.getKey());
            }
        }
        catch(InvalidKeyException ike)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[1], ike);
            // Keeps the cause's message but not the cause itself.
            throw new InvalidKeySpecException(ike.getMessage());
        }
        if(debug != null)
            debug.exit(16384L, className, strings[1], retValue);
        return retValue;
    }

    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpecClass)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[12], secretKey, keySpecClass);
        try
        {
            // The key must report algorithm strings[3] and format strings[6], both compared
            // ignoring case; the requested spec class is checked separately below.
            if(secretKey == null || !(secretKey instanceof SecretKey) || !secretKey.getAlgorithm().equalsIgnoreCase(strings[3]) || !secretKey.getFormat().equalsIgnoreCase(strings[6]))
            {
                if(debug != null)
                    debug.text(16384L, className, strings[12], strings[7]);
                throw new InvalidKeySpecException(strings[7]);
            }
            // The accepted spec type is loaded by the name in strings[10]. keySpecClass must be
            // that class or a subtype of it, and null is rejected.
            Class desKeySpecClass = Class.forName(strings[10]);
            if(keySpecClass == null || !desKeySpecClass.isAssignableFrom(keySpecClass))
            {
                if(debug != null)
                    debug.text(16384L, className, strings[12], strings[0]);
                throw new InvalidKeySpecException(strings[0]);
            }
            // While tracing, a separate spec is built just for the log, so getEncoded runs twice.
            if(debug != null)
                debug.exit(16384L, className, strings[12], new DESKeySpec(secretKey.getEncoded()));
            return new DESKeySpec(secretKey.getEncoded());
        }
        catch(InvalidKeyException ike)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[12], ike);
            // Within the try, only the DESKeySpec constructor throws this, e.g. for an encoding
            // under 8 bytes. It is reported as strings[11], and the original message is dropped.
            throw new InvalidKeySpecException(strings[11]);
        }
        catch(ClassNotFoundException cnfe)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[12], cnfe);
            // Appends the failed lookup's message to strings[13].
            throw new InvalidKeySpecException(strings[13] + cnfe.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey secretKey)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[4], secretKey);
        // Runs the same algorithm and format test as engineGetKeySpec, but first, so a mismatch
        // surfaces as InvalidKeyException with strings[7].
        if(secretKey == null || !secretKey.getAlgorithm().equalsIgnoreCase(strings[3]) || !secretKey.getFormat().equalsIgnoreCase(strings[6]))
        {
            if(debug != null)
                debug.text(16384L, className, strings[8], strings[7]);
            throw new InvalidKeyException(strings[7]);
        }
        try
        {
            // The key is already this provider's type, so no copy is made and the caller gets the
            // same object back.
            if(secretKey instanceof DESKey)
            {
                if(debug != null)
                    debug.exit(16384L, className, strings[8], secretKey);
                return secretKey;
            }
            // Other keys go round trip: first to a DESKeySpec, then through engineGenerateSecret
            // into a new DESKey whose parity is adjusted. While tracing, engineGenerateSecret runs
            // twice, and the logged key is a different object from the returned one.
            DESKeySpec keySpec = (DESKeySpec)engineGetKeySpec(secretKey, DESKeySpec.class);
            if(debug != null)
                debug.exit(16384L, className, strings[5], engineGenerateSecret(keySpec));
            return engineGenerateSecret(keySpec);
        }
        catch(InvalidKeySpecException ikse)
        {
            if(debug != null)
                debug.text(16384L, className, strings[8], strings[9]);
        }
        // Reached only after an InvalidKeySpecException from either step; that exception's message
        // is replaced by strings[9].
        throw new InvalidKeyException(strings[9]);
    }

    private static Debug debug;
    private static String className;
    /**
     * A positional table of trace labels, messages and the names the key checks compare against;
     * it is built before the static block runs.
     */
    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), 
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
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
            tmp[0] ^= 0x71;
            break;
        }

        return chars;
    }

    // Decodes the characters in place with a rotating five-value XOR mask
    private static String decodeString(char chars[])
    {
        // XORs each position i in place with the mask for i % 5, e.g. index 3 uses '\001'. These
        // masks differ from DESKey's, so each class can decode only its own table.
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
                        mask = 'q';
                        break;

                    case 0: // '\0'
                        mask = '7';
                        break;

                    case 1: // '\001'
                        mask = 'N';
                        break;

                    case 2: // '\002'
                        mask = 'E';
                        break;

                    case 3: // '\003'
                        mask = '\001';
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
    }
}
