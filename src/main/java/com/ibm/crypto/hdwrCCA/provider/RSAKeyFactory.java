package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
  This implements an RSA key factory used to translate RSA keys from RSAPublicKeySpec and
  RSAPrivateHWKeySpec objects to PublicKey and PrivateKey objects respectively. and vice versa
 */

public final class RSAKeyFactory extends KeyFactorySpi
{

	private static String[] strings = {
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars(""))
	};

	private static Debug debug		= Debug.getInstance(xorToString(xorChars("")));
	private static String className	= xorToString(xorChars(""));

	/**
	 Generate a PublicKey object from the provided key specification (key material).
	 @param keySpec Object containing the key spec
	 @return PublicKey object containing the given key specification
	 @exception InvalidKeySpecException This is thrown if the given key specification
	 is inappropriate for this key factory to produce a public key.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		if (debug != null) debug.entry(Codes.TRACE, className,
			strings[Codes.engineGeneratePublicX], keySpec);

		try {
			if (keySpec instanceof RSAPublicKeySpec) {
				RSAPublicKeySpec spec = (RSAPublicKeySpec)keySpec;
				RSAPublicKey result = new RSAPublicKey(
					spec.getModulus(), spec.getPublicExponent());

				if (debug != null) debug.exit(Codes.TRACE, className,
					strings[Codes.engineGeneratePublicX], result);

				return (result);
			}

			// Generate key from encoded spec
			if (keySpec instanceof X509EncodedKeySpec) {
				byte[] encoded = ((X509EncodedKeySpec)keySpec).getEncoded();
				RSAPublicKey result = new RSAPublicKey(encoded);

				if (debug != null) debug.exit(Codes.TRACE, className,
					strings[Codes.engineGeneratePublicX], result);

				return (result);
			}

			if (debug != null) debug.text(Codes.TRACE, className,
				strings[Codes.engineGeneratePublicX], strings[Codes.errStr11]);

			throw new InvalidKeySpecException(strings[Codes.errStr7]);
		}

		catch(InvalidKeyException ike) {
			if (debug != null) debug.exception(Codes.TRACE, className,
				strings[Codes.engineGeneratePublicX], ike);

			throw new InvalidKeySpecException(strings[Codes.errStr12] + ike.getMessage());
		}

	} // protected PublicKey engineGeneratePublic(KeySpec keySpec)

	/**
	 Generate a PrivateKey object from the provided key specification (key material).
	 @param keySpec Object containing the hardware key spec
	 @return PrivateKey object containing the given key specification
	 @exception InvalidKeySpecException This is thrown if the given key specification
	 is inappropriate for this key factory to produce a private key.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		if (debug != null) debug.entry(Codes.TRACE, className,
			strings[Codes.engineGeneratePrivateX], keySpec);

		try {
			if (keySpec instanceof RSAPrivateHWKeySpec) {
				RSAPrivateHWKey key = new RSAPrivateHWKey(((RSAPrivateHWKeySpec)keySpec).getToken(),
													      ((RSAPrivateHWKeySpec)keySpec).getAttributes());

				return (key);
			}

			if (debug != null) debug.text(Codes.TRACE, className,
				strings[Codes.engineGeneratePrivateX], strings[Codes.errStr4]);

			throw new InvalidKeySpecException(strings[Codes.errStr0]);
		}

		catch(InvalidKeyException ike) {
			if (debug != null) debug.exception(Codes.TRACE, className,
				strings[Codes.engineGeneratePrivateX], ike);

			throw new InvalidKeySpecException(strings[Codes.errStr15] + ike.getMessage());
		}

	} // protected PrivateKey engineGeneratePrivate(KeySpec keySpec)

	/**
	 Generate a key object specification (key material).
	 @param key Object containing the key to convert
	 @param keySpecClass The class object representing the type of key specification desired
	 @return KeySpec object containing the key specification
	 @exception InvalidKeySpecException This is thrown if the given key cannot be
	 converted to the given key specification
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
		throws InvalidKeySpecException
	{
		try {
			if (debug != null) {
				Object[] objs = new Object[] { key, keySpecClass };
				debug.entry(Codes.TRACE, className, strings[Codes.enginegetKeySpecX], objs);
			}

			if (key instanceof java.security.interfaces.RSAPublicKey) {

				Class rsaPubKeySpecClazz	= Class.forName(strings[Codes.publicSpecClass]);
				Class x509EncodedSpecClazz	= Class.forName(strings[Codes.encodedSpecClass]);

				if (rsaPubKeySpecClazz.isAssignableFrom(keySpecClass)) {
					java.security.interfaces.RSAPublicKey rsaPubKey = (java.security.interfaces.RSAPublicKey)key;

					RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
						rsaPubKey.getModulus(), rsaPubKey.getPublicExponent());

					if (debug != null)
						debug.exit(Codes.TRACE, className, strings[Codes.enginegetKeySpecX],
							keySpec);

					return(keySpec);
				}
				else if (x509EncodedSpecClazz.isAssignableFrom(keySpecClass)) {
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key.getEncoded());

					if (debug != null)
						debug.exit(Codes.TRACE, className, strings[Codes.enginegetKeySpecX],
							keySpec);

					return(keySpec);
				}
				else {
					if (debug != null) {
						debug.text(Codes.TRACE, className, strings[Codes.enginegetKeySpecX],
							strings[Codes.errStr7]);
					}

					throw new InvalidKeySpecException(strings[Codes.errStr7]);
				}

			}
			else if (key instanceof RSAPrivateHWKey) {
				Class rsaPrivHWKeySpecClazz	= Class.forName(strings[Codes.privateSpecClass]);

				if (rsaPrivHWKeySpecClazz.isAssignableFrom(keySpecClass)) {
					RSAPrivateHWKey hwKey = (RSAPrivateHWKey)key;
					RSAPrivateHWKeySpec keySpec = new RSAPrivateHWKeySpec(hwKey.getToken(),
																	 hwKey.getType(), hwKey.getUsage());

					if (debug != null) {
						debug.exit(Codes.TRACE, className, strings[Codes.enginegetKeySpecX], keySpec);
					}

					return(keySpec);
				}
				else {
					if (debug != null) {
						debug.text(Codes.TRACE, className, strings[Codes.enginegetKeySpecX],
							strings[Codes.errStr7]);
					}

					throw new InvalidKeySpecException(strings[Codes.errStr7]);
				}

			}
			else {
				if (debug != null) {
					debug.text(Codes.TRACE, className, strings[Codes.enginegetKeySpecX],
						strings[Codes.errStr4]);
				}

				throw new InvalidKeySpecException(strings[Codes.errStr0]);
			}

		}

		catch(ClassNotFoundException cnfe) {
			if (debug != null) debug.exception(Codes.TRACE, className,
				strings[Codes.enginegetKeySpecX], cnfe);

			throw new InvalidKeySpecException(strings[Codes.errStr3] + cnfe.getMessage());
		}
	} // protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)

	/**
	 Generate a key object from another provider's key.
	 @param key The key to translate.
	 @return PublicKey object equivalent to the given key
	 @exception InvalidKeyException This is thrown if the given key cannot be
	 translated by this key factory.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		try {
			if (debug != null) debug.entry(Codes.TRACE, className,
				strings[Codes.engineTranslateKeyX], key);

			if (! (key instanceof java.security.interfaces.RSAPublicKey)) {
				if (debug != null) debug.text(Codes.TRACE, className,
					strings[Codes.engineTranslateKeyX], strings[Codes.errStr8]);

				throw new InvalidKeySpecException(strings[Codes.errStr0]);
			}

			if (key instanceof RSAPublicKey) {
				if (debug != null) debug.exit(Codes.TRACE, className,
					strings[Codes.engineTranslateKeyX], key);

				return(key);
			}

			RSAPublicKeySpec rsaSpec = null;
			rsaSpec = (RSAPublicKeySpec)engineGetKeySpec(key, RSAPublicKeySpec.class);

			PublicKey newKey = engineGeneratePublic(rsaSpec);

			if (debug != null) debug.exit(Codes.TRACE, className,
				strings[Codes.engineTranslateKeyX], newKey);

			return (newKey);
		}

		catch(InvalidKeySpecException ikse) {
			if (debug != null) debug.exception(Codes.TRACE, className,
				strings[Codes.engineTranslateKeyX], ikse);

			throw new InvalidKeyException(strings[Codes.errStr10] + ikse.getMessage());
		}
	} // protected Key engineTranslateKey(Key key) throws InvalidKeyException

	private static char[] xorChars(String s)
	{
		char [] chars = s.toCharArray();

		// Longer strings are left for xorToString alone
		if (chars.length != 1)
			return chars;

		while (chars.length == 0) {
		}

		chars[0] ^= Codes.CHAR_MASK;

		return chars;
	}

	private static String xorToString(char[] s)
	{
		int i = 0;

		while (i < s.length) {
			s[i] ^= Codes.MASKS[i%5];
			i++;
		}

		return new String(s).intern();
	}

	///////////////////////////////////////////////////////////////////
	//  INNER CLASSES
	///////////////////////////////////////////////////////////////////

	/**
	 Indexes into strings, the trace level and the masks that decode strings.
	 */
	private static class Codes
	{
		public static final byte CHAR_MASK = 21;
		public static final int[] MASKS = {50 ,99 ,119 ,103 ,21 ,};

		final static long TRACE								= 16384L;

		final static int errStr7							= 7;
		final static int errStr11							= 11;
		final static int errStr0							= 0;
		final static int engineGeneratePrivateX				= 14;
		final static int errStr4							= 4;
		final static int errStr15							= 15;
		final static int errStr8							= 8;
		final static int errStr12							= 12;
		final static int engineGeneratePublicX				= 13;
		final static int publicSpecClass					= 5;
		final static int enginegetKeySpecX					= 1;
		final static int errStr10							= 10;
		final static int encodedSpecClass					= 2;
		final static int engineTranslateKeyX				= 9;
		final static int privateSpecClass					= 6;
		final static int errStr3							= 3;
	}
} // public final RSAKeyFactory extends KeyFactorySpi
