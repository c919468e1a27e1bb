/*
 * Implements a password-based cipher provider. It derives a DES key and IV from a password by
 * repeated MD2 hashing, then hands all block work to a DESCipher delegate. Initialisation takes a
 * salt and iteration count from a PBEParameterSpec or AlgorithmParameters, or, for encrypting
 * modes only, draws a fresh 8-byte salt from the supplied SecureRandom. The salt and count are
 * kept so engineGetParameters can return them for a later decrypting init. Update, final, IV and
 * size queries pass straight through to the delegate, and wrap and unwrap are built on
 * engineDoFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds the PBE state (salt and iteration count) next to the DES delegate. One of the engineInit
 * overloads must run before update, final, wrap or unwrap, since only engineInit passes a derived
 * key and IV to the delegate.
 */
public final class PBEWithMD2AndDESCipher extends CipherSpi
{
  /**
   * Salt from the last engineInit, always 8 bytes once set. It stays null until then, which makes
   * engineGetParameters return null.
   */
  protected byte[] salt;

  /**
   * Number of MD2 rounds. It is 10 unless a PBEParameterSpec sets it; an init without parameters
   * keeps whatever count an earlier init left.
   */
  protected int iterationCount = 10;

  /**
   * DES engine that does the actual encryption, created once in the constructor with the mode and
   * padding that engineSetMode and engineSetPadding accept.
   */
  protected DESCipher cipher = null;

  /**
   * Refuses to build unless IBMJCECCA verifies the provider and recognises this class as trusted,
   * throwing SecurityException otherwise. The delegate is created only after both checks pass.
   */
  public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[18]);
    }
    IBMJCECCA.verifyProvider();
    if (!IBMJCECCA.isTrustedClass(getClass())) {
      if (debug != null) {
        debug.text(16384L, debugClassName, messages[18], 
          messages[16]);
      }
      throw new SecurityException(messages[16]);
    }
    this.cipher = new DESCipher(messages[13], 
      messages[17]);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[18]);
  }

  /**
   * Accepts only the mode the delegate was built with, compared case-insensitively, or null.
   * Anything else raises NoSuchAlgorithmException, and the delegate is never changed here.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[14], mode);
    }
    if ((mode != null) && 
      (!mode.equalsIgnoreCase(messages[13]))) {
      if (debug != null) {
        debug.text(16384L, debugClassName, messages[14], 
          messages[15] + mode);
      }
      throw new NoSuchAlgorithmException(messages[15] + mode);
    }
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[14]);
  }

  /**
   * Accepts only the padding the delegate was built with, case-insensitively, or null; any other
   * name raises NoSuchPaddingException.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[20], padding);
    }
    if ((padding != null) && 
      (!padding.equalsIgnoreCase(messages[17]))) {
      if (debug != null) {
        debug.text(16384L, debugClassName, messages[20], 
          messages[21] + padding);
      }
      throw new NoSuchPaddingException(messages[21] + padding);
    }
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[20]);
  }

  protected int engineGetBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[29]);
    }
    // The block size comes from the DES delegate.
    int blockSize = this.cipher.engineGetBlockSize();
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[29], blockSize);
    return blockSize;
  }

  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[28]);
    }
    // Output size depends on what the delegate has buffered and on its padding; this class adds
    // nothing to it.
    int outputSize = this.cipher.engineGetOutputSize(inputLen);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[28], outputSize);
    return outputSize;
  }

  protected byte[] engineGetIV()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[10]);
    }
    // Returns whatever IV the delegate reports; engineInit gives it bytes 8 to 15 of the final MD2
    // digest.
    byte[] iv = this.cipher.engineGetIV();
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[10], iv);
    return iv;
  }

  /**
   * Packs salt and iteration count into AlgorithmParameters so a receiver can pass them to the
   * AlgorithmParameters engineInit overload and derive the same key.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[27]);
    }
    // Before any engineInit there is no salt to report.
    if (this.salt == null) {
      if (debug != null) {
        debug.exit(16384L, debugClassName, messages[27]);
      }
      return null;
    }
    AlgorithmParameters algParams = null;
    PBEParameterSpec params = new PBEParameterSpec(this.salt, 
      this.iterationCount);
    try {
      // Uses the provider named by messages[3] when it is registered and falls back to the one
      // named by messages[4]. engineInit makes the same choice for the digest.
      if (Security.getProvider(messages[3]) == null)
        algParams = AlgorithmParameters.getInstance(messages[8], 
          messages[4]);
      else
        algParams = AlgorithmParameters.getInstance(messages[8], 
          messages[3]);
    }
    catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[27], 
          e);
      }
      // Lookup failures are not declared by this method, so they surface unchecked.
      throw new RuntimeException(messages[25]);
    }
    catch (NoSuchProviderException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[27], 
          e);
      }
      throw new RuntimeException(messages[25]);
    }
    try {
      algParams.init(params);
    }
    catch (InvalidParameterSpecException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[27], 
          e);
      }
      throw new RuntimeException(messages[26]);
    }
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[27], algParams);
    return algParams;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] inputs = { new Integer(opmode), key, random };
      debug.entry(16384L, debugClassName, messages[0], inputs);
    }
    // Without parameters a decrypting init could not learn the salt. DECRYPT_MODE and UNWRAP_MODE
    // are therefore refused here, and other modes take the random-salt path of the spec overload.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if (debug != null) {
        debug.text(16384L, debugClassName, messages[0], 
          messages[5]);
      }
      throw new InvalidKeyException(messages[5]);
    }
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[0], 
          e);
      }
      // This overload may only throw InvalidKeyException, so a parameter failure is rethrown
      // unchecked with its message kept.
      throw new RuntimeException(e.getMessage());
    }
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[0]);
  }

  /**
   * Steps run in order: check the mode against params, check the key's algorithm prefix, take or
   * generate the salt, build password followed by salt, hash it iterationCount times, then split
   * the digest into a key and an IV for the delegate.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] inputs = { new Integer(opmode), key, params, random };
      debug.entry(16384L, debugClassName, messages[0], inputs);
    }

    // Decryption and unwrapping need the salt and iteration count from the parameters
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && 
      (params == null)) {
      if (debug != null) {
        debug.text(16384L, debugClassName, messages[0], 
          messages[5]);
      }
      throw new InvalidAlgorithmParameterException(
        messages[5]);
    }
    try
    {
      // The key's algorithm name is upper-cased before the prefix test, so its case does not
      // matter. A null key fails here before salt or count change.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(messages[8]))) {
        if (debug != null) {
          debug.text(16384L, debugClassName, messages[0], 
            messages[1]);
        }
        throw new InvalidKeyException(messages[1]);
      }
      if (params == null) {
        // Encrypting or wrapping with no parameters draws a new random 8-byte salt and leaves
        // iterationCount as it was.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      } else {
        if (!(params instanceof PBEParameterSpec)) {
          if (debug != null) {
            debug.text(16384L, debugClassName, messages[0], 
              messages[6]);
          }
          throw new InvalidAlgorithmParameterException(
            messages[6]);
        }
        this.salt = ((PBEParameterSpec)params).getSalt();
        // Only an 8-byte salt is accepted, and iterationCount is read only after the salt passes.
        if (this.salt.length != 8) {
          if (debug != null) {
            debug.text(16384L, debugClassName, messages[0], 
              messages[2]);
          }
          throw new InvalidAlgorithmParameterException(
            messages[2]);
        }
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      byte[] baKey = key.getEncoded();
      // concatKey is the encoded password followed by the salt. For example, a 6-byte password and
      // an 8-byte salt give a 14-byte array with the salt at offsets 6 to 13.
      byte[] concatKey = new byte[baKey.length + this.salt.length];
      System.arraycopy(baKey, 0, concatKey, 0, baKey.length);
      // baKey is cleared only after its bytes were copied, so concatKey still holds them.
      Arrays.fill(baKey, (byte)0);
      System.arraycopy(this.salt, 0, concatKey, baKey.length, 
        this.salt.length);

      MessageDigest md2 = null;
      if (Security.getProvider(messages[3]) == null)
        md2 = MessageDigest.getInstance(messages[7], 
          messages[4]);
      else {
        md2 = MessageDigest.getInstance(messages[7], 
          messages[3]);
      }

      // Hash password and salt repeatedly; first half is the DES key, second half the IV
      byte[] hash = concatKey;
      // Round one hashes the whole concatKey, and every later round hashes the previous 16-byte
      // MD2 digest. digest() also resets md2, so rounds do not mix. With the default count of 10,
      // the key material is the tenth digest.
      for (int i = 0; i < iterationCount; i++) {
        md2.update(hash);
        hash = md2.digest();
      }
      Arrays.fill(concatKey, (byte)0);

      Key desKey = new DESKey(hash);
      // The IV is read from offset 8, length 8 of the 16-byte digest.
      AlgorithmParameterSpec desParams = new IvParameterSpec(hash, 8, 8);

      // opmode is passed on unchanged, so the same password, salt and count reproduce the same key
      // and IV for both encryption and decryption.
      this.cipher.engineInit(opmode, desKey, desParams, random);
      if (debug != null)
        debug.exit(16384L, debugClassName, messages[0]);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[0], 
          e);
      }
      // Digest lookup failures are not part of this method's signature and are rethrown unchecked.
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[0], 
          e);
      }
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec spec = null;
    if (debug != null) {
      Object[] inputs = { new Integer(opmode), key, params, random };
      debug.entry(16384L, debugClassName, messages[0], inputs);
    }

    // A null params stays a null spec, so the mode check in the spec overload still rejects
    // decrypting without parameters. Parameters that cannot yield a PBEParameterSpec become
    // InvalidAlgorithmParameterException.
    if (params != null) {
      try {
        spec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        if (debug != null) {
          debug.exception(16384L, debugClassName, 
            messages[0], e);
        }
        throw new InvalidAlgorithmParameterException(
          messages[12]);
      }
    }
    engineInit(opmode, key, spec, random);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[0]);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    if (debug != null) {
      Object[] inputs = { input, new Integer(inputOffset), new Integer(inputLen) };

      debug.entry(16384L, debugClassName, messages[9], inputs);
    }
    // Pure pass-through; any buffering of partial blocks is the delegate's.
    byte[] output = this.cipher.engineUpdate(input, inputOffset, inputLen);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[9], output);
    return output;
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (debug != null) {
      Object[] inputs = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, debugClassName, messages[9], inputs);
    }
    // Writes into output at outputOffset; ShortBufferException comes only from the delegate.
    int outputLen = this.cipher.engineUpdate(input, inputOffset, inputLen, 
      output, outputOffset);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[9], outputLen);
    return outputLen;
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null) {
      Object[] inputs = { input, new Integer(inputOffset), new Integer(inputLen) };

      debug.entry(16384L, debugClassName, messages[11], inputs);
    }
    // Finishes the operation in the delegate; block-size and padding errors are the delegate's
    // own.
    byte[] output = this.cipher.engineDoFinal(input, inputOffset, inputLen);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[11], output);
    return output;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null)
    {
      Object[] inputs = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, debugClassName, messages[11], inputs);
    }
    // Same as the array-returning form, but the result goes into the caller's buffer.
    int outputLen = this.cipher.engineDoFinal(input, inputOffset, inputLen, 
      output, outputOffset);
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[11], outputLen);
    return outputLen;
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Always reports 56 bits, whatever key is passed, because the DES key is derived from the
    // password rather than taken from it.
    int keySize = 56;
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[22], key);
      debug.exit(16384L, debugClassName, messages[22], keySize);
    }
    return keySize;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, messages[24], key);
    }
    byte[] wrappedKey = null;
    try {
      // Wrapping runs the key's encoded bytes through engineDoFinal in one call.
      byte[] clear = key.getEncoded();
      // A key with no encoding cannot be wrapped, so it is rejected before the delegate is
      // touched.
      if ((clear == null) || (clear.length == 0)) {
        if (debug != null) {
          debug.text(16384L, debugClassName, messages[24], 
            messages[23]);
        }
        throw new InvalidKeyException(messages[23]);
      }

      wrappedKey = engineDoFinal(clear, 0, clear.length);
    }
    catch (BadPaddingException bpe) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, 
          messages[24], bpe);
      }
    }
    if (debug != null)
      debug.exit(16384L, debugClassName, messages[24], wrappedKey);
    return wrappedKey;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key unwrappedKey = null;
    if (debug != null) {
      Object[] inputs = { wrappedKey, 
        wrappedKeyAlgorithm, 
        new Integer(wrappedKeyType) };

      debug.entry(16384L, debugClassName, messages[19], inputs);
    }
    byte[] clear = null;
    try {
      // Padding and block-size failures both become an InvalidKeyException without a message, so a
      // caller cannot tell them apart.
      clear = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException bpe) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, messages[19], 
          bpe);
      }
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, 
          messages[19], ibse);
      }
      throw new InvalidKeyException();
    }
    // Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY each pick the matching ConstructKeys factory,
    // which rebuilds the key for wrappedKeyAlgorithm.
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      unwrappedKey = ConstructKeys.toPublicKey(clear, 
        wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      unwrappedKey = ConstructKeys.toPrivateKey(clear, 
        wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      unwrappedKey = ConstructKeys.toSecretKey(clear, 
        wrappedKeyAlgorithm);
    }

    if (debug != null)
      debug.exit(16384L, debugClassName, messages[19], unwrappedKey);
    return unwrappedKey;
  }

  // First stage of string deobfuscation: a single character is XORed on its own
  private static char[] decodeChars(String s)
  {
    // Works on a fresh char array from toCharArray, so the caller's string is not altered. Only a
    // one-character input is changed here; longer inputs pass through unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x76;
    }
    return chars;
  }

  // Second stage of string deobfuscation: XOR with a repeating five-value key
  private static String decodeString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask is chosen by index mod 5, so index 5 reuses the index-0 mask.
      switch (i % 5) {
      case 0:
        mask = 6;
        break;
      case 1:
        mask = 113;
        break;
      case 2:
        mask = 102;
        break;
      case 3:
        mask = 127;
        break;
      default:
        mask = 118;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning lets equal results share one String instance.
    return new String(chars).intern();
  }

  /**
   * Trace sink. Every method tests it for null before tracing, so tracing costs one null check
   * when it is off.
   */
  private static Debug debug = null;

  private static String debugClassName = null;

  /**
   * Texts indexed 0 to 29, used for trace output, exception messages, provider names, algorithm
   * names, mode and padding. They are filled once in the static block below.
   */
  private static String[] messages = new String[30];
  static {
    // This block runs after the field initialisers above, in textual order, so the = null
    // initialisers cannot overwrite its assignments.
    debug = Debug.getInstance(decodeString(decodeChars("")));

    debugClassName = decodeString(decodeChars(""));
    messages[0] = decodeString(decodeChars(""));
    messages[1] = decodeString(decodeChars(""));
    messages[2] = decodeString(decodeChars(""));
    messages[3] = decodeString(decodeChars(""));
    messages[4] = decodeString(decodeChars(""));
    messages[5] = decodeString(decodeChars(""));
    messages[6] = decodeString(decodeChars(""));
    messages[7] = decodeString(decodeChars(""));
    messages[8] = decodeString(decodeChars(""));
    messages[9] = decodeString(decodeChars(""));

    messages[10] = decodeString(decodeChars(""));
    messages[11] = decodeString(decodeChars(""));
    messages[12] = decodeString(decodeChars(""));
    messages[13] = decodeString(decodeChars(""));
    messages[14] = decodeString(decodeChars(""));
    messages[15] = decodeString(decodeChars(""));
    messages[16] = decodeString(decodeChars(""));
    messages[17] = decodeString(decodeChars(""));
    messages[18] = decodeString(decodeChars(""));
    messages[19] = decodeString(decodeChars(""));
    messages[20] = decodeString(decodeChars(""));
    messages[21] = decodeString(decodeChars(""));
    messages[22] = decodeString(decodeChars(""));
    messages[23] = decodeString(decodeChars(""));
    messages[24] = decodeString(decodeChars(""));
    messages[25] = decodeString(decodeChars(""));
    messages[26] = decodeString(decodeChars(""));
    messages[27] = decodeString(decodeChars(""));
    messages[28] = decodeString(decodeChars(""));
    messages[29] = decodeString(decodeChars(""));
  }
}
