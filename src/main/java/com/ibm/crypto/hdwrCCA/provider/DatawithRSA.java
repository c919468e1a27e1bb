package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 The DatawithRSA class implements the Rivest Shamir Adleman signature
 algorithm using the coprocessor for its public and private keyed
 operations.<p>

 The signing and verification are done through the Crypto class.
 */
public final class DatawithRSA extends SignatureSpi
{

  // Static values
  //
  private static Debug debug = Debug.getInstance(decodeString(xorChars("")));
  private static String className = decodeString(xorChars(""));
  private static final int BUFFER_SIZE = 256;  // Reasonable
  private int bufferedLength = 0;
  private byte[] buffer = new byte[BUFFER_SIZE];
 
  // Instance values
  //
  private byte[] privateToken;
  private byte[] spareToken;
  private byte[] publicToken;
  private MessageDigest digest;
  private String algorithm = encodedStrings[13];

  private static String[] encodedStrings = {
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	};

  // Short strings only have their first character masked.
  //
  private static char[] xorChars(String text) {
      char[] ca = text.toCharArray();
      if (ca.length == 1) {
          ca[0] ^= 76;
      }
      return ca;
  }

  // Unmask every character with a key that cycles over five values.
  //
  private static String decodeString(char[] ca) {
      int i = 0;
      while (i < ca.length) {
          ca[i] ^= (i % 5 == 0) ? 93 : ((i % 5 == 1) ? 75 : ((i % 5 == 2) ? 77 : ((i % 5 == 3) ? 26 : 76)));
          i++;
      }
      return new String(ca).intern();
  }

  // DatawithRSA()
  //
  /**
   * Construct a RSA signature object.
   */
  public DatawithRSA() throws NoSuchAlgorithmException, NoSuchProviderException
  {
    // Trace this constructor
    // 
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[14]);
    }

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[14]);
    }
  }

  // engineSetParameter(String, Object)
  //
  /**
   * This signature engine does not support any parameters. Always 
   * throws UnsupportedOperationException.
   * @deprecated Use <b>AlgorithmParameters</b> instead.
   * @throws UnsupportedOperationException
   */
  protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[11], param, value);
      debug.text(16384L, className, encodedStrings[11], encodedStrings[12]);
    }
    throw new UnsupportedOperationException();
  }

  // engineGetParameter(String)
  //
  /**
   * This signature engine does not support any parameters. Always 
   * throws UnsupportedOperationException.
   * @deprecated Use <b>AlgorithmParameters</b> instead.
   * @throws UnsupportedOperationException
   */
  protected Object engineGetParameter(String param) throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[16], param);
      debug.text(16384L, className, encodedStrings[16], encodedStrings[15]);
    }
    throw new UnsupportedOperationException();
  }

  // engineInitSign(PrivateKey)
  //
  /**
   * Initialize for signing. The RSA keys on the coprocessor will actually do
   * the signing, so this key is not needed. However, the KeyToken for the key
   * is.
   * 
   * @param      privateKey Private key for signing algorithm.
   * @exception  InvalidKeyException  if the key is not RSA
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[2], privateKey);
    }

    // Handle bad key types
    //
    if (! (privateKey instanceof RSAPrivateHWKey))
    {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[2], encodedStrings[0] + privateKey + encodedStrings[3]);
      }
      throw new InvalidKeyException(encodedStrings[1] + privateKey);
    }

    // Save off important "stuff".
    //
    privateToken = ((RSAPrivateHWKey) privateKey).getToken();

    // Reset the buffered length first in case this class is reused.
    //
    bufferedLength = 0;

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[2]);
    }
  }

  // engineInitVerify(PublicKey)
  //
  /**
   * Initialize for verification. The RSA keys on the coprocessor will
   * actually do the verification, so this key is not needed. However, 
   * the KeyToken for the key is.
   * 
   * @param      publicKey Public key for verifying algorithm.
   * @exception  InvalidKeyException  if the key is not RSA
   */
  protected void engineInitVerify(PublicKey publicKey) throws
    InvalidKeyException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[18], publicKey);
    }

    // Handle bad key types and extract the token
    //
    if (publicKey instanceof RSAPublicKey)
    {
      // We're good.  Just save state.
      publicToken = ((RSAPublicKey) publicKey).getToken();

      // Reset the buffered length first in case this class is reused.
      //
      bufferedLength = 0;
    }
    // Convert a standard RSA key into an hardware RSA key if possible.
    //
    else if (publicKey instanceof java.security.interfaces.RSAPublicKey)
    {
      RSAPublicKey hardwareKey = new RSAPublicKey(publicKey.getEncoded());

      // We're good.  Just save state.
      publicToken = hardwareKey.getToken();

      // Reset the buffered length first in case this class is reused.
      //
      bufferedLength = 0;
    }
    else
    {
      // Log information about this bad key
      //
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[18], encodedStrings[0] + publicKey + encodedStrings[17]);
      }

      // Trace the exit from this method, converting it from an entry/exit
      // pair.
      //
      if (debug != null) {
        debug.exit(16384L, className, encodedStrings[18]);
      }

      // Throw the proper exception
      //
      throw new InvalidKeyException(encodedStrings[19] + publicKey);
    }

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[18]);
    }
  }

  // engineUpdate(byte)
  //
  /**
   * Update the digital signature using the specified byte.
   * 
   * @param      b Byte with which to update the signature.
   */
  protected void engineUpdate(byte b) throws SignatureException
  {
    // Trace this method
    //
    if (debug != null) {
       debug.entry(16384L, className, encodedStrings[6], new Byte(b));
    }

    // Make sure the buffer is large enough
    //
    if (buffer.length == bufferedLength + 1)
    {
      byte[] temp = new byte[BUFFER_SIZE + bufferedLength];

      System.arraycopy(buffer, 0, temp, 0, bufferedLength);
      buffer = temp;
    }

    // Add the passed byte to the buffer
    //
    buffer[bufferedLength] = b;
    bufferedLength++;

    // Trace this method
    //
    if (debug != null) {
       debug.exit(16384L, className, encodedStrings[6]);
    }
  }

  // engineUpdate(byte[], int, int)
  //
  /**
   * Update the digital signature using the specified bytes.
   * 
   * @param      b The byte array containing bytes with which to update
   *             the signature.
   * @param      offset The offset in the array <code>b</code> to update from.
   * @param      length The number of bytes to grab from <code>b</code>.
   */
  protected void engineUpdate(byte[] b, int offset, int length) 
    throws SignatureException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[6], new Object[] {b, new Integer(offset), new Integer(length)});
    }

    // Save the data in our own buffer
    //

    // Make sure the buffer is large enough
    //
    if (buffer.length <= bufferedLength + length)
    {
      byte[] temp = new byte[BUFFER_SIZE + bufferedLength + length];

      System.arraycopy(buffer, 0, temp, 0, bufferedLength);
      buffer = temp;
    }

    // Add the passed bytes to the buffer
    //
    System.arraycopy(b, offset, buffer, bufferedLength, length);
    bufferedLength += length;

    // Trace this method
    //
    if (debug != null) {
       debug.exit(16384L, className, encodedStrings[6]);
    }

  }

  // engineSign()
  //
  /**
   * Generate a digital signature for the buffered data.
   * 
   * @return    A byte array with the signature.
   */
  protected byte[] engineSign() throws SignatureException
  {
    // Trace this method
    //
    if (debug != null) {
       debug.entry(16384L, className, encodedStrings[5]);
    }

    byte[] sigData = null;
	if (debug != null) {
		System.err.print(encodedStrings[4]);
		for(int i=0;i<bufferedLength;i++) {
			System.err.print(buffer[i] + " ");
		}
	}

    sigData = new Crypto().sign(privateToken, buffer, 0, bufferedLength, false, algorithm);
    bufferedLength = 0;

    // Return the signature
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[5], sigData);
    }

    return sigData;
  }

  // engineVerify(byte[])
  //
  /**
   * Verify the digital signature on the current data.
   * 
   * @param      sigBytes The signature bytes to use in the verification.
   * @return    true if verified, false if not.
   */
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[9], sigBytes);
    }


    boolean result = false;

    if (debug != null) {

      String tmpbuf = new String(encodedStrings[7]);
      for(int i=0;i< bufferedLength;i++){
	    tmpbuf += buffer[i] + " ";
	}
	  
	  debug.text(16384L, className, encodedStrings[9], tmpbuf);
    }

    result = new Crypto().verify(publicToken, buffer,0,bufferedLength, sigBytes,0,sigBytes.length, false,false,algorithm);
    bufferedLength = 0;

    if (debug != null) {
      debug.text(16384L, className, encodedStrings[9], encodedStrings[10] + publicToken.toString());
      debug.text(16384L, className, encodedStrings[9], encodedStrings[8] + publicToken.length);
      debug.exit(16384L, className, encodedStrings[9], result);
    }

    return result;

  }
}
