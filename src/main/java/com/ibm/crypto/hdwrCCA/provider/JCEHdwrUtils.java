package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
   CBC helper for DESCipher: encrypts and decrypts runs of whole blocks in
   CBC mode with a DES (8-byte) or triple DES (24-byte) key.  The key data
   holds the chaining value (the first 8 bytes) followed by the key; each
   call starts from the chaining value and leaves there the last ciphertext
   block, so that successive calls chain as one message.
*/
final class JCEHdwrUtils
{
	byte[] buildKeyData(Key key, byte[] iv) throws InvalidKeyException
	{
		byte[] keyBytes = key.getEncoded();
		if ((keyBytes == null) || (keyBytes.length != 8 && keyBytes.length != 24)
				|| (iv == null) || (iv.length != 8))
			throw new InvalidKeyException("DES or triple DES key and 8-byte IV required");
		byte[] keyData = new byte[8 + keyBytes.length];
		System.arraycopy(iv, 0, keyData, 0, 8);
		System.arraycopy(keyBytes, 0, keyData, 8, keyBytes.length);
		return keyData;
	}

	void encryptBlocks(byte[] input, int inputOffset, int length,
			byte[] output, int outputOffset, byte[] keyData)
	throws IllegalBlockSizeException
	{
		cbc(Cipher.ENCRYPT_MODE, input, inputOffset, length, output, outputOffset, keyData);
		System.arraycopy(output, outputOffset + length - 8, keyData, 0, 8);
	}

	void decryptBlocks(byte[] input, int inputOffset, int length,
			byte[] output, int outputOffset, byte[] keyData)
	throws IllegalBlockSizeException
	{
		byte[] lastBlock = new byte[8];
		System.arraycopy(input, inputOffset + length - 8, lastBlock, 0, 8);
		cbc(Cipher.DECRYPT_MODE, input, inputOffset, length, output, outputOffset, keyData);
		System.arraycopy(lastBlock, 0, keyData, 0, 8);
	}

	private static void cbc(int opmode, byte[] input, int inputOffset, int length,
			byte[] output, int outputOffset, byte[] keyData)
	throws IllegalBlockSizeException
	{
		if ((length <= 0) || (length % 8 != 0))
			throw new IllegalBlockSizeException("Input length must be a multiple of 8");
		String alg = (keyData.length == 16) ? "DES" : "DESede";
		try {
			Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
			c.init(opmode, new SecretKeySpec(keyData, 8, keyData.length - 8, alg),
					new IvParameterSpec(keyData, 0, 8));
			c.doFinal(input, inputOffset, length, output, outputOffset);
		} catch (IllegalBlockSizeException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
