package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.DESedeKeySpec;

/**
   Triple DES (DESede) cipher implementation: the DES cipher around the
   triple DES engine, with 24-byte keys.
*/
public final class DESedeCipher extends DESCipher
{
	protected void createState ()
	{
		state = new TripleDesCipher ();
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		byte[] keyArray = key.getEncoded();
		if (keyArray.length == 24 && DESedeKeySpec.isParityAdjusted(keyArray, 0))
			return 168;
		throw new InvalidKeyException();
	}
}
