package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * A DSA private key held by the coprocessor, known by its key label or
 * key token, together with its DSA parameters and hardware attributes.
 */
public final class DSAPrivateHWKey extends PrivateKeyInfo
  implements DSAPrivateKey, Serializable
{
  private byte[] keyLabel;

  private DSAKeyHWAttributes keyAttribs = null;

  /**
   * Creates a private key from its key label (or key token), its DSA
   * parameters and its attributes.
   *
   * @exception InvalidKeyException if the key cannot be encoded
   */
  public DSAPrivateHWKey(byte[] keyLabel, BigInteger p, BigInteger q, BigInteger g, DSAKeyHWAttributes attrib)
    throws InvalidKeyException
  {
    this.keyLabel = keyLabel.clone();
    this.keyAttribs = new DSAKeyHWAttributes(attrib.getKeyType(), attrib.getKeyUsage());
    this.algid = new AlgIdDSA(p, q, g);
    try
    {
      DerValue[] value1 = new DerValue[1];
      value1[0] = new DerValue(DerValue.tag_OctetString, this.keyLabel);
      DerOutputStream derout = new DerOutputStream();
      derout.putSequence(value1);
      this.key = derout.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      throw new InvalidKeyException("Cannot encode the key: " + e.getMessage());
    }
  }

  /** Returns the key label (or key token) of the private key. */
  public byte[] getToken()
  {
    return this.keyLabel;
  }

  /** Returns the hardware key type. */
  public byte getType()
  {
    return this.keyAttribs.getKeyType();
  }

  /** Returns the DSA parameters of the key, or null if they cannot be read. */
  public DSAParams getParams()
  {
    if (algid instanceof DSAParams) {
      return (DSAParams) algid;
    }
    try
    {
      AlgorithmParameters algpar = algid.getAlgParameters();
      if (algpar == null) {
        return null;
      }
      return algpar.getParameterSpec(DSAParameterSpec.class);
    }
    catch (InvalidParameterSpecException e)
    {
      return null;
    }
  }

  /** Unsupported operation: the private value stays in the coprocessor. */
  public BigInteger getX()
  {
    throw new UnsupportedOperationException("The private value of a hardware key is not available");
  }
}
