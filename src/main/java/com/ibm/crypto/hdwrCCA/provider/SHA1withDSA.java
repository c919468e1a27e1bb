package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA extends SignatureSpi {

 // DigestAlgorithm instance
 private MessageDigest digest;

 // Verification and signing tokens
 private byte[] verifyingToken;
 private byte[] signingToken;

 // state information
 private int state = STATE_NONE;
 private static final int STATE_NONE   = 0;
 private static final int STATE_SIGN   = 1;
 private static final int STATE_VERIFY = 2;
 private final static String[] stateNames = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
 };

 // debug aids
 private static Debug debug = Debug.getInstance(decodeString(encodeChars("")));
 private static String debugClassName = decodeString(encodeChars(""));

private static String strings[] = {
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars(""))
	};

 /* ------------------------------------------------------------ */
 // Class Constructors
 /* -----------------------------------------------------------  */
 public SHA1withDSA()
 throws NoSuchAlgorithmException, NoSuchProviderException {

    if(debug != null) debug.entry(16384L, debugClassName, strings[3]);

   //Create the message digest from the first installed provider.
    if (Security.getProvider(strings[1])==null){
         if (Security.getProvider(strings[4])==null){
            digest = MessageDigest.getInstance(strings[2],strings[5]);
         } else {
            digest = MessageDigest.getInstance(strings[2],strings[4]);
         }
    } else {
            digest = MessageDigest.getInstance(strings[2],strings[1]);
    }

 if(debug != null) debug.exit(16384L, debugClassName, strings[3]);
 }



 /* ------------------------------------------------------------ */
 // Protected Instance Methods (java.security.SignatureSpi)
 /* -----------------------------------------------------------  */

 /**
  * Return the value of a specified algorithm parameter.
  *
  * @param param  The name of the parameter to return.
  * @return value of the parameter in an opaque object.
  * @exception UnsupportedOperationException
  *     engineGetParameter is not supported by this SPI
  */
 protected Object engineGetParameter(String param)
   throws UnsupportedOperationException {
    if(debug != null) {
       debug.entry(16384L, debugClassName, strings[16],
                   param);
       debug.text(16384L, debugClassName, strings[16],
                  strings[17]);
    }
    throw new UnsupportedOperationException();
 }

 /**
  * Initialize this SignatureSpi instance for signature generation.
  * <P>
  * Stores the token of the provided hardware private key.
  *
  * @param privateKey  The private key to use for signing.
  * @exception InvalidKeyException
  *     The key is not a hardware DSA private key.
  */
 protected void engineInitSign(PrivateKey privateKey)
   throws InvalidKeyException {
    if(debug != null) {
       debug.entry(16384L, debugClassName, strings[18],
                   privateKey);
    }
    if(!(privateKey instanceof DSAPrivateHWKey)){
       if(debug != null)
          debug.text(16384L, debugClassName, strings[18],
                     strings[13] + privateKey +
                     strings[19]);
       throw new InvalidKeyException(strings[20] + privateKey);
    }
    //set the signature state
    state = STATE_SIGN;

    signingToken = ((DSAPrivateHWKey)privateKey).getToken();

    digest.reset();

 if(debug != null) debug.exit(16384L, debugClassName, strings[18]);
 }

 /**
  * Initial the SignatureSpi instance for verifying signatures.
  *
  * Stores the token of the provided public key.
  *
  * @param publicKey  The public key to use for verification.
  * @exception InvalidKeyException
  *     The key is not a DSA public key.
  */
 protected void engineInitVerify(PublicKey publicKey)
   throws InvalidKeyException {
    if(debug != null) {
       debug.entry(16384L, debugClassName, strings[11],
                   publicKey);
    }


      if (publicKey instanceof DSAPublicKey){
		 //set the state to verify
		 state = STATE_VERIFY;
		 verifyingToken = ((DSAPublicKey)publicKey).getToken();
		 digest.reset();
      }else if  (publicKey instanceof java.security.interfaces.DSAPublicKey){
         //wrap it into a hardware DSA key
	 	 DSAPublicKey dKey = new DSAPublicKey(publicKey.getEncoded());
		 //set the state to verify
		 state = STATE_VERIFY;
		 verifyingToken = dKey.getToken();
		 digest.reset();
      }else{
      if(debug != null) {
         debug.text(16384L, debugClassName, strings[11],
                     strings[13] + publicKey +
                     strings[10]);
        debug.exit(16384L, debugClassName, strings[11]);
      }
      throw new InvalidKeyException(strings[12] + publicKey);
    }

 if(debug != null) debug.exit(16384L, debugClassName, strings[11]);
 }

 /**
  * Set a specified algorith parameter.
  *
  * @param param  The name of the parameter to return.
  * @param value  The parameter value to store.
  * @exception UnsupportedOperationException
  *     engineSetParameter is not supported by this SPI
  */
 protected void engineSetParameter(String param, Object value)
   throws UnsupportedOperationException {
    if(debug != null) {
       debug.entry(16384L, debugClassName, strings[14],
                   param, value);
       debug.text(16384L, debugClassName, strings[14],
                  strings[15]);
    }
    throw new UnsupportedOperationException();
 }

 /**
  * Generate a signature for the bytes presented to the engine code
  * via engineUpdate().
  *
  * Signs the generated hash with the cryptographic engine.
  *
  * @return The signature for the bytes presented to the engine.
  *
  * @see Signature#sign
  * @see #engineUpdate
  */
 protected byte[] engineSign() throws SignatureException {
    if(debug != null) 
       debug.entry(16384L, debugClassName, strings[8]);
     //flush the digest
    byte[] theHash = digest.digest();
    Crypto c = new Crypto();
    byte[] sig = c.sign(signingToken, theHash, 0, theHash.length, true, new String());
      if(debug != null) 
         debug.exit(16384L, debugClassName, strings[8], sig);

      return sig;
 }

 /**
  * Updates the data to be signed or verified by a byte.
  *
  * @param b The byte to use for the update.
  *
  * @see Signature#update
  */
 protected void engineUpdate(byte b) throws SignatureException {
    if(debug != null) 
       debug.entry(16384L, debugClassName, strings[9],
                   new Byte(b));


    digest.update(b);


    if(debug != null) 
       debug.exit(16384L, debugClassName, strings[9]);
 }

 /**
  * Updates the data to be signed or verified using the specified
  * range of a byte array.
  *
  * @param bufIn The buffer to use for the update.
  *
  * @see Signature#update
  */
 protected void engineUpdate(byte[] bufIn, int offset, int len)
   throws SignatureException {
    if(debug != null) {
       Object[] args = {bufIn, new Integer(offset), new Integer(len)};
       debug.entry(16384L, debugClassName, strings[9],
                   args);
    }

         digest.update(bufIn, offset, len);

 if(debug != null) debug.exit(16384L, debugClassName, strings[9]);
 }

  /**
  * Verify a signature for the bytes presented to the engine code via
  * engineUpdate().
  *
  * Use the cryptographic Engine to verify the generated hash against
  * the provided Signature.
  *
  * @param sigBytes The signature to compare to when the content has
  *                 been computed.
  * @return A boolean indicating the verification of the signature.
  *
  * @see Signature#verify
  * @see #engineUpdate
  */
 protected boolean engineVerify(byte[] sigBytes)
   throws SignatureException {
    if(debug != null) 
       debug.entry(16384L, debugClassName, strings[0],
                   sigBytes);
    //Done with updates, this is the hash for the data to verify.
    byte[] theHash = digest.digest();
    Crypto c = new Crypto();
    boolean vr = c.verify(verifyingToken, theHash, 0, theHash.length, sigBytes, 0, sigBytes.length, true, true, new String());
 if(debug != null) debug.exit(16384L, debugClassName, strings[0], new Boolean(vr));
 return vr;
 }


 public String toString() {
    if(debug != null) 
       debug.entry(16384L, debugClassName, strings[7]);
    StringBuffer buf = new StringBuffer(128);
    buf.append(strings[6]);
    buf.append(stateNames[state]);
    buf.append(')');
    if (state == STATE_NONE) return buf.toString();
    buf.append("\n");
    if(debug != null) 
       debug.exit(16384L, debugClassName, strings[7], buf.toString());
    return buf.toString();
 }

 private static char[] encodeChars(String s) {
    char[] arr = s.toCharArray();
    int length;
    // longer strings pass unchanged; only a single character is masked here
    do {
       length = arr.length;
       if (length != 1) return arr;
    } while (length == 0);
    arr[0] ^= 125;
    return arr;
}

private static String decodeString(char[] arr) {
   char[] mask = new char[] {'K', 'n', '`', 'I', '}'};
   for(int i = 0; i < arr.length; i++) {
       arr[i] ^= mask[i % mask.length];
   }
   return new String(arr).intern();
}

}
