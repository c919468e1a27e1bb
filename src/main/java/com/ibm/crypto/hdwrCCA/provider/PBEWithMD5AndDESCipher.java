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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption cipher (PBEWithMD5AndDES) backed by a DES cipher.
 */

public final class PBEWithMD5AndDESCipher extends CipherSpi
{
    // the encapsulated DES cipher
    protected DESCipher cipher;

    // the salt
    protected byte[] salt;

    // iteration count
    protected int iterationCount = 10; 

    // utility debug stream object 
    private static Debug debug;
    private static String debugClassName;

    // decoded string table
    private static String[] strings = 
    {
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor("")),
        fromCharArrayXor(toCharArrayXor(""))
    };

    static
    {
        debug = Debug.getInstance(fromCharArrayXor(toCharArrayXor("")));
        debugClassName = fromCharArrayXor(toCharArrayXor(""));
    }

    /**
     * Contstructs a new PBEWithMD5AndDESCipher.
     */
    public PBEWithMD5AndDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super();
        if (debug != null) { debug.entry(16384L, debugClassName, strings[11]); }
        IBMJCECCA.verifyProvider();
        if (!IBMJCECCA.isTrustedClass(this.getClass()))
        {
            if (debug != null) { debug.text(16384L, debugClassName, strings[11], strings[9]); }
            throw new SecurityException(strings[9]);
        }
        cipher = new DESCipher(strings[7], strings[10]);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[11]); }
    }

    /**
     * Sets the mode of this cipher. This method must be called before the 
     * engineInit method is called.
     *
     * @param mode the cipher mode
     *
     * @exception NoSuchAlgorithmException if the requested cipher mode does
     * not exist
     */
    @Override
    protected void engineSetMode(String mode) 
    throws NoSuchAlgorithmException
    {
        if (debug != null) { debug.entry(16384L, debugClassName, strings[8], mode); }
        if (mode != null)
        {
            if (!mode.equalsIgnoreCase(strings[7]))
            {
                if (debug != null) { debug.text(16384L, debugClassName, strings[8], strings[6]+mode); }
                throw new NoSuchAlgorithmException(strings[6]+mode);
            }
        }
        if (debug != null) { debug.exit(16384L, debugClassName, strings[8]); }
    }

    /**
     * Sets the padding mechanism of this cipher. This method must be called 
     * before the engineInit method is called.
     * 	
     * @param padding the padding mechanism
     *
     * @exception NoSuchPaddingException if the requested padding mechanism
     * does not exist
     */
    @Override
    protected void engineSetPadding(String padding) 
    throws NoSuchPaddingException
    {
        if (debug != null) { debug.entry(16384L, debugClassName, strings[15], padding); }
        if (padding != null)
        {
            if (!padding.equalsIgnoreCase(strings[10]))
            {
                if (debug != null) { debug.text(16384L, debugClassName, strings[15], strings[14]+padding); }
                throw new NoSuchPaddingException(strings[14]+padding);
            }
        }
        if (debug != null) { debug.exit(16384L, debugClassName, strings[15]); }
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes).
     */
    @Override
    protected int engineGetBlockSize()
    {
        if (debug != null) { debug.entry(16384L, debugClassName, strings[29]); }
        int blockSize = cipher.engineGetBlockSize();
        if (debug != null) { debug.exit(16384L, debugClassName, strings[29], blockSize); }
        return blockSize;
    }

    /**
     * Returns the length in bytes that an output buffer would need to be 
     * given the input length inputLen (in bytes).
     *
     * @param inputLen the input length (in bytes)
     *
     * @return the required output buffer size (in bytes)
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        if (debug != null) { debug.entry(16384L, debugClassName, strings[3], new Integer(inputLen)); }
        int outputSize = cipher.engineGetOutputSize(inputLen);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[3], outputSize); }
        return outputSize;
    }

    /**
     * Returns the initialization vector (IV) in a new buffer.
     *
     * @return the initialization vector (IV) in a new buffer
     */
    @Override
    protected byte[] engineGetIV()
    {
        if (debug != null) { debug.entry(16384L, debugClassName, strings[28]); }
        byte[] iv = cipher.engineGetIV();
        if (debug != null) { debug.exit(16384L, debugClassName, strings[28], iv); }
        return iv;
    }

    /** 
     * Returns the parameters used with this cipher.
     *
     * @return the parameters used with this cipher
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        if (debug != null) { debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19]); }
        if (this.salt == null) {
            if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19]); }
            return null;
        }
        AlgorithmParameters algParams = null;

        // create PBEParameterSpec object
        PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        // use the preferred provider, falling back if it is not installed

        String providerName = strings[16];
        if (Security.getProvider(strings[16]) == null)
        {
            providerName = strings[20];
        }

        try 
        {
            algParams = AlgorithmParameters.getInstance(strings[17], providerName);
        } 
        catch (NoSuchAlgorithmException nsae)
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19], nsae); }
            throw new RuntimeException(strings[21]);
        } 
        catch (NoSuchProviderException nspe)
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19], nspe); }
            throw new RuntimeException(strings[21]);
        }
        try 
        {
            algParams.init(pbeSpec);
        } 
        catch (InvalidParameterSpecException ipse) 
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19], ipse); }
            throw new RuntimeException(strings[18]);
        }
        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[19], algParams); }
        return algParams;
    }

    /**
     * Initializes this cipher with the given key and source of randomness.
     * Default parameter values, or, if this cipher requires algorithm
     * parameters and none are explicitely provided, randomly generated values
     * are supplied.
     *
     * @param opmode the operation mode of this cipher (one of the following:
     * ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE)
     *
     * @param key the key
     *
     * @param random the source of randomness 
     *
     * @exception InvalidKeyException if the given key is inappropriate for 
     * initializing this cipher
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException 
    {
        if (debug != null) 
        {
            Object[] params = {new Integer (opmode), key, random};
            debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], params);
        }
        // decryption and unwrapping need the salt from explicit parameters
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
        {
            if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[4]); }
            throw new InvalidKeyException(strings[4]);
        } 
        try 
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } 
        catch (InvalidAlgorithmParameterException iape)
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], iape); }
            throw new RuntimeException(iape.getMessage());
        }
        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5]); }
    }

    /**
     * Initializes this cipher with the given key, algorithm parameters
     * and source of randomness. Default parameter values, or, if this 
     * cipher requires algorithm parameters and none are explicitely provided, 
     * randomly generated values are supplied.
     *
     * @param opmode the operation mode of this cipher (one of the following:
     * ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE)
     *
     * @param key the encryption key
     *
     * @param params the algorithm parameter
     *
     * @param random the source of randomness 
     *
     * @exception InvalidKeyException if the given key is inappropriate for 
     * initializing this cipher
     *
     * @exception InvalidAlgorithmParameterException if the given parameters 
     * are inappropriate for initializing this cipher
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException 
    {
        if (debug != null) 
        {
            Object[] params2 = {new Integer (opmode), key, params, random};
            debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], params2);
        }
        // decryption and unwrapping need the salt from explicit parameters
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
        {
            if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[4]); }
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
        try 
        {
            if ((key != null) && (key.getAlgorithm().toUpperCase().startsWith(strings[17])))
            {
                // do nothing
            } 
            else 
            {
                if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[25]); }
                throw new InvalidKeyException(strings[25]);
            }

            if (params == null) 
            {
                this.salt = new byte[8];
                random.nextBytes(this.salt);
            } 
            else 
            {
                if (!(params instanceof PBEParameterSpec))
                {
                    if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[23]); }
                    throw new InvalidAlgorithmParameterException(strings[23]);
                } 
                this.salt = ((PBEParameterSpec)params).getSalt();
                if (salt.length != 8)
                {
                    if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[26]); }
                    throw new InvalidAlgorithmParameterException(strings[26]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } 

            // generate a key and iv
            byte[] password = key.getEncoded();
            byte[] passAndSalt = new byte[password.length+salt.length];
            System.arraycopy(password, 0, passAndSalt, 0, password.length);
            java.util.Arrays.fill(password, (byte)0x00);
            System.arraycopy(salt, 0, passAndSalt, password.length, salt.length);

            MessageDigest hash = null;
            if (Security.getProvider(strings[16]) == null)
            {
                hash = MessageDigest.getInstance(strings[24], strings[20]);
            } 
            else 
            {
                hash = MessageDigest.getInstance(strings[24], strings[16]);
            }
            byte[] result = passAndSalt;
            for (int j=0; j<iterationCount; j++) 
            {
                hash.update(result);
                result = hash.digest();
            }

            // clear out passAndSalt
            java.util.Arrays.fill(passAndSalt, (byte)0x00);

            // first 8 bytes are used as key
            DESKey desKey = new DESKey(result);

            // next 8 bytes are used as iv
            IvParameterSpec iv = new IvParameterSpec(result, 8, 8);

            cipher.engineInit(opmode, desKey, iv, random);
        } 
        catch (NoSuchAlgorithmException nsae) 
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], nsae); }
            throw new RuntimeException(nsae.getMessage());
        } 
        catch (NoSuchProviderException nspe) 
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], nspe); }
            throw new RuntimeException(nspe.getMessage());
        }
        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5]); }
    }

    /**
     * Initializes this cipher with the given key, algorithm parameters
     * and source of randomness. Default parameter values, or, if this 
     * cipher requires algorithm parameters and none are explicitely provided, 
     * randomly generated values are supplied.
     *
     * @param opmode the operation mode of this cipher (one of the following:
     * ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE, UNWRAP_MODE)
     *
     * @param key the encryption key
     *
     * @param params the algorithm parameter
     *
     * @param random the source of randomness 
     *
     * @exception InvalidKeyException if the given key is inappropriate for 
     * initializing this cipher
     *
     * @exception InvalidAlgorithmParameterException if the given parameters 
     * are inappropriate for initializing this cipher
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException 
    {
        if (debug != null) 
        {
            Object[] params2 = {new Integer (opmode), key, params, random};
            debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], params2);
        }
        PBEParameterSpec pbeSpec = null;

        if (params != null) 
        {
            try 
            {
                pbeSpec = params.getParameterSpec
                (PBEParameterSpec.class);
            } 
            catch (InvalidParameterSpecException ipse) 
            {
                if (debug != null) { debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5], strings[27]); }
                throw new InvalidAlgorithmParameterException(strings[27]);
            }
        }
        engineInit(opmode, key, pbeSpec, random);
        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[5]); }
    }

    /**
     * Continues an encryption or decryption operation. 
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting with <code>inputOffset</code>, are processed, and the
     * result is stored in a new buffer.
     *
     * @param input the input buffer
     *
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     *
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalStateException if this cipher is in a wrong state
     * (e.g., has not been initialized)
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        if (debug != null) 
        {
            Object[] params = {input, new Integer (inputOffset), new Integer (inputLen)};
            debug.entry(16384L, debugClassName, strings[12], params);
        }
        byte[] output = cipher.engineUpdate(input, inputOffset, inputLen);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[12], output); }
        return output;
    }

    /**
     * Continues an encryption or decryption operation. 
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting with <code>inputOffset</code>, are processed, and the
     * result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * @param input the input buffer
     *
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     *
     * @param inputLen the input length
     *
     * @param output the buffer for the result
     *
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception IllegalStateException if this cipher is in a wrong state
     * (e.g., has not been initialized)
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException 
    {
        if (debug != null) 
        {
            Object[] params = {input, new Integer (inputOffset), new Integer (inputLen), output, new Integer (outputOffset)};
            debug.entry(16384L, debugClassName, strings[12], params);
        }
        int outputLen = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[12], outputLen); }
        return outputLen;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation. The data is encrypted or decrypted, depending
     * on how this cipher was initialized.
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting with <code>inputOffset</code>, and any input bytes that may have been buffered during a previous <code>update</code> operation, are processed, with padding (if requested) being applied.
     * The result is stored in a new buffer.
     *
     * <p>Upon finishing, this method resets this cipher object to the state
     * it was in when previously initialized via a call to 
     * <code>init</code>.
     * That is, the object is reset and available to encrypt or decrypt
     * (depending on the operation mode that was specified in the call to 
     * <code>init</code>)
     * more data.
     *
     * @param input the input buffer
     *
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     *
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalStateException if this cipher is in a wrong state
     * (e.g., has not been initialized)
     *
     * @exception IllegalBlockSizeException if this cipher is a block cipher, 
     * and no padding has been requested (only in encryption mode), and the
     * total input length of the data processed by this cipher is not a 
     * multiple of block size
     *
     *
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException 
    {
        if (debug != null) 
        {
            Object[] params = {input, new Integer (inputOffset), new Integer (inputLen)};
            debug.entry(16384L, debugClassName, strings[13], params);
        }
        byte[] output = cipher.engineDoFinal(input, inputOffset, inputLen);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[13], output); }
        return output;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation. The data is encrypted or decrypted, depending
     * on how this cipher was initialized.
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting with <code>inputOffset</code>, and any input bytes that may have been buffered during a previous <code>update</code> operation, are processed, with padding (if requested) being applied.
     * The result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * <p>Upon finishing, this method resets this cipher object to the state
     * it was in when previously initialized via a call to 
     * <code>init</code>.
     * That is, the object is reset and available to encrypt or decrypt
     * (depending on the operation mode that was specified in the call to 
     * <code>init</code>)
     * more data.
     *
     * @param input the input buffer
     *
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     *
     * @param inputLen the input length
     *
     * @param output the buffer for the result
     *
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception IllegalStateException if this cipher is in a wrong state
     * (e.g., has not been initialized)
     *
     * @exception IllegalBlockSizeException if this cipher is a block cipher, 
     * and no padding has been requested (only in encryption mode), and the
     * total input length of the data processed by this cipher is not a 
     * multiple of block size
     *
     *
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException,
        BadPaddingException 
    {
        if (debug != null) 
        {
            Object[] params = {input, new Integer (inputOffset), new Integer (inputLen), output, new Integer (outputOffset)};
            debug.entry(16384L, debugClassName, strings[13], params);
        }
        int outputLen = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
        if (debug != null) { debug.exit(16384L, debugClassName, strings[13], outputLen); }
        return outputLen;
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key the key object.
     *
     * @return the key size of the given key object.
     *
     * @exception InvalidKeyException if <code>key</code> is invalid.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException 
    {
        if (debug != null) 
        {
            debug.entry(16384L, debugClassName, strings[0], key);
            debug.exit(16384L, debugClassName, strings[0], 56);
        }
        return 56;
    }


    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException if this cipher is a block
     * cipher, no padding has been requested, and the length of the
     * the encoding of the key to be wrapped is not a
     * multiple of the block size.
     *
     * @exception InvalidKeyException if it is impossible or unsafe to
     * wrap the key with this cipher (e.g., a hardware protected key is
     * being passed to a software only cipher).
     */
    @Override
    protected byte[] engineWrap(Key key) 
    throws IllegalBlockSizeException, InvalidKeyException 
    {
        byte[] result = null;
        if (debug != null) { debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[1], key); }
        try 
        {
            byte[] encodedKey = key.getEncoded(); 
            if ((encodedKey == null) || (encodedKey.length == 0)) 
            {
                if (debug != null) 
                {
                    debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[1], strings[2]);
                    debug.text(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[1], strings[2]);
                }    
                throw new InvalidKeyException(strings[2]);
            }
            result = engineDoFinal(encodedKey, 0, encodedKey.length); 
        } 
        catch (BadPaddingException bpe) 
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[1], bpe); }
        }
        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[1], result); }
        return result;
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param wrappedKeyAlgorithm the algorithm the wrapped key is for.
     *
     * @param wrappedKeyType the type of the wrapped key.
     *        This is one of SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY.
     *
     * @return the unwrapped key.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a wrapped key of the type specified by
     * <code>wrappedKeyType</code> for a key of the algorithm
     * specified by <code>wrappedKeyAlgorithm</code>.
     *
     * @exception NoSuchAlgorithmException if no installed providers can
     * create keys for the <code>wrappedKeyAlgorithm</code> of the
     * specified type.
     */
    @Override
    protected Key engineUnwrap(
        byte[] wrappedKey,
        String wrappedKeyAlgorithm,
        int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException 
    {
        Key result = null;
        if (debug != null) 
        {
            Object[] params = {wrappedKey, wrappedKeyAlgorithm, new Integer (wrappedKeyType)};
            debug.entry(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[22], params);
        }
        byte[] encodedKey;

        try 
        {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length); 
        }
        catch (BadPaddingException bpe)
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[22], bpe); }
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse)
        {
            if (debug != null) { debug.exception(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[22], ibse); }
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) 
        {
            case Cipher.SECRET_KEY:
                result = ConstructKeys.toSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case Cipher.PRIVATE_KEY:
                result = ConstructKeys.toPrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case Cipher.PUBLIC_KEY:
                result = ConstructKeys.toPublicKey(encodedKey, wrappedKeyAlgorithm);
        }

        if (debug != null) { debug.exit(16384L, PBEWithMD5AndDESCipher.debugClassName, strings[22], result); }
        return result;
    }

    /* Second step of decoding a string: XOR every char with a five-value rotating key */
    private static String fromCharArrayXor(char[] a) 
    {
        int i = 0;
        while (i < a.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:  key = 95; break;
                case 1:  key = 85; break;
                case 2:  key = 60; break;
                case 3:  key = 33; break;
                default: key = 74; break;
            }
            a[i] = (char)(a[i] ^ key);
            i++;
        } 
        return new String(a).intern();
    }

    /* First step of decoding a string: a single char is XORed with 0x4a */
    private static char[] toCharArrayXor(String s)
    {
        char[] a = s.toCharArray();
        int length;
        do 
        {
            length = a.length;
            if (length != 1)
            {
                return a;
            }
        } while (length == 0);
        a[0] ^= 0x4a;
        return a;
    }
}
