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

/**
 * This class implements the parameter set used with the DES algorithm,
 * which is an 8-byte initialization vector (IV).
 */

public final class DESParameters extends AlgorithmParametersSpi {

    private byte[] iv;

    private static String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    private static Debug debug = Debug.getInstance(decode(toChars("")));

    private static String className = decode(toChars(""));

    /**
     * This method initializes this IvParameters
     * object with the parameters specified in paramSpec.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws
        InvalidParameterSpecException {

 	if (debug != null) {
            debug.entry(16384L,
                className, strings[2],
		paramSpec);
        }

        if (!(paramSpec instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(16384L,
                      className, strings[2],
                      strings[1]);
            }
            throw new InvalidParameterSpecException(
                  strings[1]);
        }
        byte[] ivector = ((IvParameterSpec)paramSpec).getIV();
        if (ivector.length != 8) {
            if (debug != null) {
                debug.text(16384L,
                      className, strings[2],
                      strings[0]);
            }
            throw new InvalidParameterSpecException(
                  strings[0]);
        }
        this.iv = ivector.clone();

        if (debug != null) {
            debug.exit(16384L,
                className, strings[2]);
        }
    }

    /**
     * This method imports the specified parameters, decoding them
     * from DER. The parameters should contain only the IV, which is
     * an octet string.
     */
    @Override
    protected void engineInit(byte[] params) throws IOException {

        if (debug != null) {
            debug.entry(16384L,
                className, strings[2], params);
        }

        DerInputStream der;
        try {
            der = new DerInputStream(params);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            if (debug != null) {
                debug.exception(
                      16384L,
                      className, strings[2], aiobe);
            }
            throw new IOException(aiobe.getMessage());
        }
        byte[] ivector = der.getOctetString();
        if (der.available() != 0) {
            if (debug != null) {
                debug.text(16384L,
                      className, strings[2],
                      strings[3]);
            }
            throw new IOException(strings[3]);
        }
        if (ivector.length != 8) {
            if (debug != null) {
                debug.text(16384L,
                      className, strings[2],
                      strings[0]);
            }
            throw new IOException(strings[0]);
        }
        this.iv = ivector;

        if (debug != null) {
            debug.exit(16384L,
                className, strings[2]);
        }
    }

    /**
     * This method imports the parameters specified in params.
     * The <code>format</code> is ignored; the parameters are decoded
     * from DER and should contain only the IV, which is an octet string.
     */
    @Override
    protected void engineInit(byte[] params, String format)
        throws IOException {

	if (debug != null) {
            debug.entry(16384L,
                className, strings[2],
		params, format);
        }
	engineInit(params);

	if (debug != null) {
            debug.exit(16384L,
                className, strings[2]);
        }
    }

    /**
     * This method returns a (transparent) specification of this
     * parameter object.
     */
    @Override
    @SuppressWarnings("unchecked")
     protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
         throws InvalidParameterSpecException {

         if (debug != null) {
             debug.entry(16384L,
                className, strings[5],
		paramSpec);
         }

         try {
             Class cls = Class.forName(strings[7]);
             if (!(cls.isAssignableFrom(paramSpec))) {
		if (debug != null) {
		    debug.text(16384L,
		      className, strings[5],
		      strings[1]);
	        }
		throw new InvalidParameterSpecException(
		      strings[1]);
	    }
	    if (debug != null) {
		debug.exit(16384L,
		          className, strings[5],
		          new IvParameterSpec(this.iv));
	    }
	    return new IvParameterSpec(this.iv);
        } catch (ClassNotFoundException ce) {
            if (debug != null) {
		debug.exception(16384L,
		          className, strings[5],
		          ce);
	    }
	    throw new InvalidParameterSpecException(
		  strings[6] + ce.getMessage());
         }
     }

    /**
     * This method returns the parameters DER-encoded.
     * The parameters contain only the IV, which is an octet string.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {

	if (debug != null) {
            debug.entry(16384L,
                className, strings[4]);
        }

	DerOutputStream der = new DerOutputStream();
	der.putOctetString(this.iv);

	if (debug != null) {
            debug.exit(16384L,
                className, strings[4],
		der.toByteArray());
        }
        return der.toByteArray();
    }

    /**
     * Returns the parameters DER-encoded; the <code>format</code> is ignored.
     * The parameters contain only the IV, which is an octet string.
     */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {

	if (debug != null) {
            debug.entry(16384L,
                className, strings[4],
		format);
	}

	byte[] encoded = engineGetEncoded();

	if (debug != null) {
            debug.exit(16384L,
                className, strings[4],
		encoded);
	}
	return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     */
    @Override
    protected String engineToString() {
	String result = strings[8];
        if (debug != null) {
	    debug.entry(16384L,
                className, strings[10]);
        }
        HexDumpEncoder encoder = new HexDumpEncoder();
	result += encoder.encodeBuffer(this.iv);
	result += strings[9];
	if (debug != null) {
	    debug.exit(16384L,
			  className, strings[10],
			  result);
	}
	return result;
    }

    /**
     * First step of decoding an obfuscated string: a single character
     * is masked with a fixed value.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x18;
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string: each character is
     * masked with a repeating five-value key.
     */
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
