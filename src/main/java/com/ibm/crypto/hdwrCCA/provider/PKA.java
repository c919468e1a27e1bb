/*
 * Implements a JCE cipher whose encryption and decryption are done by the HIKM hardware calls
 * CSNDPKEJ and CSNDPKDJ, using a key token taken from the key. engineInit picks the direction from
 * the mode and the kind of key, stores the token and starts a fresh input stream. The update
 * methods only collect input, and doFinal passes everything collected to pkaTransform.
 * pkaTransform fills a shared 256-byte output area and copies out as many bytes as the call
 * reports. engineInit must run before any update or doFinal, and wrap, unwrap and any mode name
 * are rejected.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Every public operation is traced through the static debug object when it is non-null. Messages
 * and method names come from encodedStrings by index.
 */
final class PKA extends CipherSpi {

	/**
	 * Snapshot of all collected input at the moment of the last doFinal; it is replaced on each
	 * doFinal.
	 */
	private byte[] buffer = null;
	/**
	 * Created only in engineInit, so the update and doFinal methods need engineInit to have run
	 * first.
	 */
	private ByteArrayOutputStream byteStream;
	private Cipher cipher = null;
	/**
	 * True only after init with Cipher.DECRYPT_MODE; it selects CSNDPKDJ instead of CSNDPKEJ in
	 * pkaTransform.
	 */
	private boolean decrypting = false;
	/**
	 * Set only when a public key is given; it stays zero for a private key.
	 */
	private BigInteger modulus = BigInteger.ZERO;
	/**
	 * Key token passed to the hardware call; pkaTransform reads token.length, so it must already
	 * have been set by engineInit.
	 */
	private byte[] token = null;

	/**
	 * Return and reason codes are written by each HIKM call and checked right after it; a nonzero
	 * return code fails the operation.
	 */
	private hikmNativeInteger returnCode = new hikmNativeInteger(0);
	private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
	private HIKM hikm = null;
	private byte[] exitData = new byte[0];
	/**
	 * Output area shared by every transform; its 256-byte capacity matches the fixed size reported
	 * by engineGetOutputSize.
	 */
	private byte[] pkaEncipheredKey = new byte[256];
	private hikmNativeInteger textLength;
	private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
	private hikmNativeInteger datastructureLength = new hikmNativeInteger(0);
	/**
	 * Holds the capacity going into a call and the produced length coming out; pkaTransform resets
	 * it before each call.
	 */
	private hikmNativeInteger pkaEncipheredKeyLength = new hikmNativeInteger(pkaEncipheredKey.length);
	
	private static Debug debug;
	private static String className;
	/**
	 * Message and name strings, built once at class load by passing each literal through
	 * xorToChars and then xorToString; code elsewhere refers to them only by index.
	 */
	private static final String[] encodedStrings = {
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
		xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars(""))
	};

	static {

	    // The trace object and class name are decoded the same way as encodedStrings.
	    debug = Debug.getInstance(xorToString(xorToChars("")));
		className = xorToString(xorToChars(""));
	}

	/**
	 * The provider check runs first; if isTrustedClass rejects this class, a SecurityException is
	 * thrown before any HIKM object exists.
	 */
	public PKA() {
		if(debug != null)
		    debug.entry(16384L, className, encodedStrings[25]);
		IBMJCECCA.verifyProvider();
        if(!com.ibm.crypto.hdwrCCA.provider.IBMJCECCA.isTrustedClass(getClass())) {
            if(debug != null)
            {
				debug.text(16384L, className, encodedStrings[25], encodedStrings[26]);
            }
			throw new SecurityException(encodedStrings[26]);
        }
		// One HIKM instance per cipher object serves every later pkaTransform call.
		hikm = new HIKM();
		if(debug != null)
		    debug.exit(16384L, className, encodedStrings[25]);
	}

	/**
	 * Only a null mode is accepted; any non-null string, even an empty one, raises
	 * NoSuchAlgorithmException with the mode in the message.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	    if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[27],
		    			mode);
	    }
		if(mode != null) {
		    if(debug != null) {
		        debug.text(16384L, className, encodedStrings[27],
		        		encodedStrings[29] + mode +
		            	encodedStrings[28]);
		    }
		    throw new NoSuchAlgorithmException(encodedStrings[29] + mode +
		            encodedStrings[28]);
		}
		if(debug != null) {
		    debug.exit(16384L, className, encodedStrings[27]);
		}
	}

	/**
	 * A single padding name, compared ignoring case, is accepted. Any other name raises
	 * NoSuchPaddingException with the name between two message parts.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[33],
		    			padding);
		}
		if(padding.equalsIgnoreCase(encodedStrings[31])) {
			if(debug != null) {
			    debug.exit(16384L, className, encodedStrings[33]);
		    }
			return;
		} 

		if(padding == null) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[33],
				    		encodedStrings[34] );
			}
			throw new NoSuchPaddingException(encodedStrings[34]);
		} else {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[33],
				    		encodedStrings[32] + padding + encodedStrings[28]);
			}
			throw new NoSuchPaddingException(encodedStrings[32] + padding +
											encodedStrings[28]);
		}
	}

	/**
	 * A block size of 0 tells the Cipher framework that this is not a block cipher.
	 */
	protected int engineGetBlockSize() {
		int i = 0;
		if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[0]);
		    debug.exit(16384L, className, encodedStrings[0], i);
		}
		return i;
	}

	/**
	 * Always 256 whatever inputLen is, because results are copied out of the 256-byte
	 * pkaEncipheredKey. For example, an inputLen of 0 or 500 still returns 256.
	 */
	protected int engineGetOutputSize(int inputLen) {
		if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[3],
		    			new Integer(inputLen));
		    debug.exit(16384L, className, encodedStrings[3], 256);
		}
		return 256;
	}

    /**
     * No IV is used, so null is returned.
     */
    protected byte[] engineGetIV() {
		if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[2]);
		    debug.exit(16384L, className, encodedStrings[2], null);
		}
		return null;
	}	

	/**
	 * No parameters are kept, so null is returned.
	 */
	protected AlgorithmParameters engineGetParameters() {
		if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[46]);
		    debug.exit(16384L, className, encodedStrings[46], null);
		}
		return null;
	}


	/**
	 * Validates the mode and key, then records direction, token and (for public keys) modulus. The
	 * random source is only traced.
	 */
	protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
		// Resetting here discards input collected by an earlier, unfinished operation before any
		// check can throw.
		buffer = null;
		byteStream = new ByteArrayOutputStream();
		cipher = null;
		if(debug != null) {
			Object[] args = {new Integer(mode), key, random};
		    debug.entry(16384L, className, encodedStrings[39],
		    		args);
		}
		

		// Wrap and unwrap modes are refused here with InvalidParameterException, before the key is
		// examined.
		if((mode == Cipher.WRAP_MODE) || (mode == Cipher.UNWRAP_MODE)) {
			if(debug != null) {
			    debug.text(16384L, className, encodedStrings[39],
			    		encodedStrings[44]);
		    }
			throw new InvalidParameterException(encodedStrings[44]);    
		}

		// Any mode other than DECRYPT_MODE, including ENCRYPT_MODE, means encryption.
		if(mode == Cipher.DECRYPT_MODE) {
			decrypting = true;
		} else {
			decrypting = false;
		}
			
		if(key == null) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[39],
			    		encodedStrings[40]);
			}
			throw new InvalidKeyException(encodedStrings[40]);				
		}

		// The key's algorithm must equal the name at index 45 exactly; the comparison is
		// case-sensitive.
		String keyAlgorithm = key.getAlgorithm();
		if(!keyAlgorithm.equals(encodedStrings[45])) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[39],
			    		encodedStrings[41] + keyAlgorithm + "");
			}
			throw new InvalidKeyException(encodedStrings[41] + keyAlgorithm + "");
		}

		// Public keys serve only encryption and private keys only decryption; the wrong pairing
		// throws InvalidKeyException.
		if(key instanceof PublicKey) {
			if(decrypting) {
			    if(debug != null) {
				    debug.text(16384L, className, encodedStrings[39],
				    		encodedStrings[42]);
				}
				throw new InvalidKeyException(encodedStrings[42]);			
			}
			// A public key that is not this provider's RSAPublicKey fails the cast. The failure,
			// like any other exception here, becomes InvalidKeyException with the message at index
			// 38.
			try {
	            modulus = ((RSAPublicKey)key).getModulus();
	            token = ((RSAPublicKey)key).getToken();
		    } catch (Exception e) {
			    if(debug != null) {
				    debug.exception(16384L, className, encodedStrings[39],
				    		e);
				}
				throw new InvalidKeyException(encodedStrings[38]);
			}
		} else if(key instanceof PrivateKey) {
			if(!decrypting) {
			    if(debug != null) {
				    debug.text(16384L, className, encodedStrings[39],
				    		encodedStrings[43]);
				}
				throw new InvalidKeyException(encodedStrings[43]);			
			}
			// Only the token is taken from a private key; the cast requires RSAPrivateHWKey.
			try {
				  token = ((RSAPrivateHWKey)key).getToken();
		    } catch (Exception e) {
			    if(debug != null) {
				    debug.exception(16384L, className, encodedStrings[39],
				    		e);
				}
				throw new InvalidKeyException(encodedStrings[38]);			
			}
		} else {
		    // A key that is neither a PublicKey nor a PrivateKey is refused.
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[39],
			    		encodedStrings[35]);
			}
			throw new InvalidKeyException(encodedStrings[35]);
		}

		if(debug != null)
		    debug.exit(16384L, className, encodedStrings[39]);
	}

	/**
	 * The parameter spec is ignored; initialisation is the same as without parameters.
	 */
	protected void engineInit(int mode, Key key, AlgorithmParameterSpec aps, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		 engineInit(mode, key, random);
	}

	/**
	 * The parameters object is ignored in the same way.
	 */
	protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		 engineInit(mode, key, random);
	}

	// input is only collected here; the transformation happens in doFinal
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

		if(debug != null) {
			Object[] args = {input, new Integer(inputOffset), new Integer(inputLen)};
		    debug.entry(16384L, className, encodedStrings[1],
		    		args);
		}

		// A null input adds nothing, and offset and length are then not checked.
		if(input != null) {
			byteStream.write(input, inputOffset, inputLen);
		}
		
		if(debug != null) {
		    debug.exit(16384L, className, encodedStrings[1],
		    		new byte[0]);
		}
		// An empty array is returned because no output exists until doFinal.
		return new byte[0];
	}

	// input is only collected here; the transformation happens in doFinal
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		if(debug != null) {
			Object[] args = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
		    debug.entry(16384L, className, encodedStrings[1],
		    		args);
		}

		if(input != null) {
			byteStream.write(input, inputOffset, inputLen);
		}

		if(debug != null)
		    debug.exit(16384L, className, encodedStrings[1]);
		return 0;
	}

	/**
	 * The transform works on all input gathered since init or the last completed doFinal, plus
	 * this call's input.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] result = null;
		if(debug != null) {
			Object[] args = {input, new Integer(inputOffset), new Integer(inputLen)};
		    debug.entry(16384L, className, encodedStrings[20],
		    		args);
		}
		
		if(input != null) {
		  byteStream.write(input, inputOffset, inputLen);
		}
		// Resetting after taking the snapshot lets the next operation on this instance start
		// empty, reusing the same token and direction without another init.
		buffer = byteStream.toByteArray();
		byteStream.reset();
				
		result = pkaTransform(buffer, buffer.length);

		// Hardware failures inside pkaTransform surface as RuntimeException. Only a null result is
		// reported here as BadPaddingException.
		if(result == null) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[20],
			    		encodedStrings[21]);
			}
			throw new BadPaddingException(encodedStrings[21]);
		}

		if(debug != null) {
		    debug.exit(16384L, className, encodedStrings[20], result);
		}
		return result;
	}

	/**
	 * Like the other doFinal, but the result is copied into output at outputOffset and its length
	 * is returned.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		byte[] result = null;
		if(debug != null) {
			Object[] args = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
		    debug.entry(16384L, className, encodedStrings[20]);
		}

		if(input != null) {
			byteStream.write(input, inputOffset, inputLen);
		}
		// The stream is not reset yet, so if the output check below throws, the collected input
		// stays buffered for a later doFinal.
		buffer = byteStream.toByteArray();

		result = pkaTransform(buffer, buffer.length);

		if(result == null) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[20],
			    		encodedStrings[21]);
			}
			throw new BadPaddingException(encodedStrings[21]);
		}

		// Room is output.length minus outputOffset. For example, a 100-byte array at offset 10
		// leaves 90, so a 128-byte result throws ShortBufferException.
		if(result.length > (output.length - outputOffset)) {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[20],
			    		encodedStrings[22] + (output.length - outputOffset) +
			                	           encodedStrings[24] + result.length +
			                               encodedStrings[23]);
			}
			throw new ShortBufferException(encodedStrings[22] + (output.length - outputOffset) +
							               encodedStrings[24] + result.length +
										   encodedStrings[23]);
		}

		// The reset happens only after the result is known to fit.
		byteStream.reset();
		System.arraycopy(result, 0, output, outputOffset, result.length);
		if(debug != null) {
		    debug.exit(16384L, className, encodedStrings[20], result.length);
		}		
		return result.length;
	}

	// Encrypts (public key) or decrypts (private key) the text with the key token via the CCA PKA verbs.
	private byte[] pkaTransform(byte[] text, int textLen) {
	    if(debug != null) {
		    debug.entry(8192L, className, encodedStrings[8],
		    		text, new Integer(textLen));
		}
		// The native length holders are created per call from the current text and token. The data
		// structure is passed empty with length 0, and the rule array has one entry.
		final hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
		final hikmNativeInteger textLength = new hikmNativeInteger(textLen);
		final hikmNativeInteger keyTokenLength = new hikmNativeInteger(token.length);
		final hikmNativeInteger dataStructureLength = new hikmNativeInteger(0);
		final byte[] dataStructure = new byte[0];

		byte[] ruleArrayBuffer;
		try {
			// The rule array is the string at index 7 encoded with the charset named at index 6;
			// an unsupported charset becomes an unchecked RuntimeException.
			ruleArrayBuffer = encodedStrings[7].getBytes(encodedStrings[6]);
		} catch (UnsupportedEncodingException e) {
		    if(debug != null) {
			    debug.exception(8192L, className, encodedStrings[8],
			    		e);
			}
			throw new RuntimeException(encodedStrings[5]);
		}

		// The call may shrink this value to the produced length, so it is restored to the full 256
		// each time; otherwise a short earlier result would cap the next call's output room.
		pkaEncipheredKeyLength.setValue(pkaEncipheredKey.length);

		// The direction chosen in engineInit decides which of the two hardware calls runs; both
		// take the same argument list.
		if(decrypting) {
			try {
				hikm.CSNDPKDJ(
				  returnCode,
				  reasonCode, 
				  exitDataLength,
				  exitData,
				  ruleArrayCount,	
				  ruleArrayBuffer,	
				  textLength,
				  text, 
				  dataStructureLength,
				  dataStructure,
				  keyTokenLength,
				  token,
				  pkaEncipheredKeyLength,
				  pkaEncipheredKey
				);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(encodedStrings[12] + e);
			}
			
			if(debug != null)
			    debug.text(8192L, className, encodedStrings[8],
			    		encodedStrings[11] + returnCode.getValue() + encodedStrings[16] + reasonCode.getValue());

			// A nonzero return code becomes a RuntimeException carrying both return and reason
			// codes, so no partial output is returned.
			if(returnCode.getValue() != 0) {
				if(debug != null) {
				    debug.text(8192L, className, encodedStrings[8],
				    		encodedStrings[10] + returnCode.getValue() +
				    	                	 encodedStrings[14] + reasonCode.getValue());
				}
				throw new RuntimeException(encodedStrings[10] + returnCode.getValue() + encodedStrings[14] + reasonCode.getValue()); 
			}
			// Only the reported length is copied from the 256-byte area. For example, if the call
			// sets the length to 128, the result holds the first 128 bytes.
			byte[] result = new byte[pkaEncipheredKeyLength.getValue()];
			System.arraycopy(pkaEncipheredKey, 0, result, 0, pkaEncipheredKeyLength.getValue());
			if(debug != null) {
			    debug.exit(8192L, className, encodedStrings[9], result);
			}
			return result;
		} else {
			// Argument errors thrown by the encrypt call are traced before being rethrown as
			// RuntimeException.
			try {
				hikm.CSNDPKEJ(
				  returnCode,
				  reasonCode, 
				  exitDataLength,
				  exitData,
				  ruleArrayCount,	
				  ruleArrayBuffer,	
				  textLength,
				  text, 
				  dataStructureLength,
				  dataStructure,
				  keyTokenLength,
				  token,
				  pkaEncipheredKeyLength,
				  pkaEncipheredKey
				);
			} catch (IllegalArgumentException e) {
				if(debug != null) {
				    debug.exception(8192L, className, encodedStrings[8],
				    		e);
				}
				throw new RuntimeException(encodedStrings[4] + e);
			}

			if(debug != null)
			    debug.text(8192L, className, encodedStrings[8],
			    		encodedStrings[17] + returnCode.getValue() + encodedStrings[16] + reasonCode.getValue());

			// The encrypt path applies the same nonzero return-code rule as the decrypt path.
			if(returnCode.getValue() != 0) {
				if(debug != null) {
				    debug.text(8192L, className, encodedStrings[8],
				    		encodedStrings[15] + returnCode.getValue() +
				    	                   encodedStrings[14] + reasonCode.getValue());
				}
				throw new RuntimeException(encodedStrings[15] + returnCode.getValue() + encodedStrings[14] + reasonCode.getValue());	
			}
			// The output is sized and copied from pkaEncipheredKeyLength exactly as in decryption.
			byte[] result = new byte[pkaEncipheredKeyLength.getValue()];
			System.arraycopy(pkaEncipheredKey, 0, result, 0, pkaEncipheredKeyLength.getValue());
			if(debug != null) {
			    debug.exit(8192L, className, encodedStrings[13], result);
			}
			return result;
		}

	}
	
	

	/**
	 * The size is the bit length of a public key's modulus; for example, a 2048-bit modulus gives
	 * 2048.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
	    if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[36],
		    		key);
		}

		if(key instanceof PublicKey) {
			try {
                // A PublicKey that is not this provider's RSAPublicKey fails the cast and is
                // reported as InvalidKeyException.
                BigInteger modulus = ((RSAPublicKey)key).getModulus();
				if(debug != null) {
				    debug.exit(16384L, className, encodedStrings[36],
				    		modulus.bitLength());
				}
				return modulus.bitLength();
			} catch (Exception e) {
			    if(debug != null) {
				    debug.exception(16384L, className, encodedStrings[36],
				    		e);
				}
				throw new InvalidKeyException(encodedStrings[38]);
			}
		} else if(key instanceof PrivateKey) {
		    // Private keys carry only a token here, so no size is reported for them.
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[36],
			    		encodedStrings[37]);
			}
			throw new InvalidKeyException(encodedStrings[37]);
		} else {
		    if(debug != null) {
			    debug.text(16384L, className, encodedStrings[36],
			    		encodedStrings[35]);
			}
			throw new InvalidKeyException(encodedStrings[35]);
		}
	}


	/**
	 * Always throws InvalidKeyException, matching engineInit's refusal of WRAP_MODE.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

	    if(debug != null) {
		    debug.entry(16384L, className, encodedStrings[30],
		    		key);
		    debug.text(16384L, className, encodedStrings[30],
		    		encodedStrings[19]);
		}
		throw new InvalidKeyException(encodedStrings[19]);
	}


	/**
	 * Always throws InvalidKeyException, matching engineInit's refusal of UNWRAP_MODE.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		
	    if(debug != null) {
	        Object[] args = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
		    debug.entry(16384L, className, encodedStrings[18],
		    		args);
		    debug.text(16384L, className, encodedStrings[18],
		    		encodedStrings[19]);
		}

		throw new InvalidKeyException(encodedStrings[19]);
	}
	
    // First decoding step of an obfuscated string constant: only a single-character string is changed.
    private static char[] xorToChars(String str) {
        // Strings of any length other than one are returned unchanged as characters. The single
        // character of a one-character string is XORed with 26.
        char chars[] = str.toCharArray();
        if(chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 26);
        }
        return chars;
    }

    // Second decoding step: XORs each character with a key chosen by its position.
    private static String xorToString(char charArray[]) {
        // The loop changes the passed array in place; no copy is made.
        char chars[] = charArray;
        for(int i = 0; i < chars.length; i++) {
            // The key repeats every five characters, 19, 25, 1, 36, 26. For example, index 7 gives
            // 7 % 5 = 2, so XOR 1; a one-character input ends up XORed with 26 and then 19.
            switch(i % 5) {
              case 0:
                chars[i] = (char)(chars[i] ^ 19);
                break;

              case 1:
                chars[i] = (char)(chars[i] ^ 25);
                break;

              case 2:
                chars[i] = (char)(chars[i] ^ 1);
                break;

              case 3:
                chars[i] = (char)(chars[i] ^ 36);
                break;

              default:
                chars[i] = (char)(chars[i] ^ 26);
                break;
            }
        }

        // Interning makes equal decoded strings share one instance.
        return (new String(chars)).intern();
    }
}
