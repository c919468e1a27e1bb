/*
 * Generates HMAC secret keys as random byte arrays through the JCA key-generator interface, 64
 * bytes unless a key size in bits is given. Initialization only records a SecureRandom and the
 * byte length. Parameter specs are always rejected. Key generation falls back to its own
 * SecureRandom when none was supplied and reuses it afterwards. The debug tracer, component name
 * and message table are built in static initializers by two decoding passes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi {
	private SecureRandom random = null;
	/**
	 * Key length in bytes, not bits; only engineInit(int, SecureRandom) changes it, and
	 * engineGenerateKey reads it on each call.
	 */
	private int keyBytes = 64;

	/**
	 * Tracing is optional: every trace call below is guarded by a null check on this field.
	 */
	private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));

	private static String debugComponent = decodeString(decodeChars(""));

	/**
	 * Message table indexed by operation: 0 init, 2 constructor, 3 generateKey; 1, 4 and 5 are the
	 * exception text, key algorithm name and random algorithm name.
	 */
	private static String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

	public HmacSHA1KeyGenerator() {
		if (debug != null)
			debug.entry(16384L, debugComponent, messages[2]);
		IBMJCECCA.verifyProvider();

		if (debug != null)
			debug.exit(16384L, debugComponent, messages[2]);
	}

	protected void engineInit(SecureRandom random) {
		if (debug != null)
			debug.entry(16384L, debugComponent, messages[0], random);

		this.random = random;

		if (debug != null)
			debug.exit(16384L, debugComponent, messages[0]);
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(16384L, debugComponent, messages[0], params, random);
			debug.text(16384L, debugComponent, messages[0], messages[1]);
		}

		// Any spec, including null, is refused without touching the stored random or key length.
		throw new InvalidAlgorithmParameterException(messages[1]);
	}

	protected void engineInit(int keysize, SecureRandom random) {
		if (debug != null)
			debug.entry(16384L, debugComponent, messages[0], new Integer(keysize), random);

		// Rounds bits up to whole bytes, e.g. 160 gives 167/8 = 20 and 161 gives 168/8 = 21; there
		// is no range check, so 0 yields an empty key buffer.
		keyBytes = (keysize + 7) / 8;
		// Delegates so the random is stored in one place; a null random is accepted and replaced
		// later.
		engineInit(random);

		if (debug != null)
			debug.exit(16384L, debugComponent, messages[0]);
	}

	protected SecretKey engineGenerateKey() {
		byte[] keyBuffer = null;
		SecretKeySpec key = null;

		if (debug != null)
			debug.entry(16384L, debugComponent, messages[3]);

		// Created lazily and kept in the field, so later calls reuse the same generator.
		if (random == null) {
			try {
				random = SecureRandom.getInstance(messages[5]);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null)
					debug.exception(16384L, debugComponent, messages[3], e);
				// Falls back to the platform default algorithm when the named one is unavailable.
				random = new SecureRandom();
			}
		}

		// A fresh buffer per call keeps returned keys from sharing storage.
		keyBuffer = new byte[keyBytes];
		random.nextBytes(keyBuffer);
		key = new SecretKeySpec(keyBuffer, messages[4]);

		if (debug != null)
			debug.exit(16384L, debugComponent, messages[3], key);

		return key;
	}

	// First decoding pass: single-character strings get their only character masked.
	private static char[] decodeChars(String input) {
		// Strings of any length other than one go to the second pass unchanged.
		char[] charArray = input.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= 0x15;
		}

		return charArray;
	}

	// Second decoding pass: every character is masked with a key cycling over five values.
	private static String decodeString(char[] input) {
		// XOR with the same key undoes itself; the key depends only on position, e.g. index 7
		// gives 7 % 5 = 2 and delta 123.
		for (int ix = 0; ix < input.length; ix++) {
			int delta;
			switch (ix % 5) {
			case 1:
				delta = 75;
				break;
			case 2:
				delta = 123;
				break;
			case 3:
				delta = 103;
				break;
			case 4:
				delta = 21;
				break;
			default:
				delta = 27;
			}

			input[ix] ^= delta;
		}

		return (new String(input)).intern();
	}
}
