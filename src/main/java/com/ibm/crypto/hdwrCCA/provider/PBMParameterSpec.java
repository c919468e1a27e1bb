/*
 * Holds the inputs PBM needs for key derivation: a salt, a one-way function id, an iteration count
 * and a MAC id. The constructor refuses a null salt, owf or mac and a negative count, then keeps
 * its own copy of the salt. getSalt also returns a fresh copy, so no caller array ever aliases the
 * stored bytes. The two AlgorithmId values are stored and returned as given, and the getters only
 * trace and return.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec implements AlgorithmParameterSpec {

	/**
	 * Private copy made in the constructor; no method hands out this array itself.
	 */
	private byte[] salt;
	private AlgorithmId owf;
	private int iterationCount;
	private AlgorithmId mac;
    /**
     * Indexed table of method names and messages used for tracing and exceptions; call sites
     * depend on each index.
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
                                        decodeString(xorChars("")) };// 10
	
	private static Debug			debug			= Debug
															   .getInstance(decodeString(xorChars(""))); 
	private static String			className		= decodeString(xorChars(""));
	
	public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
		if (debug != null) {
			Object[] parms = { salt, owf, new Integer(iterationCount), mac };
			debug.entry(16384L, className, strings[8], parms);
		}
		
		
		// Checks run in the order salt, owf, count, mac, so only the first problem is reported.
		if (salt == null) {
			if (debug != null)
				debug.text(16384L, className, strings[8],
						                          strings[5]);
				
			throw new IllegalArgumentException(strings[9]);
		}
		
		if (owf == null) {
			if (debug != null)
				debug.text(16384L, className, strings[8],
						                          strings[6]);
				
			throw new IllegalArgumentException(strings[10]);
		}
		
		// Zero passes here, but PBM.engineInit refuses counts below one when the spec is used.
		if (iterationCount < 0) {
			if (debug != null)
				debug.text(16384L, className, strings[8],
						                          strings[7]);
					
			throw new IllegalArgumentException(strings[7]);
		}
		
		if (mac == null) {
			if (debug != null)
				debug.text(16384L, className, strings[8],
						                          strings[4]);
					
			throw new IllegalArgumentException(strings[4]);
		}
		
		
		/* END Argument checking */
		
		this.salt = salt.clone();
		// The AlgorithmId references are assigned directly, so the spec shares these objects with
		// the caller.
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;	
		
		if (debug != null)
			debug.exit(16384L, className, strings[8],
					                          strings[5]);
	}

	public byte[] getSalt() {
		if (debug != null) {
			debug.entry(16384L, className, strings[1]);
			// The trace gets a separate copy, so nothing done to it in the trace can reach the
			// stored salt.
			debug.exit(16384L, className, strings[1],
					                          (byte[])salt.clone());
		}
		
		// Each call allocates a new copy; PBM zeroes the copy it receives once the key is derived.
		return salt.clone();
	}

	public AlgorithmId getOwf() {
		if (debug != null) {
			debug.entry(16384L, className, strings[2]);
			debug.exit(16384L, className, strings[2],
					                          owf);
		}
		
		return owf;
	}
	
	public int getIterationCount() {
		if (debug != null) {
			debug.entry(16384L, className, strings[3]);
			debug.exit(16384L, className, strings[3],
                            iterationCount);
		}

		return iterationCount;
	}

	public AlgorithmId getMac() {
		if (debug != null) {
			debug.entry(16384L, className, strings[0]);
			debug.exit(16384L, className, strings[0],
					                          mac);
		}
		
		return mac;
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
			
			if (carray.length != 1)
				return (carray);

			while (carray.length == 0)
				;

			// The single-char XOR value and the five-value cycle below differ from those in PBM,
			// so the same input gives different results in the two classes.
			carray[0] ^= 0x02;	// = 00010
				
			return (carray);
		}
		
	private static String decodeString(char[] carray)
		{
			// XOR every char with a rotating value
			for (int i = 0; i < carray.length; i++)
				carray[i] ^= ((i % 5 == 0) ? 0x26
					 : (i % 5 == 1) ? 0x3F
			 		 : (i % 5 == 2) ? 0x23
					 : (i % 5 == 3) ? 0x4D
		 			 : 0x02);

			// Convert the char[] to string
			return((new String(carray)).intern());			
		}	
}
