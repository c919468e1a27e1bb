/*
 * Converts between DES-EDE key specifications and secret keys for the SecretKeyFactory service.
 * engineGenerateSecret turns a DESedeKeySpec or SecretKeySpec into a DESedeKey, and
 * engineGetKeySpec turns a matching secret key back into a DESedeKeySpec. engineTranslateKey
 * chains those two methods for keys of other classes. Names and messages come from the static
 * string table, which is built once at class load by passing each literal through toChars and then
 * decode. Every trace call is guarded by a null check on debug, so tracing is optional.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * This class implements the DES-EDE key factory of the IBMJCECCA provider.
 */
public final class DESedeKeyFactory extends SecretKeyFactorySpi {

    /**
     * Methods pick entries from this table by index for trace labels and exception messages, so
     * reordering the entries changes which text each call site uses.
     */
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    /**
     * May be null; every trace call below checks it first.
     */
    private static Debug debug = Debug.getInstance(decode(toChars("")));

    private static String className = decode(toChars(""));

    public DESedeKeyFactory() {

        if (debug != null) {
            debug.entry(
                16384L,
                className, strings[9]);
        }
        // Runs the provider's verification step on every construction, before any key is handled.
        IBMJCECCA.verifyProvider();
        if (debug != null) {
            debug.exit(
                16384L,
                className, strings[9]);
        }
    }

    /**
     * Generates a <code>SecretKey</code> object from the provided key
     * specification (key material).
     *
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException {

        if (debug != null) {
            debug.entry(
                16384L,
                className, strings[8],
		keySpec);
        }
     // A null spec fails both instanceof tests and reaches the rejection branch below.
     if (keySpec != null && (keySpec instanceof DESedeKeySpec ||
            keySpec instanceof SecretKeySpec)) {
         SecretKey secretKey = null;
         try {
             if (keySpec instanceof SecretKeySpec) {
                  final byte[] keyBytes = ((SecretKeySpec)keySpec).getEncoded();
                  // Wrapping the raw bytes in DESedeKeySpec applies that class's length check,
                  // which throws InvalidKeyException for fewer than 24 bytes; longer arrays pass,
                  // and only their first 24 bytes are used.
                  DESedeKeySpec desedeKeySpec = new DESedeKeySpec(keyBytes);
                  // DESedeKey copies 24 bytes and sets odd parity in each 8-byte block, so the key
                  // may differ from the input in the parity bits.
                  secretKey = new DESedeKey(desedeKeySpec.getKey());
              } else {	
                  secretKey = new DESedeKey(((DESedeKeySpec)keySpec).getKey());
              }
         } catch (InvalidKeyException e) {
            if (debug != null) {
                debug.exception(
                    16384L,
                    className, strings[8],
                    e);
            }
            // Reports a bad key length as the exception type this method declares, keeping the
            // original message.
            throw new InvalidKeySpecException(e.getMessage());
         }
         if (debug != null) {
             debug.exit(
                16384L,
                className, strings[8],
                secretKey);
         }
         return secretKey;
     } else {
         if (debug != null) {
             debug.text(
                16384L,
                className, strings[8],
	        strings[4]);
         }
         throw new InvalidKeySpecException(strings[4]);
     }
   }

    /**
     * Obtains a (transparent) specification of this key object.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected KeySpec engineGetKeySpec(SecretKey key,
        Class keySpec) throws InvalidKeySpecException {

        if (debug != null) {
            debug.entry(
                16384L,
                className, strings[0], key,
		keySpec);
        }
    try {
   // A key is accepted only if both its algorithm and its format match the expected names,
   // ignoring case; any other key, or null, falls to the final else.
   if (key != null && key instanceof SecretKey &&
       key.getAlgorithm().equalsIgnoreCase(strings[5]) &&
       key.getFormat().equalsIgnoreCase(strings[1])) {
	
	    	Class cls = Class.forName(strings[6]);
	
	    // isAssignableFrom accepts a requested class that is the looked-up spec class or a subtype
	    // of it; a null request is rejected.
	    if (keySpec != null && cls.isAssignableFrom(keySpec)) {
                 if (debug != null) {
                     debug.exit(
                       16384L,
                       className, strings[0],
                       new DESedeKeySpec(key.getEncoded()));
                 }
	       // The DESedeKeySpec constructor throws InvalidKeyException if the encoding is shorter
	       // than 24 bytes, and the first catch below handles that.
	       return new DESedeKeySpec(key.getEncoded());
	   } else {
	    if (debug != null) {
	        debug.text(16384L,
                    className, strings[0],
		    strings[4]);
           }
           throw new InvalidKeySpecException(strings[4]);
	   }
  } else {
   if (debug != null) {
       debug.text(16384L,
            className, strings[0],
	    strings[2]);
   }
   throw new InvalidKeySpecException(strings[2]);
  } 
 } catch (InvalidKeyException ike) {
		if (debug != null) {
		   debug.exception(
                       16384L,
                       className, strings[0],
                       ike);
		}
		// An encoding too short for the spec is reported with a fixed message, and the original
		// message is dropped.
		throw new InvalidKeySpecException(
		  strings[7]);
		
 } catch (ClassNotFoundException e) {
   if (debug != null) {
       debug.exception(
           16384L,
           className, strings[0],
           e);
   }
   // The lookup failure's own message is appended to the fixed prefix.
   throw new InvalidKeySpecException(
        strings[3] + 
	e.getMessage());

    } 
 }

    /**
     * Translates a key object, whose provider may be unknown 
     * or potentially unreliable, into a corresponding key object 
     * of this factory.
     *
     * @param key the DESede key to be translated.
     * @exception InvalidKeyException if the given key cannot be processed
     * by this key factory.
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException {

        if (debug != null) {
            debug.entry(
                16384L,
                className, strings[12], key);
        }

	try {
    		if ((key == null) ||
      		   !(key.getAlgorithm().equalsIgnoreCase(strings[5])) ||
       		   !(key.getFormat().equalsIgnoreCase(strings[1]))) {
      			if (debug != null) {
          		    debug.text(
            	        	16384L,
                		className, strings[12],
                		strings[2]);
      			}
    			throw new InvalidKeyException(strings[2]);
         } else if (key instanceof DESedeKey) {
            if (debug != null) {
                debug.exit(
                    16384L,
                    className, strings[10],
                    key);
            }
            return key;
         } else {
	    // Other keys make a round trip: their encoding becomes a DESedeKeySpec, then a new
	    // DESedeKey that copies the first 24 bytes and sets parity. A failure in either step
	    // arrives as the InvalidKeySpecException caught below.
	    SecretKey translatedKey = engineGenerateSecret((DESedeKeySpec)
		                    engineGetKeySpec(key, DESedeKeySpec.class));
            if (debug != null) {
                debug.exit(
                    16384L,
                    className, strings[13],
                    translatedKey);
            }
            return translatedKey;
         } 
      } catch (InvalidKeySpecException e) {
	if (debug != null) {
	    debug.exception(
		16384L,
                className, strings[12],
                e);
	}
	// Any spec failure is reported to the caller under a single fixed message.
	throw new InvalidKeyException(
	      strings[11]);
     }
   }

    /**
     * First step of decoding an obfuscated string: a single character
     * is masked with a fixed value.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        // The loop body runs once: an array whose length is not exactly 1, including an empty one,
        // returns unchanged, and the while condition is false for length 1.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Only a single-character input is changed, by XOR with 0x2e.
        chars[0] ^= 0x2e;
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string: each character is
     * masked with a repeating five-value key.
     */
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            // The mask is chosen by position modulo 5; for example, index 7 gives 7 % 5 = 2, so
            // mask 87, and positions 3 and 4 both get 46.
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
