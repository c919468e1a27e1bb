/*
 * Implements a MAC whose key is derived by hashing a secret key's encoded bytes followed by a salt
 * repeatedly, then hands all MAC work to a Mac obtained from a provider. engineInit must run
 * first: it checks the key and a PBMParameterSpec, picks a MessageDigest for the one-way function
 * and a Mac for the MAC algorithm, derives the key and initializes the mac field. engineUpdate,
 * engineDoFinal and engineReset only forward to that field, so calling them before any successful
 * engineInit meets a null mac. Both lookups try a preferred provider, then a second named one when
 * the first is not registered, then the default search.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-instance state is only the mac field; the string table, debug and className are static and
 * built once when the class loads.
 */
public final class PBM extends MacSpi implements Cloneable {

	/**
	 * Returned by engineGetMacLength as a fixed value; it is not read from the delegate mac, so it
	 * matches only when the chosen MAC algorithm yields 20 bytes.
	 */
	private final static int		MAC_LENGTH			= 20;
	private final static int		BLOCK_SIZE			= 64;
	/**
	 * engineInit checks whether this provider is registered with Security before each of its two
	 * lookups.
	 */
	private final static String		PROVIDER_NAME		= decodeString(xorChars(""));
	private Mac						mac;
    /**
     * Shared table of method names and messages, indexed by the trailing number comments; call
     * sites use the indexes directly, so reordering entries changes what each trace or exception
     * shows.
     */
    private static String[] strings = { decodeString(xorChars("")), // 0 
    		                            decodeString(xorChars("")), // 1
    		                            decodeString(xorChars("")), // 2
    		                            decodeString(xorChars("")), // 3
    		                            decodeString(xorChars("")), // 4
    		                            decodeString(xorChars("")), // 5
    		                            decodeString(xorChars("")), // 6
    		                            decodeString(xorChars("")), // 7
    		                            decodeString(xorChars("")), // 8
    		                            decodeString(xorChars("")), // 9
    		                            decodeString(xorChars("")), // 10
    		                            decodeString(xorChars("")), // 11
    		                            decodeString(xorChars("")), // 12
    		                            decodeString(xorChars("")), // 13
    		                            decodeString(xorChars("")), // 14
    		                            decodeString(xorChars("")), // 15
    		                            decodeString(xorChars("")), // 16
    		                            decodeString(xorChars("")), // 17
    		                            decodeString(xorChars("")), // 18
    		                            decodeString(xorChars("")), // 19
    		                            decodeString(xorChars("")), // 20
    		                            decodeString(xorChars("")) };// 21
	                  
    /**
     * Every tracing call in the class checks this for null first, so no trace arguments are built
     * when it is null.
     */
    private static Debug			debug				= Debug
																		.getInstance(decodeString(xorChars(""))); 
	private static String			className			= decodeString(xorChars(""));
		
	public PBM() throws NoSuchAlgorithmException {
		if (debug != null)
			debug.entry(16384L, className, strings[0]);
		
		// Runs on each construction; an exception from it stops the instance from being created.
		IBMJCECCA.verifyProvider();
		
		if (debug != null)
			debug.exit(16384L, className, strings[0]);
	}

	protected int engineGetMacLength() {
		if (debug != null) {
			debug.entry(16384L, className, strings[2]);
			debug.exit(16384L, className, strings[2],
					                          MAC_LENGTH);
		}

		return MAC_LENGTH;
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (debug != null)
			debug.entry(16384L, className, strings[18], key, params);
		
		// A null key also fails the instanceof test, so both cases give the same exception.
		if ((key == null) || (!(key instanceof SecretKey))) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[17]);
			throw new InvalidKeyException(strings[17]);						
		}
		
		byte[] keyValue = key.getEncoded();
		
		// An empty encoding is refused, so the derivation input never consists of the salt alone.
		if ((keyValue == null) || (keyValue.length == 0)) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[16]);
													
			throw new InvalidKeyException(strings[16]);						
		}

		// A null params also fails instanceof and gets this exception.
		if (!(params instanceof PBMParameterSpec)) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[15]);

			throw new InvalidAlgorithmParameterException(strings[15]);
		}
		
		byte[] salt = ((PBMParameterSpec) params).getSalt();
		
		if ((salt == null) || (salt.length == 0)) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[14]);
			throw new InvalidAlgorithmParameterException(strings[14]);
		}
		
		int iterationCount = ((PBMParameterSpec) params).getIterationCount();	
		
		// PBMParameterSpec accepts zero, but the derivation loop needs at least one hash round, so
		// zero is refused here.
		if (iterationCount < 1) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                 strings[12]);
										 
			throw new InvalidAlgorithmParameterException(strings[12]);
		}
		
		AlgorithmId OWF = ((PBMParameterSpec) params).getOwf();
		
		if (OWF == null) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[10]);
			throw new InvalidAlgorithmParameterException(strings[10]);
		}
		
		String OWFalgorithm = OWF.getName();
		MessageDigest digest; // MessageDigest for the OWF
		
		// Only two one-way function names are accepted, compared without case; any other name is
		// refused before a provider is looked up.
		if ((!(OWFalgorithm.equalsIgnoreCase(strings[8])))
				&& (!(OWFalgorithm.equalsIgnoreCase(strings[6])))) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[5] + OWFalgorithm +
						                          strings[4]);
														
			throw new InvalidAlgorithmParameterException(strings[5] +
                    OWFalgorithm + strings[3]);
		}

		try {
			try {
				// A NoSuchAlgorithmException from any of the three getInstance calls, including
				// the default-search retry, reaches the outer catch and becomes an
				// InvalidAlgorithmParameterException.
				if (Security.getProvider(PBM.PROVIDER_NAME) == null)
					// provider is not available, so use the fallback provider
					digest = MessageDigest.getInstance(OWFalgorithm, strings[19]);
				else
					digest = MessageDigest.getInstance(OWFalgorithm, PBM.PROVIDER_NAME);
			}
			catch (NoSuchProviderException e) {
				if (debug != null)
					debug.exception(16384L, className, strings[18],
							                          e);

				digest = MessageDigest.getInstance(OWFalgorithm);
			}
		}
		catch (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(16384L, className, strings[18],
						                                e);

			throw new InvalidAlgorithmParameterException(strings[5] +
                    OWFalgorithm + strings[3]);
		}
		
		AlgorithmId MAC = ((PBMParameterSpec) params).getMac();
		
		if (MAC == null) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[13]);
			throw new InvalidAlgorithmParameterException(strings[13]);										
		}
		
		String MACalgorithm = MAC.getName();
		
		// Same two-name check, applied to the MAC algorithm.
		if ((!(MACalgorithm.equalsIgnoreCase(strings[11]))) 
		       && (!(MACalgorithm.equalsIgnoreCase(strings[9])))) {
			if (debug != null)
				debug.text(16384L, className, strings[18],
						                          strings[7] + MACalgorithm
						                          + strings[3]);
		                                         
			throw new InvalidAlgorithmParameterException(strings[7]
					+ MACalgorithm + strings[3]);
		}

		
		try {
			try {
				// Same provider order as the digest lookup; a repeated engineInit replaces any
				// earlier mac.
				if (Security.getProvider(PBM.PROVIDER_NAME) == null)
					// provider is not available, so use the fallback provider
					mac = Mac.getInstance(MACalgorithm, strings[19]);
			        
				else
					mac = Mac.getInstance(MACalgorithm, PBM.PROVIDER_NAME);
			}
			catch (NoSuchProviderException e) {
				if (debug != null)
					debug.exception(16384L, className, strings[18],
							                          e);
				
				mac = Mac.getInstance(MACalgorithm);					
			}
		}
		catch (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(16384L, className, strings[18],
						                                e);

			throw new InvalidAlgorithmParameterException(strings[7]
					+ MACalgorithm + strings[3]);
		}
		
		
         // Hash the key and the salt iterationCount times to derive the MAC key
		byte[] KeyAndSalt = new byte[keyValue.length + salt.length];
		// The first round's input is the key bytes followed directly by the salt, e.g. a 16-byte
		// key and an 8-byte salt give 24 bytes.
		System.arraycopy(keyValue, 0, KeyAndSalt, 0, keyValue.length);
		System.arraycopy(salt, 0, KeyAndSalt, keyValue.length, salt.length);
		
		// The do-while runs exactly iterationCount rounds, each hashing the previous output: a
		// count of 1 gives digest(key||salt), a count of 3 gives
		// digest(digest(digest(key||salt))), and from the first round on the length equals the
		// digest size.
		do {
			KeyAndSalt = digest.digest(KeyAndSalt);
			iterationCount--;
		} while (iterationCount > 0);

		// Initialize mac
		SecretKeySpec macKey = new SecretKeySpec(KeyAndSalt, strings[0]);
		// The last digest output becomes the MAC key, labelled with table entry 0.
		mac.init(macKey);

		// Don't leave the key and salt bytes lying around waiting for GC
		for (int i = 0; i < keyValue.length; i++)
			keyValue[i] = 0;
		// getSalt hands out a copy, so this clears only that copy, not the array held by the spec.
		for (int i = 0; i < salt.length; i++)
			salt[i] = 0;
        KeyAndSalt = null;
        macKey = null;

		if (debug != null)
			debug.exit(16384L, className, strings[18]);

		return;
	}

	protected void engineUpdate(byte input) {

		if (debug != null)
			debug.entry(16384L, className, strings[20],
					                          new Byte(input));

		mac.update(input);                          

		if (debug != null)
			debug.exit(16384L, className, strings[20]);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {

		if (debug != null) {
			// Offset and length are boxed only to pass them to the trace.
			Object[] parms = { input, new Integer(offset), new Integer(len) };
			debug.entry(16384L, className, strings[20], parms);
		}

		// Offset and length go to the delegate unchanged; this method does no bounds checking
		// itself.
		mac.update(input, offset, len);

		if (debug != null)
			debug.exit(16384L, className, strings[20]);
	}

	protected byte[] engineDoFinal() {

		if (debug != null)
			debug.entry(16384L, className, strings[21]);

		// Mac.doFinal also resets the delegate, so another message can be processed under the same
		// derived key without calling engineInit again.
		byte[] macbytes = mac.doFinal();
		
		if (debug != null)
			debug.exit(16384L, className, strings[21],
					                          macbytes);

		return macbytes;
	}


	protected void engineReset() {
		
		if (debug != null)
			debug.entry(16384L, className, strings[1]);
		
		// Drops input gathered so far but keeps the derived key, so no new engineInit is needed.
		mac.reset();
		
		if (debug != null)
			debug.exit(16384L, className, strings[1]);
	}
	
	/**
	 * The following two methods are used for string decoding.
	 * 
	 * xorChars XOR's the char of a single-char string and leaves longer
	 * strings unchanged. decodeString then XOR's every char with a value
	 * rotating through a cycle of five.
	 * 
	 */
	
	private static char[] xorChars(String str)
		{
			// Get our chars from the string
			char[] carray = str.toCharArray();
			
			// Strings of any length other than one, including empty ones, pass through unchanged.
			if (carray.length != 1)
				return (carray);

			while (carray.length == 0)
				;

			carray[0] ^= 0x15;	// = 10101
				
			return (carray);
		}
		
	/**
	 * The array is changed in place; the XOR value depends on i % 5, e.g. index 7 gives 7 % 5 = 2
	 * and uses 0x16, and interning makes equal results share one String.
	 */
	private static String decodeString(char[] carray)
		{
			// XOR every char with a rotating value
			for (int i = 0; i < carray.length; i++)
				carray[i] ^= ((i % 5 == 0) ? 0x5D
					 : (i % 5 == 1) ? 0x31
			 		 : (i % 5 == 2) ? 0x16
					 : (i % 5 == 3) ? 0x35
		 			 : 0x15);

			// Convert the char[] to string
			return((new String(carray)).intern());			
		}	
}
