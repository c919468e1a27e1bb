package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
**  This internal class implements ECB mode, given an encryption class for a
**  particular algorithm.
**
*/
class EcbCipher extends SymmetricCipher
{
    private SymmetricCipher cipher = null;   // underlying cipher, sans mode
    private int blockSize = -1;              // for encrypt/decrypt methods

    private static Debug debug;              // debug object
    private static String debugTag;          // tag for Debug output

    
    private static String[] strings = {

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))
    };

    static
    {
        debug = Debug.getInstance(decodeString(decodeChars("")));
        debugTag = decodeString(decodeChars(""));
    }

    
    //  ---------------   Start of non-constructor methods    ---------------


    /**
    **  Set an encryption class for the underlying algorithm.  This method
    **  determines the block size for subsequent calls to the encrypt and
    **  decrypt methods for this object.
    **
    **  @param  c the SymmetricCipher object for the underlying cipher (no mode)
    **
    **  @throws NoSuchAlgorithmException if the supplied object is null or the
    **          block size cannot be determined
    */

    void setCipher(SymmetricCipher c) throws NoSuchAlgorithmException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[4], c); 

        if ( (c == null) || ( (blockSize = c.getBlockSize()) <= 0) )
        {
            if ( debug != null )
                debug.text(16384L, debugTag, strings[4], strings[3]); 

            throw(new NoSuchAlgorithmException(strings[3])); 
        }

        cipher = c;
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[4]); 
    }


    /**
    **  Get the block size for the underlying cipher.
    **
    **  @return the block size in bytes, or -1 if the setCipher() method has
    **          not yet been called successfully to establish the block size
    */

    @Override
    int getBlockSize()
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[0]); 

        if ( cipher == null )
        {
            if ( debug != null )
                debug.exit(16384L, debugTag, strings[0], -1);

            return -1;  // not initialized yet
        }

        if ( debug != null )
            debug.exit(
                16384L, debugTag, strings[0], cipher.getBlockSize() );

        return cipher.getBlockSize();
    }


    /**
    **  Initialize the key (no parameters required).  
    **
    **  @param  key the cryptographic key
    **
    **  @throws InvalidKeyException if the key cannot be used
    */

    @Override
    void init(Key key) throws InvalidKeyException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[2], key); 

        cipher.init(key);

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[2]); 
    }


    /**
    **  Initialize the key (no parameters required).  
    **
    **  @param  key the cryptographic key
    **  @param  param  AlgorithmParameterSpec object; ignored for this mode
    **
    **  @throws InvalidKeyException if the key cannot be used
    **
    **  @throws InvalidAlgorithmParameterException  thrown by other methods only
    */

    @Override
    void init(Key key, AlgorithmParameterSpec param) 
                            throws InvalidKeyException, 
                                   InvalidAlgorithmParameterException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[2], key, param); 

        init(key);

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[2]); 
    }


    /**
    **  Encrypt data in whole-block chunks using the specified offsets and 
    **  block size through the ECB mode.  The block size is determined by the
    **  setCipher method.  The caller must take all steps necessary to check 
    **  for illegal data length and set the length parameter as needed.
    **
    **  @param  src the byte array with the input data
    **  @param  srcoffset the offset within the byte array from which to start
    **  @param  length the number of bytes to encrypt
    **  @param  dst the byte array for storing output data; must be of
    **          sufficient size to accommodate the results of the encryption 
    **          (possibly, length + block size - 1)
    **  @param  dstoffset offset in dst at which to begin storing output data
    **
    **  @throws IllegalBlockSizeException if data length is illegal
    */

    @Override
    void encrypt(byte[] src, int srcoffset, int length, byte[] dst, 
                 int dstoffset) throws IllegalBlockSizeException
    {

        int endsrc = srcoffset + length;

        if ( debug != null )
        {
            Object[] args = { src, new Integer(srcoffset), new Integer(length),
                              dst, new Integer(dstoffset) };
            debug.entry(16384L, debugTag, strings[1], args); 
        }

        while ( srcoffset < endsrc )
        {
            cipher.encrypt(src, srcoffset, blockSize, dst, dstoffset);
            srcoffset += blockSize;
            dstoffset += blockSize;
        }
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[1]); 
    }


    /**
    **  Decrypt data in whole-block chunks using the specified offsets and 
    **  block size through the ECB mode.  The block size is determined by the
    **  setCipher method.  The caller must take all steps necessary to check 
    **  for illegal data length and set the length parameter as needed.  The 
    **  number of bytes returned is the same as the number of bytes supplied
    **  for decryption in length.
    **
    **  @param  src the byte array with the input data
    **  @param  srcoffset the offset within the byte array from which to start
    **  @param  length the number of bytes to decrypt
    **  @param  dst the byte array for storing output data; must be of
    **          sufficient size to accommodate the results of the decryption 
    **          (possibly, length + block size - 1)
    **  @param  dstoffset offset in dst at which to begin storing output data
    **
    **  @throws IllegalBlockSizeException if data length is illegal
    */

    @Override
    void decrypt(byte[] src, int srcoffset, int length, byte[] dst, 
                 int dstoffset) throws IllegalBlockSizeException
    {
        int endsrc = srcoffset + length;

        if ( debug != null )
        {
            Object[] args = { src, new Integer(srcoffset), new Integer(length),
                              dst, new Integer(dstoffset) };
            debug.entry(16384L, debugTag, strings[6], args); 
        }

        while ( srcoffset < endsrc )
        {
            cipher.decrypt(src, srcoffset, blockSize, dst, dstoffset);
            srcoffset += blockSize;
            dstoffset += blockSize;
        }
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[6]); 
    }


    /**
    **  Get the IV used for the cipher mode.  This algorithm does not use
    **  an IV, so this method always returns null.
    **
    **  @return IV, which is always null for this mode
    */

    @Override
    byte[] getIV()
    {
        if ( debug != null )
        {
            debug.entry( 16384L, debugTag, strings[5]); 
            debug.exit( 16384L, debugTag, strings[5], null); 
        }

        return null;
    }


    //  ---------------     End of non-constructor methods    ---------------



  // Only a single character is masked here; longer input is returned as is.
  private static char[] decodeChars(String string) {
    char[] charbuf = string.toCharArray();
    int length;
    do {
    length = charbuf.length;
    if (length != 1) {
    return charbuf;
    }
    } while (length == 0);
    charbuf[0] ^= '*';
    return charbuf;
  }
    


  // Unmasks every character with a five-character repeating key.
  private static String decodeString(char[] src) {
    char[] charbuf;
    if (src.length != 1) {
    charbuf = src;
    for (int i = 0; i < charbuf.length; i++) {
    int modulus = i % 5;
    charbuf[i] ^= ((modulus == 0) ? 'H':
               (modulus == 1) ? 'D':
               (modulus == 2) ? 'd':
               (modulus == 3) ? '\021':
                '*');
    }
    } else {
    charbuf = src;
    charbuf[0] ^= 'H';
    }
    return new String(charbuf).intern();
    }

}
