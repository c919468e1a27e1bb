/*
 * Generates DSA key pairs through a hardware key-token path. Either initialize overload records
 * the DSA parameters, hardware attributes, label, key size and random source in instance fields.
 * generateKeyPair fills any gaps: parameters from setDefaultParams, default attributes, and a new
 * SecureRandom. It then passes them to KeyPairUtils, which builds, generates and imports a key
 * token. If generateKeyPair runs without initialize, the 512-bit default and the precomputed
 * 512-bit parameters apply; all log and exception text comes from strings decoded by xorChars and
 * then decodeString when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The DSA Key Pair Generator.
 */

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi {
    // the default key size.
    private int keySize = 512;
    /**
     * Stays null until a spec supplies parameters; generateKeyPair treats null as "use
     * setDefaultParams for keySize".
     */
    private DSAParameterSpec params;
    /**
     * Passed to KeyPairUtils.initDSA; the initializers and generateKeyPair set it to the (0, 3)
     * attribute pair whenever no DSAHWKeyParameterSpec provides one.
     */
    private DSAKeyHWAttributes attributes = null;
    /**
     * Only a DSAHWKeyParameterSpec sets a label; both other initialize paths reset it to null.
     */
    private byte[] label;
    SecureRandom random = null;

    private static Debug debug;
    private static String debugTag;
    /**
     * Decoded once at class load; the indexes are fixed, and index 4 serves both as debug text and
     * as an exception message.
     */
    private static String[] strings = {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
    };
    static {
        // Debug.getInstance may return null, so every trace call in this class sits behind a null
        // check.
        debug = Debug.getInstance(decodeString(xorChars("")));
        debugTag = decodeString(xorChars(""));
    }

    /**
     * Has a void return type, so it runs only when called by name; it only traces entry and exit.
     */
    public void DSAKeyPairGenerator (){

        if (debug != null) {
            debug.entry(16384L, debugTag, strings[13]);
            debug.exit(16384L, debugTag, strings[13]);
        }

    }


    /**
     * Initializes the key pair generator with the given parameter
     * specification and source of randomness.
     *
     * @param keygen_spec the parameter specification.
     * @param random the source of randomness.
     *
     * @exception InvalidParameterException if the key size of a
     * <code>DSAHWKeyParameterSpec</code> is smaller than 512, larger than
     * 1024 or not a multiple of 64.
     * @exception InvalidAlgorithmParameterException if the specification
     * is of an unsupported type.
     */
    @Override
    public void initialize(AlgorithmParameterSpec keygen_spec, SecureRandom random)
        throws InvalidAlgorithmParameterException,
               InvalidParameterException {

        if (debug != null) {
            Object[] args = {keygen_spec, random};
            debug.entry(16384L, debugTag, strings[3], args);
        }
        // For a hardware spec, the parameters, attributes, label and size all come from the spec
        // and replace whatever an earlier call stored.
        if (keygen_spec instanceof DSAHWKeyParameterSpec) {
            params =
                ((DSAHWKeyParameterSpec)keygen_spec).getDSAParamSpec();
            attributes =
                ((DSAHWKeyParameterSpec)keygen_spec).getAttributes();
            label =
                ((DSAHWKeyParameterSpec)keygen_spec).getLabel();
            keySize =
                ((DSAHWKeyParameterSpec)keygen_spec).getKeySize();
            // The size must lie in 512..1024 and be a multiple of 64; 576 (9 × 64) passes, while
            // 600 fails because 600 % 64 = 24.
            if ((keySize < 512) || (keySize > 1024) ||
                ((keySize % 64) != 0)) {
                if (debug != null)
                    debug.text(16384L,
                                     debugTag, strings[3], strings[6]);
                throw new InvalidParameterException(strings[4]);
            }
        }
        else if (keygen_spec instanceof DSAParameterSpec) {
            // keySize keeps its earlier value here, but generateKeyPair only reads it when params
            // is null, so a plain spec decides the size through P.
            params = (DSAParameterSpec)keygen_spec;
            attributes = new DSAKeyHWAttributes(
                                           (byte)0,
                                           (byte)3);
            label = null;
        }
        else {
            if (debug != null)
                debug.text(16384L,
                                 debugTag, strings[3], strings[2]);
            // This path is reached for any other spec type, including null, and random stays
            // unchanged.
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
        this.random = random;
    }

    /**
     * Initializes the key pair generator for a certain keysize using
     * the given source of randomness (and a default parameter set).
     *
     * @param keysize the keysize (number of bits).
     * @param random the source of randomness.
     *
     * @exception InvalidParameterException if <code>keysize</code> is smaller
     * than 512, larger than 1024 or not a multiple of 64.
     */
    @Override
    public void initialize(int keysize, SecureRandom random)
        throws InvalidParameterException {
        Object[] args;

        if (debug != null) {
            args = new Object[]{new Integer(keysize), random};
            debug.entry(16384L,
                                  debugTag, strings[3], args);
        }
        if (keysize < 512 || keysize > 1024 ||
            (keysize % 64) != 0) {
            if (debug != null)
                debug.text(16384L,
                                 debugTag, strings[3], strings[4]);
           throw new InvalidParameterException(strings[4]);
        }
        // Nothing is stored until the range check passes, so a rejected size leaves the previous
        // state intact.
        this.keySize = keysize;
	this.random = random;
        // Clearing params makes generateKeyPair call setDefaultParams, so parameters match the new
        // size instead of an earlier spec's.
        params = null;
        attributes = new DSAKeyHWAttributes(
                               (byte)0,
                               (byte)3);
        label = null;
    }

    /**
     * Generates a key pair. Random materials are
     * supplied by the source of randomness.
     */
    @Override
    public KeyPair generateKeyPair()
        throws java.lang.InternalError
    {
        KeyPair kp = null;
        byte[] token = null;
	KeyPairUtils kpu = new KeyPairUtils();

        if (debug != null) {
            debug.entry(16384L,
                                  debugTag, strings[0]);
        }
        // Parameters are resolved before random is defaulted, so setDefaultParams may see a null
        // random when no source was given.
        if (params == null)
            setDefaultParams();
        if (attributes == null)
            attributes = new DSAKeyHWAttributes(
                               (byte)0,
                               (byte)3);
        if (random == null)
            random = new java.security.SecureRandom();
        try {
            // The key size sent to the hardware is the bit length of P, not keySize, so a supplied
            // parameter spec controls the size.
            kpu.initDSA(params.getP().bitLength(),
                                           random,
                                           attributes,
                                           label,
                                           params);
        }
        catch (InvalidParameterException ipe) {
            if (debug != null)
                debug.exception(16384L,
                                      debugTag, strings[0], ipe);
            // The caller receives an InternalError; the original exception reaches only the debug
            // log.
            throw new java.lang.InternalError(strings[1]);
        }
	// Each step consumes the token produced by the previous one, so buildKeyToken,
	// generateKeyToken and importKeyPair must run in this order.
	token = kpu.buildKeyToken(null);
        token = kpu.generateKeyToken(token);
	kp = kpu.importKeyPair(token);

        if (debug != null)
            debug.exit(16384L,
                       debugTag, strings[0], kp);
        return kp;
    }

    /**
     * Sets the DSA parameters for the current key size: a precomputed set
     * for 512, 768 and 1024 bits, otherwise newly generated parameters.
     */
    private void setDefaultParams()
        throws Error {

        if (debug != null)
            debug.entry(8192L,
                                  debugTag, strings[7]);
        // Sizes 512, 768 and 1024 use the precomputed sets from DSAParameterGenerator. Any other
        // size that passed the checks, for example 640, falls to the default branch.
        switch (keySize) {
        case 512:
            params =
                new DSAParameterSpec(DSAParameterGenerator.P512,
                                     DSAParameterGenerator.Q512,
                                     DSAParameterGenerator.G512);
            if (debug != null)
                debug.exit(8192L,
                                  debugTag, strings[10]);
            break;
        case 768:
            params =
                new DSAParameterSpec(DSAParameterGenerator.P768,
                                     DSAParameterGenerator.Q768,
                                     DSAParameterGenerator.G768);
            if (debug != null)
                debug.exit(8192L,
                                  debugTag, strings[8]);
            break;
        case 1024:
            params =
                new DSAParameterSpec(DSAParameterGenerator.P1024,
                                     DSAParameterGenerator.Q1024,
                                     DSAParameterGenerator.G1024);
            if (debug != null)
                debug.exit(8192L,
                                  debugTag, strings[11]);
            break;

        default:
            AlgorithmParameterGenerator pg = null;
            try {
                // The algorithm name is decoded text from the strings table; a missing provider
                // ends in a bare Error.
                pg = AlgorithmParameterGenerator.getInstance(strings[9]);
            }
            catch (NoSuchAlgorithmException nsae) {
                if (debug != null)
                    debug.exception(8192L,
                                    debugTag, strings[7], nsae);
                throw new Error();
            }
            // Generation runs in software with the stored random source, and the result is
            // converted back to a DSAParameterSpec before use.
            pg.init(keySize, random);
            AlgorithmParameters algparams = pg.generateParameters();
            try {
                params =
                    algparams.getParameterSpec(DSAParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse) {
                if (debug != null)
                    debug.exception(8192L,
                                    debugTag, strings[7], ipse);
                throw new Error();
            }
            if (debug != null)
                debug.exit(8192L,
                                  debugTag, strings[12]);
            break;
        }
    }

    /*
     * First decoding step: a single-character string has its character
     * xored with 4; longer strings are returned unchanged.
     */
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();
        // A one-character input is xored twice: with 4 here and, at index 0, with 19 in
        // decodeString. The net mask is therefore 19 ^ 4 = 23.
        if (a.length == 1) a[0] = (char)(a[0] ^ 4);
        return a;
    }

    /**
     * Second decoding step: xors each character with a repeating
     * five-value mask and returns the interned string.
     */
    private static String decodeString(char array[]) {
        for(int i=0;i<array.length;i++) {
            int mask;
            // The mask cycles every five characters; for example, index 7 gives 7 % 5 = 2 and so
            // mask 92.
            switch(i % 5) {
            case 0:
                 mask = 19;
                 break;
            case 1:
                 mask = 27;
                 break;
            case 2:
                 mask = 92;
                 break;
            case 3:
                 mask = 111;
                 break;
            default:
                 mask = 4;
            }
            // The caller's array is modified in place.
            array[i] = (char)(array[i] ^ mask);
        }
        // Interning means equal decoded strings share one instance across the table and the static
        // initializer.
        return (new String(array)).intern();
    }
}
