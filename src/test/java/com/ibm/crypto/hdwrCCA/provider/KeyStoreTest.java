/*
 * Tests the provider's three keystore types in memory. Hardware RSA and DSA keys, which refer to a
 * label, go in as key entries with certificate chains, and a certificate goes in as a trusted
 * entry. Each lookup, replacement rule and deletion is then checked. The JCE stores also hold
 * secret keys, while JCA4758KS takes hardware private keys only. setUp makes self-signed
 * certificates with Bouncy Castle, and every test reads them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The three keystores of the provider, in memory (load(null, null)): saving and loading a
 * store stop on the hidden names of its integrity digest, and importing a software key into
 * the JCE stores stops on a hidden charset, so neither is tested here.
 */
class KeyStoreTest {

    /**
     * Key entries are stored and read back with PASSWORD, and WRONG_PASSWORD must make getKey
     * throw.
     */
    static final char[] PASSWORD = "password".toCharArray();
    static final char[] WRONG_PASSWORD = "wrong".toCharArray();
    /**
     * Labels of the two hardware keys; US-ASCII makes their bytes the same on any platform.
     */
    static final byte[] RSA_LABEL = "TEST.RSA.KEY".getBytes(StandardCharsets.US_ASCII);
    static final byte[] DSA_LABEL = "TEST.DSA.KEY".getBytes(StandardCharsets.US_ASCII);

    static Provider provider;
    /**
     * Kept so jca4758StoreHoldsHardwareKeysOnly can offer a software RSA private key; the DSA pair
     * is not kept, only its certificate.
     */
    static KeyPair rsaPair;
    static Certificate rsaCert;
    /**
     * dsaCert also supplies the DSA parameters for dsaHWKey, so keys read back can be compared
     * with the certificate's p, q and g.
     */
    static Certificate dsaCert;
    /**
     * Made from a separate RSA pair; it is the second element of the rsa chain and also a trusted
     * certificate entry.
     */
    static Certificate rootCert;

    @BeforeAll
    static void setUp() throws Exception {
        provider = new IBMJCA4758();
        Security.addProvider(provider);

        KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
        rsaGen.initialize(2048);
        rsaPair = rsaGen.generateKeyPair();
        KeyPairGenerator dsaGen = KeyPairGenerator.getInstance("DSA");
        dsaGen.initialize(2048);
        rsaCert = selfSigned(rsaPair, "CN=RSA Key", "SHA256withRSA");
        dsaCert = selfSigned(dsaGen.generateKeyPair(), "CN=DSA Key", "SHA256withDSA");
        rootCert = selfSigned(rsaGen.generateKeyPair(), "CN=Root", "SHA256withRSA");
    }

    /**
     * Issuer and subject are the same name, and the pair's own private key signs the certificate.
     * It is valid from now for one day (86,400,000 ms), and its serial number is the current time
     * in milliseconds. Bouncy Castle signs the certificate, and the JDK's X.509 factory parses the
     * bytes into a java.security.cert.Certificate.
     */
    static Certificate selfSigned(KeyPair pair, String name, String signatureAlgorithm) throws Exception {
        X500Name subject = new X500Name(name);
        Date now = new Date();
        byte[] encoded = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(new BouncyCastleProvider())
                        .build(pair.getPrivate()))
                .getEncoded();
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * load(null, null) creates an empty store, and a KeyStore must be loaded before any other
     * call; assertSame shows that the store came from this provider.
     */
    static KeyStore emptyStore(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, provider);
        assertSame(provider, ks.getProvider());
        ks.load(null, null);
        return ks;
    }

    /**
     * Builds a hardware RSA key from its label, with type 1 and usage 3, through the provider's
     * factory.
     */
    static RSAPrivateHWKey rsaHWKey() throws Exception {
        return (RSAPrivateHWKey) KeyFactory.getInstance("RSA", provider)
                .generatePrivate(new RSAPrivateHWKeySpec(RSA_LABEL, (byte) 1, (byte) 3));
    }

    static DSAPrivateHWKey dsaHWKey() throws Exception {
        // Takes p, q and g from the DSA certificate so that the hardware key has the same
        // parameters as its certificate.
        DSAParams params = ((DSAPublicKey) dsaCert.getPublicKey()).getParams();
        return (DSAPrivateHWKey) KeyFactory.getInstance("DSA", provider).generatePrivate(new DSAPrivateHWKeySpec(
                DSA_LABEL, new DSAParameterSpec(params.getP(), params.getQ(), params.getG()), (byte) 0));
    }

    static SecretKey aesKey() throws Exception {
        // A software AES key from the JDK, used as a secret key entry and as a key that is not
        // private.
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        return gen.generateKey();
    }

    /**
     * Runs against all three keystore types, so each must follow the same rules for hardware keys
     * and trusted certificates.
     */
    @ParameterizedTest
    @ValueSource(strings = { "JCA4758KS", "JCE4758KS", "JCECCAKS" })
    void hardwareKeyAndTrustedCertificateEntries(String type) throws Exception {
        KeyStore ks = emptyStore(type);
        assertEquals(0, ks.size());
        RSAPrivateHWKey rsaKey = rsaHWKey();
        DSAPrivateHWKey dsaKey = dsaHWKey();

        // before and after bracket the three stores, so each creation date must lie between them;
        // a date equal to either bound passes.
        Date before = new Date();
        ks.setKeyEntry("rsa", rsaKey, PASSWORD, new Certificate[] { rsaCert, rootCert });
        ks.setKeyEntry("dsa", dsaKey, PASSWORD, new Certificate[] { dsaCert });
        ks.setCertificateEntry("root", rootCert);
        Date after = new Date();

        // Three aliases: two key entries and one certificate entry.
        assertEquals(3, ks.size());
        assertEquals(new HashSet<>(Set.of("rsa", "dsa", "root")), new HashSet<>(Collections.list(ks.aliases())));
        // Aliases match regardless of case, so "RSA" finds "rsa"; deleteEntry("DSA") below relies
        // on the same rule.
        assertTrue(ks.containsAlias("RSA"));
        assertFalse(ks.containsAlias("none"));
        assertTrue(ks.isKeyEntry("dsa"));
        assertFalse(ks.isCertificateEntry("dsa"));
        assertTrue(ks.isCertificateEntry("root"));
        assertFalse(ks.isKeyEntry("root"));
        assertFalse(ks.isKeyEntry("none"));
        for (String alias : new String[] { "rsa", "dsa", "root" }) {
            Date created = ks.getCreationDate(alias);
            assertFalse(created.before(before) || created.after(after), alias);
        }
        // An unknown alias gives null rather than an exception.
        assertNull(ks.getCreationDate("none"));

        RSAPrivateHWKey rsaBack = (RSAPrivateHWKey) ks.getKey("rsa", PASSWORD);
        assertArrayEquals(RSA_LABEL, rsaBack.getToken());
        assertEquals(rsaKey.getType(), rsaBack.getType());
        assertEquals(rsaKey.getUsage(), rsaBack.getUsage());
        // The same encoding back shows that the store keeps the label, type and usage the key was
        // built with.
        assertArrayEquals(rsaKey.getEncoded(), rsaBack.getEncoded());

        DSAPrivateHWKey dsaBack = (DSAPrivateHWKey) ks.getKey("dsa", PASSWORD);
        assertArrayEquals(DSA_LABEL, dsaBack.getToken());
        assertEquals(dsaKey.getType(), dsaBack.getType());
        assertArrayEquals(dsaKey.getEncoded(), dsaBack.getEncoded());
        DSAParams certParams = ((DSAPublicKey) dsaCert.getPublicKey()).getParams();
        assertEquals(certParams.getP(), dsaBack.getParams().getP());
        assertEquals(certParams.getQ(), dsaBack.getParams().getQ());
        assertEquals(certParams.getG(), dsaBack.getParams().getG());

        // getKey returns null for a certificate entry or an unknown alias, but throws for a key
        // entry when the password is wrong.
        assertNull(ks.getKey("root", PASSWORD));
        assertNull(ks.getKey("none", PASSWORD));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("rsa", WRONG_PASSWORD));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("dsa", WRONG_PASSWORD));

        // The chain comes back in stored order, leaf first. A certificate entry has no chain, and
        // getCertificate on a key entry gives the first certificate of its chain.
        assertArrayEquals(new Certificate[] { rsaCert, rootCert }, ks.getCertificateChain("rsa"));
        assertArrayEquals(new Certificate[] { dsaCert }, ks.getCertificateChain("dsa"));
        assertNull(ks.getCertificateChain("root"));
        assertEquals(rsaCert, ks.getCertificate("rsa"));
        assertEquals(rootCert, ks.getCertificate("root"));
        assertNull(ks.getCertificate("none"));
        // rootCert gives "root" even though it is also second in the rsa chain; only a key entry's
        // first certificate counts for the match.
        assertEquals("dsa", ks.getCertificateAlias(dsaCert));
        assertEquals("root", ks.getCertificateAlias(rootCert));

        // A key entry can't be replaced by a certificate entry; storing a protected key is not supported.
        assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("rsa", rootCert));
        // This overload takes key bytes that are already protected, and the store answers with
        // KeyStoreException.
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("bytes", rsaKey.getEncoded(), new Certificate[] { rsaCert }));
        // The JDK's KeyStore itself asks a private key for a chain.
        assertThrows(IllegalArgumentException.class, () -> ks.setKeyEntry("nochain", rsaKey, PASSWORD, null));
        // The failed calls left the three entries as they were.
        assertEquals(3, ks.size());
        assertTrue(ks.isKeyEntry("rsa"));

        // A trusted certificate entry is replaced by a key entry under its alias.
        ks.setKeyEntry("root", rsaKey, PASSWORD, new Certificate[] { rsaCert });
        assertTrue(ks.isKeyEntry("root"));
        assertFalse(ks.isCertificateEntry("root"));

        // Deleting a key entry removes its key and its chain together.
        ks.deleteEntry("rsa");
        assertFalse(ks.containsAlias("rsa"));
        assertNull(ks.getKey("rsa", PASSWORD));
        assertNull(ks.getCertificate("rsa"));
        assertEquals(2, ks.size());
        ks.deleteEntry("DSA");
        // Deleting an alias that does not exist throws nothing.
        ks.deleteEntry("none");
        assertEquals(Set.of("root"), new HashSet<>(Collections.list(ks.aliases())));
    }

    /**
     * Only the JCE stores are run, because JCA4758KS ignores secret keys, as
     * jca4758StoreHoldsHardwareKeysOnly shows.
     */
    @ParameterizedTest
    @ValueSource(strings = { "JCE4758KS", "JCECCAKS" })
    void secretKeyEntries(String type) throws Exception {
        KeyStore ks = emptyStore(type);
        SecretKey aes = aesKey();
        // A secret key needs no chain, so null is accepted here, unlike for a private key.
        ks.setKeyEntry("aes", aes, PASSWORD, null);

        assertEquals(1, ks.size());
        assertTrue(ks.isKeyEntry("aes"));
        assertFalse(ks.isCertificateEntry("aes"));
        // assertEquals uses the key's equals, so the AES key comes back with the same algorithm
        // and bytes.
        assertEquals(aes, ks.getKey("aes", PASSWORD));
        assertNotNull(ks.getCreationDate("aes"));
        // A secret key entry has neither a certificate nor a chain.
        assertNull(ks.getCertificate("aes"));
        assertNull(ks.getCertificateChain("aes"));
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey("aes", WRONG_PASSWORD));

        // A secret key entry can't be replaced by a certificate entry.
        assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("aes", rootCert));
        // A private key that is neither RSA nor DSA is refused.
        KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC");
        // The EC key only stands in for a private key of another algorithm; 256 bits selects a
        // standard curve.
        ecGen.initialize(256);
        PrivateKey ecKey = ecGen.generateKeyPair().getPrivate();
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("ec", ecKey, PASSWORD, new Certificate[] { rsaCert }));
        // The refused calls leave only the AES entry.
        assertEquals(1, ks.size());

        ks.deleteEntry("aes");
        assertEquals(0, ks.size());
    }

    @Test
    void jca4758StoreHoldsHardwareKeysOnly() throws Exception {
        KeyStore ks = emptyStore("JCA4758KS");
        // A key that is not private is ignored.
        ks.setKeyEntry("aes", aesKey(), PASSWORD, null);
        // The call returns normally, but no entry is made, so the AES key is dropped rather than
        // refused.
        assertFalse(ks.containsAlias("aes"));
        // A software private key is refused.
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("rsa", rsaPair.getPrivate(), PASSWORD, new Certificate[] { rsaCert }));
        // The key password is required.
        assertThrows(KeyStoreException.class,
                () -> ks.setKeyEntry("rsa", rsaHWKey(), null, new Certificate[] { rsaCert }));
        // None of the three calls added an entry.
        assertEquals(0, ks.size());
    }
}
