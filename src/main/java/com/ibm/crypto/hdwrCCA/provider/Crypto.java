package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SignatureException;

/**
 *  Signs and verifies data through the CCA digital signature services.
 */
final class Crypto {

	// Used by JNI method to return the CCA return code
	private hikmNativeInteger returnCode = new hikmNativeInteger(0);

	// Used by JNI Method to return values
	private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

	// Used for exit data interface with CCA
	private byte exitData[] = new byte[4];

	// Used for exit data length interface with CCA
	private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

	// Used for signature field bit length interface with CCA
	private hikmNativeInteger signatureBitLength = new hikmNativeInteger(0);

	// Used for signature field length interface with CCA
	private hikmNativeInteger signatureFieldLength;

	// Used for signature field interface with CCA
	private byte signatureField[];

	/**
	 * Verifies a signature using the raw signature bits without wrapping the
	 * signature in DER.
	 * 
	 * @param keyToken
	 *            The token of the verifying key.
	 * @param input
	 *            The input contains Digital Signatures Algorithm related data
	 * @param offset
	 *            The input's offset.
	 * @param end
	 *            The input's end index.
	 * @param signature
	 *            The signature to verify.
	 * @param signatureOffset
	 *            The signature's offset.
	 * @param signatureEnd
	 *            The signature's end index.
	 * @param isAlreadyHashed
	 *            <code>true</code> if the message has already been hashed,
	 *            <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the signature is valid, <code>false</code>
	 *         otherwise.
	 */
	private boolean verifyRaw(byte[] keyToken, byte[] input, int offset, int end, byte[] signature,
			int signatureOffset, int signatureEnd, boolean isAlreadyHashed) {
		if (debug != null)
			debug.entry(8192L, className, messages[12],
					new Object[] { keyToken, input, Integer.valueOf(offset), Integer.valueOf(end), signature,
							Integer.valueOf(signatureOffset), Integer.valueOf(signatureEnd),
							Boolean.valueOf(isAlreadyHashed) });
		{

			if (debug != null) {
				debug.text(8192L, className, messages[12], messages[10]);
				debug.text(8192L, className, messages[12], (messages[8] + keyToken.length));
			}

			// key token
			hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);

			// input data
			hikmNativeInteger inputLength = new hikmNativeInteger(end - offset);
			byte inputCopy[] = new byte[end - offset];
			HIKM hikm = new HIKM();
			System.arraycopy(input, offset, inputCopy, 0, inputLength.getValue());
			// Set-up the inputs based on whether we have the data or a hash of
			// the data
			hikmNativeInteger ruleArrayCount;
			byte hashIdentifier[];
			if (!isAlreadyHashed) {
				if (debug != null) {
					debug.text(8192L, className, messages[12], messages[6]);
				}
				ruleArrayCount = new hikmNativeInteger(1);
				try {
					hashIdentifier = new String(messages[5]).getBytes(messages[4]);
				} catch (UnsupportedEncodingException ex) {
					if (debug != null)
						debug.exception(8192L, className, messages[12], ex);
					throw new InternalError(messages[3]);
				}
			} else {
				ruleArrayCount = new hikmNativeInteger(0);
				hashIdentifier = new byte[0];
			}
			// JNI call to CCA
			if (debug != null) {
				debug.text(8192L, className, messages[12], messages[2]);
			}
			// Use the raw signature.
			signatureFieldLength = new hikmNativeInteger(signatureEnd - signatureOffset);
			signatureField = new byte[signatureFieldLength.getValue()];
			System.arraycopy(signature, signatureOffset, signatureField, 0, signatureFieldLength.getValue());
			//Verifies that the supplied hash or message matches
			//the signature given supplied signature is in its internal
			//form
			try {
				hikm.CSNDDSVJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, hashIdentifier,
						keyTokenLength, keyToken, inputLength, inputCopy, signatureFieldLength, signatureField);

			} catch (IllegalArgumentException ex) {
				if (debug != null)
					debug.exception(8192L, className, messages[12], ex);
				throw new RuntimeException((messages[1] + ex));
			}
			if (debug != null) {
				debug.text(8192L, className, messages[12],
						(messages[0] + returnCode.getValue() + messages[16] + reasonCode.getValue()));
			}

			/**
			 * The signature must be invalid.
			 */
			if ((returnCode.getValue() == 4) && ((reasonCode.getValue() == 11000) || (reasonCode.getValue() == 429))) {
				if (debug != null)
					debug.exit(8192L, className, messages[15], false);
				return false;

			}
			if (returnCode.getValue() != 0) {
				if (debug != null) {
					debug.text(8192L, className, messages[12],
							(messages[14] + returnCode.getValue() + messages[13] + reasonCode.getValue()));
				}
				throw new RuntimeException((messages[11] + returnCode.getValue() + messages[9] + reasonCode.getValue()));
			}
			if (debug != null)
				debug.exit(8192L, className, messages[7], new Boolean(true));

			return true;
		}
	}

	/**
	 * Signs the contents of the hash using the raw signature bits.
	 * 
	 * @param keyToken
	 *            The token of the signing key.
	 * @param input
	 *            The input contains Digital Signatures Algorithm related data
	 * @param offset
	 *            The input's offset.
	 * @param end
	 *            The input's end index.
	 * @param isAlreadyHashed
	 *            <code>true</code> if the message has already been hashed,
	 *            <code>false</code> otherwise.
	 * 
	 * @return A bit String containing the signature.
	 */
	private byte[] signRaw(byte[] keyToken, byte[] input, int offset, int end, boolean isAlreadyHashed) {
		if (debug != null)
			debug.entry(8192L, className, messages[26],
					new Object[] { keyToken, input, Integer.valueOf(offset), Integer.valueOf(end),
							Boolean.valueOf(isAlreadyHashed) });
		if (debug != null)
			debug.text(8192L, className, messages[26], messages[25]);

		if (debug != null) {
			debug.text(8192L, className, messages[26], (messages[8] + keyToken.length));
			try {
				debug.text(8192L, className, messages[26], (messages[24] + new String(keyToken, messages[4])));
			} catch (UnsupportedEncodingException ex) {
			}
		}
		// key token
		hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);
		// input data
		hikmNativeInteger inputLength = new hikmNativeInteger(end - offset);
		byte inputCopy[] = new byte[end - offset];
		HIKM hikm = new HIKM();
		byte keyTokenCopy[] = new byte[keyTokenLength.getValue()];
		System.arraycopy(keyToken, 0, keyTokenCopy, 0, keyTokenLength.getValue());
		System.arraycopy(input, offset, inputCopy, 0, inputLength.getValue());

		// Set-up the inputs based on whether we have the data or a hash of the
		// data
		hikmNativeInteger ruleArrayCount;
		byte hashIdentifier[];
		if (!isAlreadyHashed) {
			ruleArrayCount = new hikmNativeInteger(1);
			try {
				hashIdentifier = new String(messages[5]).getBytes(messages[4]);
			} catch (UnsupportedEncodingException ex) {
				if (debug != null)
					debug.exception(8192L, className, messages[26], ex);
				throw new InternalError(messages[3]);
			}
		} else {
			ruleArrayCount = new hikmNativeInteger(0);
			hashIdentifier = new byte[0];
		}
		// JNI call to CCA
		if (debug != null)
			debug.text(8192L, className, messages[26], messages[23]);

		signatureFieldLength = new hikmNativeInteger(256);
		signatureField = new byte[signatureFieldLength.getValue()];
		try {
			hikm.CSNDDSGJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, hashIdentifier,
					keyTokenLength, keyTokenCopy, inputLength, inputCopy, signatureFieldLength, signatureBitLength,
					signatureField);
		} catch (IllegalArgumentException ex) {
			if (debug != null)
				debug.exception(8192L, className, messages[26], ex);
			throw new RuntimeException((messages[22] + ex));
		}
		if (debug != null)
			debug.text(8192L, className, messages[26],
					(messages[21] + returnCode.getValue() + messages[16] + reasonCode.getValue()));
		if (returnCode.getValue() != 0) {
			if (debug != null) {
				debug.text(8192L, className, messages[26],
						(messages[20] + returnCode.getValue() + messages[13] + reasonCode.getValue()));
			}
			throw new RuntimeException((messages[30] + returnCode.getValue() + messages[29] + reasonCode.getValue()));
		}
		if (debug != null) {
			debug.text(8192L, className, messages[26],
					((messages[28] + signatureFieldLength.getValue())));
			try {
				debug.text(8192L, className, messages[26],
						(messages[27] + new String(signatureField, messages[4])));
			} catch (Exception ex) {
			}
		}
		byte[] byteSignature = new byte[signatureFieldLength.getValue()];
		System.arraycopy(signatureField, 0, byteSignature, 0, byteSignature.length);
		if (debug != null) {
			debug.exit(8192L, className, messages[26], byteSignature);
		}
		return byteSignature;
	}

	/**
	 * Signs the contents of the passed in hash.
	 * 
	 * @param keyToken
	 *            The token of the signing key.
	 * @param input
	 *            The input data.
	 * @param inputOffset
	 *            The input's offset.
	 * @param inputEnd
	 *            The input's end index.
	 * @param isAlreadyHashed
	 *            <code>true</code> if the message has already been hashed,
	 *            <code>false</code> otherwise.
	 * @param algorithm
	 *            The hash algorithm used.
	 * 
	 * @return The DER encoding of the signature.
	 * 
	 * @exception SignatureException
	 *                If a signature error occurs.
	 */
	byte[] sign(byte[] keyToken, byte[] input, int inputOffset, int inputEnd, boolean isAlreadyHashed,
			String algorithm) throws SignatureException {
		int len; // The hash length for any supported hash algorithm.
		int length;
		if (debug != null)
			debug.entry(16384L, className, messages[34],
					new Object[] { keyToken, input, Integer.valueOf(inputOffset), Integer.valueOf(inputEnd), algorithm });

		// Always use only SHA-1 for hash length.
		if (isAlreadyHashed)
			len = Math.min(20, inputEnd - inputOffset);
		else
			len = inputEnd - inputOffset;
		// The signature must have a hash algorithm set unless hashing
		// is done internaly.
		if (algorithm.length() != 0) {
			byte[] currentHash = null;
			byte[] signedData = null;
			byte[] sig = null;
			length = 0;
			if (debug != null)
				debug.text(16384L, className, messages[34], messages[32]);
			if (isAlreadyHashed) {
				// Always use only SHA-1 for hash length.
				currentHash = new byte[len];
				try {
					DerOutputStream outHash = new DerOutputStream();

					// The hash is taken from the input
					System.arraycopy(input, inputOffset, currentHash, 0, len);

					DerOutputStream tmpOut = new DerOutputStream();
					AlgorithmId algo = AlgorithmId.getAlgorithmId(algorithm);
					algo.encode(tmpOut);

					DerValue derValues[] = new DerValue[2];

					derValues[0] = new DerValue(tmpOut.toByteArray());
					derValues[1] = new DerValue(DerValue.tag_OctetString, currentHash);

					outHash.putSequence(derValues);
					signedData = outHash.toByteArray();

					// Save the length of the new value.

					length = signedData.length;
				} catch (Exception ex) // Translate any exception to
				{ // SignatureException
					if (debug != null)
						debug.exception(16384L, className, messages[34], ex);
					throw new SignatureException(messages[35]);
				}
			} else {
				signedData = new byte[len];
				length = len;
				System.arraycopy(input, inputOffset, signedData, 0, len);
			}
			sig = signRaw(keyToken, signedData, 0, length, false);
			if (debug != null) {
				debug.exit(16384L, className, messages[33], sig);
			}
			return sig;
		} else {
			byte[] integerBytes = new byte[20];

			byte[] rawSignature = signRaw(keyToken, input, inputOffset, inputEnd, true);

			try {

				DerOutputStream out = new DerOutputStream(100);

				//Add r as item 0
				System.arraycopy(rawSignature, 0, integerBytes, 0, integerBytes.length);

				BigInteger r = new BigInteger(1, integerBytes);
				out.putInteger(r);

				//Add s as item 1
				System.arraycopy(rawSignature, 20, integerBytes, 0, integerBytes.length);
				BigInteger s = new BigInteger(1, integerBytes);
				out.putInteger(s);

				DerValue value = new DerValue(DerValue.tag_Sequence, out.toByteArray());
				if (debug != null) {
					debug.exit(16384L, className, messages[31], value.toByteArray());
				}
				return value.toByteArray();
			} catch (IOException ex) // Translate any exception to
			{
				// SignatureException
				if (debug != null)
					debug.exception(16384L, className, messages[34], ex);
				throw new SignatureException(messages[19]);
			}
		}
	}

	/**
	 * Verifies a DER encoded signature against the passed in hash.
	 * 
	 * @param keyToken
	 *            The token of the verifying key.
	 * @param input
	 *            The input contains Digital Signatures Algorithm related data
	 * @param inputOffset
	 *            The input's offset.
	 * @param inputEnd
	 *            The input's end index.
	 * @param signature
	 *            The signature to verify.
	 * @param sigOffset
	 *            The signature's offset.
	 * @param sigEnd
	 *            The signature's end index.
	 * @param isDER
	 *            <code>true</code> if the signature is DER encoded,
	 *            <code>false</code> otherwise.
	 * @param isAlreadyHashed
	 *            <code>true</code> if the message has already been hashed,
	 *            <code>false</code> otherwise.
	 * @param algorithm
	 *            The hash algorithm used.
	 * 
	 * @return <code>true</code> if the signature is valid, <code>false</code>
	 *         otherwise.
	 * 
	 * @exception SignatureException
	 *                If a signature error occurs.
	 */

	boolean verify(byte[] keyToken, byte[] input, int inputOffset, int inputEnd, byte[] signature, int sigOffset,
			int sigEnd, boolean isDER, boolean isAlreadyHashed, String algorithm) throws SignatureException {
		boolean result;
		if (debug != null) {
			debug.entry(16384L, className, messages[17],
					new Object[] { keyToken, input, Integer.valueOf(inputOffset), Integer.valueOf(inputEnd), signature,
							Integer.valueOf(sigOffset), Integer.valueOf(sigEnd), Boolean.valueOf(isDER), algorithm });
		}

		if (isDER) {
			// Convert the DER signature into a string of bytes with order r
			// then s.
			byte rBytes[], sBytes[];
			byte[] byteSig = new byte[40];
			try {
				DerInputStream in = new DerInputStream(java.util.Arrays.copyOfRange(signature, sigOffset, sigEnd));

				DerValue values[] = in.getSequence(2);

				// r and s value
				rBytes = values[0].getInteger().toByteArray();

				sBytes = values[1].getInteger().toByteArray();

				int rLen = rBytes.length;
				if (rLen > 20) {
					System.arraycopy(rBytes, (rLen - 20), byteSig, 0, 20);
				} else
					System.arraycopy(rBytes, 0, byteSig, (20 - rLen), rLen);

				int sLen = sBytes.length;
				if (sLen > 20) {
					System.arraycopy(sBytes, (sLen - 20), byteSig, 20, 20);
				} else
					System.arraycopy(sBytes, 0, byteSig, (40 - sLen), sLen);
			} catch (IOException ex) {
				if (debug != null)
					debug.exception(16384L, className, messages[17], ex);
				throw new SignatureException((messages[18] + ex));
			}
			result = verifyRaw(keyToken, input, inputOffset, inputEnd, byteSig, 0, byteSig.length, true);
			if (debug != null)
				debug.exit(16384L, className, messages[17], result);
			return (result);
		} else {
			int len; // The hash length for any supported hash algorithm.
			if (isAlreadyHashed)
				len = Math.min(20, inputEnd - inputOffset);
			else
				len = inputEnd - inputOffset;
			// The signature must have a hash algorithm set unless hashing
			// is done internaly.
			int length;
			byte[] currentHash = null;
			byte[] signedData = null;

			length = 0;
			if (isAlreadyHashed) {
				// Always use only SHA-1 for hash length.
				currentHash = new byte[len];
				try {
					DerOutputStream outHash = new DerOutputStream();

					// The hash is taken from the input
					System.arraycopy(input, inputOffset, currentHash, 0, len);

					DerOutputStream tmpOut = new DerOutputStream();
					AlgorithmId algo = AlgorithmId.getAlgorithmId(algorithm);
					algo.encode(tmpOut);

					DerValue derValues[] = new DerValue[2];

					derValues[0] = new DerValue(tmpOut.toByteArray());
					derValues[1] = new DerValue(DerValue.tag_OctetString, currentHash);

					outHash.putSequence(derValues);
					signedData = outHash.toByteArray();

					// Save the length of the new value.

					length = signedData.length;
				} catch (Exception ex) // Translate any exception to
				{ // SignatureException
					if (debug != null)
						debug.exception(16384L, className, messages[17], ex);
					throw new SignatureException(messages[19]);
				}
			} else {
				signedData = new byte[len];
				length = len;
				System.arraycopy(input, inputOffset, signedData, 0, len);
			}

			result = verifyRaw(keyToken, signedData, 0, length, signature, sigOffset, sigEnd, false);
		}
		if (debug != null)
			debug.exit(16384L, className, messages[17], result);
		return result;
	}

	/**
	 * Turns an encoded string into its characters, unmasking the character
	 * of a single character string.
	 */
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xb;
		}
		return chars;
	}

	/**
	 * Unmasks the characters with a repeating five value key.
	 */
	private static String decodeString(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 27;
				break;
			case 1:
				mask = 35;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 45;
				break;
			default:
				mask = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	/**
	 * The class name used in trace output.
	 * 
	 */
	private final static String className;

	/**
	 * The log associated with this class.
	 * 
	 */
	private static Debug debug;

	//
	// static initalization
	//
	static {

		debug = Debug.getInstance(decodeString(decodeChars("")));

		className = decodeString(decodeChars(""));
	}

	/**
	 * The messages associated with this class.
	 */
	private final static String[] messages = new String[] { decodeString(decodeChars("")), // 0
			decodeString(decodeChars("")), // 1
			decodeString(decodeChars("")), // 2
			decodeString(decodeChars("")), // 3
			decodeString(decodeChars("")), // 4
			decodeString(decodeChars("")), // 5
			decodeString(decodeChars("")), // 6
			decodeString(decodeChars("")), // 7
			decodeString(decodeChars("")), // 8
			decodeString(decodeChars("")), // 9
			decodeString(decodeChars("")), // 10
			decodeString(decodeChars("")), // 11
			decodeString(decodeChars("")), // 12
			decodeString(decodeChars("")), // 13
			decodeString(decodeChars("")), // 14
			decodeString(decodeChars("")), // 15
			decodeString(decodeChars("")), // 16
			decodeString(decodeChars("")), // 17
			decodeString(decodeChars("")), // 18
			decodeString(decodeChars("")), // 19
			decodeString(decodeChars("")), // 20
			decodeString(decodeChars("")), // 21
			decodeString(decodeChars("")), // 22
			decodeString(decodeChars("")), // 23
			decodeString(decodeChars("")), // 24
			decodeString(decodeChars("")), // 25
			decodeString(decodeChars("")), // 26
			decodeString(decodeChars("")), // 27
			decodeString(decodeChars("")), // 28
			decodeString(decodeChars("")), // 29
			decodeString(decodeChars("")), // 30
			decodeString(decodeChars("")), // 31
			decodeString(decodeChars("")), // 32
			decodeString(decodeChars("")), // 33
			decodeString(decodeChars("")), // 34
			decodeString(decodeChars("")) // 35
	};
}
