package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;

public final class RSAPrivateHWKey extends PrivateKeyInfo
  implements RSAPrivateCrtKey, Serializable
{
  static final long serialVersionUID = 4391380867216055006L;

  private byte[] keyLabel;
  private byte[] externalKeyToken = null;


  private RSAKeyHWAttributes keyAttribs = null;

  private static Debug debug=Debug.getInstance(unscrambleString(scrambleChars("")));
  private  static String className=unscrambleString(scrambleChars(""));

  /* Hidden strings used for trace output and in exceptions */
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
      unscrambleString(scrambleChars(""))
    };

  /* First step of decoding a hidden string: flips the only character of a one-character string */
  private static char[] scrambleChars(String str) {
    char[] array = str.toCharArray();
    int offset = array.length;
    if (offset == 1)
      array[0] ^= 26;
      return array;
      }
  /* Second step of decoding a hidden string: XORs every character with a five-value key */
  private static String unscrambleString(char[] intermediateString) {
    int count = intermediateString.length;
    for ( int i = 0; i < count; i++ )
    intermediateString[i] ^= (i%5==0? 122:i%5==1? 56:i%5==2? 12:i%5==3? 19:26);
      return new String(intermediateString).intern();
  }

  // ////////////////////////////////////////////////////////////////
  //
  // DYNAMIC KEY CREATION CONSTRUCTORS
  //
  // ////////////////////////////////////////////////////////////////
  /**
   * Creates a private key from its key label and attributes.
   *
   * @param keyLabel - a byte array holding the key label of the private key.
   * @param attrib the attributes of this key pair (key type and key usage).
   *
   * <UL>
   *         <LI> RSAPrivateHWKey(byte[] token, RSAKeyHWAttributes Attrib) - throws InvalidKeyException
   *         <br>Exceptions: throws InvalidKeyException if the key cannot be
   *         encoded
   * </LI>
   * </UL>
   */

  public RSAPrivateHWKey(byte[] keyLabel, RSAKeyHWAttributes attrib)
    throws InvalidKeyException
  {
    this.keyLabel = keyLabel.clone();
    this.keyAttribs = new RSAKeyHWAttributes(attrib.getKeyType(), attrib.getKeyUsage());
    this.algid = new AlgIdRSA();
    try
    {
      DerValue[] values = new DerValue[1];
      values[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);
      DerOutputStream derout = new DerOutputStream();
      derout.putSequence(values);
      this.key = derout.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[0], e);
      }
      throw new InvalidKeyException(strings[1] + e.getMessage());
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[0]);
    }
  }

  RSAPrivateHWKey(byte[] keyLabel, byte[] externalKeyToken, RSAKeyHWAttributes attrib)
    throws InvalidKeyException
  {
    this.keyLabel = keyLabel.clone();
    if (externalKeyToken != null) {
      this.externalKeyToken = externalKeyToken.clone();
    }
    this.keyAttribs = new RSAKeyHWAttributes(attrib.getKeyType(), attrib.getKeyUsage());
    this.algid = new AlgIdRSA();
    try     {
      DerValue[] values = new DerValue[1];
      values[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);
      DerOutputStream derout = new DerOutputStream();
      derout.putSequence(values);
      this.key = derout.toByteArray();
      encode();
    }
    catch (IOException e)     {
      if (debug != null) {
        debug.exception(16384L, className, strings[0], e);
      }
      throw new InvalidKeyException(strings[1] + e.getMessage());
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[0]);
    }
  }
   // ////////////////////////////////////////////////////////////////
   //
   // IMPORT CONSTRUCTORS
   //
   // ////////////////////////////////////////////////////////////////
   /**
    * Constructor for the private hardware key.
    *
    * @param encoded the DER-encoded key to parse
    *
    * <UL>
    *     <LI> public RSAPrivateHWKey(byte[] token) throws
    *          InvalidKeyException
    *          <br>Exceptions: InvalidKeyException if the key cannot be
    *          parsed
    * </LI>
    * </UL>
    */
   protected RSAPrivateHWKey(byte[] encoded) throws InvalidKeyException   {
     if (debug != null) {
       debug.entry(16384L, className, strings[0], encoded);
     }
     try {
       decode(encoded);
     }
     catch (IOException e)     {
       if (debug != null) {
         debug.exception(16384L, className, strings[0], e);
       }
       throw new InvalidKeyException(e.getMessage());
     }
     this.keyAttribs = new RSAKeyHWAttributes((byte) 2, (byte) 4);

     if (debug != null) {
       debug.exit(16384L, className, strings[0]);
     }
   }

   /**
    * Returns the key label of the private key.
    *
    * <UL>
    *     <LI> public byte[] getToken()
    *          Return a byte[] representing the key label
    * </LI>
    * </UL>
    */
   public byte[] getToken()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[31]);
       debug.exit(16384L, className, strings[31], this.keyLabel);
     }
     return this.keyLabel;
   }

   /**
    * Returns the external key token, or null if none was given.
    *
    * <UL>
    *    <LI> public byte[] getExternalKeyToken()
    *         Return a byte[] representing the external key token
    * </LI>
    * </UL>
    */
   public byte[] getExternalKeyToken()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[24]);
       debug.exit(16384L, className, strings[24], this.externalKeyToken);
     }
     return this.externalKeyToken;
   }

   /** Returns the hardware key type. */
   public byte getType()   {
     return this.keyAttribs.getKeyType();
   }

   /** Returns the hardware key usage. */
   public byte getUsage()   {
     return this.keyAttribs.getKeyUsage();
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getModulus()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getModulus()throws UnsupportedOperationException   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[33]);
       debug.text(16384L, className, strings[33], strings[32]);
     }
     throw new UnsupportedOperationException(strings[10]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPrivateExponent()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPrivateExponent()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[9]);
       debug.text(16384L, className, strings[9], strings[11]);
     }
     throw new UnsupportedOperationException(strings[10]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPublicExponent()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPublicExponent()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[28]);
       debug.text(16384L, className, strings[28], strings[30]);
     }
     throw new UnsupportedOperationException(strings[29]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPrimeP()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPrimeP()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[19]);
       debug.text(16384L, className, strings[19], strings[18]);
     }
     throw new UnsupportedOperationException(strings[20]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPrimeQ()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPrimeQ()
   {
     if (debug != null) {
       debug.entry(16384L, className, strings[16]);
       debug.text(16384L, className, strings[16], strings[15]);
     }
     throw new UnsupportedOperationException(strings[17]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPrimeExponentP()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPrimeExponentP()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[21]);
       debug.text(16384L, className, strings[21], strings[23]);
     }
     throw new UnsupportedOperationException(strings[22]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getPrimeExponentQ()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getPrimeExponentQ()
   {
     if (debug != null) {
       debug.entry(16384L, className, strings[26]);
       debug.text(16384L, className, strings[26], strings[25]);
     }
     throw new UnsupportedOperationException(strings[27]);
   }

   /**
    * Unsupported operation.
    *
    * <UL>
    *    <LI> public BigInteger getCrtCoefficient()
    *         throws UnsupportedOperationException
    *         <br>Exceptions: UnsupportedOperationException: always thrown
    * </LI>
    * </UL>
    */
   public BigInteger getCrtCoefficient()   {
     if (debug != null)     {
       debug.entry(16384L, className, strings[12]);
       debug.text(16384L, className, strings[12], strings[14]);
     }
     throw new UnsupportedOperationException(strings[13]);
   }

   /** Return the key as a readable string */
   @Override
   public String toString()   {
     if (debug != null) {
       debug.entry(16384L, className, strings[8]);
     }

     String s = null;

     if ((Security.getProvider(strings[6]) == null) &&
	 (Security.getProvider(strings[4]) == null)) {
       s = new String(strings[7]);
     } else
       s = new String(strings[6]);
     if (debug != null)     {
       debug.exit(16384L, className, strings[8]);
     }
     HexDumpEncoder enc = new HexDumpEncoder();

     return s + strings[5] + enc.encodeBuffer(this.keyLabel) + "\n";
   }

   /**
    * Parses the key bits, a DER value holding the key label as an octet
    * string.
    *
    * <UL>
    *   <LI> protected void parseKeyBits() throws IOException
    *        <br>Exceptions: IOException if an error occurs while
    *        parsing the key material
    * </LI>
    * </UL>
    */
   protected void parseKeyBits() throws IOException   {
     if (debug != null) {
       debug.entry(16384L, className, strings[2]);
     }
     try
     {
       DerValue val = new DerValue(this.key);
       this.keyLabel = val.getData().getOctetString();
       if (val.getData().available() != 0) {
         throw new IOException(strings[3]);
       }
     }
     catch (Exception e) {
       if (debug != null) {
         debug.exception(16384L, className, strings[2], e);
       }
       throw new IOException(e.getMessage());
     }
     if (debug != null) {
       debug.exit(16384L, className, strings[2]);
     }
   }
}
