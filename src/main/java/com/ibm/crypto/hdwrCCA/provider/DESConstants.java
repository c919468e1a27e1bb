package com.ibm.crypto.hdwrCCA.provider;

/**
**  Holder of the DES family's shared constants (the classes of the family
**  implement it).
*/
interface DESConstants
{
}
