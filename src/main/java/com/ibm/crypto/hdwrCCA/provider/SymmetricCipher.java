package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
**  This internal class is the base of the block engines (DesCipher,
**  TripleDesCipher) and of the modes built on top of them.
*/
abstract class SymmetricCipher
{
    /**
    **  @return the block size in bytes
    */
    abstract int getBlockSize();

    /**
    **  @return the IV in use, or null where the cipher has none
    */
    byte[] getIV()
    {
        return null;
    }

    /**
    **  Initialize with the key alone (a mode picks its own IV).
    */
    abstract void init(Key key) throws InvalidKeyException;

    /**
    **  Initialize with the key and parameters (for a mode, the IV).
    */
    abstract void init(Key key, AlgorithmParameterSpec params)
                            throws InvalidKeyException,
                                   InvalidAlgorithmParameterException;

    /**
    **  Encrypt length bytes, a run of whole blocks (or feedback units).
    */
    abstract void encrypt(byte[] src, int srcoffset, int length, byte[] dst,
                          int dstoffset) throws IllegalBlockSizeException;

    /**
    **  Decrypt length bytes, a run of whole blocks (or feedback units).
    */
    abstract void decrypt(byte[] src, int srcoffset, int length, byte[] dst,
                          int dstoffset) throws IllegalBlockSizeException;
}
