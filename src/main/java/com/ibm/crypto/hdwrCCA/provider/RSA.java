/*
 * Implements an RSA cipher for the JCE, with each operation carried out by CCA hardware calls made
 * through a HIKM instance. engineInit sets the direction and takes the CCA key token from the key:
 * public keys are used to encrypt and private keys to decrypt. The update methods only append
 * input to a byte stream, and doFinal passes everything collected to processBlock. processBlock
 * picks a rule keyword by paddingMode, calls CSNDPKEJ, CSNDPKDJ or CSNDDSGJ, and copies the result
 * out of a 256-byte output buffer that all calls share. The token, mode flags, buffer and native
 * result holders are instance fields reused on every call, and engineInit must run first because
 * it creates the buffer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Declared final. Every field below is per instance: engineInit fills token and decryptMode,
 * engineSetPadding sets paddingMode, and processBlock reads them and overwrites the shared native
 * holders and the output buffer on each call.
 */
public final
class RSA extends CipherSpi
{

    /**
     * Holds the buffered input copied out at doFinal. Each engineInit sets it back to null.
     */
    private byte[] inputData = null;
    /**
     * Collects every byte passed to update and doFinal, because RSA handles the whole message as
     * one block. It is created only in engineInit, so an update or doFinal before any init hits a
     * null stream.
     */
    private ByteArrayOutputStream buffer;

    //
    // RSA cipher
    //
    private Cipher cipher = null;

    // true for decrypt mode, false for encrypt mode

    private boolean decryptMode = false;

    // modulus n of the public key
    private BigInteger modulus = BigInteger.ZERO;

    // The CCA key token
    private byte[] token = null;

    // return code (output)
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);

    // reason code (output)
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    // CCA hardware interface
    private HIKM hardware = null;

    // exit data
    private byte[] exitData = new byte[0];

    // output buffer
    private byte[] outputBuffer = new byte[256];

    // Padding mode
    private int paddingMode = 0;

    private hikmNativeInteger scratchInteger;

    /**
     * Always zero. It is passed with the empty exitData array to every hardware call, so no exit
     * data is supplied.
     */
    private hikmNativeInteger exitDataLength = 
        new hikmNativeInteger(0);  // length of the exit data
    private hikmNativeInteger spareInteger =
        new hikmNativeInteger(0);
    // bit length of data
    private hikmNativeInteger bitLength = new hikmNativeInteger(0);
    // holds the length of the output byte buffer
    private hikmNativeInteger outputLength = 
        new hikmNativeInteger(outputBuffer.length);

    /**
     * Every trace call in this class is guarded by debug != null, so tracing costs nothing when
     * getInstance yields null. 16384L marks the engine methods and 8192L marks processBlock.
     */
    static private Debug debug = Debug.getInstance(xorString(xorChars("")));
    /**
     * Used as the class label on every trace call.
     */
    private static String className = xorString(xorChars(""));

   /**
    * The provider check and the trusted-class check run before the HIKM instance is created. A
    * rejected instance therefore throws SecurityException without ever getting a hardware handle.
    */
   public RSA() 
    {
       if (debug != null) debug.entry(16384L, className, 
                                      xorString(xorChars("")));
       
       IBMJCECCA.verifyProvider();
       // Checks the runtime class of this object, so the class check applies to this exact class.
       if (!IBMJCECCA.isTrustedClass(this.getClass())) {
          if (debug != null) 
              debug.text(16384L, className, 
                         xorString(xorChars("")),
                         xorString(xorChars("")));

          throw new SecurityException(xorString(xorChars("")));
       }
       
       // One hardware interface per cipher instance. Every native call in processBlock goes
       // through it.
       hardware = new HIKM();

       if (debug != null) debug.exit(16384L, className,  
                                     xorString(xorChars("")));
   }

   /**
    * Accepts only null or a string made of one space. Any other mode, for example "ECB", gets
    * NoSuchAlgorithmException.
    */
   @Override
   protected void engineSetMode(java.lang.String mode) 
                       throws NoSuchAlgorithmException
   {
       // Mode of operation

       if (debug != null) debug.entry(16384L, className, 
                                      xorString(xorChars("")),
                     mode
       );

       // A single space is accepted and returns before the exit trace.
       if ((mode != null) && (mode.equals(" ")))
       {
           return;
       }
       // Reaching this point with a non-null value means the mode is not the single-space string,
       // so it is rejected.
       if (mode != null) 
       {
           if (debug != null) debug.text(16384L, className, 
             xorString(xorChars("")),
             xorString(xorChars("")) +
             mode + xorString(xorChars(""))
           );
           throw new NoSuchAlgorithmException(xorString(xorChars(""))
                                              + mode + 
                xorString(xorChars(""))
           );
       }
       if (debug != null) debug.exit(16384L, className, 
                                     xorString(xorChars(""))
       );
   }

   /**
    * Maps two padding names, compared without regard to case, to paddingMode 0 or 1. processBlock
    * branches on this value for both the rule keyword and the hardware call.
    */
   @Override
   protected void engineSetPadding(java.lang.String padding)  throws NoSuchPaddingException
   {

       if (debug != null) debug.entry(16384L, className, 
                                      xorString(xorChars("")),
                     padding
       );

       if (padding.equalsIgnoreCase(xorString(xorChars(""))))
       {
           if (debug != null) debug.exit(16384L, className, 
                                          xorString(xorChars(""))
           );
           // Mode 0 uses CSNDPKEJ to encrypt and CSNDPKDJ to decrypt, and returns the output as
           // is.
           paddingMode = 0;
           return;
       } 
       else
       if (padding.equalsIgnoreCase(xorString(xorChars(""))))
       {
           if (debug != null) debug.text(16384L, className,      
                           xorString(xorChars("")),      
                           xorString(xorChars(""))
           );

           // Mode 1 still encrypts with CSNDPKEJ, but the private-key side calls CSNDDSGJ and
           // strips leading zero bytes from the result.
           paddingMode = 1;        
           return;
       }

       else
       if (padding == null) 
       {
           if (debug != null) debug.text(16384L, className, 
                           xorString(xorChars("")),        
                           xorString(xorChars(""))
           );
           
           throw new NoSuchPaddingException(xorString(xorChars(""))
           );

       }
       else
       {
           if (debug != null) debug.text(16384L, className, 
                        xorString(xorChars("")),
                        xorString(xorChars(""))
                        + padding + 
                        xorString(xorChars(""))
           );
           
           // Any other name is rejected, and paddingMode keeps its previous value.
           throw new NoSuchPaddingException(xorString(xorChars("")) + padding + 
                xorString(xorChars(""))
           );
       }
   }

   /**
    * Returns 0, which the CipherSpi contract uses for a cipher that is not a block cipher.
    */
   @Override
   protected int engineGetBlockSize()
   {
       if (debug != null)  debug.entry(16384L, className, 
                                       xorString(xorChars(""))
       );
       if (debug != null) 
           debug.exit(16384L, className, 
                      xorString(xorChars("")),
                      0
       );
       return 0;
   }

   /**
    * Ignores inputLen and returns 256, the length of outputBuffer, which is the most processBlock
    * can copy out.
    */
   @Override
   protected int engineGetOutputSize(int inputLen)
   {
       if (debug != null) 
           debug.entry(16384L, className, 
                       xorString(xorChars(""))
       );
       if (debug != null) 
           debug.exit(16384L, className, 
                      xorString(xorChars("")),
                      256
       );
       return 256;
   }

   /**
    * The cipher uses no IV, so there is none to return.
    */
   @Override
   protected byte[] engineGetIV()
   {
       if (debug != null) 
           debug.entry(16384L, className,                            
                       xorString(xorChars(""))
       );
       if (debug != null) 
           debug.exit(16384L, className,                             
		      xorString(xorChars("")),
		      null
       );
       return null;
   }

   /**
    * No parameters are kept, so callers get null and the init variants that take parameters ignore
    * them.
    */
   @Override
   protected AlgorithmParameters engineGetParameters()
   {
       if (debug != null) debug.entry(16384L, className,             
                                      xorString(xorChars(""))
       );
       if (debug != null) debug.exit(16384L, className,               
                                     xorString(xorChars("")),
                     null
       );
       return null;
   }

   /**
    * Discards any input left from an earlier operation by creating a new buffer. It then checks
    * the opmode, key type and key algorithm and stores the CCA token that processBlock will hand
    * to the hardware.
    */
   @Override
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
   {
       inputData = null;
       buffer = new ByteArrayOutputStream();

       cipher = null;

       if (debug != null) 
       {
           Object[] objs = new Object[3];
           // The boxed opmode exists only for the trace entry.
           objs[0] = new Integer(opmode);
           objs[1] = key;
           objs[2] = random;

           debug.entry(16384L, className,                                
                       xorString(xorChars("")),
                       objs
           );
       }

       // Wrap and unwrap modes are not supported

       if ((opmode == Cipher.WRAP_MODE) || 
           (opmode == Cipher.UNWRAP_MODE)) 
       {
           if (debug != null) debug.text(16384L, className,         
                        xorString(xorChars("")),
                        xorString(xorChars(""))
           );
           // Wrap and unwrap are refused with InvalidParameterException, which is unchecked,
           // rather than with InvalidKeyException.
           throw new InvalidParameterException(xorString(xorChars("")));
       }

       // Every opmode other than DECRYPT_MODE, including ENCRYPT_MODE, is treated as encryption
       // here.
       if (opmode == Cipher.DECRYPT_MODE) 
       {
           decryptMode = true;
       } else decryptMode = false;

       // decryptMode has already been updated when this check throws, so a failed init still
       // changes the direction.
       if (key == null) 
       {
           if (debug != null) debug.text(16384L, className,         
                                         xorString(xorChars("")),
						 xorString(xorChars(""))
           );
           throw new InvalidKeyException(xorString(xorChars("")));
       }

       String keyAlgorithm = key.getAlgorithm();
       // The algorithm name must match exactly, case included. Any other algorithm is rejected
       // before the key type is looked at.
       if (!keyAlgorithm.equals(xorString(xorChars("")))) {
           if (debug != null) debug.text(16384L, className,         
                        xorString(xorChars("")),
                        xorString(xorChars("")) + keyAlgorithm +  
                        ""
           );
           throw new InvalidKeyException(xorString(xorChars("")) + keyAlgorithm + 
                    "");
       }
       
       // Public keys only encrypt, so a public key given with DECRYPT_MODE is refused.
       if (key instanceof PublicKey) {

           if (decryptMode) {
               if (debug != null) 
                   debug.text(16384L, className,               
                              xorString(xorChars("")),
                              xorString(xorChars(""))
               );
           
               throw new InvalidKeyException(xorString(xorChars(""))
               );
           }
           
           // The provider's own public key class supplies its modulus and token directly. Any
           // exception while reading them becomes InvalidKeyException.
           if (key instanceof RSAPublicKey) {
               try {
                   modulus = ((RSAPublicKey)key).getModulus();
                   token =  ((RSAPublicKey)key).getToken();
               } catch (Exception e) {
                   if (debug != null) 
                       debug.exception(16384L, className,
                                       xorString(xorChars("")), e); 
                   
                   throw new InvalidKeyException(xorString(xorChars(""))); 
               }                
           } else if (key instanceof java.security.interfaces.RSAPublicKey) {
               // Any other standard RSA public key is rebuilt from its encoded form as the
               // provider's RSAPublicKey so that a CCA token can be read from it.
               RSAPublicKey rsak = new RSAPublicKey(key.getEncoded());
               modulus = rsak.getModulus();
               token =  rsak.getToken(); 
           } else {
              // A public key that is neither RSA public key type cannot supply a token.
              throw new InvalidKeyException(xorString(xorChars(""))); 
	   }


       } else if (key instanceof PrivateKey) {

           // Private keys only decrypt, so a private key with any non-decrypt opmode is refused.
           if (!decryptMode) {
               if (debug != null) 
                   debug.text(16384L, className,               
                              xorString(xorChars("")),
                              xorString(xorChars(""))
               );
           
               throw new InvalidKeyException(xorString(xorChars(""))
               );
           }
           
           try {
               // The cast needs the provider's hardware private key class. Any other PrivateKey
               // throws ClassCastException, which the catch turns into InvalidKeyException.
               token = ((RSAPrivateHWKey)key).getToken();
           } catch (Exception e) {
               if (debug != null) 
                   debug.exception(16384L, className,
                                               xorString(xorChars("")), e);  
               
               throw new InvalidKeyException(xorString(xorChars(""))); 
           }                

       } else {
           if (debug != null) 
               debug.text(16384L, className,                     
                          xorString(xorChars("")),
                          xorString(xorChars(""))
           );
           
           // A key that is neither public nor private is rejected.
           throw new InvalidKeyException(xorString(xorChars("")));
       }

       if (debug != null) debug.exit(16384L, className, 
                      xorString(xorChars("")));
   }

   /**
    * Parameter specs are ignored. The call goes straight to the three-argument init.
    */
   @Override
   protected void engineInit(int opmode, Key key,
                             AlgorithmParameterSpec params, SecureRandom random)
       throws InvalidKeyException, InvalidAlgorithmParameterException
   {
       engineInit(opmode, key, random);
   }

   /**
    * AlgorithmParameters are ignored in the same way.
    */
   @Override
   protected void engineInit(int opmode, Key key,
                             AlgorithmParameters params, SecureRandom random)
       throws InvalidKeyException, InvalidAlgorithmParameterException
   {
       engineInit(opmode, key, random);
   }

   /**
    * Only buffers the input and always returns an empty array, because nothing is processed until
    * doFinal. A null input adds nothing.
    */
   @Override
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
       
       if (debug != null) {
           Object[] objs = new Object[3];
           objs[0] = input;
           objs[1] = new Integer(inputOffset);
           objs[2] = new Integer(inputLen);

           debug.entry(16384L, className, 
                       xorString(xorChars("")),
         objs
       );
       }
   
       byte[] data = new byte[0];

       if (input != null) {
           // ByteArrayOutputStream.write throws IndexOutOfBoundsException when inputOffset and
           // inputLen fall outside input.
           buffer.write(input, inputOffset, inputLen);
       }

       if (debug != null) debug.exit(16384L, className,               
                   xorString(xorChars("")), data);
       return data;
   }

   /**
    * Buffers the input and always reports 0 bytes written, leaving output untouched.
    */
   @Override
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                              throws ShortBufferException
   {
       if (debug != null) {
           Object[] objs = new Object[5];
           objs[0] = input;
           objs[1] = new Integer(inputOffset);
           objs[2] = new Integer(inputLen);
           objs[3] = output;
           objs[4] = new Integer(outputOffset);

           debug.entry(16384L, className,             
                       xorString(xorChars("")),
                       objs
       );
       }

       if (input != null) {
           buffer.write(input, inputOffset, inputLen);
       }

       if (debug != null) debug.exit(16384L, className,               
                      xorString(xorChars("")), 0);

       return 0;
   }

   /**
    * Appends the final input and copies the whole buffer out. It resets the buffer before
    * processing, so the next operation starts empty even if the hardware call throws.
    */
   @Override
   protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen) 
              throws IllegalBlockSizeException, BadPaddingException
   {
       if (debug != null) 
       {
           Object[] objs = new Object[3];
           objs[0] = input;
           objs[1] = new Integer(inputOffset);
           objs[2] = new Integer(inputLen);

           debug.entry(16384L, className,                 
                       xorString(xorChars("")),
                       objs
       );
       }

       if (input != null) buffer.write(input, inputOffset, inputLen); 

       // The copy covers every byte from all update calls plus this call. For example, 10 bytes
       // from update and 20 here give a 30-byte block.
       inputData = buffer.toByteArray();    
       // Resetting here, rather than after processing, means a failed hardware call also discards
       // the buffered input.
       buffer.reset();

       // Process the block in the buffer
       byte[] data = processBlock(inputData, inputData.length);

       if (data == null) {
           if (debug != null) 
               debug.text(16384L, className,                         
                          xorString(xorChars("")),
  			  xorString(xorChars(""))
           );
           
           throw new BadPaddingException(xorString(xorChars("")));  
       }

       if (debug != null) debug.exit(16384L, className,               
               xorString(xorChars("")), data);
       return data;
   }

   /**
    * Processes the buffered input like the array-returning doFinal, but resets the buffer only
    * after the result has been copied into output.
    */
   @Override
   protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
              throws IllegalBlockSizeException,	ShortBufferException, BadPaddingException
   {
       if (debug != null) 
           {
           Object[] objs = new Object[5];
           objs[0] = input;
           objs[1] = new Integer(inputOffset);
           objs[2] = new Integer(inputLen);
           objs[3] = output;
           objs[4] = new Integer(outputOffset);

           debug.entry(16384L, className,               
                       xorString(xorChars("")),
                       objs
       );
       }

       if (input != null) {
           buffer.write(input, inputOffset, inputLen);      
       }

       // Unlike the other doFinal, the buffer is not reset here. It keeps its contents until the
       // copy succeeds.
       inputData = buffer.toByteArray();   

       // Process the block in the buffer

       byte[] data = processBlock(inputData, inputData.length);        
	// Check if there was an error

       if (data == null) {
           if (debug != null) 
               debug.text(16384L, className,            
                          xorString(xorChars("")),
  			  xorString(xorChars(""))
           );
           throw new BadPaddingException(xorString(xorChars(""))); 
       }

       // Room is output.length - outputOffset. For example, a 300-byte array at offset 100 leaves
       // 200 bytes, so a 256-byte result throws. The buffered input then stays in place, and a
       // retry with null input reprocesses the same data.
       if (data.length > output.length - outputOffset) {
           if (debug != null) 
               debug.text(16384L, className,            
                          xorString(xorChars("")),
                          xorString(xorChars("")) +  
	                   (output.length - outputOffset) + 
                         xorString(xorChars("")) +
	                   data.length + 
                         xorString(xorChars(""))
           );

           throw new ShortBufferException(xorString(xorChars("")) + (output.length - outputOffset) +
                          xorString(xorChars("")) + data.length + 
         xorString(xorChars("")));

       }
       // Reset only once the result is known to fit, so the next operation starts with an empty
       // buffer.
       buffer.reset();
       // Copies exactly the result length. Bytes of output past that point are left as they were.
       System.arraycopy(data, 0, output,
                        outputOffset, data.length);

       if (debug != null) debug.exit(16384L, className,            
                xorString(xorChars("")), data.length);
       return data.length;
   }

   /**
    * Sends the whole buffered input to the hardware in one call, chosen by paddingMode and
    * decryptMode. It returns a new array holding the result. On any nonzero return code, a wrapper
    * IllegalArgumentException, or an unknown mode, it throws RuntimeException, which passes
    * unchecked through both doFinal methods.
    */
   private byte[] processBlock(byte[] input, int inputLen) 
                                       throws RuntimeException
   {

       // One rule keyword is passed, the one encoded in pad_bytes below.
       hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);

       // The input length is the full buffered length. doFinal passes input.length, so the whole
       // array is sent.
       hikmNativeInteger nInputLength = new hikmNativeInteger(inputLen);

       // The token length travels with a copy of the token, so both describe the same bytes.
       hikmNativeInteger tokenLen = new hikmNativeInteger(token.length);
       // The reserved count and the empty reserved word are used only by the CSNDPKEJ and CSNDPKDJ
       // calls.
       hikmNativeInteger reserved = new hikmNativeInteger(0);

       // -1 means no nonzero byte has been found yet. It is used only to trim CSNDDSGJ output.
       int leading_null_index = -1;
       byte[] reserved_word = new byte[0];
       // This array receives a copy of token. The native calls are given the copy, so whatever
       // they do to their argument never reaches the stored token field.
       byte[] ptToken = new byte[token.length];
       byte[] data = null;

       if (debug != null) debug.entry(16384L, className,                 
               xorString(xorChars("")), input, new Integer(inputLen));

       // Cleared before each call. It is later set to the output buffer's bit size, 256 * 8 =
       // 2048, which only CSNDDSGJ receives.
       bitLength.setValue(0);

       String mode;

       // Mode 0 and mode 1 each pass their own fixed rule keyword to the hardware.
       if (paddingMode == 0) {            
           mode = new String(xorString(xorChars("")));                  
       }
       else if (paddingMode == 1) 
       {
           mode = new String(xorString(xorChars("")));                  
       }
       else {
           if (debug != null) debug.text(8192L, className,
                   xorString(xorChars("")),
                   xorString(xorChars("")) + paddingMode + "");
           throw new RuntimeException(xorString(xorChars("")) +   
	       paddingMode + "");
       }

       byte[] pad_bytes = null;
       try{
           // The keyword is encoded with a fixed charset name. If that charset is unsupported, the
           // call fails with RuntimeException.
           pad_bytes = mode.getBytes(xorString(xorChars("")));
       } catch (UnsupportedEncodingException e) {
           if (debug != null) 
               debug.exception(8192L, className, 
                               xorString(xorChars("")), e);           
           throw new RuntimeException(xorString(xorChars("")));        
                             }

       // Set the output buffer length

       outputLength.setValue(outputBuffer.length); 

       // Bit length of the output

       bitLength.setValue(outputBuffer.length * 8);  

       // Copy the token before passing it to the hardware

       System.arraycopy(token, 0, ptToken, 0, token.length);

       // In mode 0, decryptMode alone chooses between the encipher and decipher calls.
       if (paddingMode == 0)
        {
           if (decryptMode == false)
           {
               try
               {
                   // Encrypts with the public-key token. On return, returnCode and reasonCode
                   // report the outcome and outputLength holds the number of bytes written to
                   // outputBuffer.
                   hardware.CSNDPKEJ(returnCode, reasonCode, 
                                     exitDataLength, exitData,
                                     ruleArrayCount,
                                     pad_bytes,
                                     nInputLength,
                                     input,
                                     reserved,
                                     reserved_word,
                                     tokenLen,
                                     ptToken,
                                     outputLength,              
                                     outputBuffer);
               } catch (IllegalArgumentException e) {
                   // A wrapper IllegalArgumentException is traced and rethrown as RuntimeException
                   // carrying its text.
                   if (debug != null)
                       debug.exception(8192L, className, 
                                       xorString(xorChars("")), e); 
                   throw new RuntimeException(xorString(xorChars("")) + e);
              }

              if (debug != null)       
               debug.text(8192L, className, 
                          xorString(xorChars("")),
		             xorString(xorChars(""))
                                          + returnCode.getValue() + 
		             xorString(xorChars(""))
                      + reasonCode.getValue()
          );


              // A return code of 0 is the only success case. The result is copied into a new array
              // so the caller never shares outputBuffer, which the next call overwrites.
              if (returnCode.getValue() == 0)
              {
                   data = new byte[outputLength.getValue()];   
                  System.arraycopy(outputBuffer, 0, data, 0, outputLength.getValue());   
                  if (debug != null) debug.exit(8192L, className,    
                         xorString(xorChars("")), data);
                  return data;
              } else
              {
                   // Any nonzero return code is traced with its reason code.
                   if (debug != null) debug.text(8192L, className, 
                           xorString(xorChars("")), 
                       xorString(xorChars("")) + returnCode.getValue() +
                       xorString(xorChars("")) + reasonCode.getValue());
                       // Both codes are put into the exception message, so the caller can see them
                       // without tracing.
                       throw new RuntimeException(xorString(xorChars("")) 
                                                   + returnCode.getValue() + 
                                                   xorString(xorChars(""))
                                                   + reasonCode.getValue());           
               }

           } else    // decryptMode == true
           {

               try {
                   // Decrypts with the private-key token. The arguments are in the same order as
                   // the encipher call.
                   hardware.CSNDPKDJ(returnCode, reasonCode, 
                                     exitDataLength, exitData,
                                     ruleArrayCount,
                                     pad_bytes,
                                     nInputLength,
                                     input,
                                     reserved,
                                     reserved_word,
                                     tokenLen,
                                     ptToken,
                                     outputLength,              
                                     outputBuffer); 
               } catch (IllegalArgumentException e) {           
                   // A wrapper IllegalArgumentException is rethrown as RuntimeException, without a
                   // trace here.
                   throw new RuntimeException(xorString(xorChars("")) + e);
              }
               
               if (debug != null) debug.text(8192L, className,    
                      xorString(xorChars("")),
                          xorString(xorChars(""))
                          + returnCode.getValue() + 
                          xorString(xorChars(""))
                          + reasonCode.getValue()
               );
               
               // On success, the full outputLength bytes are returned, leading zeros included.
               if (returnCode.getValue() == 0)
               {
                   data = new byte[outputLength.getValue()]; 
                   System.arraycopy(outputBuffer, 0, data, 0, outputLength.getValue());    
                   if (debug != null) debug.exit(8192L, className,     
			      xorString(xorChars("")), data);
                   return data;
               } else
               {                
                   // A nonzero return code is traced and then thrown with both codes.
                   if (debug != null) debug.text(8192L, className,    
                           xorString(xorChars("")),
                           xorString(xorChars("")) + returnCode.getValue() +
                           xorString(xorChars("")) + reasonCode.getValue());
                   throw new RuntimeException(xorString(xorChars(""))    
                                              + returnCode.getValue() +
                                              xorString(xorChars("")) +   
                                              reasonCode.getValue());           

               }

           }
    }

    else if (paddingMode == 1)       
    {

       // In mode 1, encryption uses the same public-key encipher call as mode 0, with only the
       // rule keyword changed.
       if (decryptMode == false)
       {

           try
           {
               // The arguments match the mode 0 encipher call, with pad_bytes now holding the mode
               // 1 keyword.
               hardware.CSNDPKEJ(returnCode, reasonCode, 
                                 exitDataLength, exitData,
                                 ruleArrayCount,
                         pad_bytes,
                                 nInputLength,
                                 input,
                                 reserved,
                                 reserved_word,
                                 tokenLen,
                                 ptToken,
                                 outputLength,              
                                 outputBuffer); 
           } catch (IllegalArgumentException e) {           
               // A wrapper failure is traced and wrapped the same way as in mode 0.
               if (debug != null)
                   debug.exception(8192L, className, 
                                   xorString(xorChars("")), e);   
               throw new RuntimeException(xorString(xorChars("")) + e);               

           }

           if (debug != null)
               debug.text(8192L, className, 
                              xorString(xorChars("")),
                              xorString(xorChars(""))
                              + returnCode.getValue() + 
                              xorString(xorChars(""))
                              + reasonCode.getValue()
           );

           // The pair of return code 8 and reason code 11008 is reported with its own message,
           // before the general success check.
           if (returnCode.getValue() == 8 && reasonCode.getValue() == 11008)
           {
               throw new RuntimeException(xorString(xorChars("")));
           }

           // A return code of 0 gives a copy of outputLength bytes, exactly as in mode 0.
           if (returnCode.getValue() == 0)
           {
               data = new byte[outputLength.getValue()];   
               System.arraycopy(outputBuffer, 0, data, 0, outputLength.getValue());    
               if (debug != null) 
                   debug.exit(8192L, className,                      
                              xorString(xorChars("")), data);
               return data;

           } else
          {
                  // Any other nonzero code is thrown with both codes in the message.
                  throw new RuntimeException(xorString(xorChars("")) +    
                      returnCode.getValue() + 
                      xorString(xorChars("")) +                    
                      reasonCode.getValue());          
        }

    } else  // decryptMode == true
            {    
               try {          
            // The private-key side of mode 1 calls CSNDDSGJ with the token, the buffered input as
            // the data to sign, and a bit length of 2048. Its argument order differs from the
            // other two calls, with the token placed before the data.
            hardware.CSNDDSGJ(returnCode, reasonCode,
            		  exitDataLength, exitData,
            		  ruleArrayCount,
            		  pad_bytes,
            		  tokenLen,
            		  ptToken,                // CCA token
            		  nInputLength,
            		  input,                  // Data to sign
            		  outputLength,
            		  bitLength,
            		  outputBuffer);
               } catch (IllegalArgumentException e) {                
                   // A wrapper failure is traced and rethrown as RuntimeException, as on the other
                   // paths.
                   if (debug != null)
                       debug.exception(8192L, className, 
                                       xorString(xorChars("")), e);         
                   throw new RuntimeException(xorString(xorChars("")) + e);       
            }

            if (debug != null)                                        
               debug.text(8192L, className, 
                          xorString(xorChars("")),
                          xorString(xorChars(""))
                          + returnCode.getValue() + 
                          xorString(xorChars(""))
               + reasonCode.getValue()
            );
 
            // On success, leading zero bytes are dropped before the result is returned.
            if (returnCode.getValue() == 0) {
                
                // Skip leading zeros
                for (int i = 0; (i < outputLength.getValue()) && (leading_null_index == -1); i++) {
                    // The loop stops at the first nonzero byte. For example, output that starts 00
                    // 00 5A with outputLength 256 gives an index of 2 and a 254-byte result.
                    if (outputBuffer[i] != 0) {
                        leading_null_index = i;
                    }
                }

            // Copy from the point where the leading 00's end
               data = new byte[outputLength.getValue()-leading_null_index];
               // Copies from the first nonzero byte to the end of the reported output.
               System.arraycopy(outputBuffer, leading_null_index, data, 0, outputLength.getValue()-leading_null_index);
               if (debug != null) 
                   debug.exit(8192L, className,                   
                                  xorString(xorChars("")), data);
               return data;
            }

            else {           
               // A nonzero return code is thrown with both codes, with no trace on this path.
               throw new RuntimeException(xorString(xorChars("")) + returnCode.getValue() +
                                          xorString(xorChars("")) + reasonCode.getValue());

            }
         }            
    }     
            
    else
    {
       if (debug != null) debug.text(8192L, className,     
                         xorString(xorChars("")),
                         xorString(xorChars(""))
                        + paddingMode + "");
       throw new RuntimeException(xorString(xorChars(""))                 
                                  + paddingMode + 
       "");

    }
   }

   /**
    * For a public key, returns the bit length of its modulus. For example, a modulus n with 2^2047
    * <= n < 2^2048 gives 2048. Private keys are always refused.
    */
   @Override
   protected int engineGetKeySize(Key key)  throws InvalidKeyException
   {
       if (debug != null) 
           debug.entry(16384L, className,              
               xorString(xorChars("")), key);

       if (key instanceof PublicKey) {
           try {
               // The cast uses the standard RSAPublicKey interface, so a PublicKey of any other
               // kind throws ClassCastException and becomes InvalidKeyException. The local
               // variable shadows the modulus field and leaves it unchanged.
               BigInteger modulus = ((java.security.interfaces.RSAPublicKey)key).getModulus();   
               if (debug != null) 
                   debug.exit(16384L, className, 
                              xorString(xorChars("")), modulus.bitLength());  
               return modulus.bitLength();
           } catch (Exception e) {
               if (debug != null) 
                   debug.exception(16384L, className, 
                                   xorString(xorChars("")), e); 
                   
               throw new InvalidKeyException(xorString(xorChars(""))); 
           }                
       } else if (key instanceof PrivateKey) {          
           if (debug != null) debug.text(16384L, className,         
                          xorString(xorChars("")),
                       xorString(xorChars(""))
          );
          // Private keys are refused outright. No size is read from them.
          throw new InvalidKeyException(xorString(xorChars(""))); 
       }
       else {       
           if (debug != null) 
               debug.text(16384L, className, 
                          xorString(xorChars("")),
                          xorString(xorChars(""))
           );
           // Keys that are neither public nor private are refused.
           throw new InvalidKeyException(xorString(xorChars("")));  
       }
   }

   /**
    * Key wrapping is not offered, so this always throws InvalidKeyException.
    */
   @Override
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
   {                            
       if (debug != null)  debug.entry(16384L, className, 
         xorString(xorChars("")), key);

       if (debug != null) debug.text(16384L, className,             
               xorString(xorChars("")),
               xorString(xorChars(""))
       );

       // This throw runs whatever key is passed in.
       throw new InvalidKeyException(xorString(xorChars("")));      
   }

   /**
    * Unwrapping is not offered either, so this always throws after tracing its arguments.
    */
   @Override
   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, 
                              int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
   {

       if (debug != null) 
           {
           Object[] objs = new Object[3];
           objs[0] = wrappedKey;
           objs[1] = wrappedKeyAlgorithm;
           objs[2] = new Integer(wrappedKeyType);
           debug.entry(16384L, className, 
                       xorString(xorChars("")),
                       objs
       );
       }

       if (debug != null) debug.text(16384L, className, 
             xorString(xorChars("")),
             xorString(xorChars(""))
       );

       throw new InvalidKeyException(xorString(xorChars("")));            
   }

    /**
     * Returns the characters of x. Only when x has exactly one character is that character XORed
     * with 0x71. toCharArray gives a new array, so xorString can change it in place.
     */
    private static char[] xorChars(java.lang.String x) {
	char chars[] = x.toCharArray();
	// Strings of any length other than 1, including the empty string, are returned unchanged.
	if (chars.length != 1) {
	    return chars;
	}
	// The length is 1 at this point, so the loop condition is false and the body never runs.
	while (chars.length == 0) {
	}
	chars[0] = (char) (chars[0] ^ 0x71);
	return chars;
    }


    /**
     * XORs each character in place with one of five fixed values chosen by its index modulo 5,
     * then returns the interned result. For example, index 7 gives 7 % 5 = 2 and is XORed with
     * 0x08. Applying the same pass twice restores the original characters.
     */
    private static java.lang.String xorString(char chars[]) {
	for (int i = 0; i < chars.length; i++) {
	    switch (i % 5) {
		case 0:
		    chars[i] = (char)(chars[i] ^ (char)(0x21));  	    
		    break;
		case 1:
		    chars[i] = (char)(chars[i] ^ (char)(0x7d));
		    break;
		case 2:
		    chars[i] = (char)(chars[i] ^ (char)(0x08));
		    break;
		case 3:
		    chars[i] = (char)(chars[i] ^ (char)(0x43));
		    break;
		default:
		    chars[i] = (char)(chars[i] ^ (char)(0x71));        
		    break;
			
	    }
	}
	// Interning returns the canonical String instance, so repeated calls with equal input give the
	// same object.
	return new String(chars).intern();
   }
}
