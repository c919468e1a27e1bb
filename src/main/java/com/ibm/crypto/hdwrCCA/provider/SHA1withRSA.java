package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final
class SHA1withRSA extends SignatureSpi {

    /* Hardware Processing tokens */
	private byte[] privateKeyToken;

	private byte[] publicKeyToken;

	/* DigestAlgorithm instance */
	private MessageDigest digest;

	/* Debug variables */
	private static Debug debug =
        Debug.getInstance(decodeString(encodeChars("")));
	private static String debugClassName =
        decodeString(encodeChars(""));

	private String algorithm = strings[4];

private static String strings[] = {
		decodeString(encodeChars("")),	//0
		decodeString(encodeChars("")), //1
		decodeString(encodeChars("")), //2
		decodeString(encodeChars("")), //3
		decodeString(encodeChars("")), //4
		decodeString(encodeChars("")), //5
		decodeString(encodeChars("")), //6
		decodeString(encodeChars("")), //7
		decodeString(encodeChars("")), //8
		decodeString(encodeChars("")), //9
		decodeString(encodeChars("")), //10
		decodeString(encodeChars("")), //11
		decodeString(encodeChars("")), //12
		decodeString(encodeChars("")), //13
		decodeString(encodeChars("")), //14
		decodeString(encodeChars("")), //15
		decodeString(encodeChars("")), //16
		decodeString(encodeChars("")), //17
		decodeString(encodeChars("")), //18
		decodeString(encodeChars("")), //19
		decodeString(encodeChars("")), //20
		decodeString(encodeChars("")), //21
		decodeString(encodeChars("")), //22
		decodeString(encodeChars("")) //23
	};

	public SHA1withRSA()
		throws NoSuchAlgorithmException, NoSuchProviderException {

		if(debug != null) {
			debug.entry(16384L, debugClassName,strings[1]);
		}
		//Create the message digest from the first installed provider.
		if (Security.getProvider(strings[5])==null){
        	if (Security.getProvider(strings[2])==null){
            	digest = MessageDigest.getInstance(strings[6], strings[3]);
         	}else {
            	digest = MessageDigest.getInstance(strings[6], strings[2]);
         	}
    	}else {
            digest = MessageDigest.getInstance(strings[6], strings[5]);
    	}

		if(debug != null) {
			debug.exit(16384L, debugClassName, strings[1]);
		}
        }

    /* ------------------------------------------------------------ */
    /* Protected Instance Methods (java.security.SignatureSpi)	    */
    /* -----------------------------------------------------------  */

    /**
     * Set a specified algorith parameter.
     *
     * @param param  The name of the parameter to return.
     * @param value  The parameter value to store.
     * @exception UnsupportedOperationException
     *     engineSetParameter is not supported by this SPI
     */
    protected void engineSetParameter(String param, Object value)
        throws UnsupportedOperationException {
        if(debug != null) {
            debug.entry(16384L, debugClassName,
                            strings[20], param, value);
            debug.text(16384L, debugClassName, strings[20],
            		strings[19]);
	}
        throw new UnsupportedOperationException();
    }

    /**
     * Return the value of a specified algorithm parameter.
     *
     * @param param  The name of the parameter to return.
     * @return value of the parameter in an opaque object.
     * @exception UnsupportedOperationException
     *     engineGetParameter is not supported by this SPI
     */
    protected Object engineGetParameter(String param)
		throws UnsupportedOperationException {
		if(debug != null) {
			debug.entry(16384L, debugClassName,
							strings[16], param);
			debug.text(16384L, debugClassName, strings[16],
					strings[15]);
			}
		  throw new UnsupportedOperationException();
    }

    /**
     * Initialize this SignatureSpi instance for signature generation.
     * <P>
     * Stores the token of the provided hardware private key.
     *
     * @param privateKey  The private key to use for signing.
     * @exception InvalidKeyException
     *     The key is not a hardware RSA private key.
     */
    protected void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException {

		if(debug != null) {
                    debug.entry(16384L, debugClassName, strings[23],
                                 privateKey);

       }
	if(!(privateKey instanceof RSAPrivateHWKey)){
       		if(debug != null)
          		debug.text(16384L, debugClassName, strings[23],
                     strings[13] + privateKey +
                     strings[21]);
       		throw new InvalidKeyException(strings[22] + privateKey);
	}
   	privateKeyToken = ((RSAPrivateHWKey)privateKey).getToken();
    digest.reset();
    if (debug != null) {
    	debug.exit(16384L, debugClassName, strings[23]);
    }
    }

    /**
     * Initial the SignatureSpi instance for verifying signatures.
     *
     * Stores the token of the provided public key.
     *
     * @param publicKey  The public key to use for verification.
     * @exception InvalidKeyException
     *     The key is not an RSA public key.
     */
    protected void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException {

		if(debug != null) {
			debug.entry(16384L, debugClassName,
						strings[11], publicKey);
		}
		if (publicKey instanceof RSAPublicKey){
			publicKeyToken =
              ((RSAPublicKey)publicKey).getToken();
			digest.reset();
		}else if (publicKey instanceof
                          java.security.interfaces.RSAPublicKey){
			RSAPublicKey rKey = new
              RSAPublicKey(publicKey.getEncoded());
			publicKeyToken = rKey.getToken();
			digest.reset();
		}else{
			if(debug != null) {
				debug.text(16384L, debugClassName,
							strings[11], strings[13] + publicKey +
							strings[14]);
				debug.exit(16384L, debugClassName,
						strings[11]);
			}
			throw new InvalidKeyException(strings[12] + publicKey);
		}
		if(debug != null) {
			debug.exit(16384L,debugClassName,
				strings[11]);
			}
	        }

     /**
     * Updates the data to be signed or verified by a byte.
     *
     * @param b The byte to use for the update.
     *
     * @see Signature#update
     */
    protected void engineUpdate(byte b)
		throws SignatureException {
		if(debug != null) {
			debug.entry(16384L, debugClassName,
						strings[0], new Byte(b));
			}
			digest.update(b);
		if(debug != null) debug.exit(16384L, debugClassName,
										strings[0]);
	}


    /**
     * Updates the data to be signed or verified using the specified
     * range of a byte array.
     *
     * @param bufIn The buffer to use for the update.
     *
     * @see Signature#update
     */
    protected void engineUpdate(byte[] bufIn, int offset, int len)
		throws SignatureException {
		if(debug != null) {
			Object[] args = {bufIn, new Integer(offset), new Integer(len)};
			debug.entry(16384L, debugClassName, strings[0],
				args);
			}
			digest.update(bufIn, offset, len);
		if(debug != null) debug.exit(16384L, debugClassName,
			strings[0]);
	}

    /**
     * Generate a signature for the bytes presented to the engine code
     * via engineUpdate().
     *
     * Signs the generated hash with the cryptographic engine.
     *
     * @return The signature for the bytes presented to the engine.
     *
     * @see Signature#sign
     * @see #engineUpdate
     */
    protected byte[] engineSign()
		throws SignatureException {

		if(debug != null)
			debug.entry(16384L, debugClassName, strings[17]);
		//Done with updates, this is the hash for the data to sign.

		byte[] theHash = digest.digest();
		if(debug != null) {
			System.err.print(strings[18]);
			for (int i=0; i < theHash.length; i++)
			System.err.print(theHash[i] + " ");
		}
		byte[] signature;
        Crypto c = new Crypto();
        signature = c.sign(privateKeyToken, theHash, 0, theHash.length, true, algorithm);
		if(debug != null) {
			debug.exit(16384L, debugClassName, strings[17], signature);
			}
		return signature;

	}

    /**
     * Verify a signature for the bytes presented to the engine code via
     * engineUpdate().
     *
     * Use the cryptographic Engine to verify the generated hash against
     * the provided Signature.
     *
     * @param sigBytes The signature to compare to when the content has
     *                 been computed.
     * @return A boolean indicating the verification of the signature.
     *
     * @see Signature#verify
     * @see #engineUpdate
     */
    protected boolean engineVerify(byte[] sigBytes)
		throws SignatureException {
		if(debug != null) {
			debug.entry(16384L, debugClassName, strings[9],sigBytes);
			}
		//Done with updates, this is the hash for the data to verify.
		byte[] theHash = digest.digest();
		if(debug != null) {
			String sHash;
			sHash = new String(strings[7]);
			for (int i=0; i<theHash.length; i++)
				sHash = sHash + theHash[i] + " ";
			debug.text(16384L, debugClassName, strings[9], sHash);
			}
		boolean vr;
		Crypto c = new Crypto();
        vr = c.verify(publicKeyToken, theHash, 0, theHash.length, sigBytes, 0, sigBytes.length, false, true, algorithm);
		if(debug != null) {
            debug.text(16384L,
                    debugClassName,
                    strings[9],
                    strings[10] + publicKeyToken.toString());
            debug.text(16384L,
                    debugClassName,
                    strings[9],
                    strings[8] + publicKeyToken.length);
            debug.exit( 16384L,
                    debugClassName,
                    strings[9],
                    vr);
		}
		return vr;

	}

	private static char[] encodeChars(String s) {
		char[] arr = s.toCharArray();
		int length;
		// longer strings pass unchanged; only a single character is masked here
		do {
			length = arr.length;
			if (length != 1) return arr;
		} while (length == 0);
		arr[0] ^= 93;
		return arr;
	}

private static String decodeString(char[] arr) {
   char[] mask = new char[] {17, 65, 120, 51, 93};
   for(int i = 0; i < arr.length; i++) {
       arr[i] ^= mask[i % mask.length];
   }
   return new String(arr).intern();
}
}
