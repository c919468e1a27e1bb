/*
 * Holds the key type and key usage bytes for an RSA hardware key, checking both in the constructor
 * so that an instance only ever exists with a type of 0, 1 or 2 and a usage of 3 or 4. Trace and
 * error text comes from a static strings table, built once at class load through xorChars and then
 * xorToString and indexed by the Codes constants. Every trace call is guarded because debug may be
 * null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class RSAKeyHWAttributes implements com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes
{
	byte keyType                    = 0;
	byte keyUsage                   = 0;
	static final long serialVersionUID	= -3356106334989837048L;

	/**
	 * Each entry is read through the Codes index constants, so the order of this array must match
	 * those indexes.
	 */
	private static String[] strings = {
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars("")),
		xorToString(xorChars(""))
	};

	private static Debug debug					= Debug.getInstance(xorToString(xorChars("")));
	private static String className				= xorToString(xorChars(""));

	public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException
	{
		// The two bytes are boxed as Byte objects so they can be passed to the trace call.
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.RSAKeyHWAttributesX], new Byte(keyType), new Byte(keyUsage));

		// Type is checked before usage, so a call with both values bad reports only the type
		// error.
		if ((keyType != 0) &&
			(keyType != 1) &&
			(keyType != 2)) {

			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.RSAKeyHWAttributesX], strings[Codes.errStr3]);
			throw new InvalidParameterException(strings[Codes.errStr3]);
		}

		if ((keyUsage != 3) &&
			(keyUsage != 4)) {

			if (debug != null) debug.text(Codes.TRACE, className, strings[Codes.RSAKeyHWAttributesX], strings[Codes.errStr2]);
			throw new InvalidParameterException(strings[Codes.errStr2]);
		}

		// Both fields are assigned only after both checks pass, so a rejected call throws before
		// any state is set.
		this.keyType = keyType;
		this.keyUsage = keyUsage;

		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.RSAKeyHWAttributesX]);
	}

	public byte getKeyType()
	{
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.getKeyTypeX]);
		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.getKeyTypeX], keyType);

		return keyType;
	}

	public byte getKeyUsage()
	{
		if (debug != null) debug.entry(Codes.TRACE, className, strings[Codes.getKeyUsageX]);
		if (debug != null) debug.exit(Codes.TRACE, className, strings[Codes.getKeyUsageX], keyUsage);

		return keyUsage;
	}

	/**
	 * Only a one-character string has its single char XORed with CHAR_MASK; strings of any other
	 * length come back unchanged, as plain char arrays.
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
	 * XORs each char in place with MASKS[i % 5], cycling through the five masks (for example,
	 * index 7 uses MASKS[2]), then interns the result so equal strings share one instance.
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
		public static final byte CHAR_MASK = 104;
		public static final int[] MASKS = {30 ,33 ,8 ,112 ,104 ,};

		final static long TRACE								= 16384L;

		final static int RSAKeyHWAttributesX				= 1;
		final static int errStr3							= 3;
		final static int errStr2							= 2;
		final static int getKeyTypeX						= 4;
		final static int getKeyUsageX						= 0;
	}

} // public final RSAKeyHWAttributes
