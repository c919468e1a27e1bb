package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi {

  private byte[] iv;

  private static String[] strings = {
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
  };
  private static Debug debug = Debug.getInstance(decode(toChars("")));
  private static String debugSource = decode(toChars(""));

  /**
   * Initializes this parameter object with the initialization vector
   * of {@code spec}, which must be an IvParameterSpec with an 8-byte IV.
   *
   * @param spec the IvParameterSpec holding the init vector.
   *
   * @exception InvalidParameterSpecException at least one parameter is invalid.
   */
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[2], spec);
        }

        if (!(spec instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[2], strings[5]);
            }

            throw new InvalidParameterSpecException(strings[5]);
        }

        byte[] iv = ((IvParameterSpec) spec).getIV();
        if (iv.length != 8) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[2], strings[0]);
            }

            throw new InvalidParameterSpecException(strings[0]);
        }

        this.iv = iv.clone();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[2]);
        }
    }

    /**
     * Imports the specified DESede parameters and decodes them
     * according to the ASN.1 type OCTET STRING:
     *
     * DESedeParameter ::= OCTET STRING   -- initialization vector (IV).
     */
    protected void engineInit(byte[] params) throws IOException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[2], params);
        }

        DerInputStream dis = null;
        try {
            dis = new DerInputStream(params);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            if (debug != null) {
                debug.exception(16384L, debugSource, strings[2], ex);
            }
      
            throw new IOException(ex.getMessage());
        }

        // OCTET STRING
        byte[] octetString = dis.getOctetString();
    
        // check for data at the end of the structure
        if (dis.available() != 0) {
            throw new IOException(strings[1]);
        }

        // check if the IV length is correct
        if (octetString.length != 8) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[2], strings[0]);
            }
            throw new IOException(strings[0]);
        }

        // no need to copy array
        iv = octetString;

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[2]);
        }
    }

    /**
     * Imports the parameters from {@code params}.
     * The {@code format} is ignored; the primary decoding is always used.
     *
     * @param params the encoded parameters.
     * @param format the name of the decoding schema.
     *
     * @throws IOException on decoding errors.
     */  
    protected void engineInit(byte[] params, String format) throws IOException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[2], params, format);
        }

        engineInit(params);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[2]);
        }
    }

    /**
     * Returns a (transparent) specification (a IvParameterSpec) of 
     * this parameters object.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {

        if (debug != null) {
            debug.entry(16384L, DESedeParameters.debugSource, strings[3], paramSpec);
        }

        try {
            if (!Class.forName(strings[6]).isAssignableFrom(paramSpec)) {
                if (debug != null) {
                    debug.text(16384L, DESedeParameters.debugSource, strings[3], strings[5]);
                }

                throw new InvalidParameterSpecException(strings[5]);
            }

            if (debug != null) {
                debug.exit(16384L, DESedeParameters.debugSource, strings[3], new IvParameterSpec(iv));
            }

            return new IvParameterSpec(iv);
        }
        catch(ClassNotFoundException cnfe) {
            if (debug != null) {
                debug.exception(16384L, DESedeParameters.debugSource, strings[3], cnfe);
            }

            throw new InvalidParameterSpecException(strings[4] + cnfe.getMessage());
        }
    }

    /**
     * Returns the parameters in their primary encoding format.
     *
     * @return the parameters encoded using their primary encoding format.
     */
    protected byte[] engineGetEncoded() throws IOException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[7]);
        }
    
        DerOutputStream dos = new DerOutputStream();
        // OCTET STRING
        dos.putOctetString(iv);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[7], dos.toByteArray());
        }

        return dos.toByteArray();
    }

    /**
     * Returns the parameters in their primary encoding format;
     * the {@code format} is ignored.
     *
     * @param format the name of the encoding format.
     *
     * @return the encoded parameters.
     */
    protected byte[] engineGetEncoded(String format) throws IOException {

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[7], format);
        }

        byte[] result = engineGetEncoded();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[7], result);
        }
    
        return result;
    }

    /**
     * Returns a string describing this parameter.
     *
     * @return the initialization vector encoded as a hexidecimal byte dump.
     */
    protected String engineToString() {

        String result = strings[8];

        if (debug != null) {
            debug.entry(16384L, debugSource, strings[10]);
        }
    
        HexDumpEncoder encoder = new HexDumpEncoder();
        result += encoder.encodeBuffer(iv);
        result += strings[9];

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[10], result);
        }
    
        return result;
    }

    /**
     * Unmasks a single-character constant; longer ones are returned as they are.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x62;
        }
        return chars;
    }

    /**
     * Decodes a masked string constant of this class.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
