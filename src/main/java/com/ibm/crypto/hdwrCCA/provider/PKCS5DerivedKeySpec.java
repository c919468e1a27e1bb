/*
 * Holds the inputs for a password-based key derivation: the password, salt, iteration count,
 * derived key length and encryption function name. The constructor validates all of them, so an
 * instance only exists with accepted values. The password is copied in and handed out as copies,
 * and the salt getter also returns a copy. finalize overwrites the held password with spaces. When
 * a Debug instance exists, each public method and finalize records entry and exit, and each
 * rejected argument is traced before its IllegalArgumentException is thrown.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {
  private char[]
  	password;

	private byte[]
    salt;

	private int
		iterationCount;

	private int
		keyLength;

	private String
		encryptionFunction;

 /**
  * Trace labels and exception messages, looked up by index; each is built once at class load by
  * toCharsXor and then decodeString.
  */
 private static String[]
		strings = {
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
      decodeString(toCharsXor("")),
		};

 /**
  * Stays null when Debug.getInstance returns null; every trace call below checks for that and is
  * skipped.
  */
 private static Debug
		debug = Debug.getInstance(decodeString(toCharsXor("")));

 private static String
		className = decodeString(toCharsXor(""));

 public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String encryptionFunction) {
    // A fixed mask stands in for the password in the traced arguments, so its characters never
    // reach the trace.
    if (debug != null) { Object arg[] = { "********", salt, new Integer(iterationCount), new Integer(keyLength), encryptionFunction }; debug.entry(16384L, className, strings[6], (Object[])arg); }
    if ((password == null) || (password.length == 0)) { if (debug != null) debug.text(16384L, className, strings[6], strings[17]); throw new IllegalArgumentException(strings[17]); }
		// Cloned so later changes to the caller's array don't alter the spec, and so finalize can
		// wipe this copy without touching the caller's.
		this.password = password.clone();
		if ((encryptionFunction == null) || (encryptionFunction.length() == 0)) { if (debug != null) debug.text(16384L, className, strings[6], strings[16]); throw new IllegalArgumentException(strings[16]); }
    this.encryptionFunction = new String(encryptionFunction);
    if (salt == null) { if (debug != null) debug.text(16384L, className, strings[6], strings[15]); throw new IllegalArgumentException(strings[15]); }
    // Three function names, strings[12] to strings[14], need a salt of exactly 8 bytes, while any
    // other function accepts 8 or more. For example, a 7-byte salt fails in both branches, and a
    // 16-byte salt fails only in this one.
    if ((this.encryptionFunction.equals(strings[14])) || (this.encryptionFunction.equals(strings[13])) || (this.encryptionFunction.equals(strings[12]))) {
      if (salt.length != 8) { if (debug != null) debug.text(16384L, className, strings[6], strings[11]); throw new IllegalArgumentException(strings[11]); }
    } else {
      if (salt.length < 8) { if (debug != null) debug.text(16384L, className, strings[6], strings[10]); throw new IllegalArgumentException(strings[10]); }
    }
    this.salt = salt;
    // Zero or negative counts are rejected, so 1 is the smallest accepted value.
    if (iterationCount < 1) { if (debug != null) debug.text(16384L, className, strings[6], strings[9]); throw new IllegalArgumentException(strings[9]); }
		this.iterationCount = iterationCount;
    if ((keyLength > 16) && ((this.encryptionFunction.equals(strings[14])) || (this.encryptionFunction.equals(strings[13])))) {
      { if (debug != null) debug.text(16384L, className, strings[6], strings[8]+keyLength+strings[7]+this.encryptionFunction+""); throw new IllegalArgumentException(strings[8]+keyLength+strings[7]+this.encryptionFunction+""); }
    }
    if ((keyLength > 20) && (this.encryptionFunction.equals(strings[12]))) {
      { if (debug != null) debug.text(16384L, className, strings[6], strings[8]+keyLength+strings[7]+this.encryptionFunction+""); throw new IllegalArgumentException(strings[8]+keyLength+strings[7]+this.encryptionFunction+""); }
    }
    if (keyLength > 29) {
      { if (debug != null) debug.text(16384L, className, strings[6], strings[8]+keyLength+strings[7]+this.encryptionFunction+""); throw new IllegalArgumentException(strings[8]+keyLength+strings[7]+this.encryptionFunction+""); }
    }
		this.keyLength = keyLength;
    if (debug != null) debug.exit(16384L, className, strings[6]);
    return;
  }

	/**
	 * Returns a fresh clone, so a caller can clear its copy without emptying the spec.
	 */
	public final char [] getPassword() {
    if (debug != null) { debug.entry(16384L, className, strings[2]); debug.exit(16384L, className, strings[2]); }
    return password.clone();
  }

	public final byte [] getSalt() {
    if (debug != null) { debug.entry(16384L, className, strings[1]); debug.exit(16384L, className, strings[1], (byte[]) salt.clone()); }
    return salt.clone();
  }

	public final int getIterationCount() {
    if (debug != null) { debug.entry(16384L, className, strings[1]); debug.exit(16384L, className, strings[1], iterationCount); }
    return iterationCount;
  }

	public final int getKeyLength() {
    if (debug != null) { debug.entry(16384L, className, strings[0]); debug.exit(16384L, className, strings[0], keyLength); }
    return keyLength;
  }

	/**
	 * Always returns null, because this spec keeps no algorithm name.
	 */
	public final String getAlgorithm() {
    if (debug != null) { debug.entry(16384L, className, strings[5]); debug.exit(16384L, className, strings[5], (String) null); }
    return null;
  }

	public final String getEncryptionFunction() {
    if (debug != null) { debug.entry(16384L, className, strings[4]); debug.exit(16384L, className, strings[4], new String(encryptionFunction)); }
    return new String(encryptionFunction);
  }

  @Override
  protected void finalize() {
    if (debug != null) { debug.entry(16384L, className, strings[3]); debug.exit(16384L, className, strings[3]); }
		// The null check lets finalize run more than once. Nulling the field after the overwrite
		// drops the reference to the cleared array.
		if (password!= null) {
      Arrays.fill(password, ' ');
      password = null;
    }
    return;
  }

  // Decoding of the obfuscated string constants.
  private static char[] toCharsXor(String s) {
    // Only a one-character input changes, by XOR of its single char. An empty input gives an empty
    // array and a longer one comes back as its plain char array; the do-while body always exits on
    // its first pass.
    char[] data = s.toCharArray();
    do {
      if (data.length < 2) {
        if (data.length == 0) break;
        data[0] ^= 0x62;
        break;
      }
      break;
    } while (true);
    return data;
  }

  /**
   * Works in place: each char is XORed with one of five keys picked by its index mod 5. The result
   * is interned, so equal texts share one String instance.
   */
  private static String decodeString(char [] data) {
    int cc = 0;
    int ci = data.length;
    // For a one-char array, b skips the end test on the first pass, so its char is XORed before
    // the return. For an empty array, the test returns at once.
    boolean b = (ci != 1);
    do {
      if (b) {
        if (ci <= cc) return new String(data).intern();
      }
      switch (cc % 5) {
        case 0:
          data[cc] ^= 0x22;
          break;
        case 1:
          data[cc] ^= 0x33;
          break;
        case 2:
          data[cc] ^= 0x17;
          break;
        case 3:
          data[cc] ^= 0x77;
          break;
        default:
          data[cc] ^= 0x62;
      }
      cc++;
      b = (ci != 0);
    } while (true);
  }
}
