/*
 * Generates RSA key pairs for the hardware provider, keeping a key size, a random source, hardware
 * attributes and an optional token that either initialize method sets and generateKeyPair reads.
 * The spec form takes attributes and a token from an RSAKeyParameterSpec, while the int form
 * resets them to type 2, usage 4 and no token. Both forms accept sizes from 512 to 2048 inclusive.
 * If generateKeyPair runs without any initialize call, it falls back to 1024 bits, a new
 * SecureRandom and the default attributes, and then hands this state to KeyPairUtils.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGenerator
{
	/**
	 * Used as is when generateKeyPair is called before any initialize.
	 */
	private int keySize							= 1024 ;
	/**
	 * Stays null until initialize supplies a source or generateKeyPair creates one.
	 */
	java.security.SecureRandom random			= null ;
	private RSAKeyHWAttributes attributes		= null ;
	/**
	 * Null after the int form of initialize; otherwise whatever the parameter spec returned.
	 */
	private byte[] token;

	private static String[] strings = {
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

	private static Debug debug					= Debug.getInstance(xorToString(xorChars("")));
	private static String className				= xorToString(xorChars(""));

	public RSAKeyPairGenerator()
	{
		// The algorithm name comes from the strings table, which static initialization has already
		// filled before any constructor runs.
		super(strings[Codes.ALGORITHM]);
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.RSAKeyPairGeneratorX]);
		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.RSAKeyPairGeneratorX]);
	}

	public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
		throws InvalidAlgorithmParameterException, InvalidParameterException
	{
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.initializex], params, random);

		// A null params also fails this instanceof check and is rejected here.
		if (!(params instanceof RSAKeyParameterSpec)) {
			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.initializex], strings[Codes.errStr5]);
			throw new InvalidAlgorithmParameterException(strings[Codes.errStr6]);
		}

		// This local shadows the field, so the field changes only once the range checks below have
		// passed.
		int keySize	= ((RSAKeyParameterSpec)params).getKeySize();

		// Range is inclusive: 511 and 2049 are rejected, while 512 and 2048 are accepted.
		if (keySize < 512){
			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.initializex], strings[Codes.errStr0]);
			throw new InvalidParameterException(strings[Codes.errStr0]);
		}
		else if (keySize > 2048){
			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.initializex], strings[Codes.errStr3]);
			throw new InvalidParameterException(strings[Codes.errStr3]);
		}

		// All four fields are assigned only after validation, so a rejected call leaves the
		// earlier configuration in place.
		attributes = ((RSAKeyParameterSpec)params).getAttributes();
		this.keySize	= keySize;
		token = ((RSAKeyParameterSpec)params).getToken();
		this.random				= random ;

		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.initializex]);
		return;
	}

	public void initialize(int keysize, java.security.SecureRandom random) throws InvalidParameterException
	{
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.initializex], new Integer(keysize), random);

		if (keysize < 512) {
			throw new InvalidParameterException(strings[Codes.errStr0]);
		}
		else if (keysize > 2048) {
			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.initializex], strings[Codes.errStr3]);
			throw new InvalidParameterException(strings[Codes.errStr1]);
		}

		// Any attributes and token from an earlier spec-based initialize are discarded here.
		attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);
		this.keySize				= keysize;
		token						= null ;
		this.random = random;

		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.initializex]);
		return;
	}

	public KeyPair generateKeyPair()
	{
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.generateKeyPairX]);

		// A fresh KeyPairUtils is made on every call, so no helper state carries over from one
		// generated pair to the next.
		KeyPairUtils keyPairUtils = new KeyPairUtils();

		// The created SecureRandom is kept in the field and reused by later calls.
		if (random == null) {
			random = new java.security.SecureRandom();
		}

		// The default is stored in the field, so later calls reuse the same attributes object.
		if (attributes == null)
			attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);

		keyPairUtils.initRSA(keySize, random, attributes, token);
		// Calls run from the innermost outward: buildKeyToken(null), then generateKeyToken on its
		// result, then importKeyPair on that result; initRSA must already have been called on the
		// same instance.
		KeyPair keys = keyPairUtils.importKeyPair(keyPairUtils.generateKeyToken(keyPairUtils.buildKeyToken(null)));

		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.generateKeyPairX], keys);
		return keys;
	}

	/**
	 * Returns a one-character string with its char XORed with CHAR_MASK, and any other length
	 * unchanged.
	 */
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

	/**
	 * XORs each char in place with MASKS[i % 5], cycling through the five values, and returns the
	 * interned String.
	 */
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
		/**
		 * These masks differ from those in the other classes, so entries in this table can only be
		 * rebuilt with this class's own Codes.
		 */
		public static final byte CHAR_MASK = 24;
		public static final int[] MASKS = {53 ,96 ,39 ,40 ,24 ,};

		final static long TRACE						= 16384L;

		final static int ALGORITHM					= 8;
		final static int initializex				= 2;
		final static int errStr6					= 6;
		final static int errStr0					= 0;
		final static int errStr5					= 5;
		final static int errStr3					= 3;
		final static int RSAKeyPairGeneratorX		= 7;
		final static int errStr1					= 1;
		final static int generateKeyPairX			= 4;
	}
} // public final RSAKeyPairGenerator
