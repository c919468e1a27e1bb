// Stand-in for the runtime's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a PKCS #8 private key
// encrypted under a password, with a JCE password-based cipher; Bouncy Castle (its provider) decrypts.
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class EncryptedPrivateKeyInfo {
    private final byte[] encoded;

    /** Encrypts pki under password with the PBE algorithm of the given provider. */
    public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo pki, String algorithm, String provider)
        throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(algorithm, provider);
        cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new PBEKeySpec(password)));
        encoded = new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(pki.getEncoded()))
            .getEncoded();
    }

    public EncryptedPrivateKeyInfo(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /** The PKCS #8 encoding of the private key. */
    public byte[] decrypt(char[] password) throws IOException, PKCSException {
        return new PKCS8EncryptedPrivateKeyInfo(encoded).decryptPrivateKeyInfo(
            new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password))
            .getEncoded();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
