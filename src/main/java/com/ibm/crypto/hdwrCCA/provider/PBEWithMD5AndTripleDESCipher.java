/*
 * Implements a password-based Triple DES cipher that derives a DESede key and IV from a password
 * key, an 8-byte salt and an iteration count, then hands all data processing to an inner
 * DESedeCipher. Every engineInit overload ends in the one that takes an AlgorithmParameterSpec.
 * That method stores the salt and iteration count in fields, which lets engineGetParameters report
 * them. Update, doFinal, wrap and unwrap only work after initialization has keyed the inner
 * cipher. Each method traces entry and exit through a shared static Debug instance when one is
 * present.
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

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
  private static Debug debug;
  private static String debugSource;
  /**
   * Message and name table looked up by position throughout the class: mode and padding names,
   * provider names, digest and parameter algorithm names and exception texts. Reordering its
   * entries changes behavior, not just log output.
   */
  private static String[] messages = { decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")) };

  static
  {
    // The Debug instance may be null, and every tracing call below checks for that before logging.
    debug = Debug.getInstance(decodeString(decodeChars("")));
    debugSource = decodeString(decodeChars(""));
  }

  /**
   * Does all block processing; the constructor creates it with a fixed mode and padding, and
   * engineInit keys it with the derived key and IV.
   */
  protected DESedeCipher cipher;
  /**
   * Salt from the last engineInit. It stays null until then, and engineGetParameters treats null
   * as not yet initialized.
   */
  protected byte[] salt;
  /**
   * Used for key derivation when no parameters are supplied. It keeps whatever value the last
   * parameterized init set, so a later init without parameters reuses that count rather than 10.
   */
  protected int iterationCount = 10;

  public PBEWithMD5AndTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails with SecurityException unless the provider verifies and this class passes
    // the trusted-class check. The inner cipher's mode and padding are set here and never changed
    // afterwards.
    if (debug != null) debug.entry(16384L, debugSource, messages[2]);
    IBMJCECCA.verifyProvider();
    if (!IBMJCECCA.isTrustedClass(getClass())) {
      if (debug != null) debug.text(16384L, debugSource, messages[2], messages[0]);

      throw new SecurityException(messages[0]);
    }

    this.cipher = new DESedeCipher();
    this.cipher.engineSetMode(messages[3]);
    this.cipher.engineSetPadding(messages[1]);

    if (debug != null) debug.exit(16384L, debugSource, messages[2]); 
  }

  @Override
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (debug != null) debug.entry(16384L, debugSource, messages[26], mode);

    // Null or the inner cipher's own mode name, ignoring case, is accepted and changes nothing.
    // Any other mode is rejected.
    if ((mode != null) && (!mode.equalsIgnoreCase(messages[3]))) {
      if (debug != null) debug.text(16384L, debugSource, messages[26], messages[25] + mode);

      throw new NoSuchAlgorithmException(messages[25] + mode);
    }

    if (debug != null) debug.exit(16384L, debugSource, messages[26]);
  }

  @Override
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (debug != null) debug.entry(16384L, debugSource, messages[6], padding);

    // Works like engineSetMode: only null or the padding name already given to the inner cipher is
    // accepted, and nothing is changed.
    if ((padding != null) && (!padding.equalsIgnoreCase(messages[1]))) {
      if (debug != null) debug.text(16384L, debugSource, messages[6], messages[5] + padding);

      throw new NoSuchPaddingException(messages[5] + padding);
    }

    if (debug != null) debug.exit(16384L, debugSource, messages[6]);
  }

  @Override
  protected int engineGetBlockSize() {
    if (debug != null) debug.entry(16384L, debugSource, messages[22]);
    int result = this.cipher.engineGetBlockSize();
    if (debug != null) debug.exit(16384L, debugSource, messages[22], result);

    return result;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    if (debug != null) debug.entry(16384L, debugSource, messages[23], new Integer(inputLen));
    int result = this.cipher.engineGetOutputSize(inputLen);
    if (debug != null) debug.exit(16384L, debugSource, messages[23], result);

    return result;
  }

  @Override
  protected byte[] engineGetIV() {
    if (debug != null) debug.entry(16384L, debugSource, messages[21]);
    // Block size, output size and IV all come straight from the inner cipher, so this is the IV
    // derived from the second salt half in engineInit.
    byte[] result = this.cipher.engineGetIV();
    if (debug != null) debug.exit(16384L, debugSource, messages[21], result);

    return result;
  }

  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    if (debug != null) debug.entry(16384L, debugSource, messages[8]);
    // Before any init there is no salt, so null is returned. Afterwards the parameters are rebuilt
    // from the stored salt and iteration count.
    if (this.salt == null) {
      if (debug != null) debug.exit(16384L, debugSource, messages[8]);
      return null;
    }
    PBEParameterSpec params = new PBEParameterSpec(this.salt, this.iterationCount);

    AlgorithmParameters result = null;
    String providerName = messages[12];
    // Prefers the provider named by messages[12] and falls back to messages[11] when the first is
    // not registered. Lookup or init failures are rethrown as RuntimeException.
    if (Security.getProvider(messages[12]) == null) providerName = messages[11];
    try
    {
      result = AlgorithmParameters.getInstance(messages[9], providerName);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[8], e);

      throw new RuntimeException(messages[7]);
    }
    catch (NoSuchProviderException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[8], e);

      throw new RuntimeException(messages[7]);
    }
    try
    {
      result.init(params);
    }
    catch (InvalidParameterSpecException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[8], e);

      throw new RuntimeException(messages[10]);
    }
    if (debug != null) debug.exit(16384L, debugSource, messages[8], result);

    return result;
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, random };
      debug.entry(16384L, debugSource, messages[14], args);
    }

    // Decrypt and unwrap need the salt and count the sender used, so this overload rejects them.
    // Encrypt and wrap go on and generate a fresh random salt.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if (debug != null) debug.text(16384L, debugSource, messages[14], messages[18]);

      throw new InvalidKeyException(messages[18]);
    }
    try
    {
      // A null spec makes the full overload generate the salt. Its parameter exceptions are
      // rethrown unchecked because this signature cannot declare them.
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[14], e);

      throw new RuntimeException(e.getMessage());
    }
    if (debug != null) debug.exit(16384L, debugSource, messages[14]); 
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, param, random };
      debug.entry(16384L, debugSource, messages[14], args);
    }

    // Without parameters the encrypting side's salt cannot be reproduced, so decrypting modes
    // require them. Encrypting modes may pass null.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (param == null)) {
      if (debug != null) debug.text(16384L, debugSource, messages[14], messages[18]);

      throw new InvalidAlgorithmParameterException(messages[18]);
    }
    try
    {
      // The key's algorithm name, upper-cased, must start with messages[9]. A null key fails the
      // same check.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(messages[9]))) {
        if (debug != null) debug.text(16384L, debugSource, messages[14], messages[16]);

        throw new InvalidKeyException(messages[16]);
      }

      byte[] password = key.getEncoded();

      if (param == null) {
        // On this path random must be non-null. The generated salt can be read back through
        // engineGetParameters, and the decrypting side needs it.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else {
        if (!(param instanceof PBEParameterSpec)) {
          if (debug != null) debug.text(16384L, debugSource, messages[14], messages[19]);

          throw new InvalidAlgorithmParameterException(messages[19]);
        }

        this.salt = ((PBEParameterSpec)param).getSalt();
        // Derivation splits the salt into two 4-byte halves, so exactly 8 bytes are required.
        if (this.salt.length != 8) {
          if (debug != null) debug.text(16384L, debugSource, messages[14], messages[17]);

          throw new InvalidAlgorithmParameterException(messages[17]);
        }

        this.iterationCount = ((PBEParameterSpec)param).getIterationCount();
      }

      MessageDigest digest = null;
      // Uses the same provider fallback as engineGetParameters.
      if (Security.getProvider(messages[12]) == null)
        digest = MessageDigest.getInstance(messages[20], messages[11]);
      else
        digest = MessageDigest.getInstance(messages[20], messages[12]);
      int i;
      // Compares the two halves pair by pair; i reaches 4 only when all four pairs match.
      for (i = 0; i < 4; ++i) {
        if (this.salt[i] != this.salt[(i + 4)]) {
          break;
        }
      }
      // Both salt halves are equal: reorder the first half
      if (i == 4) {
        for (i = 0; i < 2; ++i) {
          byte b = this.salt[i];
          this.salt[i] = this.salt[(3 - i)];
          this.salt[2] = b;
        }

      }

      // Each salt half is hashed with the password; the results give the key and the IV
      byte[] keyBytes = null;
      IvParameterSpec ivSpec = null;
      for (i = 0; i < 2; ++i) {
        byte[] hash = new byte[this.salt.length / 2];
        System.arraycopy(this.salt, i * (this.salt.length / 2), hash, 0, hash.length);
        // Each round hashes the current value followed by the password, starting from the 4-byte
        // salt half. With a 16-byte digest, half 0 fills keyBytes 0 to 15. Half 1 puts its first 8
        // bytes into keyBytes 16 to 23 and gives its last 8 bytes as the IV. With iterationCount 0
        // the rounds are skipped and the raw 4-byte halves are used, which fills only 6 key bytes.
        for (int j = 0; j < this.iterationCount; ++j) {
          digest.update(hash);
          digest.update(password);
          hash = digest.digest();
        }
        if (i == 0) {
          keyBytes = new byte[24];
          System.arraycopy(hash, 0, keyBytes, 0, hash.length);
        }
        else {
          System.arraycopy(hash, 0, keyBytes, hash.length, hash.length / 2);
          ivSpec = new IvParameterSpec(hash, hash.length / 2, hash.length / 2);
        }
      }

      // Clears the local copy of the encoded password after both halves are hashed.
      Arrays.fill(password, (byte)0);

      Key desKey = new DESedeKey(keyBytes);

      // The inner cipher receives the opmode unchanged, so encrypt, decrypt, wrap and unwrap all
      // run with the derived key and IV.
      this.cipher.engineInit(opmode, desKey, ivSpec, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      // A missing digest algorithm or provider comes out as an unchecked RuntimeException carrying
      // the original message.
      if (debug != null) debug.exception(16384L, debugSource, messages[14], e);

      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[14], e);

      throw new RuntimeException(e.getMessage());
    }

    if (debug != null) debug.exit(16384L, debugSource, messages[14]); 
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, params, random };
      debug.entry(16384L, debugSource, messages[14], args);
    }

    PBEParameterSpec paramSpec = null;
    // Null params pass through as a null spec, so a decrypting init then fails in the spec
    // overload. A spec that cannot be read as PBEParameterSpec is rejected here.
    if (params != null) {
      try
      {
        paramSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        if (debug != null) debug.exception(16384L, debugSource, messages[14], e);

        throw new InvalidAlgorithmParameterException(messages[15]);
      }
    }

    engineInit(opmode, key, paramSpec, random);
    if (debug != null) debug.exit(16384L, debugSource, messages[14]); 
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen) };
      debug.entry(16384L, debugSource, messages[4], args);
    }

    // Both update forms and both doFinal forms pass straight through to the inner cipher, which
    // keeps all buffered state between calls.
    byte[] result = this.cipher.engineUpdate(input, inputOffset, inputLen);

    if (debug != null) debug.exit(16384L, debugSource, messages[4], result);

    return result;
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, debugSource, messages[4], args);
    }

    int result = this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

    if (debug != null) debug.exit(16384L, debugSource, messages[4], result);

    return result;
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen) };
      debug.entry(16384L, debugSource, messages[13], args);
    }

    byte[] result = this.cipher.engineDoFinal(input, inputOffset, inputLen);

    if (debug != null) debug.exit(16384L, debugSource, messages[13], result);

    return result;
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };

      debug.entry(16384L, debugSource, messages[13], args);
    }

    int result = this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

    if (debug != null) debug.exit(16384L, debugSource, messages[13], result);

    return result;
  }

  @Override
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Reports 168 for any key without inspecting it.
    if (debug != null) {
      debug.entry(16384L, debugSource, messages[24], key);
      debug.exit(16384L, debugSource, messages[24], 168);
    }
    return 168;
  }

  @Override
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] result = null;
    if (debug != null) debug.entry(16384L, debugSource, messages[28], key);
    try
    {
      // Encrypts the key's encoding in one engineDoFinal call, and a null or empty encoding is
      // rejected. If BadPaddingException is thrown, result stays null and null is returned.
      byte[] encoded = key.getEncoded();

      if ((encoded == null) || (encoded.length == 0)) {
        if (debug != null) debug.text(16384L, debugSource, messages[28], messages[27]);

        throw new InvalidKeyException(messages[27]);
      }

      result = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[28], e);
    }
    if (debug != null) debug.exit(16384L, debugSource, messages[28], result);

    return result;
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    if (debug != null) {
      Object[] args = { wrappedKey, algorithm, new Integer(type) };
      debug.entry(16384L, debugSource, messages[29], args);
    }
    byte[] encoded = null;
    try {
      // Padding and block-size failures during decryption are both reported as InvalidKeyException
      // with no message.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e) {
      if (debug != null) debug.exception(16384L, debugSource, messages[29], e);

      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      if (debug != null) debug.exception(16384L, debugSource, messages[29], e);

      throw new InvalidKeyException();
    }

    // Rebuilds the key through ConstructKeys according to type. A type other than the three Cipher
    // key constants leaves result null.
    switch (type)
    {
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.toPublicKey(encoded, algorithm);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.toPrivateKey(encoded, algorithm);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.toSecretKey(encoded, algorithm);
    }

    if (debug != null) debug.exit(16384L, debugSource, messages[29], result);

    return result;
  }

  // Second stage of restoring an obfuscated string literal: XOR with a five-value key
  private static String decodeString(char[] b) {
    // The XOR key repeats every five characters, so index 7 uses the same value as index 2. The
    // array is modified in place. An empty array yields the empty string, and the result is
    // interned.
    int i = 0;
    while (i < b.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 61;
        break;
      case 1:
        key = 122;
        break;
      case 2:
        key = 110;
        break;
      case 3:
        key = 78;
        break;
      default:
        key = 71;
        break;
      }
      b[i] = ((char)(b[i] ^ key));
      i++;
    }
    return new String(b).intern();
  }

  // First stage of restoring an obfuscated string literal: a single character is XORed with 0x47
  private static char[] decodeChars(String s) {
    char[] c = s.toCharArray();
    int length;
    // Any length other than one returns the array unchanged on the first pass, so the loop never
    // repeats. Only a one-character array is changed.
    do {
      length = c.length;
      if (length != 1) {
        return c;
      }
    } while (length == 0);
    c[0] ^= 0x47;
    return c;
  }
}
