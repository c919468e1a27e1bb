/*
 * Implements a password-based cipher over a triple-DES delegate. engineInit turns the password
 * key's encoded bytes into 7-bit characters, derives 16 key bytes and 8 IV bytes through
 * Pkcs12KeyDerivation from the salt and iteration count, and initialises the DESedeCipher with
 * them. Block size, output size, IV, update, doFinal, wrap and unwrap all reach that delegate,
 * whose mode and padding are fixed in the constructor. engineInit sets salt and iterationCount,
 * and engineGetParameters reads them back, so an encrypting side can pass its parameters to a
 * decrypting side. The delegate only receives a key in engineInit, so data calls belong after
 * initialisation.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

/**
 * Each instance keeps the delegate and the PBE parameters of its latest initialisation, and a
 * later engineInit replaces both.
 */
public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi
{
		
	// using DESede encryption
	protected DESedeCipher cipher;
	
	// The iterationCount and salt
	protected int iterationCount = 10;
	/**
	 * Stays null until engineInit gets past the parameter checks, and while it is null
	 * engineGetParameters returns null.
	 */
	protected byte[] salt;

	// debugging
	private static Debug debug;
	/**
	 * Every method checks debug for null before tracing, so the cipher works the same with or
	 * without a debug instance.
	 */
	static 
	{
		debug = Debug.getInstance(xorString(xorChars("")));
	}
	/**
	 * Used as the tag argument on every trace call in this class.
	 */
	private static String debugTag =
		xorString(xorChars(""));

	////////////////////////////////////////////////////////////////
	//                                                            //
	// Constructors                                               //
	//                                                            //
	////////////////////////////////////////////////////////////////

	/**
	* SHA and Triple DES Cipher object.
	* 
	* @exception NoSuchAlgorithmException
	* @exception NoSuchPaddingException
	* @exception SecurityException
	*/	
	public PBEWithSHAAnd2KeyTripleDESCipher() throws
		NoSuchAlgorithmException,
		NoSuchPaddingException
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[10]);
		}
		// enable
		com.ibm.crypto.hdwrCCA.provider.IBMJCECCA.verifyProvider();
		// The trust check runs before the delegate is created, so an untrusted caller gets a
		// SecurityException and no cipher state is built.
		boolean ok = com.ibm.crypto.hdwrCCA.provider.IBMJCECCA.isTrustedClass(getClass());
		if (!ok)
		{
			if (debug != null)
			{
				debug.text(
					16384L,
					debugTag,
					strings[10],
					strings[8]);
			}
			throw new SecurityException(strings[8]);
		}
		// Cipher
		this.cipher = new DESedeCipher();
		// Mode and padding are fixed on the delegate here, using the same table entries that
		// engineSetMode and engineSetPadding accept, so those two methods only validate and never
		// change the delegate.
		this.cipher.engineSetMode(strings[6]);
		this.cipher.engineSetPadding(strings[9]);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[10]);
		}
	}

	////////////////////////////////////////////////////////////////
	//                                                            //
	// Cipher methods                                             //
	//                                                            //
	////////////////////////////////////////////////////////////////

	/**
	* @param mode
	* @exception NoSuchAlgorithmException
	*/
	@Override
	protected void engineSetMode(String mode) 
		throws NoSuchAlgorithmException
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[7],
				mode);
		}
		// A null mode is accepted, and any other mode must match the entry at index 6 ignoring
		// case; nothing is stored because the delegate's mode was fixed at construction.
		if (mode != null && !mode.equalsIgnoreCase(strings[6]))
		{
			if (debug != null)
			{
				debug.text(
					16384L,
					debugTag,
					strings[7],
					strings[5] + mode);
			}
			throw new NoSuchAlgorithmException(
				strings[5] + mode);
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[7]);
		}
	}
	
	/**
	* @param padding
	* @exception NoSuchPaddingException
	*/
	@Override
	protected void engineSetPadding(String padding) 
		throws NoSuchPaddingException
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[12],
				padding);
		}
		// Same rule as engineSetMode: null or the index 9 entry (ignoring case) passes, anything
		// else is rejected and nothing is stored.
		if
		(
		    	(padding != null) &&
			(!padding.equalsIgnoreCase(strings[9]))
		)
		{
			if (debug != null)
			{
				debug.text(
					16384L,
					debugTag,
					strings[12],
					strings[13] + padding);
			}
			throw new NoSuchPaddingException(
				strings[13] + padding);
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[12]);
		}
	}

	/**
	* @return The block size.
	*/
	@Override
	protected int engineGetBlockSize() 
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[28]);
		}
		int blockSize = this.cipher.engineGetBlockSize();
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[28],
				blockSize);
		}
		return blockSize;
	}
	
	/**
	* @param inputLen
	* @return The output size.
	*/
	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[1],
				new Integer(inputLen));
		}
		// The answer comes entirely from the delegate, so it reflects the delegate's padding and
		// any input it has buffered.
		int outputSize =
			this.cipher.engineGetOutputSize(inputLen);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[1],
				outputSize);
		}
		return outputSize;
	}

	/**
	* @return The initialization vector.
	*/
	@Override
	protected byte[] engineGetIV()
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[27]);
		}
		// After initialisation this is the 8-byte IV derived in engineInit, not a random one.
		byte[] iv = this.cipher.engineGetIV();
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[27],
				iv);
		}
		return iv;
	}
	
	/**
	* @return the parameters.
	*/
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[17]);
		}
		// Before a successful init there is no salt, so there are no parameters to report.
		if (salt == null)
		{
			if (debug != null)
			{
				debug.exit(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[17]);
			}
			return null;
		}
		AlgorithmParameters params = null;
		PBEParameterSpec spec
		 = new PBEParameterSpec(salt, iterationCount); 
		// use the second provider when the first one is not installed
		String impl = strings[14];
		// Provider lookup by name: if the first provider is not registered, the entry at index 18
		// is used instead.
		if (Security.getProvider(strings[14]) == null)
		{
			impl = strings[18];
		}
		// Get instance and initialize.
		try
		{
			// engineGetParameters cannot throw checked exceptions, so lookup failures are rethrown
			// as RuntimeException.
			params =
			  AlgorithmParameters.getInstance(
			    strings[15],
			    impl);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[17],
					nsae);
			}
			throw new RuntimeException(strings[19]);
		}
		catch (NoSuchProviderException nspe)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[17],
					nspe);
			}
			throw new RuntimeException(strings[19]);
		}
		try
		{
			// The spec is built from the current salt and iterationCount, so the returned
			// parameters match whatever the last engineInit used.
			params.init(spec);
		}
		catch( InvalidParameterSpecException ipse )
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[17],
					ipse);
			}
			throw new RuntimeException(strings[16]);
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[17],
				params);
		}
		return params;
	}

	/**
	* @param opmode
	* @param key
	* @param random
	* @exception InvalidKeyException
	*/
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) 
		throws InvalidKeyException
	{
		if (debug != null)
		{
			Object[] p = { new Integer(opmode), key, random };
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4],p);
		}
		// decryption and unwrapping need the salt and iteration count
		if
		(
			(opmode == Cipher.DECRYPT_MODE) ||
			(opmode == Cipher.UNWRAP_MODE)
		)
		{
			if (debug != null)
			{
				debug.text(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[4],
					strings[3]);
			}
			// With only a key there is no salt or iteration count to repeat the encrypting side's
			// derivation, so decrypt and unwrap are refused here.
			throw new InvalidKeyException(strings[3]);
		}
		try
		{
			// A null spec makes the full init generate a random salt, so random must be non-null
			// on this path because nextBytes is called on it.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch (InvalidAlgorithmParameterException iape)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[4],
					iape);
			}
			// This overload cannot declare InvalidAlgorithmParameterException, so it is rethrown
			// unchecked with the same message.
			throw new RuntimeException(iape.getMessage());
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4]);
		}
	}
	
	/**
	* @param opmode
	* @param key
	* @param spec
	* @param random
	* @exception InvalidKeyException
	* @exception InvalidAlgorithmParameterException
	*/
	@Override
	protected void engineInit(int opmode, Key key,
		AlgorithmParameterSpec spec, SecureRandom random) 
		throws InvalidKeyException,
		 InvalidAlgorithmParameterException
	{
		if (debug != null)
		{
			Object[] p = { new Integer(opmode), key, spec, random };
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4],p);
		}
		// Decrypt and unwrap must reuse the encrypting side's salt and count, so a null spec is
		// refused for those modes only.
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (spec == null))
		{
			if (debug != null)
			{
				debug.text(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[4],
					strings[3]);
			}
			throw new InvalidAlgorithmParameterException(
				strings[3]);
		}
		try
		{
			// A null key is refused before getAlgorithm is called; otherwise the upper-cased
			// algorithm name must start with the index 15 entry, the same name used for
			// AlgorithmParameters.
			if
			(
				(key == null) ||
				(
					!(key.getAlgorithm().toUpperCase().startsWith(
					strings[15]))
				)
			)
			{
				if (debug != null)
				{
					debug.text(
						16384L,
						PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
						strings[4],
						strings[20]);
				}
				throw new InvalidKeyException(strings[20]);
			}
			// The encoded key is read before the spec is checked and zeroed at the end of the
			// conversion loop.
			byte[] keyEnc = key.getEncoded();
			// With no spec, 20 fresh random bytes become the salt, and iterationCount keeps its
			// current value: 10 unless an earlier init with a PBEParameterSpec changed it.
			if (spec == null)
			{
				// generate a 20 byte random salt
				this.salt = new byte[20];
				random.nextBytes(salt);
			}
			else if (spec instanceof PBEParameterSpec)
			{
				// Both the salt and the count come from the spec; a spec of any other type is
				// rejected below.
				this.salt = ((PBEParameterSpec)spec).getSalt();
				this.iterationCount = ((PBEParameterSpec)spec).getIterationCount();
			}
			else
			{
				if (debug != null)
				{
					debug.text(
						16384L,
						PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
						strings[4],
						strings[22]);
				}
				throw new InvalidAlgorithmParameterException(
					strings[22]);
			}
			// Each byte keeps only its low 7 bits; for example byte 0xC1 (-63) widens to
			// 0xFFFFFFC1 and masks to 0x41, so bytes above 0x7F lose their top bit.
			char[] password = new char[keyEnc.length];
			byte[] out;
			final char ASCII_7BIT_MASK = 0x7F;
			for (int i = 0; i < password.length; i++)
				password[i] = (char)(keyEnc[i] & ASCII_7BIT_MASK);
			// The raw encoded password is no longer needed once copied into password.
			Arrays.fill(keyEnc, (byte)0);
			final String SHA_ALGOR = strings[21];
			// Derive the key bits and the IV in two parts
			final int DES3_KEY_SIZE = 16;
			final byte DES_KEY_PART_ID = 1;
			// Part id 1 asks the derivation for key material; 16 bytes give the two 8-byte DES
			// keys.
			out = Pkcs12KeyDerivation.deriveKey(
				DES_KEY_PART_ID,
				SHA_ALGOR,
				password,
				this.salt, iterationCount, DES3_KEY_SIZE);

			// create a triple DES key from the derived bits
			byte[] desKey = new byte[24];
			// The 24-byte key is laid out as derived bytes 0-15 followed by bytes 0-7 again, so
			// K1, K2 becomes K1, K2, K1 and the third DES key equals the first.
			System.arraycopy(out, 0, desKey, 0, DES3_KEY_SIZE);
			System.arraycopy(out, 0, desKey, DES3_KEY_SIZE, 8);
			Key secretKey = new DESedeKey(desKey);


			final int DES_IV_SIZE = 8;
			final byte DES_IV_PART_ID = 2;
			// Part id 2 derives the 8-byte IV from the same password, salt and count, so password
			// must still be intact here and is only wiped afterwards.
			out = Pkcs12KeyDerivation.deriveKey(
				DES_IV_PART_ID,
				SHA_ALGOR,
				password,
				salt, iterationCount,
				DES_IV_SIZE);

			// Overwritten after its last use in the IV derivation.
			Arrays.fill(password, ' ');

			IvParameterSpec iv = new IvParameterSpec(out, 0, DES_IV_SIZE);

			// The delegate's own key and parameter exceptions propagate unchanged to the caller.
			this.cipher.engineInit(opmode, secretKey, iv, random);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
					PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
					strings[4],
					nsae);
			}
			// A digest algorithm missing during derivation is reported as an InvalidKeyException
			// carrying the original exception text.
			throw new InvalidKeyException(nsae.toString());
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4]);
		}
	}

	/**
	* @param opmode
	* @param key
	* @param parameters
	* @param random
	* @exception InvalidKeyException
	* @exception InvalidAlgorithmParameterException
	*/
	@Override
	protected void engineInit(int opmode, Key key,
		AlgorithmParameters parameters, SecureRandom random) 
		throws InvalidKeyException,
		 InvalidAlgorithmParameterException
	{
		if (debug != null)
		{
			Object[] p = { new Integer(opmode), key, parameters, random };
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4],p);
		}
		PBEParameterSpec paramSpec = null;
		// Null parameters become a null spec, so the null-spec rules apply: a random salt for
		// encrypt or wrap, rejection for decrypt or unwrap.
		if (parameters != null)
		{
			try
			{
				// The parameters must be convertible to PBEParameterSpec, and any other kind is
				// reported as an invalid parameter.
				paramSpec =
					parameters.getParameterSpec(
						javax.crypto.spec.PBEParameterSpec.class);
			}
			catch (InvalidParameterSpecException ipse)
			{
				if (debug != null)
				{
					debug.text(
						16384L,
						PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
						strings[4],
						strings[11]);
				}
				throw new InvalidAlgorithmParameterException(
					strings[11]);
			}
		}
		engineInit(opmode, key, paramSpec, random);
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[4]);
		}
	}

	/**
	* @param input
	* @param inOffset
	* @param inLen
	* @return The output.
	*/
	@Override
	protected byte[] engineUpdate(byte[] input, int inOffset, int inLen)
	{
		if (debug != null)
		{
			Object[] p = { input, new Integer(inOffset), new Integer(inLen) };
			debug.entry(
				16384L,
				debugTag,
				strings[0],p);
		}
		byte[] output = this.cipher.engineUpdate(input, inOffset, inLen);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[0],output);
		}
		return output;
	}
	
	/**
	* @param input
	* @param inOffset
	* @param inLen
	* @param output
	* @param outOffset
	* @return the output length.
	* @exception ShortBufferException
	*/
	@Override
	protected int engineUpdate(byte[] input, int inOffset, int inLen,
		byte[] output, int outOffset) throws ShortBufferException
	{
		if (debug != null)
		{
			Object[] p = { input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset) };
			debug.entry(
				16384L,
				debugTag,
				strings[0],p);
		}
		// Returns the number of bytes the delegate wrote into output starting at outOffset.
		int ciphertextLength =
			this.cipher.engineUpdate(input, inOffset, inLen,
				output, outOffset);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[0],
				ciphertextLength);
		}
		return ciphertextLength;
	}

	/**
	* @param input
	* @param inOffset
	* @param inLen
	* @return The output.
	* @exception IllegalBlockSizeException
	* @exception BadPaddingException
	*/
	@Override
	protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen) 
		throws IllegalBlockSizeException, BadPaddingException
	{
		if (debug != null)
		{
			Object[] p = { input, new Integer(inOffset), new Integer(inLen) };
			debug.entry(
				16384L,
				debugTag,
				strings[2],p);
		}
		// Finishes the delegate's operation, including any input it buffered from earlier update
		// calls.
		byte[] output =
			this.cipher.engineDoFinal(input, inOffset, inLen);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[2],output);
		}
		return output;
	}
	
	/**
	* @param input
	* @param inOffset
	* @param inLen
	* @param output
	* @param outOffset
	* @return the output length.
	* @exception ShortBufferException
	* @exception IllegalBlockSizeException
	* @exception BadPaddingException
	*/
	@Override
	protected int engineDoFinal(byte[] input, int inOffset, int inLen,
			byte[] output, int outOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException
	{
		if (debug != null)
		{
			Object[] p = { input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset) };
			debug.entry(
				16384L,
				debugTag,
				strings[2],p);
		}
		int ciphertextLength = this.cipher.engineDoFinal(input, inOffset, inLen, output, outOffset);
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[2],
				ciphertextLength);
		}
		return ciphertextLength;
	}

	/**
	* @param key
	* @return the key size.
	* @exception InvalidKeyException
	*/
	@Override
	protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				debugTag,
				strings[23],
				key);
		}
		// The key argument is ignored: two independent 56-bit DES keys (the third equals the
		// first) give 2 × 56 = 112 bits.
		int cipherKeySize = 112;
		if (debug != null)
		{
			debug.exit(
				16384L,
				debugTag,
				strings[23],
				cipherKeySize);
		}
		return cipherKeySize;
	}

	/**
	* @param key
	* @return the wrapped key.
	* @exception IllegalBlockSizeException
	* @exception InvalidKeyException
	*/
	@Override
	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		if (debug != null)
		{
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[25],
				key);
		}
		byte[] ekey = null;
		try
		{
			byte[] encKey = key.getEncoded();
			// A key with no encoding has nothing to encrypt and is rejected.
			if (encKey == null || encKey.length == 0)
			{
				if (debug != null)
				{
					debug.text(
						16384L,
						PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
						strings[25],
						strings[24]);
				}
				throw new InvalidKeyException(
					strings[24]);
			}
			// The whole encoding is encrypted in one engineDoFinal call, so the cipher must have
			// been initialised for wrapping.
			ekey = engineDoFinal(encKey, 0, encKey.length);
		}
		catch (BadPaddingException bpe)
		{
			// A BadPaddingException is only logged, so ekey stays null and the method returns
			// null; IllegalBlockSizeException propagates.
			if (debug != null)
			{
				debug.exception(
					16384L,
				    PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				    strings[25],
					bpe);
			}
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[25],
				ekey);
		}
		return ekey;
	}

	/**
	* @param ekey
	* @param algorithm
	* @param type
	* @return the unwrapped key.
	* @exception InvalidKeyException
	* @exception NoSuchAlgorithmException
	*/
	@Override
	protected Key engineUnwrap(byte[] ekey, String algorithm,
			int type) throws InvalidKeyException, NoSuchAlgorithmException
	{
		// final result
		Key key = null;
		if (debug != null)
		{
			Object[] p = { ekey, algorithm, new Integer(type) };
			debug.entry(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[26],p);
		}
		// encoded keys
		byte[] encKey = null;
		try
		{
			// The whole wrapped key is decrypted in one call, and padding or block-size failures
			// both surface as an InvalidKeyException with no message.
			encKey = engineDoFinal(ekey, 0, ekey.length);
		}
		catch (BadPaddingException bpe)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
				    PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				    strings[26],
					bpe);
			}
			throw new InvalidKeyException();
		}
		catch (IllegalBlockSizeException ibse)
		{
			if (debug != null)
			{
				debug.exception(
					16384L,
				    PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				    strings[26],
					ibse);
			}
			throw new InvalidKeyException();
		}
		// create the appropriate key
		switch (type)
		{
			// The key is rebuilt by type through ConstructKeys; a type other than these three
			// leaves key null, and null is returned.
			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.toPrivateKey(encKey, algorithm);
				break;
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.toPublicKey(encKey, algorithm);
				break;
			case Cipher.SECRET_KEY:
				key = ConstructKeys.toSecretKey(encKey, algorithm);
				break;
		}
		if (debug != null)
		{
			debug.exit(
				16384L,
				PBEWithSHAAnd2KeyTripleDESCipher.debugTag,
				strings[26],
				key);
		}
		return key;
	}

	/**
	 * Built at class initialisation after debug and debugTag, and read only from instance methods,
	 * which cannot run until class initialisation has finished.
	 */
	private static String[] strings =
{
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
    xorString(xorChars(""))
};

	// single-character strings get their first character flipped
	private static char[] xorChars(String s)
	{
		// toCharArray gives a new array, so the in-place change below leaves the argument string
		// untouched.
		char[] chars = s.toCharArray();
		int length;
		// The body runs exactly once: any length other than 1 returns the array as it is, and
		// length 1 ends the loop because the condition is false.
		do
		{
			length = chars.length;
			if (length != 1)
			{
				return chars;
			}
		}
		while (length == 0);
		// Only a single-character array reaches here; for example 0x30 ^ 0x14 = 0x24.
		chars[0] ^= 0x14;
		return chars;
	}

	// XOR each character with a five-value rotating key
	private static String xorString(char[] chars)
	{
		int i = 0;
		while (i < chars.length)
		{
			int key;
			// The mask depends on position modulo 5, in the order 5, 84, 39, 33, 20; for example
			// index 7 gives 7 % 5 = 2 and mask 39.
			switch (i % 5)
			{
				case 0:
					key = 5;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 20;
					break;
			}
			// XOR is its own inverse, so applying the same masks again restores the input; the
			// array is changed in place.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}
    
}
