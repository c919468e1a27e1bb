package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * A password and the name of the algorithm it is to be used with.
 */
public class PKCS5KeySpec implements KeySpec {
  private char[] password;
  private String algorithm;

  public PKCS5KeySpec(char[] password, String algorithm) {
    this.password = (password == null) ? null : password.clone();
    this.algorithm = algorithm;
  }

  public final char[] getPassword() {
    return (password == null) ? null : password.clone();
  }

  public final String getAlgorithm() {
    return algorithm;
  }
}
