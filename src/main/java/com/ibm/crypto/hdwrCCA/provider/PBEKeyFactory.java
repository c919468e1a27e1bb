/*
 * Implements the secret-key factory SPI for password keys held as PBEKey objects.
 * engineGenerateSecret checks the spec type and builds a PBEKey, and engineGetKeySpec turns a
 * qualifying key's encoded bytes back into a PBEKeySpec password. engineTranslateKey passes PBEKey
 * instances through and rebuilds any other key by chaining engineGetKeySpec into
 * engineGenerateSecret. No instance state is kept; the class only shares a static Debug channel,
 * which may be null, and a strings table filled at class load through xorChars and decodeString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBEKeyFactory
extends SecretKeyFactorySpi
{
    /**
     * Null when Debug.getInstance returns null; each trace call checks it first.
     */
    private static Debug   debug;
    private static String  className;
    private static String[] strings
        = {
        /* 0 */ decodeString(xorChars(""))
       ,/* 1 */ decodeString(xorChars(""))
       ,/* 2 */ decodeString(xorChars(""))
       ,/* 3 */ decodeString(xorChars(""))
       ,/* 4 */ decodeString(xorChars(""))
       ,/* 5 */ decodeString(xorChars(""))
       ,/* 6 */ decodeString(xorChars(""))
       ,/* 7 */ decodeString(xorChars(""))
       ,/* 8 */ decodeString(xorChars(""))
       ,/* 9 */ decodeString(xorChars(""))
       ,/*10 */ decodeString(xorChars(""))
       ,/*11 */ decodeString(xorChars(""))
       ,/*12 */ decodeString(xorChars(""))

    };                                                                                        
    
    // =======================================================================
    // 
    
    static
    {        
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }
    
    
    // ======================================================================
    //
    public PBEKeyFactory() 
    { 
        super();
        if (debug != null) debug.entry(16384L, className, strings[9]);
        // A factory is only built after IBMJCECCA.verifyProvider returns; any exception it throws
        // propagates out of this constructor.
        IBMJCECCA.verifyProvider();
        if (debug != null) debug.exit(16384L, className, strings[9]);
        }


    // ======================================================================
    //
    @Override
    protected javax.crypto.SecretKey engineGenerateSecret(java.security.spec.KeySpec keySpec) 
    throws java.security.spec.InvalidKeySpecException 
    {
      if (debug != null) debug.entry(16384L, 
                                     className, 
                                     strings[8],
                                     keySpec);
            
        // Screens out null and unsupported spec types with this message. The password itself is
        // checked by the PBEKey constructor, which can still throw InvalidKeySpecException for a
        // null password or a non-printable character.
        if (keySpec == null ||
           (!(keySpec instanceof PBEKeySpec)  && 
            !(keySpec instanceof PKCS5KeySpec)&&
            !(keySpec instanceof SecretKeySpec)))
        {
            if (debug != null) debug.exit(16384L, 
                                          className, 
                                          strings[8],
                                          strings[7]);
            throw new java.security.spec.InvalidKeySpecException(strings[7]);
        }
        
        // With tracing on, the traced key is a separate PBEKey built from the same spec, so the
        // spec is read and validated twice and the caller gets the second instance.
        if (debug != null) debug.exit(16384L, 
                                      className, 
                                      strings[8],
                                      new PBEKey(keySpec));
        
        return  new PBEKey(keySpec);
    }

    
    // ======================================================================
    //                   
    @Override
    protected java.security.spec.KeySpec engineGetKeySpec(javax.crypto.SecretKey secretKey, 
                                                          Class keySpecType) 
    throws java.security.spec.InvalidKeySpecException
    {
        try {
            if (debug != null) debug.entry(16384L, 
                                           className, 
                                           strings[10],
                                           secretKey,
                                           keySpecType);
    
            // Accepts only keys whose upper-cased algorithm starts with strings[4] and whose
            // format matches strings[0] ignoring case. The null test comes first so the later
            // calls never see null.
            if (secretKey == null ||
                !(secretKey instanceof SecretKey) ||
                !secretKey.getAlgorithm().toUpperCase().startsWith(strings[4]) ||
                !secretKey.getFormat().equalsIgnoreCase(strings[0]))
            {
                if (debug != null) debug.text(16384L, 
                                              className, 
                                              strings[10],
                                              strings[1]);
                throw new java.security.spec.InvalidKeySpecException(strings[1]);
            }
            
            // Resolves the accepted spec class by name on each call; a failure to load it is
            // caught below and reported as InvalidKeySpecException.
            Class pbeSpecClass = Class.forName(strings[11]);
            
            KeySpec keySpec;
            
            // A null keySpecType, or one not assignable to that class, goes to the else branch and
            // is rejected.
            if (keySpecType != null && 
                pbeSpecClass.isAssignableFrom(keySpecType))
            {
                byte[] encoded = secretKey.getEncoded();
                char[] key     = new char[encoded.length];
               
                for (int i = 0; i < key.length; i++)
                  key[i] = (char)(encoded[i] & 0x007F);

                keySpec = new PBEKeySpec(key);

                // Blanks the local char array and zeroes the encoded array once the spec is built.
                // For a PBEKey the encoded array is a clone from getEncoded, so zeroing it leaves
                // the key intact.
                java.util.Arrays.fill(key,' ');
                java.util.Arrays.fill(encoded,(byte)0x00);
            }
            else
            {
                if (debug != null) debug.text(16384L, 
                                              className, 
                                              strings[10],
                                              strings[7]);
                throw new java.security.spec.InvalidKeySpecException(strings[7]);
            }
        
            if (debug != null) debug.exit(16384L, 
                                          className, 
                                          strings[10],
                                          keySpec);
            
            return keySpec;
        } 
        catch (ClassNotFoundException e) 
        {
            if (debug != null) debug.exception(16384L, 
                                 className, 
                                 strings[10],
                                 e);
            // Puts strings[12] in front of the loader's message so the cause text survives the
            // conversion.
            throw new java.security.spec.InvalidKeySpecException(strings[12]+e.getMessage());
        }
    }
    

    
    // ======================================================================
    //
    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
    {
        try
        {
            if (debug != null) debug.entry(   
                16384L, 
                className, 
                strings[2],
                key);

            // Repeats the algorithm and format test of engineGetKeySpec so that an unsuitable key
            // is reported directly as InvalidKeyException, before any conversion.
            if (key == null || 
                !key.getAlgorithm().toUpperCase().startsWith(strings[4]) ||
                !key.getFormat().equalsIgnoreCase(strings[0]))
            {
                if (debug != null) debug.text(16384L,
                                              className,
                                              strings[2],
                                              strings[1]);
                
                throw new InvalidKeyException(strings[1]);
            }
            
            // Keys that are already this provider's PBEKey are returned as they are, with no copy.
            if (key instanceof PBEKey)
            {
                if (debug != null) debug.exit(16384L, 
                                              className, 
                                              strings[5],
                                              key);
        
                return key;
            }

            // The cast holds because engineGetKeySpec only returns a PBEKeySpec or throws. The
            // round trip masks each byte to 7 bits, and the new PBEKey then rejects any char below
            // 0x20 or equal to 0x7F, so a key byte of 0x0A ends in InvalidKeyException.
            PBEKeySpec pbeKeySpec = (PBEKeySpec)engineGetKeySpec(
                key,
                PBEKeySpec.class);

            // As in engineGenerateSecret, tracing builds an extra key, and the returned key comes
            // from a separate call.
            if (debug != null) debug.exit(16384L, 
                                          className, 
                                          strings[3],
                                          engineGenerateSecret(pbeKeySpec));
        
            return  engineGenerateSecret(pbeKeySpec); 
        }
        catch (InvalidKeySpecException idse)
        {
            if (debug != null) debug.exception(16384L,
                                 className,
                                 strings[2],
                                 idse);
            
            // Turns a spec failure from either step into the InvalidKeyException this method
            // declares, keeping the original message after the strings[6] prefix.
            throw new InvalidKeyException( strings[6]+idse.getMessage());
        }
    }
    

    //-----------------------------------------------------------------------
    // static initializer methods: decode the obfuscated string constants
    //
    private static char[] xorChars(String text)
    {
        // Returns the characters of text as an array. Only a one-character array is altered, by
        // XORing that char with 0x62; any other length leaves through the early return unchanged.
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
        view[0] ^= 0x62;
        return result;
    }

    /**
     * XORs each char in place with the mask its index modulo 5 selects in the switch, then returns
     * the interned string; for example, index 6 has remainder 1 and so uses mask 63. checkEnd
     * alternates between the bounds test and the transform, so each position is changed once.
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
                        mask = 113;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    default:
                        mask = 98;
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
