package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
  // Instance variables
  //
  private BigInteger y;
  private byte[] token = null;
  private int id;

  // ID number for this instance
  //
  static int number = 0;

  // Constants
  //
  static final long serialVersionUID = 3427401475246011291L;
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
  };

  // Short strings only have their first character masked.
  //
  private static char[] xorChars(String text) {
      char[] ca = text.toCharArray();
      if (ca.length == 1) {
          ca[0] ^= 30;
      }
      return ca;
  }

  // Unmask every character with a key that cycles over five values.
  //
  private static String decodeString(char[] ca) {
      int i = 0;
      while (i < ca.length) {
          ca[i] ^= (i % 5 == 0) ? 20 : ((i % 5 == 1) ? 49 : ((i % 5 == 2) ? 61 : ((i % 5 == 3) ? 71 : 30)));
          i++;
      }
      return new String(ca).intern();
  }

  // DSAPublicKey(BigInteger, BigInteger, BigInteger, BigInteger)
  //
  /**
    * Construct a DSA public key given the pieces that compose the key.
    *
    * @param      y   Y part of the DSAPublicKey
    * @param      p   P part of the DSAPublicKey
    * @param      q   Q part of the DSAPublicKey
    * @param      g   G part of the DSAPublicKey
    * @exception  InvalidKeyException  if the key cannot be encoded or is not
    *             supported by the coprocessor.
    */
  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
  {
    // Trace this constructor
    //
    if (debug != null) {
       debug.entry(16384L, className, encodedStrings[1], new Object[] {y, p, q, g});
    }

    this.y = y;
    algid = new AlgIdDSA(p, q, g);

    // Build an instance of the KeyPairUtils class to set up for
    // calls to the coprocessor.
    KeyPairUtils kpu = new KeyPairUtils();

    try {
          // build X509 style byte array
      key = (new DerValue(DerValue.tag_Integer, y.toByteArray())).toByteArray();
      encode();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[1], e);
      }
      throw new InvalidKeyException(encodedStrings[12] + e.getMessage());
    }
    try
    {

      DSAParams dsaParams = getParams();
      DSAParameterSpec paramSpec = new DSAParameterSpec(dsaParams.getP(), dsaParams.getQ(),dsaParams.getG());
      kpu.initDSA(p.bitLength(),null,null,null,paramSpec);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[1], e);
      }
      throw new InvalidKeyException(encodedStrings[2]);
    }

    // Build a key token for our coprocessor to reference for this key
    //
    token = kpu.buildKeyToken(this);

    // Trace the end of this method.
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[1]);
    }
  }

  // DSAPublicKey(byte[])
  //
  /**
   * Construct a DSA Public Key from the X509 encoded representation
   * of that key.
   * 
   * @param      encoded The X509 representation of the key to construct.
   * @exception  InvalidKeyException  if the key is not supported by the
   *             coprocessor.
   */
  public DSAPublicKey (byte[] encoded) throws InvalidKeyException
  {
     // Trace this constructor
     if (debug != null) {
       debug.entry(16384L, className, encodedStrings[1], encoded);
     }

    // Build an instance of the KeyPairUtils class to set up for
    // calls to the coprocessor.
    //
    KeyPairUtils kpu = new KeyPairUtils();

    // Fill in the identification number
    //
    id = number++;       // Set my id number

    // Decode the key
    //
    decode(encoded);

    // Initialize the DSA key via the coprocessor
    //
    try {
          kpu.initDSA(getParams().getP().bitLength(),null,null,null,(DSAParameterSpec)getParams());
    }
    catch (InvalidParameterException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[1], e);
      }
      throw new InvalidKeyException(encodedStrings[2]);
    }

    // Build a key token for the coprocessor to reference for this key
    //
    token = kpu.buildKeyToken(this);

    // Trace the end of this method.
    //
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[1]);
    }
  }

  /**
   * Return the value of the key as a BigInteger.
   * 
   * @return The key as a BigInteger.
   */
  public BigInteger getY()
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[11]);
      debug.exit(16384L, className, encodedStrings[11], y);
    }
    return y;
  }

  // getToken()
  //
  /**
   * Return the key token.
   * 
   * @return The token.
   */
  public byte[] getToken()
  {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[3]);
      debug.exit(16384L, className, encodedStrings[3], token);
    }
    return token;
  }

  // getParams
  //
  public DSAParams getParams()
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[0]);
    }

    try
    {
      // First see if we can cast the algid into something we can
      // use directly.
      //
      if (algid instanceof DSAParams)
      {
        if (debug != null) {
          debug.exit(16384L, className, encodedStrings[0], algid);
        }
        return (DSAParams) algid;
      }

      // Second, we try to get the algorithm parameters from the
      // AlgIdDSA.
      //
      AlgorithmParameters algpar = algid.getAlgParameters();

      // If the AlgorithmParameters is null, we couldn't really do it.
      //
      if (null == algpar)
      {
        if (debug != null) {
          debug.exit(16384L, className, encodedStrings[0], null);
        }
        return null;
      }

      DSAParameterSpec spec = algpar.getParameterSpec(DSAParameterSpec.class);
      if (debug != null) {
        debug.exit(16384L, className, encodedStrings[0], spec);
      }
      return spec;
    }
    catch (InvalidParameterSpecException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[0], e);
        debug.exit(16384L, className, encodedStrings[0], null);
      }
      return null;
    }
  }

  // parseKeyBits()
  //
  /**
   * Parse the encoded bits for this key.
   * 
   * @exception  InvalidKeyException  if an error occurs parsing the bits.
   */
  protected void parseKeyBits() throws InvalidKeyException
  {
     // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[9]);
    }

    try
    {
      // Construct a stream for the encoded key
      //
      DerInputStream in = new DerInputStream(key);

      // y is the only value here.
      //
      y = in.getInteger();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[9], e);
      }
      throw new InvalidKeyException(encodedStrings[10] + e.getMessage());
    }

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[9]);
    }
  }

  /**
   * Format this key for printing.  Overridden from Object.
   * 
   * @return A string that describes this key.
   * @see        java.lang.Object#toString()
   */
  public String toString()
  {
    // Trace this method
    //
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[7]);
      debug.exit(16384L, className, encodedStrings[7]);
    }

    // Check for a provider
    //
    if ((Security.getProvider(encodedStrings[4]) == null) &&
        (Security.getProvider(encodedStrings[8]) == null))
      return(encodedStrings[5]+ y.toString() + "\n");
    else
      return(encodedStrings[6]+ y.toString() + "\n");
  }
}
