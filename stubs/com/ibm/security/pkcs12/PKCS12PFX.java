// Stand-in for the runtime's com.ibm.security.pkcs12.PKCS12PFX: a PKCS #12 PFX, read or built with
// Bouncy Castle (its own MAC code, its provider to decrypt); the password-privacy encryption is a
// JCE password-based cipher.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSOID;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class PKCS12PFX {
    private final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
    private PKCS12PfxPdu pfx;

    public PKCS12PFX() {
    }

    public PKCS12PFX(byte[] encoded) throws IOException {
        pfx = new PKCS12PfxPdu(encoded);
    }

    public boolean verifyMac(char[] password) throws PKCSException {
        return pfx.hasMac()
            && pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
    }

    // Each getter reads the bags of its type, those in encrypted contents only when a password is given,
    // keeping those with the given friendly name and local key id (null: any).

    public Certificate[] getCertificates(char[] password, String friendlyName, byte[] localKeyId)
        throws PKCSException, GeneralSecurityException {
        List<Certificate> certs = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(PKCSObjectIdentifiers.certBag, password, friendlyName, localKeyId)) {
            certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) bag.getBagValue()));
        }
        return certs.toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password, String friendlyName, byte[] localKeyId)
        throws PKCSException, IOException {
        List<PrivateKeyInfo> keys = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(PKCSObjectIdentifiers.keyBag, password, friendlyName, localKeyId)) {
            keys.add(new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) bag.getBagValue()).getEncoded()));
        }
        return keys.toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password, String friendlyName, byte[] localKeyId)
        throws PKCSException, IOException {
        List<EncryptedPrivateKeyInfo> keys = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, password, friendlyName, localKeyId)) {
            keys.add(new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).getEncoded()));
        }
        return keys.toArray(new EncryptedPrivateKeyInfo[0]);
    }

    private List<PKCS12SafeBag> bags(ASN1ObjectIdentifier type, char[] password, String friendlyName,
                                     byte[] localKeyId) throws PKCSException {
        List<PKCS12SafeBag> found = new ArrayList<>();
        for (ContentInfo content : pfx.getContentInfos()) {
            boolean encrypted = content.getContentType().equals(PKCSObjectIdentifiers.encryptedData);
            if (encrypted && password == null) {
                continue;
            }
            PKCS12SafeBagFactory factory = encrypted
                ? new PKCS12SafeBagFactory(content, new JcePKCSPBEInputDecryptorProviderBuilder()
                                                        .setProvider(new BouncyCastleProvider()).build(password))
                : new PKCS12SafeBagFactory(content);
            for (PKCS12SafeBag bag : factory.getSafeBags()) {
                List<Attribute> attributes =
                    Arrays.asList(bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes());
                if (bag.getType().equals(type)
                    && (friendlyName == null
                        || attributes.contains(new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName)))
                    && (localKeyId == null
                        || attributes.contains(new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, localKeyId)))) {
                    found.add(bag);
                }
            }
        }
        return found;
    }

    public void addSafeBags(SafeBag[] bags) throws IOException {
        for (SafeBag bag : bags) {
            builder.addData(bag.bag);
        }
    }

    /** Adds the bags encrypted under password with the given password-based cipher. */
    public void addSafeBagsWithPasswordPrivacy(SafeBag[] bags, String algorithm, char[] password)
        throws GeneralSecurityException, IOException {
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)));
        // the JDK names the cipher's parameters by their OID in an EncryptedPrivateKeyInfo encoding
        final AlgorithmIdentifier algId = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(
            new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), new byte[1]).getEncoded())
            .getEncryptionAlgorithm();
        PKCS12SafeBag[] content = new PKCS12SafeBag[bags.length];
        for (int i = 0; i < bags.length; i++) {
            content[i] = bags[i].bag;
        }
        builder.addEncryptedData(new OutputEncryptor() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            public OutputStream getOutputStream(OutputStream out) {
                return new CipherOutputStream(out, cipher);
            }

            public GenericKey getKey() {
                return null;
            }
        }, content);
    }

    /** Builds the PFX with a MAC under password. */
    public void applyMac(char[] password) throws PKCSException {
        pfx = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
    }

    public byte[] encode() throws IOException {
        return pfx.getEncoded();
    }
}
