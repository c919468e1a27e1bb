/*
 * Implements a password-based Cipher that derives a DES key and IV from a password key and an
 * 8-byte salt, then hands all encryption work to an inner DESCipher. The engineInit overloads all
 * end in the AlgorithmParameterSpec version. That version sets the salt and iteration count,
 * hashes password and salt repeatedly, and initializes the inner cipher. Update, final, block
 * size, output size and IV calls forward to that inner cipher, so an engineInit must run first.
 * Wrap and unwrap reuse engineDoFinal, and log texts and provider names come from a static string
 * table built at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHA1AndDESCipher extends CipherSpi
{
	/**
	 * Inner DES cipher, built with the mode and padding this class accepts; every data operation
	 * is delegated to it.
	 */
	protected DESCipher cipher;
	/**
	 * Salt of the last init, null until one has run, which makes engineGetParameters return null;
	 * engineInit accepts only 8-byte salts.
	 */
	protected byte[] salt;
	/**
	 * The default of 10 is kept when init generates a random salt, and a supplied PBEParameterSpec
	 * overwrites it; a value set by one init carries over to later inits on the same instance that
	 * pass no params.
	 */
	protected int iterationCount = 10;

	public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[29]);

		// verifyProvider runs first; a failed trust check then aborts construction with
		// SecurityException before the inner cipher exists.
		IBMJCECCA.verifyProvider();
		if (!IBMJCECCA.isTrustedClass(this.getClass())) {
			if(debug != null)
				debug.text(16384L, debugSource, messages[29], messages[28]);
			throw new SecurityException(messages[28]);
		}
		// These mode and padding entries are the same ones engineSetMode and engineSetPadding
		// compare against.
		cipher = new DESCipher(messages[27], messages[14]);

		if (debug != null)
			debug.exit(16384L, debugSource, messages[29]);
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[25], mode);

		// Null is accepted and changes nothing; any other name must match the inner cipher's mode,
		// ignoring case, or NoSuchAlgorithmException is thrown.
		if (mode != null && !mode.equalsIgnoreCase(messages[27])) {
			if (debug != null)
				debug.text(16384L, debugSource, messages[25], messages[26] + mode);
			throw new NoSuchAlgorithmException(messages[26] + mode);
		}

		if (debug != null)
			debug.exit(16384L, debugSource, messages[25]);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[13], padding);

		// Null is accepted; any other padding name must match, ignoring case, the padding the
		// inner cipher was built with.
		if (padding != null && !padding.equalsIgnoreCase(messages[14])) {
			if (debug != null)
				debug.text(16384L, debugSource, messages[13], messages[15] + padding);
			throw new NoSuchPaddingException(messages[15] + padding);
		}

		if (debug != null)
			debug.exit(16384L, debugSource, messages[13]);
	}

	@Override
	protected int engineGetBlockSize() {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[19]);
		int result = cipher.engineGetBlockSize();
		if (debug != null)
			debug.exit(16384L, debugSource, messages[19], result);
		return result;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[23]);
		int result = cipher.engineGetOutputSize(inputLen);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[23], result);
		return result;
	}

	@Override
	protected byte[] engineGetIV() {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[24]);
		// Reported by the inner cipher, which engineInit set up with the IV derived from the hash.
		byte[] result = cipher.engineGetIV();
		if (debug != null)
			debug.exit(16384L, debugSource, messages[24], result);
		return result;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		if (debug != null)
			debug.entry(16384L, debugSource, messages[21]);
		// Before any init there is no salt, so no parameters are reported.
		if (salt == null) {
			if (debug != null)
				debug.exit(16384L, debugSource, messages[21]);
			return null;
		}
		// Carries salt and iteration count so the decrypting side can rebuild the same key and IV.
		PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters result = null;
		// Prefers the provider named by entry 3 and falls back to entry 8 when entry 3 is not
		// installed; engineInit makes the same choice for its digest.
		String provider = messages[3];
		if (Security.getProvider(messages[3]) == null)
			provider = messages[8];
		try {
			result = AlgorithmParameters.getInstance(messages[4], provider);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[21], e);
			// engineGetParameters cannot declare checked exceptions, so lookup failures surface
			// unchecked.
			throw new RuntimeException(messages[22]);
		} catch (NoSuchProviderException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[21], e);
			throw new RuntimeException(messages[22]);
		}
		try {
			result.init(ps);
		} catch (InvalidParameterSpecException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[21], e);
			throw new RuntimeException(messages[20]);
		}
		if (debug != null)
			debug.exit(16384L, debugSource, messages[21], result);
		return result;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (debug != null) {
			Object parms[] = new Object[] { new Integer(opmode),
				key, random };
			debug.entry(16384L, debugSource, messages[0], parms);
		}
		/* Decryption and unwrapping need the salt, so they
		 * cannot be initialized without parameters. */
		if (opmode == Cipher.UNWRAP_MODE ||
		    opmode == Cipher.DECRYPT_MODE) {
			if (debug != null)
				debug.text(16384L, debugSource, messages[0], messages[5]);
			throw new InvalidKeyException(messages[5]);
		}

		// Encryption and wrapping continue in the spec overload with null params, which draws a
		// fresh salt from random.
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[0], e);
			// This overload cannot declare InvalidAlgorithmParameterException, so it is rethrown
			// unchecked with the same message.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
							InvalidAlgorithmParameterException {
		if (debug != null) {
			Object parms[] = new Object[] { new Integer(opmode),
				key, params, random };
			debug.entry(16384L, debugSource, messages[0], parms);
		}
		/* Decryption and unwrapping need the salt, so they
		 * cannot be initialized without parameters. */
		if ((opmode == Cipher.UNWRAP_MODE ||
		     opmode == Cipher.DECRYPT_MODE) &&
		    params == null) {
			if (debug != null)
				debug.text(16384L, debugSource, messages[0], messages[5]);
			throw new InvalidAlgorithmParameterException(messages[5]);
		}

		try {
			// A null key is rejected, and so is any key whose uppercased algorithm does not begin
			// with the name used for the AlgorithmParameters lookup.
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(messages[4])) {
				if (debug != null)
					debug.text(16384L, debugSource, messages[0], messages[1]);
				throw new InvalidKeyException(messages[1]);
			}

			if (params == null) {
				// With no params, the 8 salt bytes come from random and the current iterationCount
				// is kept.
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if (!(params instanceof PBEParameterSpec)) {
					if (debug != null)
						debug.text(16384L, debugSource, messages[0], messages[6]);
					throw new InvalidAlgorithmParameterException(messages[6]);
				}
				salt = ((PBEParameterSpec) params).getSalt();
				if (salt.length != 8) {
					if (debug != null)
						debug.text(16384L, debugSource, messages[0], messages[2]);
					throw new InvalidAlgorithmParameterException(messages[2]);
				}
				// The iteration count comes from the spec with no range check; it decides how many
				// hash rounds follow.
				iterationCount = ((PBEParameterSpec) params).getIterationCount();
			}

			// PBKDF1
			byte[] password = key.getEncoded();
			// The hash input is the password bytes followed by the salt; a 6-byte password with an
			// 8-byte salt gives a 14-byte buffer.
			byte[] combined = new byte[password.length+salt.length];
			System.arraycopy(password, 0, combined, 0, password.length);
			// Wipes the password copy once it is in the buffer; its length still gives the salt's
			// offset on the next line.
			Arrays.fill(password, (byte) 0);
			System.arraycopy(salt, 0, combined, password.length, salt.length);
			MessageDigest digester = null;
			if (Security.getProvider(messages[3]) == null)
				 digester = MessageDigest.getInstance(messages[7], messages[8]);
			else
				 digester = MessageDigest.getInstance(messages[7], messages[3]);
			byte[] output = combined;
			// Each round hashes the previous output, and digest() resets the digester so rounds
			// don't accumulate; with 10 iterations the combined buffer is hashed once and the
			// result is rehashed nine more times.
			for (int i = 0; i < iterationCount; i++) {
				digester.update(output);
				output = digester.digest();
			}
			// Wipes the password-and-salt buffer.
			Arrays.fill(combined, (byte) 0);

			// The DES key is built from the final hash, and bytes 8 through 15 of that same hash
			// form the IV, so the hash must be at least 16 bytes long.
			DESKey desKey = new DESKey(output);
			IvParameterSpec ivParms = new IvParameterSpec(output, 8, 8);
			// The caller's opmode passes through unchanged, so wrap and unwrap modes reach the
			// inner cipher as given.
			cipher.engineInit(opmode, desKey, ivParms, random);
		} catch  (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[0], e);
			// A missing digest algorithm or provider is a setup problem and surfaces unchecked.
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[0], e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
							InvalidAlgorithmParameterException {
		PBEParameterSpec ps = null;
		if (debug != null) {
			Object parms[] = new Object[] { new Integer(opmode),
				key, params, random };
			debug.entry(16384L, debugSource, messages[0], parms);
		}

		// Null parameters pass on as a null spec, so the spec overload still rejects decrypt and
		// unwrap without them.
		if (params != null) {
			try {
				ps = params.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				if (debug != null)
					debug.exception(16384L, debugSource, messages[0], e);
				// Parameters that cannot give a PBEParameterSpec are reported as an invalid
				// algorithm parameter.
				throw new InvalidAlgorithmParameterException(messages[18]);
			}
		}

		engineInit(opmode, key, ps, random);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[0]);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (debug != null) {
			Object parms[] = new Object[] { input, new Integer(inputOffset),
				new Integer(inputLen) };
			debug.entry(16384L, debugSource, messages[16], parms);
		}
		// Passed unchanged to the inner cipher; no PBE-specific buffering happens here.
		byte[] result = cipher.engineUpdate(input, inputOffset, inputLen);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[16], result);
		return result;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			 byte[] output, int outputOffset) throws ShortBufferException {
		if (debug != null) {
			Object parms[] = new Object[] { input, new Integer(inputOffset),
				new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, debugSource, messages[16], parms);
		}
		int result = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[16], result);
		return result;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null) {
			Object parms[] = new Object[] { input, new Integer(inputOffset),
				new Integer(inputLen) };
			debug.entry(16384L, debugSource, messages[17], parms);
		}
		// Final blocks, padding removal and padding errors all come from the inner cipher.
		byte[] result = cipher.engineDoFinal(input, inputOffset, inputLen);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[17], result);
		return result;
	}
			
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if (debug != null) {
			Object parms[] = new Object[] { input, new Integer(inputOffset),
				new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, debugSource, messages[17], parms);
		}
		int result = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null)
			debug.exit(16384L, debugSource, messages[17], result);
		return result;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, debugSource, messages[9], key);
			debug.exit(16384L, debugSource, messages[9], 56);
		}
		// A fixed 56 is reported for any key, without inspecting it.
		return 56;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException{
		byte[] result = null;
		if (debug != null) {
			debug.entry(16384L, debugSource, messages[10], key);
		}
		try {
			byte[] encoding = key.getEncoded();
			// A key with no encoding cannot be wrapped and is rejected before any encryption.
			if (encoding == null || encoding.length == 0) {
				if (debug != null)
					debug.text(16384L, debugSource, messages[10], messages[11]);
				throw new InvalidKeyException(messages[11]);
			}
			// Wrapping is a single engineDoFinal over the key's whole encoding.
			result = engineDoFinal(encoding, 0, encoding.length);
		} catch (BadPaddingException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[10], e);
		}
		if (debug != null)
			debug.exit(16384L, debugSource, messages[10], result);
		return result;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException{
		Key result = null;
		if (debug != null) {
			Object parms[] = new Object[] { wrappedKey, wrappedKeyAlgorithm,
				new Integer(wrappedKeyType) };
			debug.entry(16384L, debugSource, messages[12], parms);
		}
		byte[] encodedKey = null;
		try {
			// Unwrapping decrypts the whole blob in one final call; padding and block-size errors
			// become InvalidKeyException, since unwrap cannot throw them.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[12], e);
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			if (debug != null)
				debug.exception(16384L, debugSource, messages[12], e);
			throw new InvalidKeyException();
		}
		// ConstructKeys rebuilds the decrypted encoding according to the requested type; a type
		// other than the three listed leaves result null.
		switch (wrappedKeyType) {
		  case Cipher.PRIVATE_KEY:
			result = ConstructKeys.toPrivateKey(encodedKey, wrappedKeyAlgorithm);
			break;
		  case Cipher.PUBLIC_KEY:
			result = ConstructKeys.toPublicKey(encodedKey, wrappedKeyAlgorithm);
			break;
		  case Cipher.SECRET_KEY:
			result = ConstructKeys.toSecretKey(encodedKey, wrappedKeyAlgorithm);
			break;
		}
		if (debug != null)
			debug.exit(16384L, debugSource, messages[12], result);
		return result;
	}

	// First decoding step: a single-character input has its character XORed.
	private static char[] decodeToChars(String s) {
		char[] chars = s.toCharArray();
		// Input of any length other than one is returned as its characters unchanged.
		if (chars.length != 1) {
			return chars;
		}
		if (chars.length == 0) {
			while (true) {
			}
		}
		// A single character is XORed with 0x6a; 'A' (0x41) becomes 0x2b.
		chars[0] ^= 0x6a;
		return chars;
	}

	// Second decoding step: XORs every character with a repeating five-value key and interns the result.
	private static String decodeToString(char[] chars) {
		int index = 0;
		while (index < chars.length) {
			int mask;
			// The mask cycles every five positions; index 7 gives 7 % 5 = 2, so mask 106, and
			// indexes 2 and 4 share that mask.
			switch (index % 5) {
				case 0:
					mask = 46;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 29;
					break;
				default:
					mask = 106;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Every use of debug is guarded by a null check, so when getInstance returns null, logging
	 * costs only that check.
	 */
	private static Debug debug = Debug.getInstance(decodeToString(decodeToChars("")));
	static private String debugSource = decodeToString(decodeToChars(""));

	/**
	 * Entries are used by index throughout the class, so their order must not change; entries 27
	 * and 14, for example, are the mode and padding shared by the constructor and the setters.
	 */
	static private String[] messages = new String[] {
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars("")),
		decodeToString(decodeToChars(""))
	};
}
