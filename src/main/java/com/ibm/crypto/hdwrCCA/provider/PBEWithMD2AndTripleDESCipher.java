/*
 * Implements a password-based cipher SPI that derives a triple-DES key and IV from a password key,
 * an 8-byte salt and an iteration count, then hands all data processing to a wrapped DESedeCipher.
 * The constructor checks the provider and this class, then fixes the inner cipher's mode and
 * padding. All three engineInit overloads lead into the AlgorithmParameterSpec one, where the
 * digest-based derivation runs and the inner cipher is keyed. The salt and count stay in fields so
 * engineGetParameters can report them as a PBEParameterSpec, which a decrypting instance must be
 * given again. Each engine method logs its entry and its outcome through Debug, guarded by a null
 * check.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithMD2AndTripleDESCipher extends CipherSpi {

    /**
     * Inner DESede engine that does all block work; it is created once in the constructor and
     * re-keyed by every engineInit.
     */
    protected DESedeCipher cipher;
    /**
     * Salt of the last init, null until then, and engineGetParameters returns null while it is
     * null. The equal-halves step in engineInit may reorder it in place.
     */
    protected byte[] salt;
    /**
     * Digest rounds per salt half. It starts at 10 and changes only when a PBEParameterSpec is
     * given, so an init without parameters reuses whatever count the previous init left.
     */
    protected int iterations=10;
    /**
     * May be null, which is why every trace call below checks it first.
     */
    private static Debug debug = Debug.getInstance( xorToString( xorToChars("") ) );
    private static String debugName = xorToString( xorToChars("") );

    /**
     * Entries are addressed by fixed index, so reordering them changes which mode, padding,
     * provider and algorithm names the code uses, not only which texts it logs.
     */
    private static String messages[] = {
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
        xorToString( xorToChars("") ),
    };

    public PBEWithMD2AndTripleDESCipher ()
        throws NoSuchAlgorithmException, NoSuchPaddingException {

        if (debug != null) {
            debug.entry(16384L, debugName, messages[7]);
        }

        // The provider self-check runs first; if this class is not trusted, construction fails
        // with SecurityException before any inner cipher exists.
        IBMJCECCA.verifyProvider();
        if(!IBMJCECCA.isTrustedClass(this.getClass())) {
            if (debug != null) {
                debug.text(16384L, debugName, messages[7], messages[5]);
            }
            throw new SecurityException(messages[5]);
        }

        // The inner mode and padding are set to the same names engineSetMode and engineSetPadding
        // accept, so those two methods only validate and never change the inner cipher.
        cipher = new DESedeCipher();
        cipher.engineSetMode (messages[1]);
        cipher.engineSetPadding (messages[6]);

        if (debug != null) {
            debug.exit(16384L, debugName, messages[7]);
        }
        return;
    }

/**
 *
 * Accepts only null or the fixed mode of the underlying DESede cipher.

 */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        if (debug != null) {
            debug.entry(16384L, debugName, messages[2], mode);
        }

        // Null or a case-insensitive match returns without touching the inner cipher; any other
        // name fails with that name appended to the message.
        if( mode == null || mode.equalsIgnoreCase(messages[1]) ) {
            if (debug != null) {
                debug.exit(16384L, debugName, messages[2]);
            }
            return;
        }
        else {
            if (debug != null) {
                debug.text(16384L, debugName, messages[2], messages[0]+mode);
            }
            throw new NoSuchAlgorithmException( messages[0] + mode );
        }
    }

/**
 *
 * Accepts only null or the fixed padding of the underlying DESede cipher.

 */
    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {

        if (debug != null) {
            debug.entry(16384L, debugName, messages[9], padding);
        }

        // Same rule as engineSetMode: null or a case-insensitive match is accepted, and anything
        // else is rejected with the name in the message.
        if( padding == null || padding.equalsIgnoreCase(messages[6]) ) {
            if (debug != null) {
                debug.exit(16384L, debugName, messages[9]);
            }
            return;
        }
        else {
            if (debug != null) {
                debug.text(16384L, debugName, messages[9], messages[8] + padding);
            }
            throw new NoSuchPaddingException( messages[8] + padding );
        }
    }

    protected int engineGetBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugName, messages[23]);
        }
        int blockSize = cipher.engineGetBlockSize();
        if (debug != null) {
            debug.exit(16384L, debugName, messages[23], blockSize);
        }
        return blockSize;
    }

    protected int engineGetOutputSize(int inputLen) {
        if (debug != null) {
            debug.entry(16384L, debugName, messages[28], new Integer(inputLen));
        }
        int outputLen =  cipher.engineGetOutputSize(inputLen);
        if (debug != null) {
            debug.exit(16384L, debugName, messages[28], outputLen);
        }
        return outputLen;
    }

    protected byte[] engineGetIV() {
        if (debug != null) {
            debug.entry(16384L, debugName, messages[22]);
        }

        // This is the IV derived in engineInit, as held by the inner cipher.
        byte[] iv = cipher.engineGetIV();
        if (debug != null) {
            debug.exit(16384L, debugName, messages[22], iv);
        }
        return iv;
    }

/**
 *
 * Returns the parameters used in the DESede Cipher initialization.  In this case,
 * it will be a PBEParameterSpec object.

 */
    protected AlgorithmParameters engineGetParameters () {
        if (debug != null) {
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[13]);
        }
        // Before any init there is no salt to report, so null is returned instead of a parameters
        // object.
        if (salt == null) {
            if (debug != null) {
                debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[13]);
            }
            return null;
        }

        AlgorithmParameters params = null;
        // Reports the salt after any reordering done in engineInit, together with the current
        // count.
        PBEParameterSpec spec = new PBEParameterSpec (salt, iterations);

        // Prefers the provider named by messages[10] when it is registered and otherwise falls
        // back to messages[14]; engineInit picks its digest provider the same way.
        String providerName = Security.getProvider (messages[10])==null ?
                                          messages[14] : messages[10];

        try{
            params = AlgorithmParameters.getInstance(messages[11], providerName);
        }
        catch(NoSuchAlgorithmException e) {
           if (debug != null) {
               debug.exception(16384L,PBEWithMD2AndTripleDESCipher.debugName, messages[13], e);
           }
           // Lookup failures become unchecked exceptions because this method declares no checked
           // ones.
           throw new RuntimeException(messages[15]);
        }
        catch(NoSuchProviderException e) {
           if (debug != null) {
               debug.exception(16384L,PBEWithMD2AndTripleDESCipher.debugName, messages[13], e);
           }
           throw new RuntimeException(messages[15]);
        }

        try{
           params.init( spec);
        }
        catch(InvalidParameterSpecException e) {
            if (debug != null) {
                debug.exception(16384L,PBEWithMD2AndTripleDESCipher.debugName, messages[13], e);
            }
            throw (new RuntimeException(messages[12]));
        }

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[13], params);
        }

        return (params);
    }

/**
 *
 * Initialize the DESede algorithm with a key for encrypting.

 */
    protected void engineInit (int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {

        if (debug != null) {
            Object[] args = {new Integer(opmode), key, random};
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[30], args);
        }

        // Without parameters a fresh random salt is made, which could not match the salt used to
        // encrypt, so decrypt and unwrap are refused here.
        if( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) {
            if (debug != null) {
                debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[30], messages[18]);
            }
            throw new InvalidKeyException(messages[18]);
        }
        try {
            // A null spec makes the main overload generate the salt from random.
            engineInit (opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[30], e);
            }
            // Parameter errors are rethrown unchecked because this overload may only throw
            // InvalidKeyException.
            throw new RuntimeException(e.getMessage());
        }

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[30]);
        }

        return;
    }

/**
 *
 * Initialize the DESede algorithm with a key and algorithm parameters necessary
 * for encrypting or decrypting.

 */
    protected void engineInit (int opmode, Key key, AlgorithmParameterSpec paramSpec,
              SecureRandom random) throws InvalidKeyException,
                                          InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] args = {new Integer(opmode), key, paramSpec, random};
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], args);
        }

        // Decrypt and unwrap need the encryptor's salt and count, so a missing spec is an error
        // there; encrypt and wrap may go on without one.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && paramSpec == null) {
            if (debug != null) {
                debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], messages[18]);
            }
            throw new InvalidAlgorithmParameterException(messages[18]);
        }
        else {
            try {
                // The upper-cased key algorithm must start with messages[11], the same name
                // engineGetParameters uses for the parameters object; a null key fails here too.
                if(key == null || !key.getAlgorithm().toUpperCase().startsWith(messages[11])) {
                    if (debug != null) {
                        debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], messages[19]);
                    }
                    throw new InvalidKeyException(messages[19]);
                }

                // The encoded key bytes are the password input to every digest round.
                byte[] password = key.getEncoded();
                if (paramSpec == null) {
                    // With no spec the salt is 8 bytes from random and iterations keeps its
                    // current value.
                    salt = new byte[ 8 ];
                    random.nextBytes(salt);
                }
                else if( paramSpec instanceof PBEParameterSpec ){
                    salt = ((PBEParameterSpec) paramSpec).getSalt();
                    // Only 8-byte salts pass, since the derivation splits the salt into two 4-byte
                    // halves.
                    if( salt.length != 8 ) {
                        if (debug != null) {
                            debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], messages[20]);
                        }
                        throw new InvalidAlgorithmParameterException(messages[20]);
                    }
                    // With a count of zero or less the digest loop below does not run, and each
                    // tkey stays as its raw 4-byte salt half.
                    iterations = ((PBEParameterSpec) paramSpec).getIterationCount();
                }
                else {
                    if (debug != null) {
                        debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], messages[16]);
                    }
                    // Any spec type other than PBEParameterSpec is rejected.
                    throw new InvalidAlgorithmParameterException(messages[16]);
                }

                MessageDigest md2 = null;
                // Uses the same provider preference as engineGetParameters for the digest named by
                // messages[17].
                if(Security.getProvider(messages[10]) == null) {
                    md2 = MessageDigest.getInstance(messages[17],messages[14]);
                }
                else {
                    md2 = MessageDigest.getInstance(messages[17],messages[10]);
                }

                // if both salt halves are equal, rearrange the first half
                for(int i=0;i<4; i++){
                    if(salt[i] != salt[i+4])
                        break;
                    // Reaching i == 3 means all four byte pairs matched, so without a change the
                    // second half's digest chain would repeat the first. The swaps turn a first
                    // half a,b,c,d into d,a,b,d, editing the salt field in place.
                    if(i == 3) {
                        for(int j=0; j<2; j++)
                        {
                            byte tmp;
                            tmp=salt[j];
                            salt[j] = salt[3-j];
                            salt[2] = tmp;
                        }
                    }
                }
                byte[] keyBytes = null;
                IvParameterSpec ivSpec = null;
                // Each pass handles one salt half: pass 0 gives the leading key bytes, and pass 1
                // gives the rest of the key and the IV.
                for(int i=0; i<2; i++) {
                    byte[] tkey = new byte[ salt.length/2 ];
                    System.arraycopy(salt, i*(salt.length/2), tkey, 0, tkey.length);

                // iterate the digest over the salt half and the password
                    for(int j=0; j<iterations; j++) {
                        // Each round hashes the previous result followed by the password, so the
                        // first round starts from the raw salt half.
                        md2.update( tkey );
                        md2.update( password );
                        tkey = md2.digest();
                    }
                    if(i==0) {
                        // The key buffer is 24 bytes, three 8-byte DES keys; with a 16-byte digest
                        // the first half's result fills bytes 0 to 15.
                        keyBytes = new byte[ 24 ];
                        System.arraycopy(tkey, 0, keyBytes, 0, tkey.length);
                    }
                    else{
                        // The second digest's first half completes the key and its second half
                        // becomes the IV. With a 16-byte digest, key bytes 16 to 23 come from
                        // digest bytes 0 to 7, and the 8-byte IV comes from digest bytes 8 to 15.
                        System.arraycopy(tkey, 0, keyBytes, tkey.length, tkey.length/2);
                        ivSpec = new IvParameterSpec(tkey, tkey.length/2, tkey.length/2);
                    }
                }
                // The array returned by getEncoded is cleared once both halves are derived, since
                // nothing below reads it.
                Arrays.fill(password,(byte)0);

                DESedeKey desedeKey = new DESedeKey (keyBytes);
                // Re-keying the inner cipher here is what later update, doFinal, wrap and unwrap
                // calls act on.
                cipher.engineInit (opmode, desedeKey, ivSpec, random);
            }
            catch(NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], e);
                }
                // A missing digest algorithm or provider is reported unchecked, as neither is
                // among the declared exceptions.
                throw new RuntimeException (e.getMessage());
            }
            catch(NoSuchProviderException e) {
                if (debug != null) {
                    debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], e);
                }
                throw new RuntimeException (e.getMessage());
            }
        }

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21]);
        }
        return;
    }

/**
 *
 * Initialize the DESEDE cipher engine.

 */
    protected void engineInit (int opmode, Key key, AlgorithmParameters params,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec paramSpec = null;
        if (debug != null) {
            Object[] args = {new Integer(opmode), key, params, random};
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], args);
        }

       // A null params object passes on as a null spec, which the main overload then accepts or
       // refuses depending on opmode.
       if(params != null) {
            try {
                // Parameters that cannot be read as a PBEParameterSpec are reported as
                // InvalidAlgorithmParameterException.
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                if (debug != null) {
                    debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21], e);
                }
                throw new InvalidAlgorithmParameterException(messages[29]);
            }
        }
        engineInit(opmode, key, paramSpec, random);

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[21]);
        }
        return;
    }

/**
 *
 * Continue multiple-part encryption operation

 */
    protected byte[] engineUpdate (byte[] input, int inputOffset,
        int inputLen) {
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset), new Integer(inputLen)};
            debug.entry(16384L, debugName, messages[3], args);
        }
        // The data methods add only tracing; buffering, padding and output sizing are those of the
        // inner cipher.
        byte[] output = cipher.engineUpdate (input, inputOffset, inputLen);
        if (debug != null) {
            debug.exit(16384L, debugName, messages[3], output);
        }
        return output;
    }

    protected int engineUpdate (byte[] input, int inputOffset,
        int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(16384L, debugName, messages[3], args);
        }
        int len = cipher.engineUpdate (input, inputOffset, inputLen, output,
            outputOffset);
        if (debug != null) {
            debug.exit(16384L, debugName, messages[3], len);
        }
        return len;
    }

/**
 *
 * Encrypt or decrypt data in a single-part operation, or finish a multiple-part
 * operation
 */
    protected byte[] engineDoFinal (byte[] input, int inputOffset,
        int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset), new Integer(inputLen)};
            debug.entry(16384L, debugName, messages[4], args);
        }
        byte[] output = cipher.engineDoFinal (input, inputOffset, inputLen);
        if (debug != null) {
            debug.exit(16384L, debugName, messages[4], output);
        }
        return output;
    }

    protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException,
        IllegalBlockSizeException, BadPaddingException {
        if (debug != null) {
            Object[] args = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
            debug.entry(16384L, debugName, messages[4], args);
        }
        int len = cipher.engineDoFinal (input, inputOffset, inputLen, output,
            outputOffset);
        if (debug != null) {
            debug.exit(16384L, debugName, messages[4], len);
        }
        return len;
    }

/**
 *
 * Gets the size of the key for this object.

 */
    protected int engineGetKeySize (Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, debugName, messages[24], key);
        }

        if (debug != null) {
            debug.exit(16384L, debugName, messages[24], 168);
        }

        // The size is a fixed 168 bits, three 56-bit DES keys, whatever key is passed.
        return 168;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;

        if (debug != null) {
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[26], key);
        }

        try {
            // Wrapping is one engineDoFinal over the key's encoding under the current init state;
            // a key with no encoding or an empty one is refused before that.
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
                if (debug != null) {
                    debug.text(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[26], messages[25]);
                }
                throw new InvalidKeyException(messages[25]);
            }
            wrappedKey = this.engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[26], e);
            }
        }

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[26], wrappedKey);
        }
        // After a BadPaddingException, which is only logged, this returns null.
        return(wrappedKey);
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey;

        if (debug != null) {
            Object[] args = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
            debug.entry(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[27], args);
        }
        try {
            // The whole wrapped array is decrypted in one call; padding or length errors surface
            // as an InvalidKeyException with no message.
            encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[27], e);
            }
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[27], e);
            }
            throw new InvalidKeyException();
        }
        // The decrypted bytes are rebuilt according to the key type; a type outside these three
        // cases leaves key null.
        switch (wrappedKeyType){
            case Cipher.SECRET_KEY:
                key = ConstructKeys.toSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.toPrivateKey(encodedKey,wrappedKeyAlgorithm);
                break;
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.toPublicKey(encodedKey,wrappedKeyAlgorithm);
                break;
        }

        if (debug != null) {
            debug.exit(16384L, PBEWithMD2AndTripleDESCipher.debugName, messages[27], key);
        }
        return key;
    }

    // For obfuscation: a single character gets an extra xor
    private static char [] xorToChars(String s) {
        // Returns the array unchanged unless it holds exactly one char, which is XORed with 0x44
        // on top of the positional XOR that xorToString applies afterwards.
        char[] c = s.toCharArray();
        int length;
        do {
            length = c.length;
            if (length != 1) {
                return c;
            }
        } while (length == 0);
        c[0] ^= 0x44;
        return c;
    }

    private static String xorToString(char[] cA) {

        // Each char is XORed with one of five values picked by its index modulo 5, so index 7 uses
        // 0x7F; the passed array is changed in place.
        for (int i = 0; i < cA.length; i++ ) {
            cA[i] ^= (char) ( (i%5==0) ? 'x':
                              (i%5==1) ? 0x13:
                              (i%5==2) ? 0x7F:
                              (i%5==3) ? 'r':'D');
        }
        // Interning returns the shared String instance for equal results.
        return new String(cA).intern();
    }
}
