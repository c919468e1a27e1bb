package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * This class provides a feedback mode on top of an underlying
 * SymmetricCipher. The shift register is fed back with the cipher's own
 * output, so only the cipher's "encrypt" is used, for both encryption and
 * decryption.
 */

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher {

	/**
	 * The feedback mode
	 */
	private static final String feedbackMode;

	/**
	 * * The array for holding the IV. *
	 */
	private byte iv [] = null;

	/**
	 * * Holds the encrypted shift register of the current step. *
	 */
	private byte[] keyBlock;

	/**
	 * Cipher object to use in all encryptions/decryptions *
	 */
	private SymmetricCipher cipher;

	/**
	 * The shiftRegister holds the feedback for this mode.
	 */
	private byte shiftRegister[] = null;

	/**
	 * * The size of this cipher's blocks in bytes. *
	 */
	private int blockSize = -1;

	/**
	 * * The number of bytes of feedback this mode generates. E.g., for 8-bit
	 * feedback, it is 1. *
	 */
	private int feedbackBytes = 8; // default is 64-bit feedback

	/**
	 * * * Debug object and identifying string variable. *
	 */
	private static Debug debug;
	private static String debugSource;

	// encoded string constants
	private static String[] strings;

	/**
	 * * Decodes the string constants. *
	 */
	static {
		String[] buffer = new String[15];
		feedbackMode = decodeString(decodeChars(""));
		buffer[0] = decodeString(decodeChars(""));
		buffer[1] = decodeString(decodeChars(""));
		buffer[2] = decodeString(decodeChars(""));
		buffer[3] = decodeString(decodeChars(""));
		buffer[4] = decodeString(decodeChars(""));
		buffer[5] = decodeString(decodeChars(""));
		buffer[6] = decodeString(decodeChars(""));
		buffer[7] = decodeString(decodeChars(""));
		buffer[8] = decodeString(decodeChars(""));
		buffer[9] = decodeString(decodeChars(""));
		buffer[10] = decodeString(decodeChars(""));
		buffer[11] = decodeString(decodeChars(""));
		buffer[12] = decodeString(decodeChars(""));
		buffer[13] = decodeString(decodeChars(""));
		buffer[14] = decodeString(decodeChars(""));
		strings = buffer;
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugSource = decodeString(decodeChars(""));
	}

	public CipherFeedbackMode() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[7]);
			debug.exit(16384L, debugSource, strings[7]);
		}
	}

	public CipherFeedbackMode(int numBytes) {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[7], new Integer(numBytes));
			debug.exit(16384L, debugSource, strings[7]);
		}

		this.feedbackBytes = numBytes;
	}

	public String getFeedback() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[9]);
			debug.exit(16384L, debugSource, strings[9], feedbackMode);
		}
		return feedbackMode;
	}

	/**
	 * * This method sets the underlying cipher used for this feedback mode
	 * * implementation to the given SymmetricCipher object. * * @param c the cipher
	 * that this feedback mode will use * for encryption and decryption
	 * 
	 * @throws NoSuchAlgorithmException - * throws an Exception if the cipher is null
	 *                                  or its block size is not positive. *
	 */
	void setUnderlyingCipher(SymmetricCipher c) throws NoSuchAlgorithmException {

		if (debug != null) {
			debug.entry(16384L, debugSource, strings[1], c);
		}

		if ((c == null) || ((blockSize = c.getBlockSize()) <= 0)) {

			if (debug != null) {
				debug.text(16384L, debugSource, strings[1], (strings[0]));
			}
			throw new NoSuchAlgorithmException(strings[0]);
		}

		cipher = c;

		keyBlock = new byte[blockSize];
		shiftRegister = new byte[blockSize];

		// Ensure that the feedbackBytes is not more than
		// the block size.
		if (feedbackBytes > blockSize)
			feedbackBytes = blockSize;

		if (debug != null) {
			debug.exit(16384L, debugSource, strings[1]);
		}

	}

	/**
	 * * gets get Initialization Vector *
	 */
	@Override
	public byte[] getIV() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[3]);
			debug.exit(16384L, debugSource, strings[3], iv);
		}
		return iv;
	}

	/***************************************************************************
	 * * Returns the size in bytes of the block cipher for this * feedback mode
	 * implementation. *
	 */
	@Override
	public int getBlockSize() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[10]);
			debug.exit(16384L, debugSource, strings[10], blockSize);
		}
		return blockSize;
	}

	/***************************************************************************
	 * * Returns the size in bits of the feedback mode's stream * unit size *
	 */
	public int getStreamUnitSize() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[2]);
			debug.exit(16384L, debugSource, strings[2], feedbackBytes * 8);
		}
		return feedbackBytes * 8;
	}

	/***************************************************************************
	 * * Sets the underlying cipher's key for this * feedback mode implementation
	 * and fills the IV and the shift register with random bytes. *
	 */
	@Override
	void init(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[5], key);
		}

		cipher.init(key);

		SecureRandom sr = null;
		try {
			sr = SecureRandom.getInstance(strings[6]);
		} catch (NoSuchAlgorithmException nsae) {
			if (debug != null) {
				debug.exception(16384L, debugSource, strings[5], nsae);
			}
			sr = new SecureRandom();
		}

		byte localIV[] = new byte[blockSize];
		sr.nextBytes(localIV);
		iv = localIV;
		System.arraycopy(localIV, 0, shiftRegister, 0, blockSize);

		if (debug != null) {
			debug.exit(16384L, debugSource, strings[5]);
		}

	}

	/***************************************************************************
	 * * * * Sets the underlying cipher's key using the *
	 * given algorithm parameters for this feedback mode * implementation, and
	 * takes the IV from the parameters into the shift register. *
	 */
	@Override
	void init(Key key, AlgorithmParameterSpec aps)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (debug != null) {
			debug.entry(16384L, debugSource, strings[5], key, aps);
		}

		if ((aps != null) && ((aps instanceof IvParameterSpec))) {
			iv = ((IvParameterSpec) aps).getIV();
			if ((iv == null) || (iv.length != blockSize)) {
				if (debug != null) {
					debug.text(16384L, debugSource, strings[5], strings[12]);
				}
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
			System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
			cipher.init(key);
		} else if ((aps != null) && ((aps instanceof RC5ParameterSpec))) {
			iv = ((RC5ParameterSpec) aps).getIV();
			if ((iv == null) || (iv.length != 8)) {
				if (debug != null) {
					debug.text(16384L, debugSource, strings[5], strings[14]);
				}
				throw new InvalidAlgorithmParameterException(strings[14]);
			}
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			cipher.init(key, aps);
		} else if ((aps != null) && ((aps instanceof RC2ParameterSpec))) {
			iv = ((RC2ParameterSpec) aps).getIV();
			if ((iv == null) || (iv.length != 8)) {
				if (debug != null) {
					debug.text(16384L, debugSource, strings[5], strings[14]);
				}
				throw new InvalidAlgorithmParameterException(strings[14]);
			}
			System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
			cipher.init(key, aps);
		} else {
			if (debug != null) {
				debug.text(16384L, debugSource, strings[5], strings[13]);
			}
			throw new InvalidAlgorithmParameterException(strings[13]);
		}

		if (debug != null) {
			debug.exit(16384L, debugSource, strings[5]);
		}

	}

	/***************************************************************************
	 * * * * Resets the feedback register to the IV, prior to a new
	 * encrypt or decrypt operation. *
	 */
	public void reset() {

		if (debug != null)
			debug.entry(16384L, debugSource, strings[8]);

		System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);

		if (debug != null)
			debug.exit(16384L, debugSource, strings[8]);
	}

	/***************************************************************************
	 * * * * Encrypts in units of feedbackBytes. The key and the input are assumed to *
	 * contain the correct number of bytes. This is * because the input is *
	 * arbitrarily offset within "in", and this is easiest to * deal with at a *
	 * higher level. *
	 */
	@Override
	void encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws IllegalBlockSizeException {

		int fullUnits;
		int leftOvers;
		int feedShift;

		fullUnits = inLen / feedbackBytes;
		leftOvers = inLen % feedbackBytes;

		if (debug != null) {
			Object[] objArray = { in, new Integer(inOfs), new Integer(inLen), out, new Integer(outOfs) };
			debug.entry(16384L, debugSource, strings[11], objArray);
		}

		feedShift = blockSize - feedbackBytes;
		if (feedShift == 0) {

			while (fullUnits > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < feedbackBytes; i++) {
					out[i + outOfs] = (byte) (keyBlock[i] ^ in[i + inOfs]);
				}

				System.arraycopy(keyBlock, 0, shiftRegister, 0, feedbackBytes);

				inOfs += feedbackBytes;
				outOfs += feedbackBytes;
				fullUnits--;
			}

			if (leftOvers > 0) {

				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < leftOvers; i++) {
					out[i + outOfs] = (byte) (keyBlock[i] ^ in[i + inOfs]);
				}

				System.arraycopy(keyBlock, 0, shiftRegister, 0, feedbackBytes);
			}
		}

		else {

			while (fullUnits > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < feedbackBytes; i++) {
					out[i + outOfs] = (byte) (keyBlock[i] ^ in[i + inOfs]);
				}

				// shift left by feedbackBytes, append the new cipher output
				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, feedShift);
				System.arraycopy(keyBlock, 0, shiftRegister, feedShift, feedbackBytes);

				inOfs += feedbackBytes;
				outOfs += feedbackBytes;
				fullUnits--;
			}

			if (leftOvers > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < leftOvers; i++) {
					out[i + outOfs] = (byte) (keyBlock[i] ^ in[i + inOfs]);
				}

				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, feedShift);
				System.arraycopy(keyBlock, 0, shiftRegister, feedShift, feedbackBytes);
			}
		}

		if (debug != null)
			debug.exit(16384L, debugSource, strings[11]);
	}

	/***************************************************************************
	 * * Decrypts in units of feedbackBytes. The key and the input are assumed to *
	 * contain the correct number of bytes. This is * because the input arbitrarily
	 * offset within "in", and this is easiest to * deal with at a higher level. *
	 */
	@Override
	void decrypt(byte in[], int inOfs, int inLen, byte out[], int outOfs) throws IllegalBlockSizeException {

		int fullUnits;
		int leftOvers;
		int feedShift;

		fullUnits = inLen / feedbackBytes;
		leftOvers = inLen % feedbackBytes;

		if (debug != null) {
			Object[] objArray = { in, new Integer(inOfs), new Integer(inLen), out, new Integer(outOfs) };
			debug.entry(16384L, debugSource, strings[4], objArray);
		}

		feedShift = blockSize - feedbackBytes;

		if (feedShift == 0) {

			while (fullUnits > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < feedbackBytes; i++) {
					out[i + outOfs] = (byte) (in[i + inOfs] ^ keyBlock[i]);
				}

				System.arraycopy(keyBlock, 0, shiftRegister, 0, feedbackBytes);

				outOfs += feedbackBytes;
				inOfs += feedbackBytes;
				fullUnits--;
			}

			if (leftOvers > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < leftOvers; i++) {
					out[i + outOfs] = (byte) (in[i + inOfs] ^ keyBlock[i]);
				}

				System.arraycopy(keyBlock, 0, shiftRegister, 0, feedbackBytes);
			}
		} else {

			while (fullUnits > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < feedbackBytes; i++) {
					out[i + outOfs] = (byte) (in[i + inOfs] ^ keyBlock[i]);
				}

				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, feedShift);
				System.arraycopy(keyBlock, 0, shiftRegister, feedShift, feedbackBytes);

				outOfs += feedbackBytes;
				inOfs += feedbackBytes;
				fullUnits--;
			}

			if (leftOvers > 0) {
				cipher.encrypt(shiftRegister, 0, blockSize, keyBlock, 0);

				for (int i = 0; i < leftOvers; i++) {
					out[i + outOfs] = (byte) (in[i + inOfs] ^ keyBlock[i]);
				}

				System.arraycopy(shiftRegister, feedbackBytes, shiftRegister, 0, feedShift);
				System.arraycopy(keyBlock, 0, shiftRegister, feedShift, feedbackBytes);
			}
		}

		if (debug != null)
			debug.exit(16384L, debugSource, strings[4]);
	}

	// Only a single-character string is masked here
	private static char[] decodeChars(String str) {
		char[] arr = str.toCharArray();
		if (arr.length == 1) {
			arr[0] ^= 69;
		}
		return arr;
	}

	private static String decodeString(char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			switch (i % 5) {
			case 0:
				arr[i] ^= 89;
				break;
			case 1:
				arr[i] ^= 66;
				break;
			case 2:
				arr[i] ^= 80;
				break;
			case 3:
				arr[i] ^= 54;
				break;
			default:
				arr[i] ^= 69;
			}
		}
		return new String(arr).intern();
	}
}
