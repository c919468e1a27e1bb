/*
 * Derives a secret key from a password and salt by hashing them together and then rehashing the
 * result, using a named message digest. The object keeps the result along with its inputs. The
 * constructor checks and converts the password, then picks the digest path for three accepted
 * function names and the null-returning path for any other, so an unknown name ends in
 * InvalidKeySpecException. getEncoded writes the derived key, password bytes, salt, iteration
 * count, key length and function name as consecutive DER values, and equals and the factory's
 * engineGetKeySpec both rely on that order. finalize zeroes the derived key and password bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey {

  static final long serialVersionUID = 463050993315590179L;

  /**
   * This is an instance field, so it is set during construction, after the static table has
   * already been filled.
   */
  private String IBM_PROVIDER = strings[16];

  private byte[] key;

  private byte[] pwd;

  private byte[] salt;

  private int iterationCount;

  private int keyLength;

  private String encryptionFunction;

  private String algorithm;

  /**
   * When this is null, every trace call in the class is skipped, because each call is guarded by a
   * null check.
   */
  private static Debug debug = Debug.getInstance(decodeString(encodeChars("")));

  private static String className = decodeString(encodeChars(""));

  // obfuscated string table
  private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
  };

  /**
   * This relies on pwd, salt, iterationCount, keyLength and encryptionFunction having been set by
   * the constructor before it is called.
   */
  private byte[] deriveDigestKey() {
    if (debug != null)
      debug.entry(8192L, className, strings[8]);

    // concatenate the password and salt
    byte[] pwConcatSalt = new byte[pwd.length + salt.length];

    // This builds P || S: for example, a 3-byte password and a 2-byte salt give a 5-byte buffer
    // with the salt starting at offset 3.
    System.arraycopy(pwd, 0, pwConcatSalt, 0, pwd.length);
    System.arraycopy(salt, 0, pwConcatSalt, pwd.length, salt.length);

    // get an instance of the message digest we will use
    MessageDigest digest;
    try {
      // A provider is looked up by name first; if it is not installed, a second named provider is
      // used instead.
      if(Security.getProvider(IBM_PROVIDER) == null)
      	digest = MessageDigest.getInstance(encryptionFunction, strings[6]); 
      else
        digest = MessageDigest.getInstance(encryptionFunction, IBM_PROVIDER); 
    } catch (Exception e) {
      if (debug != null)
        debug.exception(8192L, className, strings[8], e);
      // If the named lookup throws, any installed provider that supplies the function is tried.
      try{
      	digest = MessageDigest.getInstance(encryptionFunction); 
		} catch(Exception e2){
	        if (debug != null){
        	  debug.exception(8192L, className, strings[8], e);
        	  debug.exit(8192L, className, strings[7], null);
        	}
	      // The constructor turns this null result into InvalidKeySpecException.
	      return null;
		}

    }

    // T1 = H(P || S)
    // where P = password, S = salt, H = encryptionFunction
    // Tc = H(Tc-1) for c = 2 to iterationCount
    // key = first keyLength bytes of TiterationCount
    digest.update(pwConcatSalt);
    byte[] iter = digest.digest();
    // With iterationCount 3, T1 is rehashed twice, giving T3; a count of 1 or less skips the loop
    // and leaves T1.
    for (int i = 1; i < iterationCount; i++) {
      digest.update(iter); // already did first iteration
      iter = digest.digest();
    }

    // zero out the password and salt buffer
    Arrays.fill(pwConcatSalt, (byte) 0);

    // retrieve the key
    byte[] derivedKey = new byte[keyLength];

    // set the length of the derived key
    System.arraycopy(iter, 0, derivedKey, 0, keyLength);

    if (debug != null)
      debug.exit(8192L, className, strings[5]);

    // keyLength must be between 0 and the digest length, which is 20 bytes for a 160-bit digest. A
    // larger value makes the arraycopy above throw, and a negative one makes the array allocation
    // throw.
    return derivedKey;
  }

  /**
   * This always yields null, so any function name not accepted by the constructor leads to
   * InvalidKeySpecException.
   */
  private byte[] deriveUnsupportedKey() {
    if (debug != null) {
      debug.entry(8192L, className, strings[20]);
      debug.exit(8192L, className, strings[20], null);
    }
    return null;
  }

  /**
   * The key is derived right away, so a bad spec fails here rather than on later use.
   */
  public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec) throws InvalidKeySpecException {
    if (debug != null)
      debug.entry(16384L, className, strings[13], keySpec);

    char[] password = keySpec.getPassword();

    // only printable 7-bit characters are accepted
    for (int i = 0; i < password.length; i++) {
      // Only codes 0x20 to 0x7e pass; for example, a tab (0x09) or 'é' (0xe9) is rejected before
      // any bytes are stored.
      if (password[i] < 0x20 || password[i] > 0x7e) {
          if (debug != null)
            debug.text(16384L, className, strings[13], strings[12]);
        throw new InvalidKeySpecException(strings[12]);
      }
    }

    // After the range check, each char fits in 7 bits, so the mask keeps the value unchanged: 'A'
    // (0x41) becomes byte 0x41.
    pwd = new byte[password.length];
    for (int i = 0; i < password.length;i++)
      pwd[i] = (byte) (password[i] & 0x7F);
   
    // zero out the password
    Arrays.fill(password, ' ');

    // The returned array is stored without being cloned here.
    salt = keySpec.getSalt();

    iterationCount = keySpec.getIterationCount();
    keyLength = keySpec.getKeyLength();
    encryptionFunction = keySpec.getEncryptionFunction();
    algorithm = null;

    // derive with a digest only for the supported encryption functions
    if (encryptionFunction.equals(strings[17]) || encryptionFunction.equals(strings[14])
        || encryptionFunction.equals(strings[18]) )
      key = deriveDigestKey();
    else
      key = deriveUnsupportedKey();

    // A null key here comes either from an unsupported function name or from a failed digest
    // lookup.
    if (key == null) {
      if (debug != null)
        debug.text(16384L, className, strings[13], strings[15]);
      throw new InvalidKeySpecException(strings[15]);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[13]);
  }

  /**
   * Only key and pwd are wiped; afterwards, key-based methods such as getEncodedKey and hashCode
   * would meet a null key.
   */
  protected void finalize() {
    if (debug != null)
      debug.entry(16384L, className, strings[11]);

    if (key != null) {
      Arrays.fill(key, (byte) 0);
      key = null;
    }

    if (pwd != null) {
      Arrays.fill(pwd, (byte) 0);
      pwd = null;
    }

    if (debug != null)
      debug.exit(16384L, className, strings[11]);
  }

  public String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, strings[9]);
      debug.exit(16384L, className, strings[9], null);
    }
	
	return null;
  }

  public String getEncryptionFunction() {
    if (debug != null) {
      debug.entry(16384L, className, strings[3]);
      debug.exit(16384L, className, strings[3], new String(encryptionFunction));
    }
	
    return new String(encryptionFunction);
  }

  /**
   * Values are written one after another, with no enclosing sequence, in the order that
   * engineGetKeySpec reads them back; the encoding therefore includes the password bytes.
   */
  public byte[] getEncoded() {
    DerOutputStream der = new DerOutputStream();

    if (debug != null)
      debug.entry(16384L, className, strings[4]);

    try {
      der.putOctetString(key);
      der.putOctetString(pwd);
      der.putOctetString(salt);
      der.putInteger(BigInteger.valueOf(iterationCount));
      der.putInteger(BigInteger.valueOf(keyLength));
      der.putPrintableString(encryptionFunction);
    } catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, className, strings[4], e);
        debug.exit(16384L, className, strings[4], null);
      }
      // An IOException produces null, and Arrays.equals in equals treats that null as different
      // from any non-null encoding.
      return null;
    }

    byte[] encodedKey = der.toByteArray();
    if (debug != null)
      debug.exit(16384L, className, strings[4]);

    return encodedKey;
  }

  // returns a copy of the derived key
  public byte[] getEncodedKey() {
    if (debug != null)
      debug.entry(16384L, className, strings[19]);
    if (debug != null)
      debug.exit(16384L, className, strings[19]);
    // Returning a clone means a caller can change the array it gets back without altering the
    // stored key.
    return key.clone();
  }

  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, strings[2]);
      debug.exit(16384L, className, strings[2], strings[1]);
    }
	
	return strings[1];
  }

  /**
   * This mixes the key bytes and salt bytes, each weighted by its index, then XORs in the counts
   * and the lower-cased function name's hash.
   */
  public int hashCode() {
    if (debug != null)
      debug.entry(16384L, className, strings[10]);

    int hash = 0;

    for (int i = 1; i < key.length; i++) {
      hash += key[i] * i;
    }

    // add in the salt
    for (int i = 1; i < salt.length; i++)
      hash += salt[i] * i;

    // add in the iteration count
    hash = hash ^ iterationCount;
    hash = hash ^ keyLength;
    // add in the algorithm hashCode
    hash = hash ^ getEncryptionFunction().toLowerCase().hashCode();

    if (debug != null)
      debug.exit(16384L, className, strings[10], hash);

    return hash;

  }

  /**
   * Equality depends only on getEncoded bytes, so any SecretKey whose encoding matches byte for
   * byte counts as equal, whatever its class.
   */
  public boolean equals(Object obj) {
    if (debug != null)
      debug.entry(16384L, className, strings[0], obj);

    // exit immediately on this object
    if (obj == this) {
      if (debug != null)
        debug.exit(16384L, className, strings[0], true);

      return true;
    }

    // don't continue if not an instance of SecretKey
    if (!(obj instanceof SecretKey)) {
      if (debug != null)
        debug.exit(16384L, className, strings[0], false);

      return false;
    }

    // get the encoded secret key from the object to be compared
    byte[] otherEncoding = ((SecretKey) obj).getEncoded();

    // get the encoded secret key from this key
    byte[] thisEncoding = getEncoded();

    // compare the 2 encoded forms
    boolean equal = Arrays.equals(thisEncoding, otherEncoding);

    // zero out the other encoding
    if (otherEncoding != null)
      Arrays.fill(otherEncoding, (byte) 0);

    if (debug != null)
      debug.exit(16384L, className, strings[0], equal);
    return equal;

  }

  // XORs every character with a repeating five-value key
  private static String decodeString(final char []chars) {
    int len = chars.length;
    // Each char is XORed with one of five values chosen by its index modulo 5, so index 0 uses
    // 0x48, index 5 uses 0x48 again, and index 4 uses 0x44.
    for(int i = 0;i < len;i++) switch(i%5) {
			case 1: chars[i] ^= 0x74; continue;
			case 2: chars[i] ^= 0x5E; continue;
			case 3: chars[i] ^= 0x5D; continue;
			case 0: chars[i] ^= 0x48; continue;
			default: chars[i] ^= 0x44; continue;
		}
		
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
	
	// single-character strings get their character flipped first
	private static char[] encodeChars(final String st){
		char[] chars = st.toCharArray();
		int len = chars.length;
		// A one-char input is XORed with 0x44 here and then with 0x48 in decodeString, a net XOR
		// of 0x0C.
		if( len == 1)
			chars[0] ^= 0x44;
			
		return chars;
	}
	
}
