/*
 * Implements a KeyFactorySpi for DSA keys. Private keys are built only from DSAPrivateHWKeySpec
 * objects, using their label, p, q and g values and attributes; public keys come from either a
 * DSAPublicKeySpec or X.509 encoded bytes. engineGetKeySpec works the other way, turning a DSA
 * public key into one of two spec forms and a DSAPrivateHWKey into a DSAPrivateHWKeySpec.
 * engineTranslateKey chains engineGetKeySpec and engineGeneratePublic to rebuild other DSA public
 * keys as this package's DSAPublicKey. Every method reads the static debug, className and messages
 * fields filled at class initialisation, and traces only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi
{

    /**
     * Trace sink; every method tests it for null and skips all tracing when it is null.
     */
    private static Debug debug;

    private static String className;

    /**
     * Method names and exception texts addressed by index; several call sites share entries, so
     * reordering the array changes the text each of them uses.
     */
    private static String messages[];

    static 
    {
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
        messages = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
    }

    /**
     * The factory holds no instance state, so the constructor does nothing beyond tracing entry
     * and exit.
     */
    public DSAKeyFactory()
    {
        if(debug != null)
        {
            debug.entry(0x4000L, className, messages[0]);
            debug.exit(0x4000L, className, messages[0]);
        }
    }

    /**
     * Any KeySpec other than DSAPrivateHWKeySpec is rejected, and so is null, because instanceof
     * is false for null.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(0x4000L, className, messages[3], keySpec);
        PrivateKey privatekey = null;
        try
        {
            if(keySpec instanceof DSAPrivateHWKeySpec)
                privatekey = new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(), ((DSAPrivateHWKeySpec)keySpec).getAttributes());
            else
            {
                if(debug != null)
                    debug.text(0x4000L, className, messages[3], messages[1]);
                // This throw is inside the try, but the catch handles only InvalidKeyException, so
                // this exception propagates unchanged.
                throw new InvalidKeySpecException(messages[4]);
            }
        }
        catch(InvalidKeyException ex)
        {
            if(debug != null)
                debug.exception(0x4000L, className, messages[3], ex);
            // Converts a DSAPrivateHWKey constructor failure into the checked type this SPI method
            // declares, appending the cause's text.
            throw new InvalidKeySpecException(messages[2] + ex);
        }
        if(debug != null)
            debug.exit(0x4000L, className, messages[3], privatekey);
        return privatekey;
    }

    /**
     * Accepts two spec types. A DSAPublicKeySpec is unpacked into y, p, q and g, and an
     * X509EncodedKeySpec hands its bytes to the decoding constructor. Anything else, null
     * included, is rejected.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(0x4000L, className, messages[19], keySpec);
        PublicKey publickey = null;
        try
        {
            if(keySpec instanceof DSAPublicKeySpec)
            {
                DSAPublicKeySpec dsapublickeyspec = (DSAPublicKeySpec)keySpec;
                BigInteger p = dsapublickeyspec.getP();
                BigInteger q = dsapublickeyspec.getQ();
                BigInteger g = dsapublickeyspec.getG();
                BigInteger y = dsapublickeyspec.getY();
                try
                {
                    // The broad catch below turns any exception from this constructor, checked or
                    // unchecked, into InvalidKeySpecException.
                    publickey = new DSAPublicKey(y, p, q, g);
                    if(debug != null)
                        debug.exit(0x4000L, className, messages[16], publickey);
                    return publickey;
                }
                catch(Exception exception)
                {
                    if(debug != null)
                        debug.exception(0x4000L, className, messages[19], exception);
                    throw new InvalidKeySpecException(messages[18] + exception);
                }
            } else
            if(keySpec instanceof X509EncodedKeySpec)
            {
                // Only an InvalidKeyException from this decoding constructor is wrapped, by the
                // outer handler; unchecked exceptions pass through as they are.
                publickey = new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
                if(debug != null)
                    debug.exit(0x4000L, className, messages[20], publickey);
                return publickey;
            } else
            {
                if(debug != null)
                    debug.text(0x4000L, className, messages[19], messages[17]);
                throw new InvalidKeySpecException(messages[14]);
            }
        }
        catch(InvalidKeyException ex)
        {
            if(debug != null)
                debug.exception(0x4000L, className, messages[19], ex);
            throw new InvalidKeySpecException(messages[18] + ex);
        }
    }

    /**
     * Support is decided by isAssignableFrom against classes looked up by the names in messages,
     * so a requested class matches when it is the named class or a subtype of it. A null
     * keySpecClass makes isAssignableFrom throw NullPointerException.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
        throws InvalidKeySpecException
    {
        if(debug != null)
        {
            Object args[] = {
                key, keySpecClass
            };
            debug.entry(0x4000L, className, messages[9], args);
        }
        try
        {
            if(key instanceof java.security.interfaces.DSAPublicKey)
            {
                // Both names are resolved on every call; a failed lookup reaches the
                // ClassNotFoundException handler and leaves as InvalidKeySpecException.
                Class publicSpecClass = Class.forName(messages[5]);
                Class encodedSpecClass = Class.forName(messages[10]);
                // The value form is tested first, so a class that passed both checks would receive
                // a DSAPublicKeySpec.
                if(publicSpecClass.isAssignableFrom(keySpecClass))
                {
                    java.security.interfaces.DSAPublicKey dsapublickey = (java.security.interfaces.DSAPublicKey)key;
                    DSAParams dsaparams = dsapublickey.getParams();
                    // Copies y from the key, together with p, q and g from the key's DSAParams.
                    DSAPublicKeySpec dsapublickeyspec = new DSAPublicKeySpec(dsapublickey.getY(), dsaparams.getP(), dsaparams.getQ(), dsaparams.getG());
                    if(debug != null)
                        debug.exit(0x4000L, className, messages[9], dsapublickeyspec);
                    return dsapublickeyspec;
                }
                if(encodedSpecClass.isAssignableFrom(keySpecClass))
                {
                    // Wraps whatever getEncoded returns, so the spec is only as valid as the key's
                    // own encoding.
                    X509EncodedKeySpec x509encodedkeyspec = new X509EncodedKeySpec(key.getEncoded());
                    if(debug != null)
                        debug.exit(0x4000L, className, messages[6], x509encodedkeyspec);
                    return x509encodedkeyspec;
                }
                if(debug != null)
                    debug.text(0x4000L, className, messages[9], messages[11]);
                throw new InvalidKeySpecException(messages[11]);
            }
            // Private keys are recognised only in the hardware form. The spec carries the key's
            // token, its p, q and g repackaged as a DSAParameterSpec, and its type.
            if(key instanceof DSAPrivateHWKey)
            {
                DSAPrivateHWKeySpec dsaprivatehwkeyspec;
                if(Class.forName(messages[7]).isAssignableFrom(keySpecClass))
                {
                    dsaprivatehwkeyspec = new DSAPrivateHWKeySpec(((DSAPrivateHWKey)key).getToken(), new DSAParameterSpec(((DSAPrivateHWKey)key).getParams().getP(), ((DSAPrivateHWKey)key).getParams().getQ(), ((DSAPrivateHWKey)key).getParams().getG()), ((DSAPrivateHWKey)key).getType());
                }
                else
                {
                    if(debug != null)
                        debug.text(0x4000L, className, messages[9], messages[11]);
                    throw new InvalidKeySpecException(messages[11]);
                }
                if(debug != null)
                    debug.exit(0x4000L, className, messages[9], dsaprivatehwkeyspec);
                return dsaprivatehwkeyspec;
            } else
            {
                if(debug != null)
                    debug.text(0x4000L, className, messages[9], messages[12]);
                // Reached for any key that is neither a DSA public key nor a DSAPrivateHWKey, null
                // included.
                throw new InvalidKeySpecException(messages[8]);
            }
        }
        catch(ClassNotFoundException ex)
        {
            if(debug != null)
                debug.exception(0x4000L, className, messages[9], ex);
            throw new InvalidKeySpecException(messages[13] + ex.getMessage());
        }
    }

    /**
     * An instance of this package's DSAPublicKey is returned as it is. Other DSA public keys are
     * rebuilt through a DSAPublicKeySpec, and every other key, including DSAPrivateHWKey, is
     * refused.
     */
    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        PublicKey publickey = null;
        if(debug != null)
            debug.entry(0x4000L, className, messages[24], key);
        try
        {
            if(key instanceof java.security.interfaces.DSAPublicKey)
            {
                if(key instanceof DSAPublicKey)
                {
                    if(debug != null)
                        debug.exit(0x4000L, className, messages[21], key);
                    return key;
                }
                // The cast relies on engineGetKeySpec answering a DSAPublicKeySpec request with
                // that type.
                DSAPublicKeySpec dsapublickeyspec = (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);
                publickey = engineGeneratePublic(dsapublickeyspec);
                if(debug != null)
                    debug.exit(0x4000L, className, messages[25], publickey);
                return publickey;
            }
            if(debug != null)
                debug.text(0x4000L, className, messages[24], messages[22]);
            // Thrown as InvalidKeySpecException so the catch below converts it, like failures from
            // the two calls above, into the InvalidKeyException this method declares.
            throw new InvalidKeySpecException(messages[26]);
        }
        catch(InvalidKeySpecException ex)
        {
            if(debug != null)
                debug.exception(0x4000L, className, messages[24], ex);
            throw new InvalidKeyException(messages[23] + ex.getMessage());
        }
    }

    /**
     * The loop body runs only once, because any length other than 1 returns at once. The array's
     * single character is changed only when the input has exactly one character.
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
        chars[0] ^= 0x5e;
        return chars;
    }

    /**
     * Works in place on the array. The key for each index is chosen by the index modulo 5; for
     * example, index 7 gives 7 % 5 = 2, so it uses 31. The result is interned so that equal texts
     * share one String.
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
                key = 64;
                break;
            case 1:
                key = 102;
                break;
            case 2:
                key = 31;
                break;
            case 3:
                key = 27;
                break;
            default:
                key = 94;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        // The array is modified, so callers pass the fresh copy from decodeChars rather than a
        // shared array.
        return (new String(chars)).intern();
    }
}
