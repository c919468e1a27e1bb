/*
 * Holds a salt and an iteration count for password-based encryption and converts them between a
 * PBEParameterSpec, a DER encoding and a readable string. The engineInit overloads set salt and
 * iterationCount, the only instance state, and engineGetParameterSpec, engineGetEncoded and
 * engineToString read whatever the last init call stored. The DER form is a SEQUENCE of an OCTET
 * STRING salt followed by an INTEGER count; engineGetEncoded writes it and engineInit(byte[])
 * parses it. Tracing goes through a static Debug channel that may be null, with names and messages
 * from a strings table filled at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 *
 * PBEParameters is an implementation for the AlgorithmParametersSpi that
 * is used to contain the values for the salt and iteration count
 * of password based encryption.
 *                                                                  
 */



public final class PBEParameters
extends AlgorithmParametersSpi
{
    /**
     * Cloned from the spec in engineInit so that later changes to the caller's array do not reach
     * it; null until an init call.
     */
    private byte[] salt;
    /**
     * Zero until an init call. It is stored as given, with no range check in this class.
     */
    private int    iterationCount;
    
    private static Debug   debug;
    private static String  className;
    private static String[] strings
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
    };  

    static
    {        
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }

   

    // ======================================================================
    //

    @Override
    protected void engineInit( java.security.spec.AlgorithmParameterSpec spec)
    throws java.security.spec.InvalidParameterSpecException
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[2],
            spec);

        // Rejects null and any other spec type before either field is touched, so a failed call
        // leaves the previous values in place.
        if (!(spec instanceof PBEParameterSpec))
        {
            if (debug != null) debug.text(
                16384L,
                className,
                strings[2],
                strings[8]);

            throw new InvalidParameterSpecException(
                strings[8]);
        }

        // Cloning keeps this object independent of the caller's salt array.
        salt = ((PBEParameterSpec)spec).getSalt().clone();
        iterationCount = ((PBEParameterSpec)spec).getIterationCount();
		
        if (debug != null) debug.exit(
            16384L,
            className,
            strings[2]);
    }
    

    // ======================================================================
    //

    @Override
    protected void engineInit(byte[] bits) 
    throws IOException
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[2],
            bits);

        try
        {   
            DerValue derValue = new DerValue(bits);
            
            // Only a top-level SEQUENCE (tag 0x30) is accepted; an input starting with, say, an
            // OCTET STRING tag (0x04) fails here.
            if (derValue.getTag() != DerValue.tag_Sequence)
                throw new IOException(
                    strings[3]);
            
            // Resets the content stream before the two fields are read in order: salt first, then
            // count.
            derValue.getData().reset();
			
            salt = derValue.getData().getOctetString();
            iterationCount = derValue.getData().getInteger().intValue();
			
            // Bytes left after the count mean extra fields, which are refused instead of ignored.
            // salt and iterationCount are already assigned when this throws.
            if (derValue.getData().available() != 0)
            {
                if (debug != null) debug.text(
                    16384L,
                    className,
                    strings[2],
                    strings[1]);

                throw new IOException(
                    strings[1]);
            }
        }
        catch (NumberFormatException nfe)
        {
            if (debug != null) debug.exception(
                16384L,
                className,
                strings[2],
                nfe);

            throw new IOException(
                strings[4]);
        }

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[2]);
    }
    

    // ======================================================================
    //
    @Override
    protected void engineInit(byte[] bits,
                              String s)
    throws IOException
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[2],
            bits,
            s);

        // The format name s is accepted but ignored, so parsing is always DER.
        engineInit(bits);

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[2]);
    }
    


    // ======================================================================
    //

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws java.security.spec.InvalidParameterSpecException
    {
        try
        {
            if (debug != null) debug.entry(
                16384L,
                className,
                strings[9],
                paramSpec);

            // Resolves the one accepted spec class by name; any requested class not assignable to
            // it is refused.
            Class pbeSpecClass = Class.forName(strings[11]);                  
            if (!pbeSpecClass.isAssignableFrom(paramSpec))
            {
                if (debug != null) debug.text(
                    16384L,
                    className,
                    strings[9],
                    strings[8]);

                throw new InvalidParameterSpecException(
                    strings[8]);
            }

            // With tracing on, the traced spec is a separate instance from the one returned.
            if (debug != null) debug.exit(
                16384L,
                className,
                strings[9],
                new PBEParameterSpec(salt, iterationCount));
        
            // Builds a fresh PBEParameterSpec from the stored salt and count on each call.
            return new PBEParameterSpec(salt, iterationCount);
        }
        catch (ClassNotFoundException cnfe)
        {
            if (debug != null) debug.exception(
                16384L,
                className,
                strings[9],
                cnfe);

            throw new InvalidParameterSpecException( 
                strings[10]+cnfe.getMessage());
        }

    }
    

    // ======================================================================
    //

    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        // values receives the two fields, and seq wraps them as a SEQUENCE, the layout
        // engineInit(byte[]) expects. An 8-byte salt with count 1000 gives 30 0E, then 04 08 and
        // the salt, then 02 02 03 E8, 16 bytes in all.
        DerOutputStream seq = new DerOutputStream();
        DerOutputStream values = new DerOutputStream();

        if (debug != null) debug.entry(
            16384L,
            className,
            strings[0]);

        values.putOctetString(salt);
        values.putInteger(java.math.BigInteger.valueOf(iterationCount));

        seq.write(DerValue.tag_Sequence,values);

        byte[] encoding = seq.toByteArray();
        
        if (debug != null) debug.exit(
            16384L,
            className,
            strings[0],
            encoding);

        return encoding;
    }
    
    
    
    // ======================================================================
    //

    @Override
    protected byte[] engineGetEncoded(String format)  
    throws IOException
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[0],
            format);

        // The format name is ignored, so DER is returned for any format.
        byte[] encoding = this.engineGetEncoded();

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[0],
            encoding);

        return encoding;
    }
    
    

    // ======================================================================
    //

    @Override
    protected String engineToString()
    {
        if (debug != null) debug.entry(
            16384L,
            className,
            strings[5]);

        // Concatenates a label, a hex dump of the salt, a second label, the decimal count and a
        // newline; with count 2048 the text ends with the second label followed by 2048 and a
        // newline.
        String ret = strings[6];
        ret += (new HexDumpEncoder()).encodeBuffer(salt);
        ret += "";
        ret += strings[7] +
			BigInteger.valueOf(iterationCount).toString() + "\n";

        if (debug != null) debug.exit(
            16384L,
            className,
            strings[5],
            ret);

        return ret;
    }
    
    
    
    //-----------------------------------------------------------------------
    // static initializer methods: decode the obfuscated string constants
    //
    private static char[] xorChars(String text)
    {
        // Returns the characters of text as an array. Only a one-character array is altered, by
        // XORing that char with 0x3d; any other length leaves through the early return unchanged.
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
        view[0] ^= 0x3d;
        return result;
    }

    /**
     * XORs each char in place with the mask its index modulo 5 selects in the switch, then returns
     * the interned string; for example, index 3 uses mask 103. checkEnd alternates between the
     * bounds test and the transform, so each position is changed once.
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
                        mask = 46;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    default:
                        mask = 61;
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
