package com.ibm.crypto.hdwrCCA.provider;

/**
**  A cipher mode that keeps an IV and a chaining state.
*/
interface FeedbackCipher
{
    /**
    **  @return the IV the mode was initialized with
    */
    byte[] getIV();

    /**
    **  Return the chaining state to the IV, ready for a new message.
    */
    void reset();
}
