package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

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
    decodeString(encodeChars(""))
  };

  /**
   * Generates a <code>SecretKey</code> object from the provided key
   * specification (key material).
   * 
   * @param keySpec
   *            the specification for this object
   * @return the generated secret key
   * @exception InvalidKeySpecException
   *                if the key specification is inappropriate for this key
   *                factory to produce a secret key.
   */
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    if (debug != null)
      debug.entry(16384L, className, strings[7], keySpec);

    if (keySpec == null || !(keySpec instanceof PKCS5DerivedKeySpec)) {
      if (debug != null)
        debug.text(16384L, className, strings[7], strings[3]);
      throw new InvalidKeySpecException(strings[3]);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[7], new PKCS5DerivedKey((PKCS5DerivedKeySpec) keySpec));
    return new PKCS5DerivedKey((PKCS5DerivedKeySpec) keySpec);

  }

  /**
   * Returns a specification (key material) of the given key object. key
   * (SecretKey) the key keySpec (Class) the specification class in which the
   * key material is to be returned.
   * 
   * @param key
   *            the key
   * @param keySpec
   *            the specification class in which the key material is to be
   *            returned
   * @return the underlying key specification (key material) in an instance of
   *         the requested specification class
   * @exception InvalidKeySpecException
   *                if the requested key specification is inappropriate for the
   *                given key, or the given key cannot be dealt with (for
   *                example, the requested key specification is not a
   *                <code>KeySpec</code> specification, or it is not
   *                supported by this key factory.
   */
  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    if (debug != null)
      debug.entry(16384L, className, strings[0], key, keySpec);

    try {
      if (key == null || !(key instanceof SecretKey) || !key.getFormat().equalsIgnoreCase(strings[4])) {
        if (debug != null)
          debug.text(16384L, className, strings[0], strings[2]);
        throw new InvalidKeySpecException(strings[2]);
      }

      Class pkcs5DerivedKeySpecClass = Class.forName(strings[1]);

      if (keySpec == null || !pkcs5DerivedKeySpecClass.isAssignableFrom(keySpec)) {

        if (debug != null)
          debug.text(16384L, className, strings[0], strings[3]);
        throw new InvalidKeySpecException(strings[3]);
      }

      byte[] encoding = key.getEncoded();
      DerInputStream der = null;
      try {
        der = new DerInputStream(encoding);
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      // skip the derived key
      try {
        der.getOctetString();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      // the password is stored as clear text
      byte[] bpwd;
      try {
        bpwd = der.getOctetString();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }
      char[] cpwd = new char[bpwd.length];
      for(int i =0; i < cpwd.length;i++)
      	cpwd[i] = (char) (bpwd[i] & 0x7F);

      byte[] salt;
      try {
        salt = der.getOctetString();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      int iterationCount;
      try {
        iterationCount = der.getInteger().intValue();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      int keyLength;
      try {
        keyLength = der.getInteger().intValue();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      String encryptionFunction;
      try {
        encryptionFunction = der.getDerValue().getPrintableString();
      } catch (IOException e) {
        if (debug != null)
          debug.exception(16384L, className, strings[0], e);
        throw new InvalidKeySpecException(strings[5]);
      }

      PKCS5DerivedKeySpec dKeySpec = new PKCS5DerivedKeySpec(
          cpwd,
          salt,
          iterationCount,
          keyLength,
          encryptionFunction);

      Arrays.fill(cpwd, ' ');
      Arrays.fill(bpwd, (byte) 0);

      return dKeySpec;
    } catch( ClassNotFoundException cnf ) {
         if (debug != null)
		debug.exception(16384L, className, strings[0], cnf);
         throw new InvalidKeySpecException(strings[6] + cnf.getMessage());
    }
     

  }

  /**
   * Translates a key from an unknown type into a secret key of this factory.
   * 
   * @param key
   *            the key to be translated
   * @return the translated key
   * @exception InvalidKeyException
   *                if the given key cannot be processed by this key factory.
   */
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    if (debug != null)
      debug.entry(16384L, className, strings[10], key);

    try {
      if (key == null) {
        if (debug != null)
          debug.text(16384L, className, strings[11], strings[2]);
        throw new InvalidKeyException(strings[2]);
      } else if (key instanceof PKCS5DerivedKey) {
        if (debug != null)
          debug.exit(16384L, className, strings[8], key);
        // already a key of this factory
        return key;
      } else {
        // ok return the translated key
        PKCS5DerivedKeySpec dKeySpec = (PKCS5DerivedKeySpec) engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
        if (debug != null)
          debug.exit(16384L, className, strings[11], engineGenerateSecret(dKeySpec));
        return engineGenerateSecret(dKeySpec);
      }
    } catch( InvalidKeySpecException e ) {
      if (debug != null)
    	  debug.exception(16384L, className, strings[11], e);
    	  throw new InvalidKeyException(strings[9] + e.getMessage());
    }
        
  }

  // single-character strings get their character flipped first
  private static char[] encodeChars(final String st){
  	char[] chars = st.toCharArray();
  	int len = chars.length;
  	if(len == 1)
  		chars[0] ^= 0x2C;
  		
  	return chars;
  }
  
  // XORs every character with a repeating five-value key
  private static String decodeString(final char[] chars){
  	int len = chars.length;
  	for(int i = 0;i < len; i++) switch(i%5){
  				case 1: chars[i] ^= 0x2D; continue;
  				case 2: chars[i] ^= 0x20; continue;
  				case 4: chars[i] ^= 0x2C; continue;
  				case 3: chars[i] ^= 0x48; continue;
  				default: chars[i] ^= 0x0B; continue;
  		}
  			
  	return new String(chars).intern();
  }
}
