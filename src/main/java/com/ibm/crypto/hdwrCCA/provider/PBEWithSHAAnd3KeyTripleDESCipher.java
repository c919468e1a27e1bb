package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *  Triple-DES cipher whose key and IV are derived from a password
 *  with a password based encryption algorithm. The actual work is
 *  done by a {@link DESedeCipher}.
 *
 *  @see javax.crypto.Cipher
 */
public final class PBEWithSHAAnd3KeyTripleDESCipher
    extends javax.crypto.CipherSpi
{
    static private Debug debug;
    static private String logSource;
    static private String[] messages = {
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
        decryptString(toXorChars("")), decryptString(toXorChars("")),
    };

    /***************************************************************************
     * The underlying Triple-DES cipher.
     */
    protected DESedeCipher cipher;

    /***************************************************************************
     * Salt used for the key derivation.
     */
    protected byte[] salt;

    /***************************************************************************
     * Iteration count, default is 10
     */
    protected int iterationCount = 10;

static {
    debug = Debug.getInstance(decryptString(toXorChars("")));
    logSource = decryptString(toXorChars(""));
}

/**
 * Creates a new instance of PBEWithSHAAnd3KeyTripleDESCipher.
 */
public PBEWithSHAAnd3KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[9]);

    IBMJCECCA.verifyProvider();
    if ( !IBMJCECCA.isTrustedClass(getClass()) ) {
        if (debug != null)
            debug.text(16384L, logSource, messages[9],
            messages[10]);

        throw new SecurityException(messages[10]);
    }
    cipher = new DESedeCipher();
    cipher.engineSetMode(messages[6]);
    cipher.engineSetPadding(messages[11]);

    if (debug != null)
        debug.exit(16384L, logSource, messages[9]);
}

/**
 * <P>
 * Sets the mode of this cipher.
 * Only the single mode this cipher is built with is accepted.
 *
 * @param mode the mode. 
 *
 * @exception NoSuchAlgorithmException if a given mode is
 * not the supported mode.
 */
@Override
protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[7], mode);

    if (mode == null || mode.equalsIgnoreCase(messages[6])) {
        if (debug != null)
            debug.exit(16384L, logSource, messages[7]);
    }
    else {
        if (debug != null)
            debug.text(16384L, logSource, messages[7],
            messages[8] + mode);

        throw new NoSuchAlgorithmException(messages[8] + mode);
    }
}

/**
 *
 * Sets the padding mechanism for this cipher. Only the single padding
 * this cipher is built with is accepted.
 *
 * @param padding the padding mechanism.
 *
 * @exception NoSuchPaddingException if a given padding is not the
 * supported one.
 */
@Override
protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[12], padding);

    if (padding == null || padding.equalsIgnoreCase(messages[11])) {
        if (debug != null)
            debug.exit(16384L, logSource, messages[12]);
    }
    else {
        if (debug != null)
            debug.text(16384L, logSource, messages[12],
            messages[13] + padding);

        throw new NoSuchPaddingException(messages[13] + padding);
    }
}

/**
 * Return the block size of the Cipher.
 */
@Override
protected int engineGetBlockSize()
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[26]);

    int sz = cipher.engineGetBlockSize();

    if (debug != null)
        debug.exit(16384L, logSource, messages[26], sz);

    return sz;
}

/**
 * Calculates the number of bytes needed to store the next
 * block of ciphertext.
 */
@Override
protected int engineGetOutputSize(int inputLen)
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[0],
        new Integer(inputLen));

    int sz = cipher.engineGetOutputSize(inputLen);

    if (debug != null)
        debug.exit(16384L, logSource, messages[0], sz);

    return sz;
}

/**
 * Return the initialization vector.
 */
@Override
protected byte[] engineGetIV()
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[25]);

    byte[] iv = cipher.engineGetIV();

    if (debug != null)
        debug.exit(16384L, logSource, messages[25], iv);

    return iv;
}

/**
 * Return parameters used with this cipher.
 */
@Override
protected AlgorithmParameters engineGetParameters()
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[14]);

    if (salt == null) {
        if (debug != null)
            debug.exit(16384L, logSource, messages[14]);
        return null;
    }
    AlgorithmParameters ap = null;
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
    String provider = messages[17];

    if (Security.getProvider(messages[17]) == null )
        provider = messages[15];

    // Create an AlgorithmParameters object.
    try {
        ap = AlgorithmParameters.getInstance(messages[18], provider);
    } catch (NoSuchAlgorithmException e) {
        if (debug != null)
            debug.exception(16384L, logSource, messages[14], e);

        throw new RuntimeException(messages[16]);
    } catch (NoSuchProviderException e) {
        if (debug != null)
            debug.exception(16384L, logSource, messages[14], e);

        throw new RuntimeException(messages[16]);
    }

    try {
        ap.init(paramSpec);
    } catch (InvalidParameterSpecException e) {
        if (debug != null)
            debug.exception(16384L, logSource, messages[14], e);

        throw new RuntimeException(messages[19]);
    }

    if (debug != null)
        debug.exit(16384L, logSource, messages[14], ap);

    return ap;
}

/**
 * Initialises this cipher with the specified password key and
 * SecureRandom source. A random salt is generated; decryption and
 * unwrapping need parameters and are rejected here.
 *
 * @param opmode the operational mode of this cipher.
 * @param _key the PBE key.
 * @param random the SecureRandom source.
 *
 * @exception InvalidKeyException if the mode needs parameters or the
 * key is not usable.
 */
@Override
protected void engineInit(int opmode,
                       java.security.Key _key,
                       java.security.SecureRandom random)
     throws InvalidKeyException
{

    if (debug != null) {
        Object[] args = { new Integer(opmode), _key, random };
        debug.entry(16384L, logSource, messages[3], args);
    }

    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
        if (debug != null)
            debug.text(16384L, logSource, messages[3], messages[5]);

        throw new InvalidKeyException(messages[5]);
    }

    try {
        engineInit(opmode, _key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException e) {
        if (debug != null)
            debug.exception(16384L, logSource, messages[3], e);

        throw new RuntimeException(e.getMessage());
    }

    if (debug != null)
        debug.exit(16384L, logSource, messages[3]);
}

/**
 * Initialises this cipher with the specified password key, PBE
 * parameters and SecureRandom source. Without parameters a random
 * 20-byte salt is generated; decryption and unwrapping require parameters.
 * The Triple-DES key and IV are derived from the password.
 *
 * @param opmode the operational mode of this cipher.
 * @param _key the PBE key.
 * @param params the PBE parameters, or null.
 * @param random the SecureRandom source.
 *
 * @exception InvalidKeyException if the given key is not a
 * PBE key.
 * @exception InvalidAlgorithmParameterException if the parameters are
 * missing for decryption or unwrapping or are not PBE parameters.
 */
@Override
protected void engineInit(int opmode,
                          Key _key,
                          AlgorithmParameterSpec params,
                          java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
    if (debug != null) {
        Object[] args = { new Integer(opmode), _key, params, random };
        debug.entry(16384L, logSource, messages[20], args);
    }
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null ) {
        if (debug != null)
            debug.text(16384L, logSource, messages[20],
            messages[5]);

        throw new InvalidAlgorithmParameterException(messages[5]);
    }

    try {
        if (_key == null ||
            !_key.getAlgorithm().toUpperCase().startsWith(messages[18])) {

            if (debug != null)
                debug.text(16384L, logSource, messages[20],
                messages[22]);

            throw new InvalidKeyException(messages[22]);
        }

        byte[] encodedKey = _key.getEncoded();

        if (params == null) {
            salt = new byte[20];
            random.nextBytes(salt);
        }
        else {
            if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount =((PBEParameterSpec)params).getIterationCount();
            }
            else {
                if (debug != null)
                    debug.text(16384L, logSource, messages[20],
                    messages[21]);

                throw new InvalidAlgorithmParameterException(messages[21]);
            }
        }

        String digestAlg = messages[23];
        char[] passwd = new char[encodedKey.length];

        for (int i = 0; i < passwd.length; i++) {
            passwd[i] = (char)(encodedKey[i] & 0x7f);
        }

        Arrays.fill(encodedKey, (byte)0);

        byte[] keyBytes = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.keyId, digestAlg, passwd,
                                     salt, iterationCount, 24);

        Key desKey = new DESedeKey(keyBytes);

        keyBytes = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ivId, digestAlg, passwd,
                                     salt, iterationCount, 8);

        Arrays.fill(passwd, ' ');

        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes, 0, 8); 
        cipher.engineInit(opmode, desKey, ivSpec, random);

        } catch (NoSuchAlgorithmException e) {
            if (debug != null)
                debug.exception(16384L, logSource, messages[20], e);

            throw new InvalidKeyException(e.toString());
        }

        if (debug != null)
            debug.exit(16384L, logSource, messages[20]);
}

/**
 * Initialises this cipher with the specified password key, algorithm
 * parameters and SecureRandom source. The parameters, if given, must
 * hold PBE parameters.
 *
 * @param opmode the operational mode of this cipher.
 * @param _key the PBE key.
 * @param params the algorithm parameters, or null.
 * @param random the SecureRandom source.
 *
 * @exception InvalidKeyException if the given key is not usable.
 * @exception InvalidAlgorithmParameterException if the given parameters
 * do not hold PBE parameters.
 */
@Override
protected void engineInit(int opmode,
                          Key _key,
                          AlgorithmParameters params,
                          java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
    PBEParameterSpec pps = null;

    if (debug != null) {
        Object[] args = { new Integer(opmode), _key, params, random };
        debug.entry(16384L, logSource, messages[3], args);
    }

    if ( params != null) {
        try {
            pps = params.getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            if (debug != null)
                debug.exception(16384L, logSource, messages[3], e);

            throw new InvalidAlgorithmParameterException(messages[4]);
        }
    }

    engineInit(opmode, _key, pps, random);

    if (debug != null)
        debug.exit(16384L, logSource, messages[3]);
}

/**
 * Continues a multi-part operation and returns the result in a new
 * byte array.
 *
 * @param data the buffer holding the input data.
 * @param offset the offset into the buffer.
 * @param inputLen the length of the input data.
 *
 * @return a buffer holding the result.
 *
 * @see #engineUpdate(byte[], int, int, byte[], int)
 */
@Override
protected byte[] engineUpdate(byte[] data, int offset, int inputLen)
{
    if (debug != null) {
        Object[] args = { data, new Integer(offset), new Integer(inputLen) };
        debug.entry(16384L, logSource, messages[1], args);
    }

    byte[] buffer = cipher.engineUpdate(data, offset, inputLen);

    if (debug != null)
        debug.exit(16384L, logSource, messages[1], buffer);

    return buffer;

}

/**
 * Continues a multi-part operation. Stores the result in the supplied
 * byte array, at the specified offset.
 *
 * @param src the buffer holding the input data.
 * @param offIn the offset into the input buffer where input starts.
 * @param inLen the length of the input data.
 * @param out the buffer where the result will be placed.
 * @param offOut the offset into the result buffer where output starts.
 *
 * @return the number of bytes placed into the result buffer.
 *
 * @exception ShortBufferException if the supplied buffer is not big enough.
 * @see #engineUpdate(byte[], int, int) 
 */
@Override
protected int engineUpdate(byte[] src, int offIn, int inLen, byte[] out, int offOut)
   throws javax.crypto.ShortBufferException
{
    if (debug != null) {
        Object[] args = { 
            src, new Integer(offIn), new Integer(inLen), out, new Integer(offOut) };
        debug.entry(16384L, logSource, messages[1], args);
    }

    int count = cipher.engineUpdate(src, offIn, inLen, out, offOut);

    if (debug != null)
        debug.exit(16384L, logSource, messages[1], count);

    return count;
}

/**
 *
 * Finishes a multi-part operation and returns the result in a new
 * byte array.
 *
 * @param data the buffer holding the input data.
 * @param offset the offset into the buffer.
 * @param inputLen the length of the input data.
 *
 * @return a buffer holding the result.
 * @exception IllegalBlockSizeException if the input length is not valid
 * for the underlying cipher.
 * @exception BadPaddingException if the underlying cipher reports bad
 * padding.
 */
@Override
protected byte[] engineDoFinal(byte[] data, int offset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
{
    if (debug != null) {
        Object[] args = { data, new Integer(offset), new Integer(inputLen) };
        debug.entry(16384L, logSource, messages[2], args);
    }

    byte[] buffer = cipher.engineDoFinal(data, offset, inputLen);

    if (debug != null)
        debug.exit(16384L, logSource, messages[2], buffer);

    return buffer;
}

/**
 * Finishes a multi-part operation. Stores the result in the supplied
 * buffer, at the specified offset.
 *
 * @param data the buffer holding the input data.
 * @param offset the offset into the buffer.
 * @param inputLen the length of the input data.
 * @param result the buffer where the result is placed.
 * @param outputOffSet the offset into the result buffer where output starts.
 *
 * @return the number of bytes placed into the result buffer.
 * @exception IllegalBlockSizeException if the input length is not valid
 * for the underlying cipher.
 * @exception BadPaddingException if the underlying cipher reports bad
 * padding.
 * @exception ShortBufferException if the supplied buffer is not big enough.
 */
@Override
protected int engineDoFinal(byte[] data, int offset, int inputLen, byte[] result,
                         int outputOffSet)
    throws ShortBufferException, IllegalBlockSizeException,
           BadPaddingException
{
    if (debug != null) {
        Object[] args = {
            data, new Integer(offset), new Integer(inputLen),
            result, new Integer(outputOffSet) };
        debug.entry(16384L, logSource, messages[2], args);
    }

    int count = cipher.engineDoFinal(data, offset, inputLen, result, outputOffSet);

    if (debug != null)
        debug.exit(16384L, logSource, messages[2], count);

    return count;
}

/**
 * Returns the size of this cipher's key in bits, which is always 168.
 *
 * @return the size of this cipher's key in bits.
 */
@Override
protected int engineGetKeySize(Key _key)
    throws InvalidKeyException
{
    if (debug != null)
        debug.entry(16384L, logSource, messages[24], _key);

    int sz = 168;

    if (debug != null) {
        debug.exit(16384L, logSource, messages[24], sz);
    }

    return sz;
}

@Override
protected byte[] engineWrap( Key _key )
    throws IllegalBlockSizeException, InvalidKeyException
{
    byte[] result = null;

    if ( debug != null )
        debug.entry(16384L, logSource, messages[28], _key);

    try {
        byte[] key = _key.getEncoded();

        if ( key == null || key.length == 0 ) {
            if ( debug != null )
                debug.text( 16384L,logSource,messages[28],messages[27] );

            throw new InvalidKeyException( messages[27] );
        }

        result = engineDoFinal( key, 0, key.length );

    } catch ( BadPaddingException e ) {
        if ( debug != null )
            debug.exception( 16384L, logSource, messages[28], e );
    }

    if ( debug != null )
        debug.exit(16384L, logSource, messages[28], result);

    return result;
}

@Override
protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                            int wrappedKeyType )
    throws InvalidKeyException, NoSuchAlgorithmException
{
    byte[] unwrapedKey;
    Key key = null;

    if ( debug != null ) {
        Object[] args = { wrappedKey, wrappedKeyAlgorithm, new Integer( wrappedKeyType ) };
        debug.entry(16384L, logSource, messages[29], args);
    }

    try {
        unwrapedKey = engineDoFinal( wrappedKey, 0, wrappedKey.length );
    } catch ( BadPaddingException e ) {
        if ( debug != null )
            debug.exception( 16384L, logSource, messages[29], e );

        throw new InvalidKeyException();
    } catch ( IllegalBlockSizeException e ) {
        if ( debug != null )
            debug.exception( 16384L, logSource, messages[29], e );

        throw new InvalidKeyException();
    }
    
    switch ( wrappedKeyType ) {
    case Cipher.PUBLIC_KEY:
        key = ConstructKeys.toPublicKey( unwrapedKey, wrappedKeyAlgorithm );
        break;
    case Cipher.PRIVATE_KEY:
        key = ConstructKeys.toPrivateKey( unwrapedKey, wrappedKeyAlgorithm );
        break;
    case Cipher.SECRET_KEY:
        key = ConstructKeys.toSecretKey( unwrapedKey, wrappedKeyAlgorithm );
        break;
    }
    
    if ( debug != null )
        debug.exit(16384L, logSource, messages[29], key );
    
    return key;
}

// First stage of the string decoding: a single character is masked.
private static char[] toXorChars(String _s) {
    char[] _c = _s.toCharArray();
    if (_c.length == 1) {
      _c[0] ^= 0x39;
    }
    return _c;
  }

  // Second stage of the string decoding: each character is xored with a five-value key.
  private static String decryptString(char[] _c) {
    for(int i = 0 ; i < _c.length; i++) {
      _c[i] ^= i % 5 == 3 ? 78 :  i % 5 == 1 ? 69 :  i % 5 == 2 ? 6 :  i % 5 == 0 ? 14 : 57;
    }
    return new String(_c).intern();
  }
}
