/*
 * Makes and checks RSA signatures over a hash that is computed in Java through a MessageDigest,
 * then passed with a key token and the algorithm name to the Crypto class. The digest object is
 * chosen once, in the constructor. engineInitSign or engineInitVerify stores a token and resets
 * the digest, and the update methods feed the digest. engineSign or engineVerify then takes the
 * hash, which also resets the digest so the object can be reused. Signing reads token and
 * verifying reads publicToken, so each is set only by its own init method.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class MD5withRSA extends SignatureSpi {

  /**
   * Token taken from an RSAPrivateHWKey in engineInitSign; publicToken is the verify-side token
   * set in engineInitVerify.
   */
  private byte[] token;
  private byte[] publicToken;
  private MessageDigest digest;

  /**
   * Instance initialisation runs after the static strings array is built, so this lookup is valid;
   * the value goes to every sign and verify call.
   */
  private String algorithm = strings[12];
 
  private static Debug debug;

  private static String debugSource;
  private static String strings[] =
  {
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),	
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),
   unscrambleString(scrambleChars("")),	
   unscrambleString(scrambleChars("")),	
  };

  static {
    debug = Debug.getInstance(unscrambleString(scrambleChars("")));
    debugSource = unscrambleString(scrambleChars(""));
  }

/**
 * Constructor for MD5withRSA.
 */
	public MD5withRSA() throws RuntimeException
	{
    if (debug != null)
      debug.entry(16384L,debugSource,strings[9]);

    // Pick the message digest from the first provider that is installed.
	  try {
      // Providers are tried as strings[13], then strings[10]; the last one, strings[11], is
      // requested without a presence check, so if it is absent getInstance throws
      // NoSuchProviderException.
      if (Security.getProvider(strings[13]) == null) {
	    if (Security.getProvider(strings[10]) == null) {
		    digest = MessageDigest.getInstance(strings[14],strings[11]);
                }
                else {
                    digest = MessageDigest.getInstance(strings[14],strings[10]);
                }
		  }
      else {
			  digest = MessageDigest.getInstance(strings[14],strings[13]);
      }
		} 
 	  catch (NoSuchAlgorithmException e) {
 	    // Both checked exceptions are rethrown as RuntimeException with only the original message,
 	    // so the original exception is not kept as the cause.
 	    if (debug != null)
        debug.exception(16384L,debugSource,strings[9],e);
 	    throw new RuntimeException(e.getMessage());
 	  }
 	  catch (NoSuchProviderException e) {
 	    if (debug != null)
        debug.exception(16384L,debugSource,strings[9],e);
 	    throw new RuntimeException(e.getMessage());
 	  }

    if (debug != null)
      debug.exit(16384L,debugSource,strings[9]);
	}

  /**
   * Setting algorithm parameters is not supported;
   * an <code>UnsupportedOperationException</code> is thrown.
   */
  protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
	{
    if (debug != null) {
      Object inputArgs[] = { param, value };
      debug.entry(16384L, debugSource, strings[15], inputArgs);
			debug.text(16384L, debugSource, strings[15], strings[16]);
    }
		throw new UnsupportedOperationException(strings[16]);
	}


  /**
   * Getting algorithm parameters is not supported;
   * an <code>UnsupportedOperationException</code> is thrown.
   */
  protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
	{
    if (debug != null) {
      debug.entry(0x4000L, debugSource, strings[0], param);
			debug.text(16384L, debugSource, strings[0], strings[2]);
    }
    throw new UnsupportedOperationException(strings[1]);
	}


  /**
   * Initializes this signature object with the specified
   * private key with which to sign data.
   */
  protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException
	{    
    if (debug != null)
      debug.entry(16384L, debugSource, strings[7], key);

    // Only the hardware private key type is accepted, because signing needs its token; any other
    // PrivateKey gives InvalidKeyException.
    if (!(key instanceof RSAPrivateHWKey)) {
      if (debug != null)
			  debug.text(16384L, debugSource, strings[7], strings[5] + key + strings[8]);
      throw new InvalidKeyException(strings[6] + key);
    }

    token = ((RSAPrivateHWKey) key).getToken();
 		// Resetting drops data fed before this init, so the signature covers only later updates.
 		digest.reset();

    if (debug != null)
      debug.exit(16384L, debugSource, strings[7]);
	}


  /**
   * Initializes this signature object with the specified public key
   * for verifying data signatures.
   */
  protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException
	{
    if (debug != null)
      debug.entry(16384L, debugSource, strings[18], key);

    // The provider's own RSAPublicKey class is tested first and its token used directly; a key
    // that is only a java.security.interfaces.RSAPublicKey is rebuilt from its encoded form to get
    // a token.
    if (key instanceof RSAPublicKey) {
      publicToken = ((RSAPublicKey) key).getToken();
 			digest.reset();
    } 
    else if (key instanceof java.security.interfaces.RSAPublicKey) {
      publicToken = new RSAPublicKey(key.getEncoded()).getToken();
 			digest.reset();
    } 
    else {
      if (debug != null)
		  	debug.text(16384L, debugSource, strings[18], strings[5] + key + strings[17]);
  		if (debug != null)
				debug.exit(16384L, debugSource, strings[18]);				  	
      throw new InvalidKeyException(strings[19] + key);
    }
    if (debug != null)
			debug.exit(16384L, debugSource, strings[18]);
	}


  /**
   * Updates the data to be signed or verified, using the byte 
   * specified.
   */
  protected void engineUpdate(byte b)
  {
    if (debug != null)
      debug.entry(16384L, debugSource, strings[3], new Byte(b));
 		// Data goes straight into the digest; this class buffers nothing itself.
 		digest.update(b);
    if (debug != null)
			debug.exit(16384L, debugSource, strings[3]);
  }


  /**
   * Updates the data to be signed or verified, using a subarray of bytes
   */
  protected void engineUpdate(byte[] b, int off, int len)
  {
    if (debug != null) {
      Object args[] = { b, new Integer(off), new Integer(len) };
      debug.entry(16384L,debugSource,strings[3],args);
    }
 		digest.update(b, off, len);
    if (debug != null)
			debug.exit(16384L, debugSource, strings[3]);

	}


  
  /**
   * Returns the signature bytes of all the data
   * updated. The format of the signature depends on the
   * underlying signature scheme.
   */
  protected byte[] engineSign() throws SignatureException
	{
    if (debug != null)
      debug.entry(0x4000L, debugSource, strings[20]);

 		// digest() finishes the hash and also resets the digest for the next message.
 		byte[] hash = digest.digest();

    // The whole hash is passed as offset 0 and length hash.length, together with the token stored
    // by engineInitSign.
    byte[] signature = new Crypto().sign(token, hash, 0, hash.length, true, algorithm );

    if (debug != null)
			debug.exit(16384L, debugSource, strings[20], signature);

    return signature;
	}


  /**
   * Verifies the passed-in signature.
   */
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
    if (debug != null)
      debug.entry(16384L, debugSource, strings[4], sigBytes);

 		byte[] hash = digest.digest();

		Crypto engine = new Crypto();

    // The whole hash and the whole sigBytes array go to Crypto.verify with publicToken, and its
    // boolean result is returned unchanged.
    boolean retVal = engine.verify(publicToken, hash, 0, hash.length, sigBytes, 0, sigBytes.length, false, true, algorithm );

    if (debug != null)
      debug.exit(16384L, debugSource, strings[4], new Boolean(retVal));

	  return retVal;
	}

	
// Decoding of the obfuscated string constants, first step.
private static char[] scrambleChars(String string) {
	// Returns the characters unchanged unless there is exactly one, which is XORed with 91.
	char[] data = string.toCharArray();
	int length;
	do {
		length = data.length;
		if (length != 1)
			return data;
	} while (length == 0);
	data[0] ^= 91;
	return data;
}

// Decoding of the obfuscated string constants, second step.
private static String unscrambleString(char[] data) {
	// XORs each character with one of five values picked by its position modulo 5; position 3 uses
	// 40 and position 6 uses 111.
	int currentChar = 0;
	while (currentChar < data.length) {
		char ch = data[currentChar];
		int j;
	   switch (currentChar % 5) {
	   case 0: j = 109;
		   break;
	   case 1: j = 111;
		   break;
	   case 2:	j = 14;
	   	 break;
	   case 3: j = 40;
	   	 break;
	   default: j = 91;
	   }
	   data[currentChar] = (char)(ch ^ j);
	   currentChar++;
	}
	return (new String(data)).intern();
}
}
