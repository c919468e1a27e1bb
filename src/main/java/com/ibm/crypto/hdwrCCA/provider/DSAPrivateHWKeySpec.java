package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

/**
 * The key label (or key token) of a DSA hardware private key, with its
 * DSA parameters and key type.
 */
public class DSAPrivateHWKeySpec
  implements KeySpec
{
  private byte[] token;
  private DSAParameterSpec params;
  private DSAKeyHWAttributes attributes = null;

  public DSAPrivateHWKeySpec(byte[] token, DSAParameterSpec params, byte type)
  {
    this.token = token.clone();
    this.params = params;
    this.attributes = new DSAKeyHWAttributes(type, (byte)3);
  }

  public byte[] getLabel()
  {
    return this.token.clone();
  }

  public DSAParameterSpec getDSAParamSpec()
  {
    return this.params;
  }

  public DSAKeyHWAttributes getAttributes()
  {
    return this.attributes;
  }
}
