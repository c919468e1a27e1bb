package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtector extends SealedObject {

	static final long serialVersionUID = -2260082526561564432L;

	private static Debug debug =
			Debug.getInstance(decodeString(encodeChars("")));

	private static String className = decodeString(encodeChars(""));

        private static String[] strings = {
		decodeString(encodeChars("")), //0
        decodeString(encodeChars("")), //1
        decodeString(encodeChars("")), //2
        decodeString(encodeChars("")),	//3
        decodeString(encodeChars("")) //4
   };

	/**
	 * Creates a SealedObjectForKeyProtector from a Serializable object
	 * and a Cipher object that has been fully initialized for encryption or
	 * decryption.
	 * @param o the object to be sealed; can be null
	 * @param c a fully initialized Cipher object
	 * @exception IOException if an error occurs during serialization.
	 * @exception IllegalBlockSizeException if an unpadded cipher
	 * is specified but content length is not a multiple of the block size.
	 */
	SealedObjectForKeyProtector(Serializable o, Cipher c)
			throws IOException, IllegalBlockSizeException
			{
				super(o, c);
				if (debug != null){
					debug.entry(16384L, className, strings[0], o, c);
					debug.exit(16384L, className, strings[0]);
				} 
			}

	/**
  * Creates a SealedObjectForKeyProtector from an existing SealedObject. The
  * existing SealedObject has not necessarily been created by
  * SealedObjectForKeyProtector(Serializable, Cipher).
  * @param s the existing SealedObject.
  */
	SealedObjectForKeyProtector(SealedObject s) {
		super (s);
		if (debug != null){
			debug.entry(16384L, className, strings[0], s);
			debug.exit(16384L, className, strings[0]);
		}
	}
	/**
	 * Recover the parameters used to seal this object from the
	 * encoded parameters stored in it.
	 *
	 * @return the parameters used for sealing this object,
	 * or null if none were stored or they could not be decoded.
	 */
	AlgorithmParameters decodeParameters() {
		AlgorithmParameters ap = null;
		if (debug != null){
			debug.entry(16384L, className, strings[2]);
		}
		if (encodedParams != null){
			try{
				try {
		    			ap = AlgorithmParameters.getInstance(
                                                                     strings[4],
							strings[3]);
        			} catch (NoSuchProviderException nspe) {
					// fall back to the other provider
					ap = AlgorithmParameters.getInstance(
							strings[4],
							strings[1]);
					
				}
				ap.init(encodedParams);
			} catch(NoSuchProviderException nspe) {
				if (debug != null) {
   					debug.exception(16384L,
                                                       className,
                                                       strings[2],
                                                       nspe);
				}
			} catch (NoSuchAlgorithmException nsae) {
				if (debug != null) {
					debug.exception(16384L,
								className,
								strings[2],
								nsae);
				}
			} catch(java.io.IOException ioe) {
				if (debug != null) {
					debug.exception(16384L,
								className,
								strings[2],
								ioe);
				}
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[2], ap);
		}
		return ap;
	}

  private static char[] encodeChars(String s) {
		char[] arr = s.toCharArray();
		int length;
		// longer strings pass unchanged; only a single character is masked here
		do {
			length = arr.length;
			if (length != 1) return arr;
		} while (length == 0);
		arr[0] ^= 123;
		return arr;
}

private static String decodeString(char[] arr) {
   char[] mask = new char[] {72, 42, 80, 47, 123};
   for(int i = 0; i < arr.length; i++) {
       arr[i] ^= mask[i % mask.length];
   }
   return new String(arr).intern();
}

}
