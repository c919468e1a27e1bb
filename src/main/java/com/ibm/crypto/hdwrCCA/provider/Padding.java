package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
**  A block padding scheme.
*/
interface Padding
{
    /**
    **  @return the number of pad bytes needed after len bytes of data
    */
    int padLength(int len);

    /**
    **  Write len pad bytes into in, starting at off.
    */
    void padWithLen(byte[] in, int off, int len) throws ShortBufferException;

    /**
    **  @return the offset at which the padding of in[off, off + len) starts,
    **          or -1 if the padding is bad
    */
    int unpad(byte[] in, int off, int len);
}
