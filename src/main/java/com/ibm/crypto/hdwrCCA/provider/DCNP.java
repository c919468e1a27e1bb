/*
 * A JCE cipher service whose constructor builds one DESCipher from two names produced by decode,
 * then forwards each engine call to it. The one exception is engineGetBlockSize, which answers 8
 * itself. Mode, padding, key, IV and buffered data all live in the delegate, so the usual JCE
 * order applies: set mode and padding, then init, then any number of updates, then doFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher that delegates to the DES implementation.
 * 
 */
public final class DCNP extends CipherSpi{
	/**
	 * Set once in the constructor and never replaced, so every forwarded call acts on the same
	 * DESCipher state.
	 */
	private DESCipher cipher = null;
	private final static String[] algorithmNames;
	static {
		// Index 0 goes to the DESCipher constructor as its first argument and index 1 as its
		// second, so the order matters.
		String[] names = new String[2];
		names[0] = decode("");
		names[1] = decode("");
		algorithmNames = names;
	}
	/*
	 * Unmasks the characters with a repeating five value key.
	 */
	private static String decode(String s){
		// Each character is XORed with a mask chosen by its position modulo 5. For example,
		// position 7 gives 7 % 5 = 2, so the mask is 55. Applying the same XOR again restores the
		// input, and an empty string returns an empty string.
		char[] chars = s.toCharArray();
		int i = 0;
		while(i < chars.length){
			int mask;
			switch(i % 5){
			case 0:
				mask = 44;
				break;
			case 1:
				mask = 109;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 112;
				break;
			default:
				mask = 45;
				break;
			}
			// Every mask is below 128, so only the low seven bits of the char change. The cast
			// back to char keeps the result within 16 bits.
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		// Interning returns the canonical String instance, so equal decoded names share one
		// object.
		return new String(chars).intern();
	}
	public DCNP(){
		try{		
			// Any checked or unchecked failure from the DESCipher constructor is wrapped in a
			// RuntimeException, so this no-argument constructor declares no exceptions.
			cipher = new DESCipher(algorithmNames[0],algorithmNames[1]);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	/*
	 * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
	 */
	protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException{
		cipher.engineSetMode(mode);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
	 */
	protected void engineSetPadding(String padding) 
	throws NoSuchPaddingException{
		cipher.engineSetPadding(padding);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineGetBlockSize()
	 */
	protected int engineGetBlockSize(){
		// DES works on 64-bit blocks, so this returns 8 without asking the delegate.
		return 8;
	}
	/*
	 * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
	 */
	protected int engineGetOutputSize(int inputLen){
		return cipher.engineGetOutputSize(inputLen);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineGetIV()
	 */
	protected byte[] engineGetIV(){
		return cipher.engineGetIV();
	}
	/*
	 * @see javax.crypto.CipherSpi#engineGetParameters()
	 */
	protected AlgorithmParameters engineGetParameters(){
		return cipher.engineGetParameters();
	}
	/*
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException{
		// The caller's SecureRandom passes through unchanged, so any IV generation happens inside
		// the delegate.
		cipher.engineInit(opmode,key,random);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException{
		cipher.engineInit(opmode,key,params,random);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException{
		cipher.engineInit(opmode,key,params,random);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen){
		// Returns whatever array the delegate produces; buffering of partial blocks is done by the
		// delegate.
		return cipher.engineUpdate(input,inputOffset,inputLen);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException{
		return cipher.engineUpdate(input,inputOffset,inputLen,output,outputOffset);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException{
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
	 */
	 protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	 throws IllegalBlockSizeException, ShortBufferException, BadPaddingException{
		 // Finishes in the delegate, which applies the padding set earlier through
		 // engineSetPadding.
		 return cipher.engineDoFinal(input,inputOffset,inputLen,output,outputOffset);
	 }
	/*
	 * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
	 */
	protected int engineGetKeySize(Key key)
	throws InvalidKeyException{
		return cipher.engineGetKeySize(key);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
	 */
	protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException{
		return cipher.engineWrap(key);
	}
	/*
	 * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException{
		return cipher.engineUnwrap(wrappedKey,wrappedKeyAlgorithm,wrappedKeyType);
	}

}
