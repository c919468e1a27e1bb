/*
 * Creates and reads hardware key tokens for DSA and RSA key pairs through native calls on a HIKM
 * instance. One of initDSA or initRSA must run first, because the build, generate and import
 * methods read the key size, label, attributes, DSA parameters and algorithm flag it stores. The
 * build methods write a key data set made of big-endian two-byte length fields followed by
 * unsigned component bytes, and pass it with rule bytes to CSNDPKBJ. generateKeyToken,
 * importKeyPair, importExternalToken and generatePrivateHWKey then pass tokens on through
 * CSNDPKGJ, CSNDKRCJ, CSNDPKXJ and CSNDPKIJ. The return and reason codes and the 2500-byte buffers
 * are instance fields reused by every call, so each call overwrites what the previous one left.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509Key;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;

/**
  * Builds, generates and imports CCA key pair tokens for hardware DSA and RSA keys.
  */
final class KeyPairUtils {

  /**
   * Shared trace sink set in the static block. Every trace call below is guarded by debug != null,
   * so nothing is traced when it is null.
   */
  private static Debug debug = null;
  private static String className = null;

  /**
   * Bit length written as the first header field of every key data set. initDSA range-checks it
   * but initRSA does not. It is also used to size the prime or modulus field.
   */
  private int keySize;
  private java.security.SecureRandom random;
  private DSAParameterSpec params;
  /**
   * True after initDSA and false after initRSA. Each build and import method uses it to choose the
   * DSA or RSA layout and rules.
   */
  private boolean fDSA;
  /**
   * Supplies getKeyType (0, 1 or 2 are handled) and getKeyUsage (3 or 4 are handled). Together
   * they pick the rule strings, decide whether a label is sent, and choose how private keys are
   * wrapped.
   */
  private KeyHWAttributes keyAttribs = null;

  /**
   * Output holders that every native call overwrites. Each check therefore reads them straight
   * after the call it belongs to, before any other native call runs.
   */
  private hikmNativeInteger returnCode = new hikmNativeInteger(0);
  private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  private HIKM hikm = null;

  /**
   * Passed with a zero exitDataLength to every native call, so no exit data is ever supplied.
   */
  private byte[] exitData = new byte[0];

  /**
   * Output of CSNDPKBJ. buildKeyToken and buildKeyPairToken return this same array rather than a
   * copy, so the next build overwrites bytes a caller may still hold.
   */
  private byte[] token = new byte[2500];
  /**
   * Receives the CSNDPKGJ result in generateKeyToken and holds the input copy for CSNDPKXJ in
   * importKeyPair. It is space-filled after each use.
   */
  private byte[] genKeyToken = new byte[2500];
  /**
   * Receives the CSNDPKXJ result, which importKeyPair then parses at fixed offsets.
   */
  private byte[] targetKeyToken = new byte[2500];
  /**
   * Either null or 64 bytes padded with spaces. A null value makes buildKeyToken,
   * buildKeyPairToken and generateKeyToken create one with generateKeyLabel and store it here, so
   * later calls reuse that same label.
   */
  private byte[] keyLabel = null;
	
  private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  /**
   * Starts at the capacity of token, 2500, and is passed to both CSNDPKBJ calls.
   */
  private hikmNativeInteger keyTokenLength = new hikmNativeInteger(token.length);
  private hikmNativeInteger targetKeyTokenLength = new hikmNativeInteger(targetKeyToken.length);
  /**
   * Set to the capacity before CSNDPKGJ and to the input length before CSNDPKXJ. generateKeyToken
   * then reads it to decide whether a token came back.
   */
  private hikmNativeInteger genKeyTokenLength = null;
  private hikmNativeInteger sourceKeyIdentifierLength = null;


  /**
   * Table of strings reached by fixed index throughout the class: rule bytes, trace text,
   * exception messages, and the charset name at index 15 used by every getBytes and new String
   * call. Each entry is produced at class initialization by passing its literal through
   * decryptToChars and then decryptToString.
   */
  private static String[] encodedStrings = {
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars("")),
    decryptToString(decryptToChars(""))
  };

  static{
    // Static initializers run in textual order, so encodedStrings is already filled when these two
    // lines run. className is passed as the class argument of every trace call.
    debug = Debug.getInstance(decryptToString(decryptToChars("")));
    className = decryptToString(decryptToChars(""));
  }

/**
  * Initializes the key pair utilities for DSA keys.
  * @param  keySize          the bit size of the key
  * @param  random           the SecureRandom source of randomness
  * @param  keyAttribs       the hardware key attributes
  * @param  label            the key label, or null
  * @param  params           the DSA parameters
  * @exception  InvalidParameterException  if the key size is not a multiple of 64 from 512 to 1024
  */
  void initDSA(int keySize
              , java.security.SecureRandom random
              , DSAKeyHWAttributes keyAttribs
              , byte[] label
              , DSAParameterSpec params)
  throws InvalidParameterException
  {
    if (debug != null) {
      Object[] args = {new Integer(keySize),random,keyAttribs,label,params};
      debug.entry(16384L, className, encodedStrings[39], args );
    }

    // Only multiples of 64 from 512 to 1024 pass, which is nine sizes. For example, 768 passes,
    // while 1000 fails because 1000 % 64 is 40 and 448 fails because it is below 512.
    if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[39], encodedStrings[40] );
      }
      throw new InvalidParameterException(encodedStrings[38]);
    }

    this.keySize = keySize;

    // A null source is replaced so that generateKeyLabel always has a generator to call.
    if (random == null)
      this.random = new java.security.SecureRandom();
    else
      this.random = random;

    if (label == null) {
      keyLabel = null;
    } else {
      // The label is decoded and re-encoded with the index-15 charset after upper-casing, then
      // copied over the space padding. A 10-byte label therefore leaves 54 trailing spaces. If the
      // encoding throws, the exception is only traced and keyLabel remains 64 spaces.
      keyLabel = new byte[64];
      fill(keyLabel,(byte)' '); // pad with spaces
      try {
        System.arraycopy( (new String(label, encodedStrings[15])).toUpperCase().getBytes(encodedStrings[15])
                        , 0
                        , keyLabel
                        , 0
                        , label.length );
      } catch (UnsupportedEncodingException uee) {
        if (debug != null) {
          debug.exception(16384L, className, encodedStrings[39], uee );
        }
      }
    }
    // The DSA builders, importKeyPair and generatePrivateHWKey all read p, q and g from params, so
    // a DSA init needs a non-null spec before any of them is called.
    this.params = params;
    // Every native call made by this instance goes through the HIKM object created here.
    hikm = new HIKM();
    this.keyAttribs = keyAttribs;
    fDSA = true;

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[39] );
    }
  }

/**
  * Initializes the key pair utilities for RSA keys.
  * @param  keySize     the bit size of the key
  * @param  random      the SecureRandom source of randomness
  * @param  keyAttribs  the hardware key attributes
  * @param  label       the key label, or null
  */
  void initRSA(int keySize
              , java.security.SecureRandom random
              , RSAKeyHWAttributes keyAttribs
              , byte[] label )
  {
    if (debug != null) {
      Object[] args = {new Integer(keySize),random,keyAttribs,label};
      debug.entry(16384L, className, encodedStrings[31], args );
    }

    // No range check is made for RSA. The value is later cast to short by writeShort callers, so
    // it must stay within short range to be written correctly.
    this.keySize = keySize;

    if (random == null)
      this.random = new java.security.SecureRandom();
    else
      this.random = random;

    if (label == null) {
      keyLabel = null;
    } else {
      keyLabel = new byte[64];
      fill(keyLabel,(byte)' '); // pad with spaces
      try {
        System.arraycopy( (new String(label, encodedStrings[15])).toUpperCase().getBytes(encodedStrings[15])
                        , 0
                        , keyLabel
                        , 0
                        , label.length );
      } catch (UnsupportedEncodingException uee) {
        if (debug != null) {
          debug.exception(16384L, className, encodedStrings[31], uee );
        }
      }
    }

    hikm = new HIKM();
    this.keyAttribs = keyAttribs;
    fDSA = false;
    // Cleared so that no DSA parameters remain once the instance is set up for RSA.
    params = null;

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[31] );
    }
  }

  /**
   * Writes six two-byte fields (keySize, Plen, Qlen, Glen, Ylen, Xlen) and then p, q, g and, if
   * present, y. It returns the total bytes written. For keySize 1024 with a 160-bit q and g and y
   * both 128 bytes, the result is 12 + 128 + 20 + 128 + 128 = 416.
   */
  private hikmNativeInteger buildDSAPublicToken(byte[] keyArray, DSAPublicKey publicKey) {
    if (debug != null) {
      Object[] args = {keyArray,publicKey};
      debug.entry(8192L,className,encodedStrings[37],args);
    }
    int arrayPtr = 0;
    BigInteger y = BigInteger.ZERO;
    BigInteger p;
    BigInteger g;
    BigInteger q;
    int Plen = 0;
    int Qlen = 0;
    int Glen = 0;
    int Ylen = 0;
    // Stays 0 because this data set never carries the private value x.
    int Xlen = 0;
    if (publicKey != null) {
      y = publicKey.getY();
    }
    p = params.getP();
    g = params.getG();
    q = params.getQ();

    // now process the keys
    //
    writeShort((short) keySize, keyArray, arrayPtr);
    arrayPtr += 2;
    // Rounds the bit count up to whole bytes. For example, (1024 + 7) / 8 is 128, and a 1023-bit
    // value still needs 128 bytes.
    Plen=((keySize+7)/8);
    writeShort((short)Plen,keyArray,arrayPtr);
    arrayPtr += 2;
    Qlen=((q.bitLength()+7)/8);
    writeShort((short)Qlen,keyArray,arrayPtr);
    arrayPtr += 2;
    Glen=((g.bitLength()+7)/8);
    writeShort((short)Glen,keyArray,arrayPtr);
    arrayPtr += 2;
    if (publicKey == null) {
      writeShort((short)0, keyArray, arrayPtr);
    } else {
      Ylen=((y.bitLength()+7)/8);
      writeShort((short)Ylen, keyArray, arrayPtr);
    }
    arrayPtr += 2;
    writeShort((short)Xlen, keyArray, arrayPtr);
    arrayPtr += 2;


    // toByteArray may add a leading zero sign byte. Copying only the last Plen bytes drops it: a
    // 1024-bit p gives 129 bytes, the copy starts at offset 1 and takes 128.
    System.arraycopy(p.toByteArray(), p.toByteArray().length-Plen, keyArray, arrayPtr, Plen);
    arrayPtr+=Plen;
    System.arraycopy(q.toByteArray(), q.toByteArray().length-Qlen, keyArray, arrayPtr, Qlen);
    arrayPtr+=Qlen;
    System.arraycopy(g.toByteArray(), g.toByteArray().length-Glen, keyArray, arrayPtr, Glen);
    arrayPtr+=Glen;

    if (publicKey != null) {
      System.arraycopy(y.toByteArray(),y.toByteArray().length - Ylen, keyArray,arrayPtr, Ylen);
      arrayPtr+=Ylen;
    }

    if (debug != null) {
      debug.exit(8192L,className,encodedStrings[37],new hikmNativeInteger(arrayPtr));
    }
    return new hikmNativeInteger(arrayPtr);
  }

  /**
   * With a key, it writes four fields (keySize, Nlen, Elen, 0) and then n and e. For a 2048-bit
   * modulus and e = 65537, Elen is (17 + 7) / 8 = 3 and the total is 8 + 256 + 3 = 267. Without a
   * key, it writes a header only and returns 21.
   */
  private hikmNativeInteger buildRSAPublicToken(byte[] keyArray, RSAPublicKey publicKey) {
    if (debug != null) {
      Object[] args = {keyArray,publicKey};
      debug.entry(8192L,className,encodedStrings[32],args);
    }
    int arrayPtr = 0;
    BigInteger n;
    BigInteger e;
    int Nlen = 0;
    int Elen = 0;

    // write the length header and the key components into the token
    if (publicKey != null) {
      e = publicKey.getPublicExponent();
      n = publicKey.getModulus();

      writeShort((short) keySize, keyArray, arrayPtr);
      arrayPtr+=2;

      Nlen=((keySize+7)/8); //will work for all lengths while (keysize/8) may not
      writeShort((short)Nlen,keyArray,arrayPtr);
      arrayPtr+=2;
      Elen=((e.bitLength()+7)/8);
      writeShort((short)Elen,keyArray,arrayPtr);
      arrayPtr+=2;
      // The zero here stands in the field after Elen, so no private exponent is included.
      writeShort((short)0,keyArray,arrayPtr);
      arrayPtr+=2;

      System.arraycopy(n.toByteArray(), n.toByteArray().length - Nlen , keyArray, arrayPtr, Nlen);
      arrayPtr+=Nlen;
      System.arraycopy(e.toByteArray(), e.toByteArray().length -Elen,keyArray, arrayPtr, Elen);
      arrayPtr+=Elen;
    } // if publicKey != null
    else {
      // write just the Length header info with no components
      writeShort((short) keySize, keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort((short) 0, keyArray, arrayPtr);  // nLen
      arrayPtr+=2;
      writeShort((short) 3, keyArray, arrayPtr);  // eLen
      arrayPtr+=2;

      writeShort((short) 0, keyArray, arrayPtr); //dLen
      arrayPtr+=2;
      writeShort((short) 0, keyArray, arrayPtr); //pLen
      arrayPtr+=2;
      writeShort((short) 0, keyArray, arrayPtr); //qLen
      arrayPtr+=2;
      writeShort((short) 0, keyArray, arrayPtr); //p1Len
      arrayPtr+=2;
      writeShort((short) 0, keyArray, arrayPtr); //q1Len
      arrayPtr+=2;
      writeShort((short) 0, keyArray, arrayPtr); //iqmpLen
      arrayPtr+=2;

      // The string is parsed as a decimal number, and its first three toByteArray bytes become the
      // exponent. That array must therefore have at least three bytes, or the copy throws.
      System.arraycopy((new BigInteger(encodedStrings[33])).toByteArray()
                      , 0
                      , keyArray
                      , arrayPtr
                      , 3 );
      arrayPtr+=3;
    } // else publicKey

    if (debug != null) {
      debug.exit(8192L,className,encodedStrings[32],new hikmNativeInteger(arrayPtr));
    }
    return new hikmNativeInteger(arrayPtr);
  }

  /**
   * Builds a skeleton token from a public key, or from no key at all, using one of the two
   * builders above. It calls CSNDPKBJ and returns the shared token array. A nonzero return code
   * raises a RuntimeException that carries both codes.
   */
  protected byte[] buildKeyToken(Key key)
  throws InternalError, RuntimeException {
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[24], key);
    }

    hikmNativeInteger ruleCount = new hikmNativeInteger(1);
    hikmNativeInteger keySetLength;

    hikmNativeInteger keyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger clearKeyLength = new hikmNativeInteger(0);
    hikmNativeInteger encryptKeyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger encryptKeyLabelTokenLength = new hikmNativeInteger(0);
    hikmNativeInteger translateKeyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger keySerialNumberLength = null;
    byte[] encryptKeyLabel = new byte[0];
    byte[] encryptKeyLabelToken = new byte[0];
    byte[] translateKeyLabel = new byte[0];
    byte[] keySerialNumber = new byte[0];
    byte[] clearKey = new byte[0];

    // A local work buffer filled by the builder. Only the first keySetLength bytes of it are
    // meaningful to the native call.
    byte[] keySet = new byte[2500];
    byte[] rules = null;

    keySerialNumberLength = new hikmNativeInteger(0);

    try {
      if (fDSA == true) {
        if (key == null) {
          // For DSA, the rule depends only on whether a key was given: entry 23 without one, entry
          // 22 with one.
          rules = encodedStrings[23].getBytes(encodedStrings[15]);
        } else {
          rules = encodedStrings[22].getBytes(encodedStrings[15]);
        }
        // A non-null key must be this package's DSAPublicKey, or the cast throws
        // ClassCastException before any native call.
        keySetLength = buildDSAPublicToken(keySet, (DSAPublicKey) key);

      } else {

        // An RSA call without a key sends two rules, chosen by key usage 3 or 4. Any other usage
        // stops with InternalError. A call with a key sends the single rule at entry 29.
        if (key == null) {
          if (keyAttribs.getKeyUsage() == 3) {
            rules =  encodedStrings[21].getBytes(encodedStrings[15]);
          } else if (keyAttribs.getKeyUsage() == 4) {
            rules =  encodedStrings[20].getBytes(encodedStrings[15]);
          } else {
            throw new InternalError(encodedStrings[30]+keyAttribs.getKeyUsage());
          }
          ruleCount.setValue(2);
        } else {
          rules =  encodedStrings[29].getBytes(encodedStrings[15]);
        }
        keySetLength = buildRSAPublicToken(keySet, (RSAPublicKey) key);
      }

    } catch (UnsupportedEncodingException uee) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[24], uee );
      }
      // An encoding failure is reported as InternalError, whichever branch hit it.
      throw new InternalError(encodedStrings[17]);
    }

    byte[] keyLabelTmp;
    // No label is sent when there are no attributes or when the key type is 0 or 2. Otherwise a
    // missing label is generated and kept in the field, so importKeyPair later wraps the private
    // key under that same label.
    if ((keyAttribs == null) ||
        (keyAttribs.getKeyType() == 0) ||
        (keyAttribs.getKeyType() == 2) ) {
      keyLabelTmp = new byte[0];
    } else {

      if (keyLabel == null) keyLabel = generateKeyLabel();

      keyLabelTmp = new byte[64];
      // keyLabel is 64 bytes, whether it came from an init method or from generateKeyLabel. The
      // copy therefore fills keyLabelTmp completely, and the length passed is 64.
      System.arraycopy(keyLabel, 0, keyLabelTmp, 0, keyLabel.length);
      keyLabelLength.setValue(keyLabel.length);
    }

    // call the native method to build the key token
    try {
      // An IllegalArgumentException from the native layer is rethrown as RuntimeException. Return
      // codes are checked only after a normal return.
      hikm.CSNDPKBJ(returnCode
                    , reasonCode
                    , exitDataLength
                    , exitData
                    , ruleCount
                    , rules
                    , keySetLength
                    , keySet
                    , keyLabelLength
                    , keyLabelTmp
                    , clearKeyLength
                    , clearKey
                    , encryptKeyLabelLength
                    , encryptKeyLabel
                    , encryptKeyLabelTokenLength
                    , encryptKeyLabelToken
                    , translateKeyLabelLength
                    , translateKeyLabel
                    , keySerialNumberLength
                    , keySerialNumber // we don't use it
                    , keyTokenLength
                    , token);
    } catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[24], iae );
      }
      throw new RuntimeException(encodedStrings[28]+iae);
    }

    if (debug != null) {
      debug.text(16384L, className, encodedStrings[24], encodedStrings[27]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
    }

    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[24], encodedStrings[26]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
      }
      throw new RuntimeException(encodedStrings[25]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
    }

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[24], token );
    }
    return token;
  }

  /**
   * Passes a skeleton token (keyArray) to CSNDPKGJ, with the rule chosen by key type 1, 0 or 2.
   * For key type 0 it also registers the result under a label through CSNDKRCJ. It returns a copy
   * of the generated token, or a copy of the label when no token bytes came back.
   */
  protected byte[] generateKeyToken(byte[] keyArray) throws InternalError {
    byte[] rules = null;
    hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
    hikmNativeInteger regeneration_data_length = new hikmNativeInteger(0);
    byte[] key_label = new byte[64];
    byte[] reserved = new byte[0]; //we don't have a way to supply stuff here
    // 64 bytes passed as the transport key identifier. They are zero-filled just below, so no
    // transport key is named.
    byte[] transport_key = new byte[64];
 
    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[4], keyArray );
    }

    //clear the transport key identifier
    fill(transport_key,(byte)0);

    try {
      if (keyAttribs.getKeyType() == 1) {
        rules = encodedStrings[2].getBytes(encodedStrings[15]);
      } else if (keyAttribs.getKeyType() == 0) {
        rules = encodedStrings[1].getBytes(encodedStrings[15]);
      } else if (keyAttribs.getKeyType() == 2) {
        rules = encodedStrings[0].getBytes(encodedStrings[15]);
      } else {
        throw new InternalError(encodedStrings[19] + keyAttribs.getKeyUsage());
      }

      // Reset to the 2500-byte capacity before each generation, because importKeyPair and earlier
      // calls leave other values in this field.
      genKeyTokenLength = new hikmNativeInteger(genKeyToken.length);
      rule_array_count = new hikmNativeInteger(1);
      hikmNativeInteger key_name_length = new hikmNativeInteger(keyArray.length);

      try {
        hikm.CSNDPKGJ(returnCode,
                            reasonCode,
                            exitDataLength,
                            exitData,
                            rule_array_count,
                            rules,
                            regeneration_data_length,
                            reserved,
                            key_name_length,
                            keyArray,
                            transport_key,
                            genKeyTokenLength,
                            genKeyToken);
      } catch (IllegalArgumentException iae) {
        if (debug != null) {
          debug.exception(16384L, className, encodedStrings[4], iae );
        }
        throw new RuntimeException(encodedStrings[18]+iae);
      }

      if (debug != null) {
        debug.text(16384L, className, encodedStrings[4], encodedStrings[16]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
      }

      // The pair return 8 / reason 16036 gets its own trace text and message and stops at once.
      // Every other nonzero return code falls through to the general check after the try block.
      if ((returnCode.getValue() == 8) && (reasonCode.getValue() == 16036)) {
        if (debug != null) {
          debug.text(16384L, className, encodedStrings[4], encodedStrings[14]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
        }
        throw new RuntimeException(encodedStrings[13]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
      }

    } catch (UnsupportedEncodingException uee) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[4], uee );
      }
      throw new InternalError(encodedStrings[17]);
    }

    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[4], encodedStrings[11]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
      }
      throw new RuntimeException(encodedStrings[10]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
    }

    // Only key type 0 is registered. Tracing the loop: a preset label gets a single attempt. With
    // no label, the first pass generates one and stores it. If that pass fails, the next pass
    // finds keyLabel set, jumps i to 2 and retries with the same label. So there are at most two
    // attempts.
    if (keyAttribs.getKeyType() == 0) {
      // register the generated token under the key label
      for (int i = 0; i <= 2; ++i) {
        if (keyLabel != null) {
          i=2; // use that of the KeyGenerator
        } else {
          keyLabel = generateKeyLabel();
        }

        // The 64-byte buffer is re-padded on each pass so that no bytes from an earlier label
        // remain.
        fill(key_label,(byte)' ');
        System.arraycopy(keyLabel, 0, key_label, 0, keyLabel.length);

        // A zero rule count is passed, so the rules bytes from generation are sent but not
        // counted.
        rule_array_count = new hikmNativeInteger(0);
        try {
          hikm.CSNDKRCJ(returnCode,
                              reasonCode,
                              exitDataLength,
                              exitData,
                              rule_array_count,
                              rules,
                              key_label,
                              genKeyTokenLength,
                              genKeyToken);
        } catch (IllegalArgumentException iae) {
          if (debug != null) {
            debug.exception(16384L, className, encodedStrings[4], iae );
          }
          throw new RuntimeException(encodedStrings[8]+iae);
        }
        if (debug != null) {
          debug.text(16384L, className, encodedStrings[4], encodedStrings[7]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
        }
        // This code pair is thrown immediately on registration as well, without the retry the loop
        // gives other failures.
        if ((returnCode.getValue() == 8) && (reasonCode.getValue() == 16036)) {
          if (debug != null) {
            debug.text(16384L, className, encodedStrings[4], encodedStrings[14]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
          }
          throw new RuntimeException(encodedStrings[5]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
        }

        if (returnCode.getValue() == 0) {
          break;
        } else if (i == 2) {
          if (debug != null) {
            debug.entry(16384L, className, encodedStrings[4], encodedStrings[11]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
          }
          throw new RuntimeException(encodedStrings[3]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
        }
      }
    }

    // return the generated token, or the label if no token came back
    byte[] tmp;
    // A zero length means the native call returned no token bytes, so a copy of the label is
    // returned instead. Otherwise exactly the reported length is copied; for example, a length of
    // 700 gives a 700-byte result.
    if (genKeyTokenLength.getValue() == 0) {
      tmp = new byte[keyLabel.length];
      System.arraycopy(keyLabel,0,tmp,0,keyLabel.length);
    } else {
      tmp = new byte[genKeyTokenLength.getValue()];
      System.arraycopy(genKeyToken,0,tmp,0,genKeyTokenLength.getValue());
    }

    // The result is a separate copy, so clearing the shared buffer does not affect what the caller
    // receives.
    fill(genKeyToken,(byte)' '); // clear the array for the next use
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[4], tmp );
    }
    return tmp;
  }

/**
  * Map the given token to a KeyPair
  *
  * @param token  - the key token from which the public key is exported
  *                 and the hardware private key is built
  */

  protected KeyPair importKeyPair(byte[] token) throws RuntimeException {
    // Copies the token into genKeyToken, asks CSNDPKXJ for the public part in targetKeyToken, and
    // reads the key values at fixed offsets. It pairs them with a hardware private key built from
    // the stored label, or from the imported token for RSA key type 2. A token longer than 2500
    // bytes makes the first arraycopy throw.
    X509Key publicKey= null;
    PrivateKeyInfo privateKey = null;
    hikmNativeInteger ruleCount = new hikmNativeInteger(0);
    byte[] reserved = new byte[0]; //we don't have a way to supply stuff here
    byte[] lengthBytes = new byte[2]; // two-byte length field

    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[42], token);
    }

    // The length is set to the input size, which also changes the field that generateKeyToken
    // resets before its own use.
    genKeyTokenLength = new hikmNativeInteger(token.length);
    System.arraycopy(token, 0, genKeyToken, 0, token.length);

    try {
      hikm.CSNDPKXJ(returnCode,
                          reasonCode,
                          exitDataLength,
                          exitData,
                          ruleCount,
                          reserved, //rules
                          genKeyTokenLength,
                          genKeyToken,
                          targetKeyTokenLength,
                          targetKeyToken);
    } catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[42], iae );
      }
      throw new RuntimeException(encodedStrings[41]+iae);
    }

    if (debug != null) {
      debug.text(16384L, className, encodedStrings[42], encodedStrings[50]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
    }

    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[42], encodedStrings[11]+returnCode.getValue()+encodedStrings[9]+reasonCode.getValue() );
      }
      throw new RuntimeException(encodedStrings[49]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
    }
    
    // cleanup after ourselves for the next use

    fill(genKeyToken,(byte)' ');

    if (fDSA) {

      // Bytes 8 and 9 of the exported token are compared with 3 and 0 before the DSA section is
      // read. The error message carries both byte values.
      if ((targetKeyToken[8] != 3) && (targetKeyToken[9] != 0)) {
        if (debug != null) {
          debug.text(16384L, className, encodedStrings[42], encodedStrings[48]+targetKeyToken[8]+encodedStrings[47]+targetKeyToken[9] );
        }
        throw new RuntimeException(encodedStrings[46]+targetKeyToken[8]+encodedStrings[45]+targetKeyToken[9]);
      }
      // Bytes 10 and 11 give the section length and bytes 20 and 21 give the Y length, both read
      // as signed big-endian shorts. Y is taken from the end of the section: with sectionLen 436
      // and Ylen 128, it is copied from offset 8 + 436 - 128 = 316.
      lengthBytes[0] = targetKeyToken[10];
      lengthBytes[1] = targetKeyToken[11];
      // the length of the key section
      short sectionLen = new BigInteger(lengthBytes).shortValue();
      lengthBytes[0] = targetKeyToken[20];
      lengthBytes[1] = targetKeyToken[21];

      // the number of bytes in the Y value
      short Ylen = new BigInteger(lengthBytes).shortValue();

      // Y sits at the end of the key section
      byte Y[] = new byte[Ylen];
      System.arraycopy(targetKeyToken,8+sectionLen-Ylen,Y,0,Ylen);

      // Signum 1 makes a Y with its top bit set read as positive, not negative.
      BigInteger bY = new BigInteger(1,Y);

      try {
        // The private value stays in hardware and is referred to by keyLabel. That label must
        // already have been set by init, buildKeyToken or generateKeyToken.
        privateKey = new DSAPrivateHWKey(keyLabel
                                        , params.getP()
                                        , params.getQ()
                                        , params.getG()
                                        , (DSAKeyHWAttributes)keyAttribs);
        publicKey = new DSAPublicKey(bY
                                    , params.getP()
                                    , params.getQ()
                                    , params.getG());
      } catch (java.security.InvalidKeyException ike) {
        if (debug != null) {
          debug.exception(16384L, className, encodedStrings[42], ike );
        }
        throw new RuntimeException(ike);
      }

    } else {

      // The RSA section goes through the same byte 8 and 9 check, against 4 and 0 this time.
      if ((targetKeyToken[8] != 4) && (targetKeyToken[9] != 0)) {
        if (debug != null) {
          debug.text(16384L, className, encodedStrings[42], encodedStrings[48]+targetKeyToken[8]+encodedStrings[47]+targetKeyToken[9] );
        }
        throw new RuntimeException(encodedStrings[46]+targetKeyToken[8]+encodedStrings[45]+targetKeyToken[9]);
      }

      // Bytes 14 and 15 give the modulus length and bytes 18 and 19 the exponent length. The
      // modulus starts at offset 20 and the exponent follows it. With Nlen 256 and Elen 3, N spans
      // 20 to 275 and E spans 276 to 278.
      lengthBytes[0] = targetKeyToken[14];
      lengthBytes[1] = targetKeyToken[15];
      short Nlen = new BigInteger(lengthBytes).shortValue();

      lengthBytes[0] = targetKeyToken[18];
      lengthBytes[1] = targetKeyToken[19];
      short Elen = new BigInteger(lengthBytes).shortValue();

      // one extra leading zero byte keeps the values positive
      byte N[] = new byte[Nlen+1];
      byte E[] = new byte[Elen+1];
      if (debug != null) {
        debug.text(16384L, className, encodedStrings[42], encodedStrings[44]+Nlen );
        debug.text(16384L, className, encodedStrings[42], encodedStrings[43]+Elen );
      }

      N[0] = 0;
      System.arraycopy(targetKeyToken, 20, N, 1, Nlen);

      E[0] = 0;
      System.arraycopy(targetKeyToken, 20+Nlen,E,1,Elen);

      try {
        // an external private key is imported and kept together with its token
        if (keyAttribs.getKeyType() == 2) {
          byte[] pvtKey = importExternalToken(token);
          privateKey = new RSAPrivateHWKey(pvtKey, token, (RSAKeyHWAttributes) keyAttribs);

        } else {
          privateKey = new RSAPrivateHWKey(keyLabel, (RSAKeyHWAttributes) keyAttribs);
        }
        publicKey = new RSAPublicKey(new BigInteger(E), new BigInteger(N));

      } catch (java.security.InvalidKeyException ike) {
        if (debug != null) {
          debug.exception(16384L, className, encodedStrings[42], ike );
        }
        throw new RuntimeException(ike);
      }
    }

    KeyPair kp = new KeyPair(publicKey, privateKey);
    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[42], kp );
    }
    return kp;
  }

/**
  * Write 2 byte short to a byte array's offset.
  */
  private void writeShort( short value, byte[] b, int offset) {
    if (debug != null) {
      Object[] args = {new Short(value),b,new Integer(offset)};
      debug.entry(8192L,className,encodedStrings[34],args);
    }
    Short tmp = new Short(value);
    BigInteger bi = new BigInteger(tmp.toString());
    if (bi.toByteArray().length != 2) { // write a leading 0 if the output field is only one 
      b[offset] = 0;                    // character wide to ensure that short is represented
      offset++;                         // with both bytes
    }
    System.arraycopy( bi.toByteArray(), 0, b, offset, bi.toByteArray().length );
    if (debug != null) {
      debug.exit(8192L,className,encodedStrings[34]);
    }
  }

/**
  * fill an array with a specified character
  */
  private void fill(byte[] array, byte character) {
    if (debug != null) {
      Object[] args = {array,new Byte(character)};
      debug.entry(8192L,className,encodedStrings[52],args);
    }
    for ( int i=0;i<array.length;i++) {
      array[i] = character;
    }
    if (debug != null) {
      debug.exit(8192L,className,encodedStrings[52]);
    }
  }
    

/**
  * Generate a key label -
  * -  up to 64 characters of random BigInteger.toString() data, padded with spaces
  * -  beginning with a fixed prefix
  * -  with a dot after every eight characters
  */
  private byte[] generateKeyLabel() {
    // Turns 24 random bytes into an unsigned number of at most 192 bits. Its decimal form has at
    // most 58 digits, so the 64-byte cap is never reached. A fixed seven-character prefix
    // overwrites the first bytes, and dots replace the digits at 8, 17, 26, 35, 44 and 53 where
    // those lie within the digit count.
    byte label[] = new byte[64];
    byte bytes[] = new byte[24];
    BigInteger bi = null;
    int labelLength = 0; 
    if (debug != null) {
      debug.entry(8192L,className,encodedStrings[51]);
    }

    fill(label,(byte)' ');
    // random is set only by the init methods, so this needs one of them to have run first.
    random.nextBytes(bytes);
    bi = new BigInteger(1, bytes);
    byte[] keyTmp;
    try {
      keyTmp = bi.toString().getBytes(encodedStrings[15]);
    } catch (UnsupportedEncodingException uee) {
      if (debug != null) {
        debug.exception(8192L, className, encodedStrings[51], uee );
      }
      throw new InternalError(encodedStrings[17]);
    }

    labelLength = bi.toString().length();

    if (labelLength > 64) labelLength = 64; // just in case
    System.arraycopy(keyTmp, 0, label, 0, labelLength);

    // The prefix is written even when the number has fewer than seven digits. In that case it
    // lands partly on the space padding.
    label[0] = 'I';
    label[1] = 'B';
    label[2] = 'M';
    label[3] = '4';
    label[4] = '7';
    label[5] = '5';
    label[6] = '8';

    // Positions step by nine starting at 8. A 58-digit number gets six dots and keeps its last six
    // bytes as spaces.
    for (int i=8;i<labelLength;i=i+9) {
      label[i] = '.';
    }

    if (debug != null) {
      debug.entry(8192L,className,encodedStrings[51],label);
    }
    return label;
  }

/**
  * Writes the DSA key data set of a public/private key pair for CSNDPKB.
  */
  private hikmNativeInteger buildDSAKeyToken( byte[] keyArray
                                            , java.security.interfaces.DSAPublicKey pubKey
                                            , DSAPrivateKey pvtKey)
  {
    int arrayPtr = 0;
    BigInteger y = BigInteger.ZERO;
    BigInteger x = BigInteger.ZERO;
    BigInteger p;
    BigInteger g;
    BigInteger q;
    int Glen = 0;
    int Qlen = 0;
    int Plen = 0;
    int Ylen = 0;
    int Xlen = 0;

    if (debug != null) {
      Object[] args = {keyArray,pubKey,pvtKey};
      debug.entry(8192L,className,encodedStrings[37],args);
    }

    // A missing key leaves its value at zero and its length field at 0, and none of its bytes are
    // copied.
    if (pubKey != null) y = pubKey.getY();
    if (pvtKey != null) x = pvtKey.getX();
    p = params.getP();
    g = params.getG();
    q = params.getQ();
    // now process the keys
    //
    writeShort((short)keySize,keyArray,arrayPtr);
    arrayPtr+=2;
    Plen=((keySize+7)/8);
    writeShort((short)Plen,keyArray,arrayPtr);
    arrayPtr+=2;
    Qlen=((q.bitLength()+7)/8);
    writeShort((short)Qlen,keyArray,arrayPtr);
    arrayPtr+=2;
    Glen=((g.bitLength()+7)/8);
    writeShort((short)Glen,keyArray,arrayPtr);
    arrayPtr+=2;
    if (pubKey == null) {
      writeShort( (short)0 , keyArray, arrayPtr);
    } else {
      Ylen=((y.bitLength()+7)/8);
      writeShort( (short)Ylen , keyArray, arrayPtr);
    }
    arrayPtr+=2;
    if (pvtKey == null) {
      writeShort((short)0, keyArray, arrayPtr);
    } else { // if (pvtKey != null)
      Xlen=((x.bitLength()+7)/8);
      writeShort((short)Xlen, keyArray, arrayPtr);
    }
    arrayPtr += 2;

    System.arraycopy( p.toByteArray(), p.toByteArray().length - Plen, keyArray, arrayPtr, Plen);
    arrayPtr+= Plen;
    System.arraycopy( q.toByteArray(), q.toByteArray().length - Qlen, keyArray, arrayPtr, Qlen);
    arrayPtr+= Qlen;
    System.arraycopy( g.toByteArray(), g.toByteArray().length - Glen, keyArray, arrayPtr, Glen);
    arrayPtr+= Glen;
    
    if (pubKey != null) {
      System.arraycopy( y.toByteArray(), y.toByteArray().length - Ylen, keyArray, arrayPtr, Ylen);
      arrayPtr+= Ylen;
    }

    if (pvtKey != null) {
      System.arraycopy(x.toByteArray(),x.toByteArray().length - Xlen, keyArray, arrayPtr,Xlen);
      arrayPtr+=Xlen;
    }
    if (debug != null) {
      debug.exit(8192L,className,encodedStrings[55],arrayPtr);
    }
    return new hikmNativeInteger(arrayPtr);
  }

  /**
    * Writes the RSA modulus-exponent key data set of a public/private key pair for CSNDPKB.
  */
  private hikmNativeInteger buildRSAKeyToken( byte[] keyArray
                                            , java.security.interfaces.RSAPublicKey pubKey
                                            , RSAPrivateKey pvtKey)
  {
    int arrayPtr = 0;
    BigInteger e;
    BigInteger n;
    BigInteger d;
    BigInteger N;

    if ((pubKey != null) && (pvtKey != null)) {
      e = pubKey.getPublicExponent();
      n = pubKey.getModulus();
      d = pvtKey.getPrivateExponent();
      N = pvtKey.getModulus();

      
      writeShort((short)keySize, keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((keySize+7)/8) , keyArray, arrayPtr); //Nlen
      arrayPtr+=2;

      writeShort( (short) ((e.bitLength()+7)/8) , keyArray, arrayPtr);
      arrayPtr+=2;
      writeShort( (short) ((d.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      // The modulus is taken from the public key and sized by keySize, not by its own bit length.
      System.arraycopy(n.toByteArray(),n.toByteArray().length-((keySize+7)/8),keyArray,arrayPtr,((keySize+7)/8));
      arrayPtr+=((keySize+7)/8);

      int len = (e.bitLength()+7)/8;
      System.arraycopy(e.toByteArray(),e.toByteArray().length - len, keyArray, arrayPtr,len);
      arrayPtr+=len;

      len = (d.bitLength()+7)/8;
      System.arraycopy(d.toByteArray(),d.toByteArray().length - len, keyArray, arrayPtr,len);
      arrayPtr+=len;

    } // if not null
    return new hikmNativeInteger(arrayPtr);
  }

  /**
    * Writes the RSA CRT key data set of a public/private key pair for CSNDPKB.
  */
  private hikmNativeInteger buildRSACrtKeyToken( byte[] keyArray
                                               , java.security.interfaces.RSAPublicKey pubKey
                                               , RSAPrivateCrtKey pvtKey)
  {
    int arrayPtr = 0;
    BigInteger e;
    BigInteger n;
    BigInteger d;
    BigInteger p;
    BigInteger q;
    BigInteger p1;
    BigInteger q1;
    BigInteger N;
    BigInteger iqmp;

    if ((pubKey != null) && (pvtKey != null))
    {
      e = pubKey.getPublicExponent();
      n = pubKey.getModulus();
      d = pvtKey.getPrivateExponent();
      N = pvtKey.getModulus();
      p = pvtKey.getPrimeP();
      q = pvtKey.getPrimeQ();
      p1 = pvtKey.getPrimeExponentP();
      q1 = pvtKey.getPrimeExponentQ();
      iqmp = pvtKey.getCrtCoefficient();

      // The first field holds the private key modulus bit length, not keySize, so this layout does
      // not depend on the size given at init.
      writeShort( (short) N.bitLength() , keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((N.bitLength()+7)/8) , keyArray, arrayPtr); //Nlen 
      arrayPtr+=2;

      writeShort( (short) ((e.bitLength()+7)/8) , keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) 0, keyArray, arrayPtr); // no private exponent in the CRT form

      arrayPtr+=2;

      writeShort( (short) ((p.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((q.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((p1.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((q1.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      writeShort( (short) ((iqmp.bitLength()+7)/8), keyArray, arrayPtr);
      arrayPtr+=2;

      int Nlen = ((N.bitLength()+7)/8);
      System.arraycopy(N.toByteArray(),N.toByteArray().length - Nlen, keyArray, arrayPtr, Nlen);
      arrayPtr+=Nlen;

      int len = ((e.bitLength()+7)/8);
      System.arraycopy(e.toByteArray(),e.toByteArray().length - len , keyArray, arrayPtr, len);
      arrayPtr+=len;

      len = ((p.bitLength()+7)/8);
      System.arraycopy(p.toByteArray(),p.toByteArray().length - len, keyArray, arrayPtr, len);
      arrayPtr+=len;

      len = ((q.bitLength()+7)/8);
      System.arraycopy(q.toByteArray(),q.toByteArray().length - len, keyArray, arrayPtr, len);
      arrayPtr+=len;

      len = ((p1.bitLength()+7)/8);
      System.arraycopy(p1.toByteArray(),p1.toByteArray().length - len, keyArray, arrayPtr, len);
      arrayPtr+=len;

      len = ((q1.bitLength()+7)/8);
      System.arraycopy(q1.toByteArray(),q1.toByteArray().length - len, keyArray, arrayPtr, len);
      arrayPtr+=len;

      len = ((iqmp.bitLength()+7)/8);
      System.arraycopy(iqmp.toByteArray(),iqmp.toByteArray().length - len, keyArray, arrayPtr, len);
      arrayPtr+=len;


    } // if not null

    return new hikmNativeInteger(arrayPtr);
  }

/**
  * Map the given parameters to a token
  *
  * @param  pub    PublicKey for which to map
  * @param  priv   PrivateKey for which to map
  *
  */
  protected byte[] buildKeyPairToken(Key pub, Key priv)
  throws InternalError, RuntimeException
  {
    hikmNativeInteger ruleCount = new hikmNativeInteger(1);
    hikmNativeInteger keyDataSetLength = null;
    hikmNativeInteger keyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger clearKeyLength = new hikmNativeInteger(0);
    hikmNativeInteger encryptKeyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger encryptKeyLabelTokenLength = new hikmNativeInteger(0);
    hikmNativeInteger translateKeyLabelLength = new hikmNativeInteger(0);
    hikmNativeInteger keySerialNumberLength = null;

    byte[] encryptKeyLabel = new byte[0];
    byte[] encryptKeyLabelToken = new byte[0];
    byte[] translateKeyLabel = new byte[0];
    byte[] keySerialNumber = new byte[0];
    byte[] clearKey = new byte[0];
    byte[] keySet = new byte[2500];
    byte[] rules = null;
    
    keySerialNumberLength = new hikmNativeInteger(0);

    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[24], pub, priv );
    }

    try {

      // For DSA, a data set is built only when a private key is given. The public key may be null,
      // in which case Y is written with length 0.
      if (fDSA == true) {
        if (priv != null) {
          rules = encodedStrings[23].getBytes(encodedStrings[15]);
          if (debug != null) {
            debug.text(16384L, className, encodedStrings[24], encodedStrings[54]+new String(rules,encodedStrings[15]) );
          }

          keyDataSetLength = buildDSAKeyToken(keySet, (java.security.interfaces.DSAPublicKey) pub, (DSAPrivateKey) priv);
        }
      } else {

        // Keys already of type RSAPrivateHWKey are not rebuilt here. The CRT test comes before the
        // plain RSAPrivateKey test because RSAPrivateCrtKey extends RSAPrivateKey, so the CRT form
        // would otherwise be taken as modulus-exponent.
        if ((priv != null) && (pub != null) && !(priv instanceof RSAPrivateHWKey)) {
          if (priv instanceof RSAPrivateCrtKey) {
            if (keyAttribs.getKeyUsage() == 3) {
              rules =  encodedStrings[21].getBytes(encodedStrings[15]);
            } else if (keyAttribs.getKeyUsage() == 4) {
              rules =  encodedStrings[20].getBytes(encodedStrings[15]);
            } else {
              throw new InternalError(encodedStrings[30]+keyAttribs.getKeyUsage());
            }
            // The CRT path sends two rules chosen by usage, as in buildKeyToken. The
            // modulus-exponent path sends the single rule at entry 53.
            ruleCount.setValue(2);
            keyDataSetLength = buildRSACrtKeyToken(keySet, (java.security.interfaces.RSAPublicKey) pub, (RSAPrivateCrtKey) priv);
          } else if (priv instanceof RSAPrivateKey) { //Modulus Exponent Key
            rules = encodedStrings[53].getBytes(encodedStrings[15]);
            keyDataSetLength = buildRSAKeyToken(keySet, (java.security.interfaces.RSAPublicKey) pub, (RSAPrivateKey) priv);
          }
        }
      }
    } catch (UnsupportedEncodingException uee) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[24], uee );
      }
      throw new InternalError(encodedStrings[17]);
    }

    // Label selection matches buildKeyToken: key types 0 and 2 get no label, and other types get
    // the stored or a newly generated 64-byte label.
    byte[] keyLabelTmp;
    if ((keyAttribs == null) ||
        (keyAttribs.getKeyType() == 0) ||
        (keyAttribs.getKeyType() == 2) ) {
      keyLabelTmp = new byte[0];
    } else {
      if (keyLabel == null) {
        keyLabel = generateKeyLabel();
      }
      keyLabelTmp = new byte[64];
      System.arraycopy(keyLabel, 0, keyLabelTmp, 0, keyLabel.length);
      keyLabelLength.setValue(keyLabel.length);
    }

    // call the native method to build the key token
    try {
      hikm.CSNDPKBJ(returnCode
                    ,reasonCode
                    ,exitDataLength
                    ,exitData
                    ,ruleCount
                    ,rules
                    ,keyDataSetLength
                    ,keySet // inData
                    ,keyLabelLength
                    ,keyLabelTmp
                    ,clearKeyLength
                    ,clearKey
                    ,encryptKeyLabelLength
                    ,encryptKeyLabel
                    ,encryptKeyLabelTokenLength
                    ,encryptKeyLabelToken
                    ,translateKeyLabelLength
                    ,translateKeyLabel
                    ,keySerialNumberLength
                    ,keySerialNumber
                    ,keyTokenLength
                    ,token);
    } catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(16384L, className, encodedStrings[24], iae );
      }
      throw new RuntimeException(encodedStrings[28]+iae);
    }
    if (debug != null) {
      debug.text(8192L, className, encodedStrings[24], encodedStrings[27]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
    }

    // Unlike buildKeyToken, no trace is written before a nonzero code is thrown.
    if (returnCode.getValue() != 0) {
      throw new RuntimeException(encodedStrings[25]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
    }

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[24], token );
    }
    return token;
  }

/**
 * return an external key token
 *
 */
  public byte []  importExternalToken(byte [] oToken) {
		
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
    // Four zero bytes with a count of 0, so no rule is in effect.
    byte[] ruleArray = new byte[4];
    byte[] internal = new byte[0];

    if (debug != null) {
      debug.entry(16384L, className, encodedStrings[57], oToken);
    }

    byte[] result = new byte[2500];

    for ( int ig=0;ig<result.length;ig++ ) { //zero it for ASN length calcs
      result[ig] = 0;
    }
    hikmNativeInteger resultLength = new hikmNativeInteger(result.length);
    // The source length is the full input array length, so the caller must pass an array holding
    // exactly the token.
    sourceKeyIdentifierLength=new hikmNativeInteger(oToken.length);

    for ( int ig=0;ig<ruleArray.length;ig++ ) {
      ruleArray[ig] = 0;
    }

    if( null == hikm ) { // may be called before initialization
      hikm = new HIKM();
    }

    try {
      hikm.CSNDPKIJ( returnCode
                         , reasonCode
                         , exitDataLength
                         , exitData
                         ,ruleArrayCount
                         ,internal
                         ,sourceKeyIdentifierLength
                         ,oToken
                         ,ruleArray
                         ,resultLength
                         ,result);
    } catch( Exception e ) {
      throw new RuntimeException(e);
    }

    if (debug != null) {
      debug.text(8192L, className, encodedStrings[24], encodedStrings[56]+returnCode.getValue()+encodedStrings[12]+reasonCode.getValue() );
    }

    // A nonzero return code is turned into a RuntimeException holding both codes, and the partial
    // result is discarded.
    if (returnCode.getValue() != 0) {
      throw new RuntimeException(encodedStrings[58]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
    }

    if (debug != null) {
      debug.exit(16384L, className, encodedStrings[57], token );
    }

    return result;
  }

  //
  // build a token from the key pair, import it and wrap it in a DSA or RSA HW private key
  public Key generatePrivateHWKey(PublicKey pubKey, PrivateKey pvtKey) {
    byte[] tmpKeyLabel = new byte [64];

    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    byte[] ruleArray = new byte[0];
    // keyBytes refers to the shared token field, not a copy. It is used below before any other
    // build call can overwrite it.
    byte[] keyBytes = buildKeyPairToken(pubKey,pvtKey);
    byte[] keyToken = importExternalToken(keyBytes);
    PrivateKeyInfo privateKey = null;

    if (pvtKey instanceof DSAPrivateKey) {
      // The DSA path always generates a fresh label here, ignoring the stored keyLabel, and wraps
      // the registered key under that new label.
      byte[] newKeyLabel = generateKeyLabel();
      fill(tmpKeyLabel,(byte)' ');
      System.arraycopy(newKeyLabel, 0, tmpKeyLabel, 0, newKeyLabel.length);

      ruleArrayCount = new hikmNativeInteger(0);
      // This local shadows the field of the same name and is set to the full imported buffer
      // length, 2500. The field keeps its own value.
      hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);

      try {
        hikm.CSNDKRCJ(returnCode
                           , reasonCode
                           , exitDataLength
                           , exitData
                           , ruleArrayCount
                           , ruleArray
                           , tmpKeyLabel
                           , keyTokenLength
                           , keyToken);
      } catch (IllegalArgumentException iae) {
        throw new RuntimeException(encodedStrings[8]+iae);
      }
      // A nonzero registration code stops the method before any private key object is created.
      if (returnCode.getValue() != 0) {
        throw new RuntimeException(encodedStrings[8]+returnCode.getValue()+encodedStrings[6]+reasonCode.getValue());
      }
      try {
        privateKey = new DSAPrivateHWKey(newKeyLabel
                                     , params.getP()
                                     , params.getQ()
                                     , params.getG()
                                     , (DSAKeyHWAttributes)keyAttribs);
      } catch (java.security.InvalidKeyException ike) {throw new RuntimeException(encodedStrings[35]+ike);}
    }
    else {
      try {
        // For key type 2, both the imported token and the built token are kept in the RSA private
        // key. Other types keep only the imported token.
        if (keyAttribs.getKeyType() == 2) {
          privateKey = new RSAPrivateHWKey(keyToken, keyBytes, (RSAKeyHWAttributes)keyAttribs);
        } else {
          privateKey = new RSAPrivateHWKey(keyToken, (RSAKeyHWAttributes)keyAttribs);
        }
      } catch (java.security.InvalidKeyException ike) { throw new RuntimeException(encodedStrings[36]+ike); }
    }

    return privateKey;
  }


/**
  * First stage of decoding the obfuscated strings: a single character is XORed with 0x3f,
  * longer strings pass through unchanged.
  */  
  private static char[] decryptToChars(String encrypted) {
    // Strings of any length other than one return on the first pass, including empty ones. Only a
    // one-character string reaches the XOR below, and it is changed in place.
    char[] decrypted = encrypted.toCharArray();
    int length;
    do {
      length = decrypted.length;
      if (length != 1) {
        return decrypted;
      }
    } while (length == 0);
    decrypted[0] ^= '?'; // decode
    return decrypted;
  }

/**
  * Second stage of decoding: each character is XORed with a five-character repeating key.
  */  
  private static String decryptToString(char[] in) {
    // The five key characters repeat by position (i % 5), so the characters at 0, 5, 10 and so on
    // share the first key character.
    int len = in.length;
    int i = 0;
    while (i < len) {
      char b;
      switch(i%5) {
         case 0: b='P'; break;
         case 1: b='Z'; break;
         case 2: b='|'; break;
         case 3: b='\017';break;
         default: b='?'; break;
      }
      in[i] = (char)(in[i] ^ b);
      i++;
    }
    // Interning makes equal table entries share one String instance.
    return new String(in).intern();
  }

}
