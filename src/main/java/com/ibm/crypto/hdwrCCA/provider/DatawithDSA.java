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
 * This class implements the Digital Signature Algorithm (DSA) signature
 * scheme using the coprocessor for its public and private keyed
 * operations.<p>
 * 
 * The signing and verification are done through the Crypto class.
 */
public class DatawithDSA extends SignatureSpi
{

  // Object states
  //
  private static final int STATE_NONE = 0,
    STATE_SIGN = 1,
    STATE_VERIFY = 2;
  private int state = STATE_NONE;
  private MessageDigest digest;
  private static final String[] stateNames = {
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
	      decodeString(xorChars("")),
  	};

  private byte[] privateToken;
  private byte[] publicToken;

  private static final int BUFFER_SIZE = 256;  // Reasonable
  private int bufferedLength = 0;
  private byte[] buffer = new byte[BUFFER_SIZE];

  // Static values
  //
  private static Debug debug = Debug.getInstance(decodeString(xorChars("")));
  private static String className = decodeString(xorChars(""));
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
  	};

  // Short strings only have their first character masked.
  //
  private static char[] xorChars(String text) {
      char[] ca = text.toCharArray();
      if (ca.length == 1) {
          ca[0] ^= 71;
      }
      return ca;
  }

  // Unmask every character with a key that cycles over five values.
  //
  private static String decodeString(char[] ca) {
      int i = 0;
      while (i < ca.length) {
          ca[i] ^= (i % 5 == 0) ? 16 : ((i % 5 == 1) ? 78 : ((i % 5 == 2) ? 21 : ((i % 5 == 3) ? 78 : 71)));
          i++;
      }
      return new String(ca).intern();
  }

  // DatawithDSA()
  //
  /**
   * Construct a DSA signature object.
   */
  public DatawithDSA() throws
    NoSuchAlgorithmException,
NoSuchProviderException
  {
    // Trace this constructor
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[2]);
    }

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[2]);
    }
  }

  // engineGetParameter(String)
  //
  /**
   * This signature engine does not support any parameters. Always 
   * throws UnsupportedOperationException.
   * @deprecated Use <b>AlgorithmParameters</b> instead.
   * @throws UnsupportedOperationException
   */
  protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[15], param);
      debug.text(16384L, className, encodedStrings[15], encodedStrings[16]);
    }
    throw new UnsupportedOperationException();
  }

  // engineInitSign(PrivateKey)
  //
  /**
   * Initialize for signing. The DSA keys on the coprocessor will actually do
   * the signing, so this key is not needed. However, the KeyToken for the key
   * is.
   * 
   * @param      privateKey Private key for signing algorithm.
   * @exception  InvalidKeyException  if the key is not HW
   */
  protected void engineInitSign(PrivateKey privateKey) throws
    InvalidKeyException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[4], privateKey);
    }

    // Handle bad key types
    //
    if (! (privateKey instanceof DSAPrivateHWKey))
    {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[4], encodedStrings[6] + privateKey + encodedStrings[5]);
      }
      throw new InvalidKeyException(encodedStrings[3] + privateKey);
    }

    // Save off important "stuff".
    //
    state = STATE_SIGN;
    privateToken = ((DSAPrivateHWKey) privateKey).getToken();

    // Reset the buffered length first in case this class is reused.
    //
    bufferedLength = 0;

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[4]);
    }
  }

  // engineInitVerify(PublicKey)
  //
  /**
   * Initialize for verification. The DSA keys on the coprocessor will
   * actually do the verification, so this key is not needed. However, 
   * the KeyToken for the key is.
   * 
   * @param      publicKey Public key for verifying algorithm.
   * @exception  InvalidKeyException  if the key is not DSA
   */
  protected void engineInitVerify(PublicKey publicKey) throws
    InvalidKeyException
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[13], publicKey);
    }

    // Handle bad key types and extract the token
    //
    if (publicKey instanceof DSAPublicKey)
    {
      // We're good.  Just save state.
      state = STATE_VERIFY;
      publicToken = ((DSAPublicKey) publicKey).getToken();

      // Reset the buffered length first in case this class is reused.
      //
      bufferedLength = 0;
    }
    // Convert a standard DSA key into an hardware DSA key if possible.
    //
    else if (publicKey instanceof java.security.interfaces.DSAPublicKey)
    {
      DSAPublicKey hardwareKey = new DSAPublicKey(publicKey.getEncoded());

      // We're good.  Just save state.
      state = STATE_VERIFY;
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
        debug.text(16384L, className, encodedStrings[13], encodedStrings[6] + publicKey + encodedStrings[12]);
      }

      // Trace the exit from this method, converting it from an entry/exit
      // pair.
      //
      if (debug != null) {
        debug.exit(16384L, className, encodedStrings[13]);
      }

      // Throw the proper exception
      //
      throw new InvalidKeyException(encodedStrings[14] + publicKey);
    }

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[13]);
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
  protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[10], param, value);
      debug.text(16384L, className, encodedStrings[10], encodedStrings[11]);
    }
    throw new UnsupportedOperationException();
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
       debug.entry(16384L, className, encodedStrings[7]);
    }

    byte[] sigData = null;

    sigData = new Crypto().sign(privateToken,buffer,0,bufferedLength, false, new String());
    bufferedLength = 0;

    // Return the signature
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[7], sigData);
    }
    return sigData;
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
       debug.entry(16384L, className, encodedStrings[1], new Byte(b));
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
       debug.exit(16384L, className, encodedStrings[1]);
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
      debug.entry(16384L, className, encodedStrings[1], new Object[] {b, new Integer(offset), new Integer(length)});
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
       debug.exit(16384L, className, encodedStrings[1]);
    }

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
      debug.entry(16384L, className, encodedStrings[0], sigBytes);
    }

    boolean result = false;

    result = new Crypto().verify(publicToken,buffer,0,bufferedLength,sigBytes, 0, sigBytes.length, true, false, new String());
    bufferedLength = 0;

    // Trace the end of this method.
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[0], new Boolean(result));
    }
    return result;
  }

  // toString()
  //
  /**
   * Format this object for printing.  Overridden from Object
   * 
   * @return A string describing the instance of the object.
   */
  public String toString()
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[9]);
    }

    // Build the return string
    //
    StringBuffer cs = new StringBuffer(128);

    cs.append(encodedStrings[8]);
    cs.append(stateNames[state]);
    cs.append(')');

    // If there's no state, we're done
    //
    if (state == STATE_NONE)
      return cs.toString();

    // Add the next part.
    //
    cs.append("\n");

    // Trace the exit from this method
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[9], cs.toString());
    }

    return cs.toString();
  }
}
