package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
**  This class implements OFB mode, given an encryption class for a particular
**  algorithm.
**
*/

class CfbCipher3 extends SymmetricCipher implements FeedbackCipher
{
    private static final String feedbackName = decodeString(decodeChars(""));

    private byte[] iv  = null;           // IV supplied at init
    private byte[] keystream;            // encrypted shift register output
                                         // underlying alg., sans mode
    private SymmetricCipher cipher;      // set by setCipher
    private byte[] shiftRegister = null; // set by setCipher
    private int blockSize = -1;          // set by setCipher; for enc/dec 
    private int  feedbackSize = 8;       // feedback size in bytes

    private static Debug debug;          // debug object
    private static String debugTag;      // tag for Debug output

    
    private static String[] strings = {

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars(""))  ,

decodeString(decodeChars("")) ,

decodeString(decodeChars(""))
    };

    static
    {
        debug = Debug.getInstance(decodeString(decodeChars("")));
        debugTag = decodeString(decodeChars(""));
    }

    
    //  ---------------   Start of the non-constructor Methods    ---------------


    /**
    **  Return the feedback mode for this cipher.
    **
    **  @return the feedback mode name
    */

    public String getFeedback()
    {
        if ( debug != null )
        {
            debug.entry( 16384L, debugTag, strings[11]); 
            debug.exit( 16384L, debugTag, strings[11], feedbackName); 
        }

        return feedbackName;

    }   //  end of getFeedback()
   

    /**
    **  Set an encryption class for the underlying algorithm and finish any
    **  unfinished setup.  This method determines the block size for subsequent 
    **  calls to the encrypt and decrypt methods for this object.
    **
    **  @param  c the SymmetricCipher object for the underlying cipher (no mode)
    **
    **  @throws NoSuchAlgorithmException if the supplied object is null or the
    **          block size cannot be determined
    */

    void setCipher(SymmetricCipher c) throws NoSuchAlgorithmException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[1], c); 

        if ( (c == null) || ((blockSize = c.getBlockSize()) <= 0) )
        {
            if ( debug != null )
                debug.text(16384L, debugTag, strings[1], strings[0]); 

            throw(new NoSuchAlgorithmException(strings[0])); 
        }

        cipher = c;

            //  Set instance data based on the blockSize.

        keystream = new byte[blockSize];
        shiftRegister = new byte[blockSize];

        if ( feedbackSize > blockSize )
            feedbackSize = blockSize;
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[1]); 
    }



    /**
    **  Get the IV used for the cipher mode.
    **
    **  @return IV, or null if no IV is used
    */

    @Override
    public byte[] getIV()
    {
        if ( debug != null )
        {
            debug.entry( 16384L, debugTag, strings[2]); 
            debug.exit( 16384L, debugTag, strings[2], iv); 
        }

        return iv;
    }


    /**
    **  Get the block size for the underlying cipher.
    **
    **  @return the block size in bytes for stream modes
    */

    @Override
    public int getBlockSize()
    {
        if ( debug != null )
        {
            debug.entry( 16384L, debugTag, strings[12]); 
            debug.exit( 16384L, debugTag, strings[2], blockSize); 
        }

        return blockSize;
    }


    /**
    **  Get the stream size for the underlying cipher.  For OFB mode, this 
    **  method returns the number of bits in the OFB feedback value.
    **
    **  @return the stream size in bits
    */

    public int getStreamUnitSize()
    {
        if ( debug != null )
        {
            debug.entry( 16384L, debugTag, strings[2]); 

            debug.exit( 16384L, debugTag, strings[2],       
                        new Integer(feedbackSize * 8));
        }

        return feedbackSize * 8;
    }


    /**
    **  Initialize the key for OFB (no parameters required).  The object's 
    **  shiftRegister initially will be random.  
    **
    **  @param  key the cryptographic key
    **
    **  @throws InvalidKeyException if the key cannot be used
    */

    @Override
    void init(Key key) throws InvalidKeyException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[6], key); 

        cipher.init(key);

        try 
        { 
            SecureRandom rand  
                    = SecureRandom.getInstance( strings[10] ); 

            byte[] temp = new byte[blockSize];
            rand.nextBytes(temp);
            iv = temp;

            System.arraycopy(temp, 0, shiftRegister, 0, blockSize);
        }
        catch (NoSuchAlgorithmException e) 
        { 
            if ( debug != null )
                debug.exception(16384L, debugTag, strings[6], e); 

            //  Fall back to the default PRNG

            SecureRandom rand = new SecureRandom(); 

            byte[] temp = new byte[blockSize];
            rand.nextBytes(temp);
            iv = temp;

            System.arraycopy(temp, 0, shiftRegister, 0, blockSize);
        }

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[6]); 
    }



    /**
    **  Initialize the key for OFB (IV required).  The object's shiftRegister
    **  initially will be set to the IV.
    **
    **  @param  key the cryptographic key
    **  @param  param  AlgorithmParameterSpec object for initialization vector
    **
    **  @throws InvalidKeyException if the key cannot be used
    **
    **  @throws InvalidAlgorithmParameterException if the spec is wrong type /
    **          is wrong size
    */

    @Override
    void init(Key key, AlgorithmParameterSpec param) 
                            throws InvalidKeyException, 
                                   InvalidAlgorithmParameterException
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[6], key, param); 

        cipher.init(key);

        if ( (param == null) || !(param instanceof IvParameterSpec) )
        {
            if ( debug != null )
                debug.text(16384L, debugTag, strings[6], strings[5]); 

            throw(new InvalidAlgorithmParameterException(strings[5]));
        }

           //  Extract and save the IV.  

        iv = ((IvParameterSpec) param).getIV();
        if ( (iv == null) || (iv.length != blockSize) )
        {
            if ( debug != null )
                debug.text(16384L, debugTag, strings[6], strings[7]); 

            throw(new InvalidAlgorithmParameterException(strings[7]));
        }

            //  The initial shiftRegister is set to the IV.

        System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[6]); 
    }



    /**
    **  Reset the current state to the IV given at init.
    */

    public void reset()
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[3]); 

            //  The initial shiftRegister is set to the IV.

        System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[3]); 
    }



    /**
    **  Encrypt data in OFB chunks using the specified offsets and block 
    **  sizes.  The caller must take all steps necessary to check for illegal 
    **  data length and set the length parameter as needed.  This method can 
    **  be used multiple times for a given shiftRegister/key value.  If 
    **  calling it multiple times, supply a srcoffset which is a multiple of 
    **  the current stream size.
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

       int remain = blockSize - feedbackSize; 
       int nfull = length / feedbackSize; 
       int nleft = length % feedbackSize; 


        if ( debug != null )
        {
            Object[] args = { src, new Integer(srcoffset), new Integer(length),
                              dst, new Integer(dstoffset) };
            debug.entry(16384L, debugTag, strings[9], args); 
        }

        if ( remain == 0 )       //  feedback size equals block size
        {
            while ( nfull > 0 )  //  encrypt all full "blocks"
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for ( int j = 0; j < feedbackSize; ++j )
                    dst[j + dstoffset] = (byte) ( keystream[j] ^ src[j + srcoffset] );

                System.arraycopy(keystream, 0, shiftRegister, 0, feedbackSize);
                srcoffset += feedbackSize;
                dstoffset += feedbackSize;
                --nfull;
            }
            if ( nleft > 0 )     //  encrypt leftover (last) bytes
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for ( int j = 0; j < nleft; ++j )
                    dst[j + dstoffset] = (byte) ( keystream[j] ^ src[j + srcoffset] );

                System.arraycopy(keystream, 0, shiftRegister, 0, feedbackSize);
            }
        }
        else  //  remain > 0 --> need to shift the register each time
        {
            while ( nfull > 0 )
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for ( int j = 0; j < feedbackSize; ++j )
                    dst[j + dstoffset] = (byte) ( keystream[j] ^ src[j + srcoffset] );

                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, remain);

                System.arraycopy(keystream, 0, shiftRegister, remain, feedbackSize);
                srcoffset += feedbackSize;
                dstoffset += feedbackSize;
                --nfull;
            }
            if ( nleft > 0 )
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for ( int j = 0; j < nleft; ++j )
                    dst[j + dstoffset] = (byte) ( keystream[j] ^ src[j + srcoffset] );

                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, remain);

                System.arraycopy(keystream, 0, shiftRegister, remain, feedbackSize);
            }
        }
        
        if ( debug != null )
            debug.exit(16384L, debugTag, strings[9]); 

    }   //  end of encrypt()



    /**
    **  Decrypt data in OFB chunks using the specified offsets and block
    **  sizes.  The caller must take all steps necessary to check for illegal
    **  data length and set the length parameter as needed.
    **
    **  @param  src the byte array with the input data
    **  @param  srcoffset the offset within the byte array from which to start
    **  @param  length the number of bytes to decrypt
    **  @param  dst the byte array for storing output data; must be of
    **          sufficient size to accommodate the results of the decryption 
    **          (possibly, length + block size - 1); length bytes might be 
    **          returned
    **  @param  dstoffset offset in dst at which to begin storing output data
    **
    **  @throws IllegalBlockSizeException if data length is illegal
    */

    @Override
    void decrypt(byte[] src, int srcoffset, int length, byte[] dst, 
                 int dstoffset) throws IllegalBlockSizeException
    {
       int remain = blockSize - feedbackSize; 
       int nfull = length / feedbackSize; 
       int nleft = length % feedbackSize; 

           
        if ( debug != null )
        {
            Object[] args = { src, new Integer(srcoffset), new Integer(length),
                              dst, new Integer(dstoffset) };
            debug.entry(16384L, debugTag, strings[8], args); 
        }

        if ( remain == 0 )       //  feedback size equals block size
        {
            while ( nfull > 0 )  //  decrypt all full "blocks"
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for ( int j = 0; j < feedbackSize; ++j )
                    dst[j + dstoffset] = (byte) ( src[j + srcoffset] ^ keystream[j] ); 

                System.arraycopy(keystream, 0, shiftRegister, 0, feedbackSize);
                dstoffset += feedbackSize;
                srcoffset += feedbackSize;
                --nfull;
            }
            if ( nleft > 0 )     //  decrypt leftover (last) bytes
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for ( int j = 0; j < nleft; ++j )
                    dst[j + dstoffset] = (byte) ( src[j + srcoffset] ^ keystream[j] ); 

                System.arraycopy(keystream, 0, shiftRegister, 0, feedbackSize);
            }
        }
        else  //  remain > 0 --> need to shift the register each time
        {
            while ( nfull > 0 )
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for ( int j = 0; j < feedbackSize; ++j )
                    dst[j + dstoffset] = (byte) ( src[j + srcoffset] ^ keystream[j] ); 

                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, remain);

                System.arraycopy(keystream, 0, shiftRegister, remain, feedbackSize);
                dstoffset += feedbackSize;
                srcoffset += feedbackSize;
                --nfull;
            }
            if ( nleft > 0 )
            {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for ( int j = 0; j < nleft; ++j )
                    dst[j + dstoffset] = (byte) ( src[j + srcoffset] ^ keystream[j] ); 

                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, remain);

                System.arraycopy(keystream, 0, shiftRegister, remain, feedbackSize);
            }
        }

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[8]); 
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
    charbuf[0] ^= '\025';
    return charbuf;
  }
    


  // Unmasks every character with a five-character repeating key.
  private static String decodeString(char[] src) {
    char[] charbuf;
    if (src.length != 1) {
    charbuf = src;
    for (int i = 0; i < charbuf.length; i++) {
    int modulus = i % 5;
    charbuf[i] ^= ((modulus == 0) ? '\034':
               (modulus == 1) ? 'R':
               (modulus == 2) ? 'W':
               (modulus == 3) ? '\031':
                '\025');
    }
    } else {
    charbuf = src;
    charbuf[0] ^= '\034';
    }
    return new String(charbuf).intern();
    }

     
    
    
//   --------------------   Constructor Methods    --------------------
     

    /**
    **  Default constructor.  Uses a feedback size of 8 bytes.
    */

    public CfbCipher3()
    {
        if (debug != null )
        {
            debug.entry(16384L, debugTag, strings[4]); 
            debug.exit(16384L, debugTag, strings[4]); 
        }
    }



    /**
    **  Specialized constructor using a feedbackSize which can be different 
    **  from the block size.
    **
    **  @param  feedbackSize  number of bytes of feedback
    */

    public CfbCipher3(int feedbackSize)
    {
        if ( debug != null )
            debug.entry(16384L, debugTag, strings[4], 
                        new Integer(feedbackSize)); 

        this.feedbackSize = feedbackSize;

        if ( debug != null )
            debug.exit(16384L, debugTag, strings[4]); 
    }

}
