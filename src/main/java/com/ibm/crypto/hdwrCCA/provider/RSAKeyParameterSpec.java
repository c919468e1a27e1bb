package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies an RSA key pair to be created by a
 * {@link java.security.KeyPairGenerator KeyPairGeneator}.
 * It contains the hardware attributes of the key pair, its size and
 * an optional token.
 *
 * @see KeyPairGenerator
 * @see KeyPair
 */

public class RSAKeyParameterSpec implements AlgorithmParameterSpec
{
  private RSAKeyHWAttributes attributes = null;
  private int keySize;
  private byte[] token = null;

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
      unscrambleString(scrambleChars(""))
    };



  /**
   * Creates an RSA key pair parameter specification.
   *
   * @param keysize - the size in bits of both the public and private RSA keys.
   * Must be in the range {@code [512, 2048]}
   * @param keyType - the hardware key type; must be 0, 1 or 2.
   *
   * <UL>
   *   <LI> public RSAKeyParameterSpec(int keysize, byte keyType) throws
   *        IllegalArgumentException
   *        <br>Exceptions: java.lang.IllegalArgumentException if invalid
   *        parameters are present. Only keys of size 512 bits (inclusive) to
   *        2048 bits (inclusive) are supported
   * </UL>
   *
   * @see RSAKeyHWAttributes
   */
   public RSAKeyParameterSpec(int keysize, byte keyType)throws IllegalArgumentException
   {
     if (debug != null) {
       debug.entry(16384L, className, strings[0], new Integer(keysize),new Byte(keyType));
     }
     if ((keyType != 0)&&(keyType != 2)&&(keyType != 1))
     {
       if (debug != null) {
         debug.text(16384L, className, strings[0], strings[4]);
       }
       throw new IllegalArgumentException(strings[1]);
     }
     else if ((keysize >= 512)&&(keysize <= 2048))   {
       this.attributes = new RSAKeyHWAttributes(keyType, (byte) 4);
       this.keySize = keysize;
       this.token = null;
       if (debug != null)   {
         debug.exit(16384L, className, strings[0]);
       }
       return;
     }
     else
     {
       if (debug != null) {
         debug.text(16384L, className, strings[0], strings[5]);
       }
       throw new IllegalArgumentException(strings[5]);
     }
   }

   /** Creates an RSA key pair parameter specification.
    *
    * @param keysize - the size in bits of both the public and private RSA
    * keys.
    *                 Must be in the range {@code [512, 2048]}
    * @param keyType - the hardware key type; must be 0, 1 or 2.
    * @param keyUsage - the hardware key usage; must be 3 or 4.
    *
    * <UL>
    *   <LI> public RSAKeyParameterSpec(int keysize, byte keyType, byte keyUsage)
    *        throws IllegalArgumentException
    *        <br>Exceptions: java.lang.IllegalArgumentException if invalid
    *        parameters are present. Only keys of size 512 bits (inclusive) to
    *        2048 bits (inclusive) are supported
    * </UL>
    * @see RSAKeyHWAttributes
    */
   public RSAKeyParameterSpec(int keysize, byte keyType, byte keyUsage)throws IllegalArgumentException
   {
     if (debug != null)     {
       Object[] parms = { new Integer(keysize), new Byte(keyType),new Byte(keyUsage) };
       debug.entry(16384L, className, strings[0], parms);
     }
     if ((keyType != 0) && (keyType != 2) && (keyType != 1)){
     if (debug != null){
     debug.text(16384L, className, strings[0], strings[4]);
     }
         throw new IllegalArgumentException(strings[1]);
       } else if ((keyUsage != 3) && (keyUsage != 4))  {
         if (debug != null)
         {
           debug.text(16384L, className, strings[0], strings[2]);
         }
         throw new IllegalArgumentException(strings[6]);
       } else if ((keysize < 512) || (keysize > 2048))       {
         if (debug != null){
         debug.text(16384L, className, strings[0], strings[5]);
         }
         throw new IllegalArgumentException(strings[5]);
       } else       {
         this.attributes = new RSAKeyHWAttributes(keyType, keyUsage);
     this.keySize = keysize;
     this.token = null;
     if (debug != null)
     {
       debug.exit(16384L, className, strings[0]);
       }

       return;
     }
   }

   /**
    * Creates an RSA key pair parameter specification.
    *
    * @param keysize - the size in bits of both the public and private RSA
    * keys.
    * Must be in the range {@code [512, 2048]}
    * @param keyType - the hardware key type; must be 0, 1 or 2.
    * @param keyUsage - the hardware key usage; must be 3 or 4.
    * @param token A byte array containing the token of the key pair,
    * or {@code null}.
    *
    *
    * <UL>
    *               <LI> public RSAKeyParameterSpec(int keysize, byte keyType,
    *                byte keyUsage, byte[] token) throws IllegalArgumentException
    *               <br>Exceptions: java.lang.IllegalArgumentException If an
    *            invalid key type or key usage flag
    *            is present, if the token is longer than 64 bytes, or if the
    *            key size is outside 512 bits (inclusive) to 2048 bits (inclusive)
    *   </LI>
    * </UL>
    *
    * @see RSAKeyHWAttributes
    */
   public RSAKeyParameterSpec(int keysize, byte keyType, byte keyUsage, byte[] token)throws IllegalArgumentException
   {
     IllegalArgumentException ex = null;
     if (debug != null)     {
       Object[] parms = { new Integer(keysize), new Byte(keyType),new Byte(keyUsage), token };
       debug.entry(16384L, className, strings[0], parms);
     }
     if ((keyType != 0) &&(keyType != 2) && (keyType != 1))
       {
         if (debug != null){
         debug.text(16384L, className, strings[0], strings[4]);
         }
         ex = new IllegalArgumentException(strings[1]);
     } else if ((keyUsage != 3) && (keyUsage != 4))       {
         if (debug != null)
         {
           debug.text(16384L, className, strings[0], strings[2]);
         }
     ex = new IllegalArgumentException(strings[6]);

     } else if ((token != null) && (token.length > 64))      {
         if (debug != null)
         {
           debug.text(16384L, className, strings[0], strings[3]);
         }
         ex = new IllegalArgumentException(strings[7]);
     } else if ((keysize < 512) || (keysize > 2048))     {
       if (debug != null){
       debug.text(16384L, className, strings[0], strings[5]);
       }
         ex = new IllegalArgumentException(strings[5]);
     }
     if (ex != null)     {
       throw ex;
     }
     this.attributes = new RSAKeyHWAttributes(keyType, keyUsage);
     this.keySize = keysize;
     this.token = (token == null) ? null : token.clone();
     if (debug != null)
     {
       debug.exit(16384L, className, strings[0]);
     }
   }

   /**
    * Returns the key parameter specification's attributes structure.
    *
    * <UL>
    *          <LI> public RSAKeyHWAttributes getAttributes()
    * </UL>
    *
    * @see RSAKeyHWAttributes
    */
   public RSAKeyHWAttributes getAttributes()   {
     if (debug != null)
     {
       debug.entry(16384L, className, strings[8]);
       debug.exit(16384L, className, strings[8], this.attributes);
     }
     return this.attributes;
   }

   /**
    * Returns the key parameter specification's size.
    *
    * <UL>
    *               <LI> int getKeySize()
    * </UL>
    */
   public int getKeySize()   {
     if (debug != null) {
       debug.entry(16384L, className, strings[10]);
       debug.exit(16384L, className, strings[10], this.keySize);
     }
     return this.keySize;
   }

   /**
    * Returns a copy of the key parameter specification's token, or null.
    *
    * <UL>
    *          <LI> public byte[] getToken()
    * </UL>
    *
    */
   public byte[] getToken()   {
     byte[] ret = null;
     if (this.token != null) {
       ret = this.token.clone();
     }
     if (debug != null)     {
       debug.entry(16384L, className, strings[9]);
       debug.exit(16384L, className, strings[9], ret);
     }
     return ret;
   }
   /**
    First step of decoding a string hidden in the code.
    @param str - the hidden string
    @return its characters, the only one flipped if there is exactly one
    */
   private static char[] scrambleChars(String str) {
     char[] array = str.toCharArray();
     int offset = array.length;
     if (offset == 1)
       array[0] ^= 68;
     return array;
   }

   /** 
    Second step of decoding a string hidden in the code.
    @param intermediateString - the characters returned by scrambleChars()
    @return the decoded, interned string
    */
  private static String unscrambleString(char[] intermediateString) {
    int count = intermediateString.length;
    for (int i = 0; i < count; i++)
      intermediateString[i] ^= (i%5==0? 78:i%5==1? 97:i%5==2? 46:i%5==3? 5:68);
    return new String(intermediateString).intern();
  }
}
