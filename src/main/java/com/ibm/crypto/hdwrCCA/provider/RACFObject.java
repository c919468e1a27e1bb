/*
 * Holds a certificate, a key, a distinguished name, a key type, a usage value and a trust flag,
 * all fixed at construction; the arrays are stored and returned as the same references, with no
 * copying.
 */
package com.ibm.crypto.hdwrCCA.provider;

public class RACFObject
{

  private byte[] cert = null;
  private byte[] key = null;
  private byte[] distinguishedName = null;
  private int keytype = 0;
  private int usage = 0 ;
  private boolean trusted = false;

  public RACFObject(byte[] cert, byte[] key, byte [] distinguishedName, int keytype, boolean trusted, int usage)
  {
     this.cert = cert;
     this.key = key;
     this.distinguishedName = distinguishedName;
     this.keytype = keytype;
     this.usage = usage;
     this.trusted = trusted;
  }

  public byte[] getCert()
  {
     return cert;
  }

  public byte[] getKey()
  {
     return key;
  }

  public byte[] getDistinguishedName()
  {
     return distinguishedName;
  }

  public int getKeyType()
  {
     return keytype;
  }

  public boolean getTrusted()
  {
     return trusted;
  }

  public int getUsage()
  {
     return usage;
  }

  /**
   * Arrays here print as their default Object string, not their bytes, and usage is left out of
   * the text.
   */
  public String toString()
  {
     return (cert + " " + key + " " + distinguishedName + " "+ keytype + " " + trusted);
  }

} // public class RACFObject
