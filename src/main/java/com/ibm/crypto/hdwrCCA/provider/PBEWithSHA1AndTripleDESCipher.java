/*
 * Implements a password-based cipher. It turns a password key, an 8-byte salt and an iteration
 * count into a 24-byte key and an 8-byte IV for an inner DESedeCipher, then forwards all data
 * processing to that cipher. The constructor fixes the inner cipher's mode and padding, and
 * engineSetMode and engineSetPadding accept only those same names. One of the engineInit overloads
 * must run before update, doFinal, wrap or unwrap. It stores the salt and iteration count, which
 * engineGetParameters later reports so a decrypting party can rebuild the same key. Diagnostic,
 * algorithm and provider strings are kept encoded and decoded once, in the static initializers.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHA1AndTripleDESCipher extends CipherSpi
{
   /**
    * Inner cipher created in the constructor; every data operation and IV query is delegated to
    * it, and engineInit keys it with the derived key and IV.
    */
   protected DESedeCipher cipher;
   /**
    * Salt used for key derivation; it stays null until engineInit sets it, which is why
    * engineGetParameters returns null before initialization.
    */
   protected byte[] salt;
   /**
    * Number of hash rounds per salt half. It is 10 unless a PBEParameterSpec supplies another
    * value, and it is not reset by later inits that pass no spec.
    */
   protected int iterationCount = 10;
   /**
    * Every method guards its tracing calls with a null check on this field, so the class runs with
    * or without a tracer.
    */
   private static Debug debug = Debug.getInstance(decodeString(toScrambledChars("")));
   private static String debugSource = decodeString(toScrambledChars(""));

   /**
    * Decoded texts addressed by index throughout: exception and trace messages, plus names used as
    * provider (5, 3), parameter/key algorithm (6), digest algorithm (29), mode (18) and padding
    * (20). Indexes must stay aligned with their uses.
    */
   private static String[] messages =
   {
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
           decodeString(toScrambledChars("")),
   };

/**
 * Construction is refused with a SecurityException unless the provider verifies and this class
 * passes the trust check. The inner cipher then gets the same mode and padding names that the set
 * methods accept.
 */
public PBEWithSHA1AndTripleDESCipher() throws
        java.security.NoSuchAlgorithmException,
        javax.crypto.NoSuchPaddingException
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[21]);

      IBMJCECCA.verifyProvider();

     if(!IBMJCECCA.isTrustedClass(this.getClass()))
      {
         if(debug != null)
            debug.text(16384L, debugSource, messages[21],
                       messages[19]);
         throw new SecurityException(messages[19]);
      }

      cipher = new DESedeCipher();
      cipher.engineSetMode(messages[18]);
      cipher.engineSetPadding(messages[20]);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[21]);
}

protected void engineSetMode(String mode) throws
        java.security.NoSuchAlgorithmException
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[17], mode);

      // Null is tolerated and changes nothing; any other value must match the fixed mode name,
      // ignoring case, since this method never forwards a mode to the inner cipher.
      if((mode != null) && (!mode.equalsIgnoreCase(messages[18])))
      {
         if(debug != null)
            debug.text(16384L, debugSource, messages[17],
                       messages[16] + mode);
         throw new java.security.NoSuchAlgorithmException(
         messages[16] + mode);
      }

      if(debug != null)
         debug.exit(16384L, debugSource, messages[17]);
}

protected void engineSetPadding(String padding) throws
        javax.crypto.NoSuchPaddingException
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[25], padding);

      // Same rule as engineSetMode: null passes, and anything else must equal the padding name
      // already set on the inner cipher, ignoring case.
      if((padding != null) && (!padding.equalsIgnoreCase(messages[20])))
      {
         if(debug != null)
            debug.text(16384L, debugSource, messages[25],
                       messages[24] + padding);
         throw new javax.crypto.NoSuchPaddingException(
         messages[24] + padding);
      }

      if(debug != null)
         debug.exit(16384L, debugSource, messages[25]);
}

protected int engineGetBlockSize()
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[0]);

      // Block size, output size and IV come straight from the inner cipher, so they reflect
      // whichever key and IV engineInit gave it.
      int blockSize = cipher.engineGetBlockSize();

      if(debug != null)
         debug.exit(16384L, debugSource, messages[0], blockSize);

      return blockSize;
}

protected int engineGetOutputSize(int inputLen)
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[1],
                     new Integer(inputLen));

      int outputSize = cipher.engineGetOutputSize(inputLen);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[1], outputSize);

      return outputSize;
}

protected byte[] engineGetIV()
{
      if(debug != null)
         debug.entry(16384L, debugSource, messages[2]);

      byte[] iv = cipher.engineGetIV();

      if(debug != null)
         debug.exit(16384L, debugSource, messages[2], iv);

      return iv;
}

protected java.security.AlgorithmParameters engineGetParameters()
{
      java.security.AlgorithmParameters algpInst = null;
      if(debug != null)
         debug.entry(16384L, debugSource, messages[8]);
      // Without a salt there is nothing to report, so callers get null before any init.
      if(salt == null)
      {
         if(debug != null)
            debug.exit(16384L, debugSource, messages[8]);
         return null;
      }
      PBEParameterSpec spec =
      new PBEParameterSpec(salt, iterationCount);
      // The provider at messages[5] is preferred when installed, otherwise messages[3] is used;
      // engineInit chooses its digest provider by the same rule.
      String providerName = messages[5];
      if(java.security.Security.getProvider(messages[5]) == null)
         providerName = messages[3];
      try
      {
         // The parameters algorithm name, messages[6], is the same string that engineInit requires
         // key algorithm names to start with.
         algpInst =
         java.security.AlgorithmParameters.getInstance(messages[6],
         providerName);
      }
      catch(java.security.NoSuchAlgorithmException e)
      {
         if(debug != null)
            debug.exception(16384L, debugSource, messages[8], e);
         // Lookup failures become unchecked exceptions because engineGetParameters declares no
         // checked ones.
         throw new RuntimeException(messages[4]);
      }
      catch(java.security.NoSuchProviderException e)
      {
         if(debug != null)
            debug.exception(16384L, debugSource, messages[8], e);
         throw new RuntimeException(messages[4]);
      }
      try
      {
         algpInst.init(spec);
      }
      catch(java.security.spec.InvalidParameterSpecException e)
      {
         if(debug != null)
            debug.exception(16384L, debugSource, messages[8], e);
         throw new RuntimeException(messages[7]);
      }
      if(debug != null)
         debug.exit(16384L, debugSource, messages[8], algpInst);
      return algpInst;
}

protected void engineInit(int opmode, java.security.Key key,
                          java.security.SecureRandom random)
        throws InvalidKeyException
{
      if(debug != null)
      {
         Object[] params = new Object[3];
         params[0] = new Integer(opmode);
         params[1] = key;
         params[2] = random;
         debug.entry(16384L, debugSource, messages[13], params);
      }

      // Decryption needs the salt and count that produced the ciphertext, and this overload cannot
      // receive them, so decrypt and unwrap modes are rejected here.
      if((opmode == javax.crypto.Cipher.UNWRAP_MODE) ||
                (opmode == javax.crypto.Cipher.DECRYPT_MODE))
      {
         if(debug != null)
            debug.text(16384L, debugSource, messages[13],
                       messages[14]);
         throw new InvalidKeyException(messages[14]);
      }

      try
      {
         // Other modes pass a null spec, which makes the full overload draw a fresh random salt
         // and keep the current iteration count.
         engineInit(opmode, key,
                    (java.security.spec.AlgorithmParameterSpec) null, random);
      }
      catch(java.security.InvalidAlgorithmParameterException e)
      {
         if(debug != null)
            debug.exception(16384L, debugSource, messages[13], e);
         // The checked parameter exception is rewrapped because this overload declares only
         // InvalidKeyException.
         throw new RuntimeException(e.getMessage());
      }

      if(debug != null)
         debug.exit(16384L, debugSource, messages[13]);
}

protected void engineInit(int opmode, java.security.Key key,
                          java.security.spec.AlgorithmParameterSpec aps,
                          java.security.SecureRandom random) throws
        java.security.InvalidKeyException,
        java.security.InvalidAlgorithmParameterException
{
      if(debug != null)
      {
         Object[] params = new Object[4];
         params[0] = new Integer(opmode);
         params[1] = key;
         params[2] = aps;
         params[3] = random;
         debug.entry(16384L, debugSource, messages[13], params);
      }

      // Decrypt and unwrap require a spec; the derivation below runs for every call that gets past
      // this check, whatever the mode.
      if((opmode == javax.crypto.Cipher.DECRYPT_MODE) ||
                (opmode == javax.crypto.Cipher.UNWRAP_MODE))
         if(aps == null)
         {
            if(debug != null)
               debug.text(16384L, debugSource, messages[13],
                          messages[14]);
            throw new InvalidAlgorithmParameterException(messages[14]);
         }
         try
         {
            // The key must be non-null and its upper-cased algorithm name must begin with
            // messages[6]; its encoded bytes then serve as the password.
            if((key == null) ||
                      (!key.getAlgorithm().toUpperCase().startsWith(messages[6])))
            {
               if(debug != null)
                  debug.text(16384L, debugSource, messages[13],
                             messages[26]);
               throw new InvalidKeyException(messages[26]);
            }
            byte[] password = key.getEncoded();
            // With no spec, a new 8-byte salt is drawn from random, so random must be non-null in
            // that case; the iteration count keeps its current value.
            if(aps == null)
            {
               salt = new byte[8];
               random.nextBytes(salt);
            }
            else
               if(aps instanceof PBEParameterSpec)
               {
                  salt = ((PBEParameterSpec) aps).getSalt();
                  // Only 8-byte salts are accepted, because each 4-byte half seeds one of the two
                  // derivation chains below.
                  if(salt.length != 8)
                  {
                     if(debug != null)
                        debug.text(16384L, debugSource, messages[13],
                                   messages[27]);
                     throw new InvalidAlgorithmParameterException(messages[27]);
                  }
                  iterationCount = ((PBEParameterSpec) aps).getIterationCount();
               }
               else
               {
                  if(debug != null)
                     debug.text(16384L, debugSource, messages[13],
                                messages[28]);
                  throw new InvalidAlgorithmParameterException(messages[28]);
               }
            java.security.MessageDigest digester = null;
            // The digest algorithm is messages[29], taken from the provider at messages[5] if it
            // is installed, else from messages[3].
            if(java.security.Security.getProvider(messages[5]) == null)
               digester = java.security.MessageDigest.getInstance(messages[29],
                               messages[3]);
            else
               digester = java.security.MessageDigest.getInstance(messages[29],
                               messages[5]);
            int i;
            // Counts leading matches between the two halves; i reaches 4 only when salt[0..3]
            // equals salt[4..7] byte for byte.
            for(i=0;i < 4 && salt[i] == salt[i+4]; i++);
            // Identical halves would start both chains from the same value; in that case the loop
            // below moves bytes within the first half before derivation.
            if(i == 4)
            {
               for(i=0;i < 2; i++)
               {
                  byte temp = salt[i];
                  salt[i] = salt[3-i];
                  salt[2] = temp;
               }
            }
            byte[] keyBytes = null;;
            javax.crypto.spec.IvParameterSpec ivPs = null;
            // Chain 0 starts from salt[0..3] and chain 1 from salt[4..7]. Each round hashes the
            // previous digest followed by the password. With the default count of 10, each chain
            // runs 10 rounds, the first hashing 4 salt bytes plus the password.
            for(i=0;i < 2;i++)
            {
               byte[] digest = new byte[salt.length/2];
               System.arraycopy(salt, i*(salt.length)/2, digest, 0,
                                digest.length);
               for(int j=0;j < iterationCount; j++)
               {
                  digester.update(digest);
                  digester.update(password);
                  digest = digester.digest();

               }
               // Chain 0 supplies key bytes 0-15. Chain 1 supplies key bytes 16-23 from its first
               // 8 digest bytes and the IV from digest bytes 8-15. The final digest must therefore
               // be at least 16 bytes long.
               if(i == 0)
               {
                  keyBytes = new byte[24];
                  System.arraycopy(digest, 0, keyBytes, 0, 16);
               }
               else
               {
                  System.arraycopy(digest, 0, keyBytes, 16, 8);
                  ivPs = new javax.crypto.spec.IvParameterSpec(digest, 8, 8);
               }
            }
            // The password copy is wiped once both chains have consumed it.
            java.util.Arrays.fill(password, (byte) 0);
            DESedeKey dKey = new DESedeKey(keyBytes);
            // The inner cipher is keyed with the derived 24-byte key and IV in the requested mode,
            // and the caller's random is passed along.
            cipher.engineInit(opmode, dKey, ivPs, random);
         }
         catch(java.security.NoSuchAlgorithmException e)
         {
            if(debug != null)
               debug.exception(16384L, debugSource, messages[13], e);
            // A missing digest algorithm or provider surfaces as an unchecked exception, since
            // neither exception is declared.
            throw new RuntimeException(e.getMessage());
         }
         catch(java.security.NoSuchProviderException ex)
         {
            if(debug != null)
               debug.exception(16384L, debugSource, messages[13], ex);
            throw new RuntimeException(ex.getMessage());
         }

         if(debug != null)
            debug.exit(16384L, debugSource, messages[13]);

}

protected void engineInit(int opmode, java.security.Key key,
                          java.security.AlgorithmParameters params,
                          java.security.SecureRandom random) throws
        java.security.InvalidKeyException,
        java.security.InvalidAlgorithmParameterException
{
      if(debug != null)
      {
         Object[] args = new Object[4];
         args[0] = new Integer(opmode);
         args[1] = key;
         args[2] = params;
         args[3] = random;
         debug.entry(16384L, debugSource, messages[13], args);
      }

      // A null AlgorithmParameters becomes a null spec, so it follows the no-spec path of the full
      // overload.
      java.security.spec.AlgorithmParameterSpec aps = null;
      if(params != null)
      {
         try
         {
            aps = params.getParameterSpec(
            javax.crypto.spec.PBEParameterSpec.class);
         }
         catch(java.security.spec.InvalidParameterSpecException e)
         {
            if(debug != null)
               debug.text(16384L, debugSource, messages[13],
                          messages[22]);
            // Parameters that cannot yield a PBEParameterSpec are reported as invalid algorithm
            // parameters.
            throw new InvalidAlgorithmParameterException(messages[22]);
         }
      }
      engineInit(opmode, key, aps, random);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[13]);

}

/**
 * Delegates unchanged to the inner cipher, so the result depends entirely on the state engineInit
 * left it in.
 */
protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
{
      if(debug != null)
      {
         Object[] args = new Object[3];
         args[0] = input;
         args[1] = new Integer(inputOffset);
         args[2] = new Integer(inputLen);
         debug.entry(16384L, debugSource, messages[9], args);
      }

      byte[] output = cipher.engineUpdate(input, inputOffset, inputLen);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[9], output);

      return output;
}

protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                           byte[] output,
                           int outputOffset) throws
        javax.crypto.ShortBufferException
{
      if(debug != null)
      {
         Object[] args = new Object[5];
         args[0] = input;
         args[1] = new Integer(inputOffset);
         args[2] = new Integer(inputLen);
         args[3] = output;
         args[4] = new Integer(outputOffset);
         debug.entry(16384L, debugSource, messages[9], args);
      }

      int updatedLen = cipher.engineUpdate(input, inputOffset, inputLen, output,
                       outputOffset);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[9], updatedLen);

      return updatedLen;
}

/**
 * Final processing is also delegated as is; padding and block-size exceptions come from the inner
 * cipher.
 */
protected byte[] engineDoFinal(byte[] input, int inputOffset,
                               int inputLen) throws
        javax.crypto.IllegalBlockSizeException,
        javax.crypto.BadPaddingException
{
      if(debug != null)
      {
         Object[] args = new Object[3];
         args[0] = input;
         args[1] = new Integer(inputOffset);
         args[2] = new Integer(inputLen);
         debug.entry(16384L, debugSource, messages[23], args);
      }

      byte[] output = cipher.engineDoFinal(input, inputOffset, inputLen);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[23], output);

      return output;
}

protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                            byte[] output, int outputOffset) throws
        javax.crypto.ShortBufferException,
        javax.crypto.IllegalBlockSizeException,
        javax.crypto.BadPaddingException
{
      if(debug != null)
      {
         Object[] args = new Object[5];
         args[0] = input;
         args[1] = new Integer(inputOffset);
         args[2] = new Integer(inputLen);
         args[3] = output;
         args[4] = new Integer(outputOffset);
         debug.entry(16384L, debugSource, messages[23], args);
      }

      int outputLen = cipher.engineDoFinal(input, inputOffset, inputLen, output,
                      outputOffset);

      if(debug != null)
         debug.exit(16384L, debugSource, messages[23], outputLen);

      return outputLen;
}

/**
 * Returns 168 for any key without inspecting it.
 */
protected int engineGetKeySize(java.security.Key key) throws
        java.security.InvalidKeyException
{
      if(debug != null)
      {
         debug.entry(16384L, debugSource, messages[10], key);
         debug.exit(16384L, debugSource, messages[10], 168);
      }
      return 168;
}

/**
 * Wraps by running the key's encoded form through engineDoFinal in whatever mode engineInit set.
 * Keys without an encoding are rejected. A BadPaddingException is only logged, in which case null
 * is returned.
 */
protected byte[] engineWrap(java.security.Key key) throws
        javax.crypto.IllegalBlockSizeException,
        java.security.InvalidKeyException
{
      byte[] output = null;

      if(debug != null)
         debug.entry(16384L, debugSource, messages[12], key);

      try
      {
         byte[] keyBytes = key.getEncoded();
         if((keyBytes == null) || (keyBytes.length == 0))
         {
            if(debug != null)
               debug.text(16384L, debugSource, messages[12],
                          messages[11]);
            throw new InvalidKeyException(messages[11]);
         }
         output = engineDoFinal(keyBytes, 0, keyBytes.length);
      }
      catch(BadPaddingException badPaddingException)
      {
         if(debug != null)
            debug.exception(16384L, debugSource, messages[12],
                            badPaddingException);
      }

      if(debug != null)
         debug.exit(16384L, debugSource, messages[12], output);

      return output;
}

/**
 * Decrypts the whole wrapped array, then rebuilds a key of the requested type through
 * ConstructKeys. Padding and block-size failures become an InvalidKeyException with no message. A
 * type other than secret, private or public key leaves the result null.
 */
protected java.security.Key engineUnwrap(byte[] wrappedKey, String algorithm,
                 int wrappedKeyType) throws
                 java.security.InvalidKeyException,
                 java.security.NoSuchAlgorithmException 
{
   java.security.Key output = null;
 
   if(debug != null)
   {
      Object[] args = new Object[3];
      args[0] = wrappedKey;
      args[1] = algorithm;
      args[2] = new Integer(wrappedKeyType);
      debug.entry(16384L, debugSource, messages[15], args);
   }

   byte[] keyBytes = null;
   try
   { 
      keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
   }
   catch(BadPaddingException bpe)
   {
      if(debug != null)
         debug.exception(16384L, debugSource, messages[15], bpe);
      throw new InvalidKeyException();
   }
   catch(IllegalBlockSizeException ibe)
   {
      if(debug != null)
         debug.exception(16384L, debugSource, messages[15], ibe);
      throw new InvalidKeyException();
   }

   switch(wrappedKeyType)
   {
      case javax.crypto.Cipher.SECRET_KEY:
         output = ConstructKeys.toSecretKey(keyBytes, algorithm);
         break;
      case javax.crypto.Cipher.PRIVATE_KEY:
         output = ConstructKeys.toPrivateKey(keyBytes, algorithm);
         break;
      case javax.crypto.Cipher.PUBLIC_KEY:
         output = ConstructKeys.toPublicKey(keyBytes, algorithm);
         break;
   }
   
   if(debug != null)
      debug.exit(16384L, debugSource, messages[15], output);
   return output;
   
}

/**
 * Returns the string's characters. For a length-1 input, that single character is XORed both by
 * this mask and by decodeString's mask for index 0.
 */
private static char[] toScrambledChars(String s)
{
   char[] temp = s.toCharArray();
   // single-character strings carry an extra mask on their first char
   if(temp.length == 1)
      temp[0] ^= 0x2d;
   return temp;
}

/**
 * XORs each character in place with a key chosen by i % 5, so the five keys repeat; index 7, for
 * example, uses the i % 5 == 2 key. The result is interned, so equal decoded strings share one
 * instance.
 */
private static String decodeString(char[] temp)
{
   for(int i = 0; i < temp.length; i++)
   {
        temp[i] ^= (i%5 == 0)?121:((i%5 == 1)?104:((i%5 == 2)?92:(
                    (i%5 == 3)?103:45)));
   }
   return (new String(temp)).intern();
}
}
