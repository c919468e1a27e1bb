/*
 * Command-line keystore administration. parseArgs turns the flags into instance fields and picks
 * one command value. execute then checks the combination, finds and loads the keystore, asks for
 * any missing passwords or aliases, and hands off to one handler: key generation, certificate or
 * PKCS#12 import and export, chain import, listing, certificate renewal or deletion with an
 * optional hardware step. The handlers share the loaded KeyStore, the optional cacerts store and
 * the password fields, and several fill keyPass with whatever getPrivateKeyEntry unlocked so later
 * steps reuse it. Chains are ordered and checked by orderChain, buildChain, buildChainRec and
 * orderCertificates against certificates grouped by subject name. When a handler sets modified,
 * execute writes the store back at the end.
 */
package com.ibm.crypto.hdwrCCA.tools;

import com.ibm.crypto.hdwrCCA.provider.DSAHWKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.DSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.IdentityDatabase;
import com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.SystemIdentity;
import com.ibm.crypto.hdwrCCA.provider.SystemSigner;
import com.ibm.crypto.hdwrCCA.provider.WrapperKey;
import com.ibm.crypto.hdwrCCA.provider.hikmNativeInteger;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * All state for one invocation lives in instance fields, and the private constructor means only
 * main inside this class creates an instance.
 */
public final class KeyTool {

    /**
     * When set, run prints the stack trace of a failing command, and printEntry prints
     * certificates through toString.
     */
    private      boolean                debug                 = false;
    /**
     * Holds one of the command values that parseArgs copies from strings; execute compares it with
     * String.equals against the same array entries, so both places must use identical indices.
     */
    private      String                 command               = null;
    /**
     * Signature algorithm from the command line; null makes generateKeyPair, printCertReq and
     * renewCert derive one from the key algorithm.
     */
    private      String                 sigAlg                = null;
    /**
     * Defaults to the strings[13] algorithm, which execute and generateKeyPair route to the RSA
     * protection defaults and to RSAKeyParameterSpec.
     */
    private      String                 keyAlg                = strings[13];
    private      boolean                verbose               = false;
    /**
     * Key size in bits, passed unchanged into the parameter spec in generateKeyPair; parseArgs
     * parses it with Integer.parseInt, so non-numeric text ends the run through run's error
     * handler.
     */
    private      int                    keySize               = 1024;
    private      boolean                rfc                   = false;
    /**
     * Certificate lifetime in days; execute rejects zero or negative values before the keystore is
     * touched, generateKeyPair converts it to seconds and renewCert to milliseconds.
     */
    private      int                    validity              = 90;
    private      String                 alias                 = null;
    private      String                 dname                 = null;
    /**
     * Alias used by most handlers, and by the import command, when no alias option was given.
     */
    private      String                 defaultAlias          = strings[92];
    /**
     * Target alias for key cloning; execute asks for it when missing and rejects an empty answer.
     */
    private      String                 destAlias             = null;
    private      String                 file                  = null;
    /**
     * Provider class names in the order given; execute installs each one whose simple class name
     * matches no registered provider name.
     */
    private      Vector                 providerClasses       = null;
    private      String                 storeType             = null;
    /**
     * Passwords are kept as char arrays so run can overwrite them with spaces when the command
     * returns normally.
     */
    private      char[]                 storePass             = null;
    /**
     * Set only by the store-password command; when non-null, execute writes the keystore under it
     * instead of storePass.
     */
    private      char[]                 newStorePass          = null;
    private      char[]                 keyPass               = null;
    /**
     * Password for the entry written by cloneKey or setKeyPassword; execute copies newPass into it
     * before calling either one.
     */
    private      char[]                 destKeyPass           = null;
    private      char[]                 otherPass             = null;
    private      char[]                 newPass               = null;
    private      String                 keystoreFile          = null;
    /**
     * URL form of keystoreFile, kept so the stream can be reopened for the second load after a
     * password prompt.
     */
    private      URL                    keystoreUrl           = null;
    /**
     * Stays null when the keystore file was not found; execute uses that null to tell a new
     * keystore from an existing one when it checks password length.
     */
    private      InputStream            keystoreIn            = null;
    private      InputStream            spareIn               = null;
    private      KeyStore               keyStore              = null;
    /**
     * Set by the handlers that change the store; execute writes the keystore file only when this
     * ends up true.
     */
    private      boolean                modified              = false;
    /**
     * When set, importCert stores a certificate without any prompt, and orderChain and
     * orderCertificates return a verified chain without asking whether its top certificate is
     * trusted.
     */
    private      boolean                trustCacerts          = false;
    /**
     * When set, execute loads the extra certificate store into cacertsStore, and the trust checks
     * and chain building also consult it.
     */
    private      boolean                useCacerts            = false;
    /**
     * Created only for the commands that parse certificates from input; no other handler reads it.
     */
    private      CertificateFactory     certFactory           = null;
    private      KeyStore               cacertsStore          = null;
    /**
     * Name of the provider behind the loaded keystore; it is the first choice for certificate
     * factories, digests, key generation and signing, with a fallback wherever
     * NoSuchProviderException is caught.
     */
    private      String                 providerName          = null;
    /**
     * Switches export and import from single certificates and chains to password-protected PKCS#12
     * bundles.
     */
    private      boolean                usePkcs12             = false;
    /**
     * Optional label for the hardware key parameter specs; generateKeyPair upper-cases it and
     * rejects anything longer than 64 characters.
     */
    private      String                 label                 = null;
    /**
     * Compared in generateKeyPair and importPkcs12 against strings[9], strings[18] and strings[11]
     * to give the keyType byte 0, 1 or 2; any other value fails.
     */
    private      String                 protectionType        = null;
    /**
     * Defaults by algorithm: the RSA pair strings[11] and strings[7] map to keyType 2 and keyUsage
     * 4, the DSA pair strings[9] and strings[5] to keyType 0 and keyUsage 3.
     */
    private      String                 defaultRsaProtection  = strings[11];
    private      String                 defaultDsaProtection  = strings[9];
    /**
     * Compared against strings[7] for keyUsage 4 and strings[5] for keyUsage 3; any other value
     * makes generation or PKCS#12 import fail.
     */
    private      String                 protectionLevel       = null;
    private      String                 defaultRsaLevel       = strings[7];
    private      String                 defaultDsaLevel       = strings[5];
    /**
     * Enables the extra step in deleteEntry that passes the token of a hardware key to the THIKM
     * calls before the entry is removed.
     */
    private      boolean                hardware              = false;
    /**
     * Output parameters filled by the THIKM calls in deleteEntry; deleteEntry prints both and
     * treats a nonzero return code as failure.
     */
    private      hikmNativeInteger      returnCode            = new hikmNativeInteger(0);
    private      hikmNativeInteger      reasonCode            = new hikmNativeInteger(0);
    /**
     * Created in deleteEntry for each hardware deletion.
     */
    private      THIKM                  hikm                  = null;
    /**
     * An empty exit-data buffer and its matching zero length, passed unchanged to each THIKM call.
     */
    private      byte[]                 exitDataBytes         = new byte[0];
    private      hikmNativeInteger      exitDataLen           = new hikmNativeInteger(0);
    /* STRINGS */
    private      static final ResourceBundle  bundle          = ResourceBundle.getBundle(xorToString(xorChars("")));
    /**
     * Shared collator for option and answer matching; the static block sets PRIMARY strength, so
     * comparisons ignore differences of case and accents.
     */
    private      static final Collator        collator        = Collator.getInstance();

    /**
     * Table of literals, each produced by xorToString(xorChars(...)) at class load; the rest of
     * the class refers to entries only by position, so reordering or removing one changes the
     * meaning of every later index.
     */
    private      static String          strings[]             = {

                                                                   /*   0 */          xorToString(xorChars("")),
                                                                   /*   1 */          xorToString(xorChars("")),
                                                                   /*   2 */          xorToString(xorChars("")),
                                                                   /*   3 */          xorToString(xorChars("")),
                                                                   /*   4 */          xorToString(xorChars("")),
                                                                   /*   5 */          xorToString(xorChars("")),
                                                                   /*   6 */          xorToString(xorChars("")),
                                                                   /*   7 */          xorToString(xorChars("")),
                                                                   /*   8 */          xorToString(xorChars("")),
                                                                   /*   9 */          xorToString(xorChars("")),
                                                                   /*  10 */          xorToString(xorChars("")),
                                                                   /*  11 */          xorToString(xorChars("")),
                                                                   /*  12 */          xorToString(xorChars("")),
                                                                   /*  13 */          xorToString(xorChars("")),
                                                                   /*  14 */          xorToString(xorChars("")),
                                                                   /*  15 */          xorToString(xorChars("")),
                                                                   /*  16 */          xorToString(xorChars("")),
                                                                   /*  17 */          xorToString(xorChars("")),
                                                                   /*  18 */          xorToString(xorChars("")),
                                                                   /*  19 */          xorToString(xorChars("")),
                                                                   /*  20 */          xorToString(xorChars("")),
                                                                   /*  21 */          xorToString(xorChars("")),
                                                                   /*  22 */          xorToString(xorChars("")),
                                                                   /*  23 */          xorToString(xorChars("")),
                                                                   /*  24 */          xorToString(xorChars("")),
                                                                   /*  25 */          xorToString(xorChars("")),
                                                                   /*  26 */          xorToString(xorChars("")),
                                                                   /*  27 */          xorToString(xorChars("")),
                                                                   /*  28 */          xorToString(xorChars("")),
                                                                   /*  29 */          xorToString(xorChars("")),
                                                                   /*  30 */          xorToString(xorChars("")),
                                                                   /*  31 */          xorToString(xorChars("")),
                                                                   /*  32 */          xorToString(xorChars("")),
                                                                   /*  33 */          xorToString(xorChars("")),
                                                                   /*  34 */          xorToString(xorChars("")),
                                                                   /*  35 */          xorToString(xorChars("")),
                                                                   /*  36 */          xorToString(xorChars("")),
                                                                   /*  37 */          xorToString(xorChars("")),
                                                                   /*  38 */          xorToString(xorChars("")),
                                                                   /*  39 */          xorToString(xorChars("")),
                                                                   /*  40 */          xorToString(xorChars("")),
                                                                   /*  41 */          xorToString(xorChars("")),
                                                                   /*  42 */          xorToString(xorChars("")),
                                                                   /*  43 */          xorToString(xorChars("")),
                                                                   /*  44 */          xorToString(xorChars("")),
                                                                   /*  45 */          xorToString(xorChars("")),
                                                                   /*  46 */          xorToString(xorChars("")),
                                                                   /*  47 */          xorToString(xorChars("")),
                                                                   /*  48 */          xorToString(xorChars("")),
                                                                   /*  49 */          xorToString(xorChars("")),
                                                                   /*  50 */          xorToString(xorChars("")),
                                                                   /*  51 */          xorToString(xorChars("")),
                                                                   /*  52 */          xorToString(xorChars("")),
                                                                   /*  53 */          xorToString(xorChars("")),
                                                                   /*  54 */          xorToString(xorChars("")),
                                                                   /*  55 */          xorToString(xorChars("")),
                                                                   /*  56 */          xorToString(xorChars("")),
                                                                   /*  57 */          xorToString(xorChars("")),
                                                                   /*  58 */          xorToString(xorChars("")),
                                                                   /*  59 */          xorToString(xorChars("")),
                                                                   /*  60 */          xorToString(xorChars("")),
                                                                   /*  61 */          xorToString(xorChars("")),
                                                                   /*  62 */          xorToString(xorChars("")),
                                                                   /*  63 */          xorToString(xorChars("")),
                                                                   /*  64 */          xorToString(xorChars("")),
                                                                   /*  65 */          xorToString(xorChars("")),
                                                                   /*  66 */          xorToString(xorChars("")),
                                                                   /*  67 */          xorToString(xorChars("")),
                                                                   /*  68 */          xorToString(xorChars("")),
                                                                   /*  69 */          xorToString(xorChars("")),
                                                                   /*  70 */          xorToString(xorChars("")),
                                                                   /*  71 */          xorToString(xorChars("")),
                                                                   /*  72 */          xorToString(xorChars("")),
                                                                   /*  73 */          xorToString(xorChars("")),
                                                                   /*  74 */          xorToString(xorChars("")),
                                                                   /*  75 */          xorToString(xorChars("")),
                                                                   /*  76 */          xorToString(xorChars("")),
                                                                   /*  77 */          xorToString(xorChars("")),
                                                                   /*  78 */          xorToString(xorChars("")),
                                                                   /*  79 */          xorToString(xorChars("")),
                                                                   /*  80 */          xorToString(xorChars("")),
                                                                   /*  81 */          xorToString(xorChars("")),
                                                                   /*  82 */          xorToString(xorChars("")),
                                                                   /*  83 */          xorToString(xorChars("")),
                                                                   /*  84 */          xorToString(xorChars("")),
                                                                   /*  85 */          xorToString(xorChars("")),
                                                                   /*  86 */          xorToString(xorChars("")),
                                                                   /*  87 */          xorToString(xorChars("")),
                                                                   /*  88 */          xorToString(xorChars("")),
                                                                   /*  89 */          xorToString(xorChars("")),
                                                                   /*  90 */          xorToString(xorChars("")),
                                                                   /*  91 */          xorToString(xorChars("")),
                                                                   /*  92 */          xorToString(xorChars("")),
                                                                   /*  93 */          xorToString(xorChars("")),
                                                                   /*  94 */          xorToString(xorChars("")),
                                                                   /*  95 */          xorToString(xorChars("")),
                                                                   /*  96 */          xorToString(xorChars("")),
                                                                   /*  97 */          xorToString(xorChars("")),
                                                                   /*  98 */          xorToString(xorChars("")),
                                                                   /*  99 */          xorToString(xorChars("")),
                                                                   /* 100 */          xorToString(xorChars("")),
                                                                   /* 101 */          xorToString(xorChars("")),
                                                                   /* 102 */          xorToString(xorChars("")),
                                                                   /* 103 */          xorToString(xorChars("")),
                                                                   /* 104 */          xorToString(xorChars("")),
                                                                   /* 105 */          xorToString(xorChars("")),
                                                                   /* 106 */          xorToString(xorChars("")),
                                                                   /* 107 */          xorToString(xorChars("")),
                                                                   /* 108 */          xorToString(xorChars("")),
                                                                   /* 109 */          xorToString(xorChars("")),
                                                                   /* 110 */          xorToString(xorChars("")),
                                                                   /* 111 */          xorToString(xorChars("")),
                                                                   /* 112 */          xorToString(xorChars("")),
                                                                   /* 113 */          xorToString(xorChars("")),
                                                                   /* 114 */          xorToString(xorChars("")),
                                                                   /* 115 */          xorToString(xorChars("")),
                                                                   /* 116 */          xorToString(xorChars("")),
                                                                   /* 117 */          xorToString(xorChars("")),
                                                                   /* 118 */          xorToString(xorChars("")),
                                                                   /* 119 */          xorToString(xorChars("")),
                                                                   /* 120 */          xorToString(xorChars("")),
                                                                   /* 121 */          xorToString(xorChars("")),
                                                                   /* 122 */          xorToString(xorChars("")),
                                                                   /* 123 */          xorToString(xorChars("")),
                                                                   /* 124 */          xorToString(xorChars("")),
                                                                   /* 125 */          xorToString(xorChars("")),
                                                                   /* 126 */          xorToString(xorChars("")),
                                                                   /* 127 */          xorToString(xorChars("")),
                                                                   /* 128 */          xorToString(xorChars("")),
                                                                   /* 129 */          xorToString(xorChars("")),
                                                                   /* 130 */          xorToString(xorChars("")),
                                                                   /* 131 */          xorToString(xorChars("")),
                                                                   /* 132 */          xorToString(xorChars("")),
                                                                   /* 133 */          xorToString(xorChars("")),
                                                                   /* 134 */          xorToString(xorChars("")),
                                                                   /* 135 */          xorToString(xorChars("")),
                                                                   /* 136 */          xorToString(xorChars("")),
                                                                   /* 137 */          xorToString(xorChars("")),
                                                                   /* 138 */          xorToString(xorChars("")),
                                                                   /* 139 */          xorToString(xorChars("")),
                                                                   /* 140 */          xorToString(xorChars("")),
                                                                   /* 141 */          xorToString(xorChars("")),
                                                                   /* 142 */          xorToString(xorChars("")),
                                                                   /* 143 */          xorToString(xorChars("")),
                                                                   /* 144 */          xorToString(xorChars("")),
                                                                   /* 145 */          xorToString(xorChars("")),
                                                                   /* 146 */          xorToString(xorChars("")),
                                                                   /* 147 */          xorToString(xorChars("")),
                                                                   /* 148 */          xorToString(xorChars("")),
                                                                   /* 149 */          xorToString(xorChars("")),
                                                                   /* 150 */          xorToString(xorChars("")),
                                                                   /* 151 */          xorToString(xorChars("")),
                                                                   /* 152 */          xorToString(xorChars("")),
                                                                   /* 153 */          xorToString(xorChars("")),
                                                                   /* 154 */          xorToString(xorChars("")),
                                                                   /* 155 */          xorToString(xorChars("")),
                                                                   /* 156 */          xorToString(xorChars("")),
                                                                   /* 157 */          xorToString(xorChars("")),
                                                                   /* 158 */          xorToString(xorChars("")),
                                                                   /* 159 */          xorToString(xorChars("")),
                                                                   /* 160 */          xorToString(xorChars("")),
                                                                   /* 161 */          xorToString(xorChars("")),
                                                                   /* 162 */          xorToString(xorChars("")),
                                                                   /* 163 */          xorToString(xorChars("")),
                                                                   /* 164 */          xorToString(xorChars("")),
                                                                   /* 165 */          xorToString(xorChars("")),
                                                                   /* 166 */          xorToString(xorChars("")),
                                                                   /* 167 */          xorToString(xorChars("")),
                                                                   /* 168 */          xorToString(xorChars("")),
                                                                   /* 169 */          xorToString(xorChars("")),
                                                                   /* 170 */          xorToString(xorChars("")),
                                                                   /* 171 */          xorToString(xorChars("")),
                                                                   /* 172 */          xorToString(xorChars("")),
                                                                   /* 173 */          xorToString(xorChars("")),
                                                                   /* 174 */          xorToString(xorChars("")),
                                                                   /* 175 */          xorToString(xorChars("")),
                                                                   /* 176 */          xorToString(xorChars("")),
                                                                   /* 177 */          xorToString(xorChars("")),
                                                                   /* 178 */          xorToString(xorChars("")),
                                                                   /* 179 */          xorToString(xorChars("")),
                                                                   /* 180 */          xorToString(xorChars("")),
                                                                   /* 181 */          xorToString(xorChars("")),
                                                                   /* 182 */          xorToString(xorChars("")),
                                                                   /* 183 */          xorToString(xorChars("")),
                                                                   /* 184 */          xorToString(xorChars("")),
                                                                   /* 185 */          xorToString(xorChars("")),
                                                                   /* 186 */          xorToString(xorChars("")),
                                                                   /* 187 */          xorToString(xorChars("")),
                                                                   /* 188 */          xorToString(xorChars("")),
                                                                   /* 189 */          xorToString(xorChars("")),
                                                                   /* 190 */          xorToString(xorChars("")),
                                                                   /* 191 */          xorToString(xorChars("")),
                                                                   /* 192 */          xorToString(xorChars("")),
                                                                   /* 193 */          xorToString(xorChars("")),
                                                                   /* 194 */          xorToString(xorChars("")),
                                                                   /* 195 */          xorToString(xorChars("")),
                                                                   /* 196 */          xorToString(xorChars("")),
                                                                   /* 197 */          xorToString(xorChars("")),
                                                                   /* 198 */          xorToString(xorChars("")),
                                                                   /* 199 */          xorToString(xorChars("")),
                                                                   /* 200 */          xorToString(xorChars("")),
                                                                   /* 201 */          xorToString(xorChars("")),
                                                                   /* 202 */          xorToString(xorChars("")),
                                                                   /* 203 */          xorToString(xorChars("")),
                                                                   /* 204 */          xorToString(xorChars("")),
                                                                   /* 205 */          xorToString(xorChars("")),
                                                                   /* 206 */          xorToString(xorChars("")),
                                                                   /* 207 */          xorToString(xorChars("")),
                                                                   /* 208 */          xorToString(xorChars("")),
                                                                   /* 209 */          xorToString(xorChars("")),
                                                                   /* 210 */          xorToString(xorChars("")),
                                                                   /* 211 */          xorToString(xorChars("")),
                                                                   /* 212 */          xorToString(xorChars("")),
                                                                   /* 213 */          xorToString(xorChars("")),
                                                                   /* 214 */          xorToString(xorChars("")),
                                                                   /* 215 */          xorToString(xorChars("")),
                                                                   /* 216 */          xorToString(xorChars("")),
                                                                   /* 217 */          xorToString(xorChars("")),
                                                                   /* 218 */          xorToString(xorChars("")),
                                                                   /* 219 */          xorToString(xorChars("")),
                                                                   /* 220 */          xorToString(xorChars("")),
                                                                   /* 221 */          xorToString(xorChars("")),
                                                                   /* 222 */          xorToString(xorChars("")),
                                                                   /* 223 */          xorToString(xorChars("")),
                                                                   /* 224 */          xorToString(xorChars("")),
                                                                   /* 225 */          xorToString(xorChars("")),
                                                                   /* 226 */          xorToString(xorChars("")),
                                                                   /* 227 */          xorToString(xorChars("")),
                                                                   /* 228 */          xorToString(xorChars("")),
                                                                   /* 229 */          xorToString(xorChars("")),
                                                                   /* 230 */          xorToString(xorChars("")),
                                                                   /* 231 */          xorToString(xorChars("")),
                                                                   /* 232 */          xorToString(xorChars("")),
                                                                   /* 233 */          xorToString(xorChars("")),
                                                                   /* 234 */          xorToString(xorChars("")),
                                                                   /* 235 */          xorToString(xorChars("")),
                                                                   /* 236 */          xorToString(xorChars("")),
                                                                   /* 237 */          xorToString(xorChars("")),
                                                                   /* 238 */          xorToString(xorChars("")),
                                                                   /* 239 */          xorToString(xorChars("")),
                                                                   /* 240 */          xorToString(xorChars("")),
                                                                   /* 241 */          xorToString(xorChars("")),
                                                                   /* 242 */          xorToString(xorChars("")),
                                                                   /* 243 */          xorToString(xorChars("")),
                                                                   /* 244 */          xorToString(xorChars("")),
                                                                   /* 245 */          xorToString(xorChars("")),
                                                                   /* 246 */          xorToString(xorChars("")),
                                                                   /* 247 */          xorToString(xorChars("")),
                                                                   /* 248 */          xorToString(xorChars("")),
                                                                   /* 249 */          xorToString(xorChars("")),
                                                                   /* 250 */          xorToString(xorChars("")),
                                                                   /* 251 */          xorToString(xorChars("")),
                                                                   /* 252 */          xorToString(xorChars("")),
                                                                   /* 253 */          xorToString(xorChars("")),
                                                                   /* 254 */          xorToString(xorChars("")),
                                                                   /* 255 */          xorToString(xorChars("")),
                                                                   /* 256 */          xorToString(xorChars("")),
                                                                   /* 257 */          xorToString(xorChars("")),
                                                                   /* 258 */          xorToString(xorChars("")),
                                                                   /* 259 */          xorToString(xorChars("")),
                                                                   /* 260 */          xorToString(xorChars("")),
                                                                   /* 261 */          xorToString(xorChars("")),
                                                                   /* 262 */          xorToString(xorChars("")),
                                                                   /* 263 */          xorToString(xorChars("")),
                                                                   /* 264 */          xorToString(xorChars("")),
                                                               };

    // constructors.
    private KeyTool() {

    }

    // entry point.
    public static void main(final String[] args) {
        // Refuses to run when the system property named by strings[93] sorts before strings[95];
        // String.compareTo compares the two texts character by character.
        if (System.getProperty(strings[93]).compareTo(strings[95]) < 0) {
            System.err.println(strings[94]);
            return;
        }
        (new KeyTool()).run(args, System.out);
    }

    // parses the arguments, runs the command and wipes the passwords.
    public void run(final String[] args, final PrintStream out) {
        // parseArgs must run first, since execute reads only the fields it fills; any exception
        // from either is printed with a localized prefix and ends the process with status 1.
        try {
            parseArgs(args);
            execute(out);
        } catch (Exception e) {
            System.out.println(bundle.getString(strings[153]) + e);
            if (debug) {
                e.printStackTrace();
            }
            System.exit(1);
        } finally {
            // When the command returns normally, each password array is overwritten with spaces
            // and the field cleared, so later code cannot read the typed value from these fields.
            if (storePass != null) {
                Arrays.fill(storePass, ' ');
                storePass = null;
            }
            if (newStorePass != null) {
                Arrays.fill(newStorePass, ' ');
                newStorePass = null;
            }
            if (keyPass != null) {
                Arrays.fill(keyPass, ' ');
                keyPass = null;
            }
            if (destKeyPass != null) {
                Arrays.fill(destKeyPass, ' ');
                destKeyPass = null;
            }
            if (otherPass != null) {
                Arrays.fill(otherPass, ' ');
                otherPass = null;
            }
            if (newPass != null) {
                Arrays.fill(newPass, ' ');
                newPass = null;
            }
        }
    }

    void parseArgs(final String[] args) {
        // An empty argument list shows usage, and printUsage ends the process.
        if (args.length == 0) {
            printUsage();
        }
        int i = 0;
        // Options are scanned left to right; each branch sets the command, sets a flag, or takes
        // the next argument as a value, and a later command option replaces an earlier one.
        // Collator matching at PRIMARY strength accepts spellings that differ in case or accents,
        // while the two options matched with equalsIgnoreCase accept case differences only. An
        // unknown option prints an error and the usage text, which exits.
        for (i = 0
                    ; (i < args.length)
                        && args[i].startsWith("")
                    ; i++) {
            final String s = args[i];
            if (collator.compare(s, strings[144]) == 0) {
                command = strings[124];
            } else if (collator.compare(s, strings[104]) == 0) {
                command = strings[134];
            } else if (collator.compare(s, strings[114]) == 0) {
                command = strings[145];
            } else if (collator.compare(s, strings[125]) == 0) {
                command = strings[105];
            } else if (collator.compare(s, strings[135]) == 0) {
                printUsage();
                return;
            } else if (collator.compare(s, strings[115]) == 0) {
                command = strings[146];
            } else if (collator.compare(s, strings[126]) == 0) {
                command = strings[106];
            } else if (collator.compare(s, strings[136]) == 0) {
                command = strings[116];
            } else if (collator.compare(s, strings[147]) == 0) {
                command = strings[127];
            } else if (collator.compare(s, strings[107]) == 0) {
                command = strings[137];
            } else if (collator.compare(s, strings[117]) == 0) {
                command = strings[148];
            } else if (collator.compare(s, strings[128]) == 0) {
                command = strings[108];
            } else if (collator.compare(s, strings[138]) == 0) {
                command = strings[118];
            } else if (collator.compare(s, strings[149]) == 0) {
                // For every option that takes a value, a missing value reaches printUsage, which
                // exits, so args[i] below is always in range.
                if (++i == args.length) {
                    printUsage();
                }
                keystoreFile = args[i];
            } else if (collator.compare(s, strings[129]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                storePass = args[i].toCharArray();
            } else if (collator.compare(s, strings[109]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                storeType = args[i];
            } else if (collator.compare(s, strings[139]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                keyPass = args[i].toCharArray();
            } else if (collator.compare(s, strings[119]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                newPass = args[i].toCharArray();
            } else if (collator.compare(s, strings[150]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                alias = args[i];
            } else if (collator.compare(s, strings[130]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                destAlias = args[i];
            } else if (collator.compare(s, strings[110]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                dname = args[i];
            } else if (collator.compare(s, strings[140]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                keySize = Integer.parseInt(args[i]);
            } else if (collator.compare(s, strings[120]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                keyAlg = args[i];
            } else if (collator.compare(s, strings[151]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                sigAlg = args[i];
            } else if (collator.compare(s, strings[131]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                validity = Integer.parseInt(args[i]);
            } else if (collator.compare(s, strings[111]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                file = args[i];
            } else if (collator.compare(s, strings[141]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                protectionType = args[i];
            } else if (s.equalsIgnoreCase(strings[121])) {
                if (++i == args.length) {
                    printUsage();
                }
                protectionLevel = args[i];
            } else if (s.equalsIgnoreCase(strings[152])) {
                if (++i == args.length) {
                    printUsage();
                }
                label = args[i];
            } else if (collator.compare(s, strings[132]) == 0) {
                if (++i == args.length) {
                    printUsage();
                }
                // The provider option can be repeated; the Vector is created on first use and
                // keeps the names in order.
                if (providerClasses == null) {
                    providerClasses = new Vector(3);
                }
                providerClasses.add(args[i]);
            } else if (collator.compare(s, strings[112]) == 0) {
                verbose = true;
            } else if (collator.compare(s, strings[142]) == 0) {
                debug = true;
            } else if (collator.compare(s, strings[122]) == 0) {
                rfc = true;
            } else if (collator.compare(s, strings[103]) == 0) {
                trustCacerts = true;
            } else if (collator.compare(s, strings[133]) == 0) {
                useCacerts = true;
            } else if (collator.compare(s, strings[113]) == 0) {
                usePkcs12 = true;
            } else if (collator.compare(s, strings[143]) == 0) {
                hardware = true;
            } else {
                System.err.println(bundle.getString(strings[123]) + s);
                printUsage();
            }
        }
        // Ends with usage when arguments were left unread or no command option was seen.
        if ((i < args.length)
                || (command == null)) {
            printUsage();
        }
    }

    void execute(PrintStream out) throws Exception {

        // The protection types strings[201], strings[197] and strings[202] are accepted only with
        // the commands strings[137], strings[253] and strings[148]; any other command fails here
        // before the keystore is opened.
        if ((this.protectionType != null)
                && (this.protectionType.equalsIgnoreCase(strings[201])
                        || this.protectionType.equalsIgnoreCase(strings[197])
                            || this.protectionType.equalsIgnoreCase(strings[202]))
                    && !command.equals(strings[137])
                        && !command.equals(strings[253])
                            && !command.equals(strings[148])) {
            throw new Exception(bundle.getString(strings[241]));
        }

        // validity must be positive.
        if (validity <= 0) {
            // Checked for every command, including ones that never create a certificate.
            throw new Exception(bundle.getString(strings[230]));
        }

        // default protection attributes for key generation.
        if (command.equals(strings[105])) {
            // Key generation needs both a protection type and level; missing ones get the RSA
            // defaults for the strings[13] algorithm and the DSA defaults for any other.
            // generateKeyPair relies on both being non-null by the time it runs.
            if (this.keyAlg.equalsIgnoreCase(strings[13])) {
                if (this.protectionLevel == null) {
                    this.protectionLevel = this.defaultRsaLevel;
                }
                if (this.protectionType == null) {
                    this.protectionType = this.defaultRsaProtection;
                }
            } else {    // assume DSA...
                if (this.protectionLevel == null) {
                    this.protectionLevel = this.defaultDsaLevel;
                }
                if (this.protectionType == null) {
                    this.protectionType = this.defaultDsaProtection;
                }
            }
        }

        /* install the requested providers that are not installed yet. */
        if (providerClasses != null) {
            // Snapshot of the registered providers, taken once; providers added by this loop are
            // not in it.
            Provider[]  installedProviders           = Security.getProviders();
            String      className                    = null;
            Class       providerClass                = null;
            ClassLoader systemClassLoader            = ClassLoader.getSystemClassLoader();
            Enumeration e                            = providerClasses.elements();
            int         i                       = 0;
            while (e.hasMoreElements()) {
                className = (String)e.nextElement();
                String shortClassName = className;
                // Providers are matched by simple class name, so a class x.y.MyProvider is looked
                // up as MyProvider.
                int lastDot = className.lastIndexOf('.');
                if (lastDot > 0) {
                    shortClassName = className.substring(lastDot + 1);
                }
                // Empty-bodied search: i stops at the first provider whose name matches, or equals
                // installedProviders.length when none does.
                for (i = 0
                            ; (i < installedProviders.length)
                                   && !installedProviders[i].getName().equals(shortClassName)
                        ; i++) {
                }
                // The class is loaded only when i equals installedProviders.length and is not
                // zero, that is when the search ran through a non-empty list without a match;
                // every other case moves on to the next name.
                if ((i == 0) || (i != installedProviders.length)) {
                    continue;
                }
                if (systemClassLoader != null) {
                    // The system class loader is used when one exists, otherwise Class.forName;
                    // newInstance needs an accessible no-argument constructor.
                    providerClass = systemClassLoader.loadClass(className);
                } else {
                    providerClass = Class.forName(className);
                }
                Object obj = providerClass.newInstance();
                // A loaded class that is not a Provider stops the run with a formatted message
                // naming the class.
                if (!(obj instanceof Provider)) {
                    MessageFormat form = new MessageFormat(bundle.getString(strings[248]));
                    Object source[] = {
                        className
                    };
                    throw new Exception(form.format(source));
                }
                // Security.addProvider appends at the lowest preference, so providers registered
                // earlier keep precedence.
                Security.addProvider((Provider) obj);
            }   // while
        }

        // Asking the listing command for both verbose and rfc output prints an error and the usage
        // text, which exits.
        if (command.equals(strings[137])
                && this.verbose
                    && this.rfc) {
            System.err.println(bundle.getString(strings[236]));
            printUsage();
        }

        // A key password given for key generation, and a new password given for any command, must
        // each have at least 6 characters.
        if (command.equals(strings[105])
                && (keyPass != null)
                    && (keyPass.length < 6)) {
            throw new Exception(bundle.getString(strings[254]));
        }

        if ((newPass != null)
                && (newPass.length < 6)) {
            throw new Exception(bundle.getString(strings[242]));
        }

        // try to obtain the keystore file.
        if (!command.equals(strings[148])) {
            // Default location: the directory from the system property strings[231] joined with
            // the file name strings[249] by the platform separator.
            if (this.keystoreFile == null) {
                this.keystoreFile = System.getProperty(strings[231])
                        + File.separator + strings[249];
            }
            try {
                try {
                    // The value is tried as a URL first; a plain path throws MalformedURLException
                    // and is turned into a URL, except that an existing zero-length file is
                    // rejected instead of loaded.
                    this.keystoreUrl = new URL(keystoreFile);
                } catch (MalformedURLException mue) {
                    File f = new File(keystoreFile);
                    if (f.exists()
                            && (f.length() == 0)) {
                        throw new Exception(bundle.getString(strings[237])
                                + keystoreFile);
                    }
                    // The canonical path resolves a relative path against the current directory
                    // before the strings[255] prefix is put in front.
                    this.keystoreUrl = new URL(strings[255]
                                    + f.getCanonicalPath());
                }
                this.keystoreIn = this.keystoreUrl.openStream();
            } catch (FileNotFoundException fnfe) {
                // A missing keystore is allowed only for key generation, identity import and
                // import; keystoreIn stays null and the load below creates an empty store. Every
                // other command fails naming the file.
                if (this.command.equals(strings[105])
                        || this.command.equals(strings[146])
                            || this.command.equals(strings[106])) {
                } else {
                    throw new Exception(bundle.getString(strings[243])
                            + this.keystoreFile);
                }
            }
        }

        // prompt for the destination entry if missing.
        if (this.command.equals(strings[116])
                && (this.destAlias == null)) {
            // An empty answer aborts the clone before the keystore is loaded.
            this.destAlias = promptLine(strings[232]);
            if (this.destAlias.equals("")) {
                throw new Exception(bundle.getString(strings[238]));
            }
        }

        // prompt for the alias if missing.
        if (this.command.equals(strings[134])
                && (this.alias == null)) {
            // promptLine(null) shows the generic prompt; an empty answer aborts.
            this.alias = promptLine(null);
            if (this.alias.equals("")) {
                throw new Exception(bundle.getString(strings[15]));
            }
        }

        // load up keystore.
        if (this.storeType != null) {
            // The store type comes from the option, else KeyStore.getDefaultType().
            this.keyStore = KeyStore.getInstance(this.storeType);
        } else {
            this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        }
        this.providerName = this.keyStore.getProvider().getName();

        // The first load uses whatever password is known so far, possibly null; KeyStore.load with
        // a null stream initializes an empty keystore, which is how a new file starts.
        this.keyStore.load(this.keystoreIn, this.storePass);
        // The stream is closed but the field keeps its value, so from here keystoreIn is non-null
        // exactly when the file existed.
        if (this.keystoreIn != null) {
            this.keystoreIn.close();
        }

        // obtain the keystore password.
        if (this.storePass != null) {
            // A store password given on the command line must have 6 characters only when the
            // keystore is new; existing stores accept any length.
            if ((this.keystoreIn == null)
                && (this.storePass.length < 6)) {
                throw new Exception(bundle.getString(strings[244]));
            }
        } else {
            // Commands that read or write key entries ask up to three times; readPassword returns
            // null for an empty line, so an empty answer uses up an attempt. A short password for
            // a new store is rejected and asked again. After three failures a message is printed
            // and execute returns without an error status and without saving.
            if (this.command.equals(strings[124])
                    || this.command.equals(strings[134])
                        || this.command.equals(strings[105])
                            || this.command.equals(strings[106])
                                || this.command.equals(strings[116])
                                    || this.command.equals(strings[108])
                                        || this.command.equals(strings[118])
                                            || this.command.equals(strings[127])
                                                || this.command.equals(strings[146])) {
                for (int attempts = 0
                            ; (this.storePass == null && (attempts < 3))
                            ; attempts++) {
                    System.err.print(bundle.getString(strings[233]));
                    System.err.flush();
                    this.storePass = readPassword(System.in);
                    if ((this.keystoreIn == null)
                        && (this.storePass != null)
                        && (this.storePass.length < 6)) {
                        System.err.println(bundle.getString(strings[250]));
                        this.storePass = null;
                    }
                }   // for
                if (this.storePass == null) {
                    System.err.println(bundle.getString(strings[43]));
                    return;
                }
            } else {
                if (!this.command.equals(strings[148])) {
                    // Other commands treat the store password as optional: no prompt at all for
                    // store types strings[201], strings[202] and strings[197], and one prompt
                    // otherwise, where an empty answer leaves storePass null.
                    if ((this.storeType != null)
                            && (this.storeType.equalsIgnoreCase(strings[201])
                                || this.storeType.equalsIgnoreCase(strings[202])
                                    || this.storeType.equalsIgnoreCase(strings[197]))) {
                    } else {
                        System.err.print(bundle.getString(strings[233]));
                        System.err.flush();
                        this.storePass = readPassword(System.in);
                    }
                }
            }
            // reload the keystore with the password just read.
            if (this.keystoreIn != null) {
                // The first stream was consumed and closed, so the URL is reopened; a new keystore
                // has nothing to reload.
                this.keystoreIn = this.keystoreUrl.openStream();
                this.keyStore.load(this.keystoreIn, this.storePass);
                this.keystoreIn.close();
            }
        }

        // certificate factory for the commands that parse certificates.
        if (this.command.equals(strings[148])
                || this.command.equals(strings[106])
                    || this.command.equals(strings[146])) {
            // The certificate factory comes from the keystore's provider, falling back to any
            // provider only when that provider is not registered.
            try {
                this.certFactory = CertificateFactory.getInstance(strings[256], this.providerName);
            } catch (NoSuchProviderException nspe) {
                this.certFactory = CertificateFactory.getInstance(strings[256]);
            }
        }

        if (this.useCacerts) {
            // loadCacerts returns null when the file is missing, and every reader of cacertsStore
            // checks for null.
            this.cacertsStore = loadCacerts();
        }

        // delegate to request-specific underlying methods...
        if (this.command.equals(strings[124])) {
            // With a file option the request goes to a new file that is closed afterwards;
            // otherwise to the caller's stream.
            if (this.file != null) {
                out = new PrintStream(new FileOutputStream(this.file));
            }
            printCertReq(this.alias, this.sigAlg, out);
            if (this.file != null) {
                out.close();
            }
            if (this.verbose && this.file != null) {
                MessageFormat form = new MessageFormat(bundle.getString(strings[245]));
                Object source[] = {
                    this.file
                };
                System.err.println(form.format(source));
                System.err.println(bundle.getString(strings[234]));
            }
        } else if (this.command.equals(strings[134])) {
            // deleteEntry throws for an unknown alias or a failing hardware step, so modified is
            // set only after a successful delete.
            deleteEntry(this.alias);
            this.modified = true;
        } else if (this.command.equals(strings[145])) {
            if (this.file != null) {
                out = new PrintStream(new FileOutputStream(this.file));
            }
            // usePkcs12 chooses between a password-protected bundle of key and chain and the
            // single certificate of the alias.
            if (this.usePkcs12) {
                exportPkcs12(this.alias, out);
            } else {
                printCert(this.alias, out);
            }
            if (this.file != null) {
                out.close();
                MessageFormat form = new MessageFormat(bundle.getString(strings[251]));
                Object source[] = {
                    this.file
                };
                System.err.println(form.format(source));
            }
        } else if (this.command.equals(strings[105])) {
            // protectionType and protectionLevel were filled earlier in this method, which
            // generateKeyPair needs.
            generateKeyPair(this.alias, this.dname, this.keyAlg, this.keySize, this.sigAlg);
            this.modified = true;
        } else if (this.command.equals(strings[146])) {
            // importIdentities reads from the file or standard input and sets modified itself, so
            // nothing is assigned here.
            InputStream in = System.in;
            if (this.file != null) {
                in = new FileInputStream(this.file);
            }
            importIdentities(in);
            if (this.file != null) {
                in.close();
            }
        } else if (this.command.equals(strings[106])) {
            InputStream in = System.in;
            if (this.file != null) {
                in = new FileInputStream(this.file);
            }
            // user-provided alias prevails.
            String importAlias = (this.alias != null) ? this.alias : this.defaultAlias;
            // PKCS#12 import refuses an existing alias; importPkcs12 returns false when the bundle
            // holds no keys.
            if (this.usePkcs12) {
                this.modified = importPkcs12(importAlias, in);
                if (this.modified) {
                    System.err.println(bundle.getString(strings[239]));
                } else {
                    System.err.println(bundle.getString(strings[257]));
                }
            } else {
                /* key entries get a chain, other entries a single certificate. */
                if (this.keyStore.isKeyEntry(importAlias)) {
                    // Both importChain and importCert return false when the user rejects the
                    // certificate, which leaves modified false and the file unwritten.
                    this.modified = importChain(importAlias, in);
                    if (this.modified) {
                        System.err.println(bundle.getString(strings[246]));
                    } else {
                        System.err.println(bundle.getString(strings[235]));
                    }
                } else {
                    this.modified = importCert(importAlias, in);
                    if (this.modified) {
                        System.err.println(bundle.getString(strings[252]));
                    } else {
                        System.err.println(bundle.getString(strings[240]));
                    }
                }
            }
            if (this.file != null) {
                in.close();
            }
        } else if (this.command.equals(strings[116])) {
            // Copying newPass here means a new password given on the command line skips the
            // prompts in cloneKey and setKeyPassword.
            this.destKeyPass = this.newPass;
            cloneKey(this.alias, this.destAlias);
            this.modified = true;
        } else if (this.command.equals(strings[127])) {
            this.destKeyPass = this.newPass;
            setKeyPassword(this.alias);
            this.modified = true;
        } else if (this.command.equals(strings[137])) {
            // With an alias, one entry is printed in full; otherwise every entry in short form.
            if (this.alias != null) {
                printEntry(this.alias, out, true);
            } else {
                listEntries(out);
            }
        } else if (this.command.equals(strings[148])) {
            // printCerts only reads its input and never sets modified, and the keystore file was
            // not opened for this command.
            InputStream in = System.in;
            if (this.file != null) {
                in = new FileInputStream(this.file);
            }
            printCerts(in, out);
            if (this.file != null) {
                in.close();
            }
        } else if (this.command.equals(strings[108])) {
            renewCert(this.alias, this.dname, this.sigAlg);
            this.modified = true;
        } else if (this.command.equals(strings[118])) {
            // Only the password changes; getConfirmedPass requires two matching answers that
            // differ from the old one, and the store call below writes under newStorePass.
            this.newStorePass = this.newPass;
            if (this.newStorePass == null) {
                this.newStorePass = getConfirmedPass(strings[258], this.storePass);
            }
            this.modified = true;
        }

        // write out the keystore.
        if (this.modified) {
            // The keystore is written only after the handler finished without an exception.
            if (this.verbose) {
                MessageFormat form = new MessageFormat(bundle.getString(strings[247]));
                Object source[] = {
                    this.keystoreFile
                };
                System.err.println(form.format(source));
            }
            // The file is overwritten in place, under newStorePass when set, otherwise storePass.
            FileOutputStream fout = new FileOutputStream(this.keystoreFile);
            this.keyStore.store(fout,
                        (this.newStorePass != null) ? this.newStorePass : this.storePass);
            fout.close();
        }
    }

    private boolean importPkcs12(final String alias, final InputStream in)
                                               throws Exception {
        // An alias is required, and import never overwrites an existing one.
        if (alias == null) {
            throw new Exception(bundle.getString(strings[15]));
        }
        if (this.keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[12]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // The same password verifies the MAC, decrypts the shrouded keys and protects the stored
        // entry; promptNewKeyPass without a source allows three tries and throws if all are empty.
        if (this.keyPass == null) {
            this.keyPass = promptNewKeyPass(alias, null, null);
        }
        byte[] pfxBytes = null;
        // With rfc the input is header-framed base64 text decoded by readBase64; otherwise the
        // whole stream is read as binary.
        if (this.rfc) {
            pfxBytes = readBase64(in);
        } else {
            pfxBytes = in.readAllBytes();
        }
        PKCS12PFX pfx = new PKCS12PFX(pfxBytes);
        // The MAC is verified first, so a wrong password fails at the else branch before anything
        // is stored.
        if (pfx.verifyMac(this.keyPass)) {
            Certificate[] certs = pfx.getCertificates(this.keyPass, null, null);
            Certificate[] chain = null;
            // A single certificate is completed from trusted certificates by buildChain(null,
            // ...); several must form a chain among themselves for orderCertificates.
            if (certs.length == 1) {
                chain = buildChain(null, certs[0]);
            } else {
                chain = orderCertificates(certs);
            }
            // Unencrypted key bags are used when present, and then the shrouded bags are not
            // examined.
            PrivateKeyInfo[] pkeys = pfx.getPrivateKeys(null, null, null);
            if ((pkeys != null)
                    && (pkeys.length > 0)) {
                // Each key is stored under the same alias with the same chain and password.
                for (int i = 0; i < pkeys.length; i++) {
                    this.keyStore.setKeyEntry(alias, pkeys[i],
                                                this.keyPass, chain);
                }
                return true;
            } else {
                EncryptedPrivateKeyInfo[] epkeys =
                            pfx.getShroudedKeys(null, null, null);
                if ((epkeys != null)
                        && (epkeys.length > 0)) {
                    for (int i = 0; i < epkeys.length; i++) {
                        // Each shrouded key is decrypted with keyPass, and its PrivateKeyInfo
                        // algorithm picks a KeyFactory from provider strings[6]; only strings[8]
                        // and strings[13] are accepted.
                        byte[] clearBytes = epkeys[i].decrypt(this.keyPass);
                        PrivateKeyInfo pki = new PrivateKeyInfo(clearBytes);
                        PrivateKey pk = null;
                        if ((pki.getAlgorithm()).equalsIgnoreCase(strings[8])) {
                            pk = KeyFactory.getInstance(strings[8],
                                                strings[6]).generatePrivate(
                                                new PKCS8EncodedKeySpec(clearBytes));
                        } else if ((pki.getAlgorithm()).equalsIgnoreCase(strings[13])) {
                            pk = KeyFactory.getInstance(strings[13],
                                                strings[6]).generatePrivate(
                                                new PKCS8EncodedKeySpec(clearBytes));
                        } else {
                            throw new Exception(bundle.getString(strings[4]));
                        }
                        // For keystore types strings[3] and strings[19] the key is wrapped with
                        // hardware attributes; missing protection values default per algorithm as
                        // in execute, so a strings[13] key with no options gets
                        // RSAKeyHWAttributes(2, 4).
                        if (this.keyStore.getType().equalsIgnoreCase(strings[3])
                                || this.keyStore.getType().equalsIgnoreCase(strings[19])) {
                            if (pki.getAlgorithm().equalsIgnoreCase(strings[13])) {
                                if (this.protectionLevel == null) {
                                    this.protectionLevel = this.defaultRsaLevel;
                                }
                                if (this.protectionType == null) {
                                    this.protectionType = this.defaultRsaProtection;
                                }
                            } else if (pki.getAlgorithm().equalsIgnoreCase(strings[8])) {
                                if (this.protectionLevel == null) {
                                    this.protectionLevel = this.defaultDsaLevel;
                                }
                                if (this.protectionType == null) {
                                    this.protectionType = this.defaultDsaProtection;
                                }
                            }
                            byte keyType = 0;
                            if (this.protectionType.equalsIgnoreCase(strings[18])) {
                                keyType = 1;
                            } else if (this.protectionType.equalsIgnoreCase(strings[11])) {
                                keyType = 2;
                            } else if (this.protectionType.equalsIgnoreCase(strings[9])) {
                                keyType = 0;
                            } else {
                                throw new Exception(bundle.getString(strings[17]));
                            }
                            byte keyUsage = 0;
                            if (this.protectionLevel.equalsIgnoreCase(strings[7])) {
                                keyUsage = 4;
                            } else if (this.protectionLevel.equalsIgnoreCase(strings[5])) {
                                keyUsage = 3;
                            } else {
                                throw new Exception(bundle.getString(strings[16]));
                            }
                            KeyHWAttributes hwAtts = null;
                            if (pki.getAlgorithm().equalsIgnoreCase(strings[13])) {
                                hwAtts = new RSAKeyHWAttributes(keyType, keyUsage);
                            } else if (pki.getAlgorithm().equalsIgnoreCase(strings[8])) {
                                hwAtts = new DSAKeyHWAttributes(keyType, keyUsage);
                            } else {
                                throw new KeyStoreException(strings[14]);
                            }
                            WrapperKey wrappedKey = new WrapperKey(pk, hwAtts);
                            this.keyStore.setKeyEntry(alias, wrappedKey, this.keyPass, chain);
                        } else {
                            // Other keystore types store the software key as it is.
                            this.keyStore.setKeyEntry(alias, pk, this.keyPass, chain);
                        }
                    }   // for i
                    return true;
                }   // if epkeys
            }   // if pkeys
        } else {
            throw new Exception(bundle.getString(strings[10]));
        }
        // Reached when the bundle has neither plain nor shrouded keys; the caller reports that
        // nothing was imported.
        return false;
    }

    private byte[] readBase64(final InputStream in) throws IOException {
        // Each line is read with its terminator kept, and only startsWith is used on it.
        BufferedReader br = null;
        String line = null;
        BufferedInputStream bin = new BufferedInputStream(in);
        try {
            // Text is read in the charset strings[1], or the platform default when that charset is
            // unsupported.
            br = new BufferedReader(new InputStreamReader(bin, strings[1]));
        } catch (UnsupportedEncodingException e) {
            br = new BufferedReader(new InputStreamReader(bin));
        }
        // The first line must start with the strings[62] marker, and body lines are collected
        // until one starts with strings[60]; a missing header or a missing footer raises the same
        // IOException.
        if ((line = readLine(br)) == null
                || !line.startsWith(strings[62])) {
            throw new IOException(bundle.getString(strings[61]));
        }
        StringBuffer pem = new StringBuffer();
        while (((line = readLine(br)) != null)
                    && !line.startsWith(strings[60])) {
            pem.append(line);
        }
        if (line == null) {
            throw new IOException(bundle.getString(strings[61]));
        }
        // The collected body still contains the line terminators when handed to the decoder.
        return (new BASE64Decoder()).decodeBuffer(pem.toString());
    }

    // reads one line including its terminator.
    private String readLine(final BufferedReader reader) throws IOException {
        // Reads one character at a time so the terminator stays in the returned text.
        int pos = 0, c = 0;
        char[] boundary = {};
        boolean matching = true;
        boolean matched = false;
        StringBuffer sb = new StringBuffer(80);
        do {
            c = reader.read();
            // matching stays true while each character read equals the next boundary character,
            // and matched latches once the whole boundary has been seen from the start of the
            // line.
            if (matching && pos < boundary.length) {
                matching = (char) c == boundary[pos++];
            }
            if (!matched) {
                matched = matching && pos == boundary.length;
            }
            sb.append((char) c);
        } while (c != -1
                    && c != '\n'
                        && c != '\r');
        if (!matched && c == -1) {
            return null;
        }
        // After a carriage return, one character is peeked with mark(1) and reset: a following
        // line feed is consumed so the pair counts as one terminator, and anything else is left
        // for the next call.
        if (c == '\r') {
            reader.mark(1);
            if (reader.read() == '\n') {
                sb.append((char) c);
            } else {
                reader.reset();
            }
        }
        return sb.toString();
    }

    private void printCertReq(String alias, final String sigAlg, final PrintStream out) throws Exception {
        // No alias falls back to defaultAlias, like the other key handlers.
        if (alias == null) {
            alias = this.defaultAlias;
        }
        // When no key password was given, the one that unlocked the key is kept in keyPass so
        // later steps do not ask again.
        Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey) objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        Certificate cert = this.keyStore.getCertificate(alias);
        if (cert == null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[71]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // Subject and public key both come from the entry's certificate, so the request describes
        // what the keystore holds.
        Principal subject = ((X509Certificate) cert).getSubjectDN();
        X500Name name = new X500Name(subject.toString());
        CertificationRequestInfo cri = new CertificationRequestInfo(name, cert.getPublicKey(), null);
        CertificationRequest certReq = new CertificationRequest(cri, this.providerName);
        String sigAlgName = sigAlg;
        // Default signature algorithm: strings[29] for strings[8] or strings[91] keys, strings[33]
        // for strings[13] keys, and an error for anything else.
        if (sigAlgName == null) {
            String algName = privateKey.getAlgorithm();
            if (algName.equalsIgnoreCase(strings[8])
                    || algName.equalsIgnoreCase(strings[91])) {
                sigAlgName = strings[29];
            } else if (algName.equalsIgnoreCase(strings[13])) {
                sigAlgName = strings[33];
            } else {
                throw new Exception(bundle.getString(strings[37]));
            }
        }
        // sign returns the signed request, which is printed to the chosen stream.
        certReq.sign(sigAlgName, privateKey).print(out);
    }

    private void deleteEntry(final String alias) throws Exception {
        // The alias must exist; the delete itself happens at the end, only when no earlier step
        // threw.
        if (this.keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[46]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // The hardware step applies only to key entries with the hardware option; certificate
        // entries are deleted directly.
        if (this.hardware) {
            if (this.keyStore.isKeyEntry(alias)) {
                hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
                this.hikm = new THIKM();
                // getPrivateKeyEntry may prompt for a key password, and it throws unless the entry
                // holds a PrivateKey.
                Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
                if (!(objs[0] instanceof SecretKey)) {
                    byte[] token = null;
                    byte type = 2;
                    // Only RSAPrivateHWKey and DSAPrivateHWKey expose a token and type; any other
                    // private key aborts with a RuntimeException and the entry stays.
                    if (objs[0] instanceof RSAPrivateHWKey) {
                        PrivateKey privateKey = (PrivateKey) objs[0];
                        token = ((RSAPrivateHWKey) privateKey).getToken();
                        type = ((RSAPrivateHWKey) privateKey).getType();
                    } else if (objs[0] instanceof DSAPrivateHWKey) {
                        PrivateKey privateKey = (PrivateKey) objs[0];
                        token = ((DSAPrivateHWKey) privateKey).getToken();
                        type = ((DSAPrivateHWKey) privateKey).getType();
                    } else {
                        throw new RuntimeException(bundle.getString(strings[262]));
                    }
                    // Type 2 skips the native call, types 0 and 1 print the token as text and call
                    // THIKM, and any other type does neither and does not fail.
                    if (type != 2) {
                        try {
                            System.out.println(bundle.getString(strings[259]) + (new String(token, strings[1])));
                        } catch (UnsupportedEncodingException e) {
                            System.out.println(bundle.getString(strings[259]) + (new String(token)));
                        }
                        if (type == 0) {
                            // Type 0 passes a one-entry rule array encoded from strings[263] in
                            // charset strings[1], with the count left at 1.
                            byte[] ruleArray = (new String(strings[263])).getBytes(strings[1]);
                            try {
                                this.hikm.CSNDKRDJ(this.returnCode, this.reasonCode,
                                                this.exitDataLen, this.exitDataBytes,
                                                ruleArrayCount, ruleArray, token);
                                MessageFormat form = new MessageFormat(bundle.getString(strings[260]));
                                Object source[] = {
                                    new Integer(this.returnCode.getValue()),
                                    new Integer(this.reasonCode.getValue())
                                };
                                System.out.println(form.format(source));
                            } catch (IllegalArgumentException iae) {
                                throw new RuntimeException(bundle.getString(strings[264]) + iae);
                            }
                            // A nonzero return code aborts with both codes in the message, so the
                            // keystore entry is kept whenever the native step fails.
                            if (returnCode.getValue() != 0) {
                                MessageFormat form = new MessageFormat(bundle.getString(strings[261]));
                                Object source[] = {
                                    new Integer(returnCode.getValue()),
                                    new Integer(reasonCode.getValue())
                                };
                                System.out.println(form.format(source));
                                throw new RuntimeException(form.format(source));
                            }
                        } else if (type == 1) {
                            // Type 1 passes an empty rule array and sets the count to 0 to match.
                            byte[] ruleArray = new byte[0];
                            ruleArrayCount.setValue(0);
                            try {
                                this.hikm.CSNDRKDJ(this.returnCode, this.reasonCode,
                                                this.exitDataLen, this.exitDataBytes,
                                                ruleArrayCount, ruleArray, token);
                                MessageFormat form = new MessageFormat(bundle.getString(strings[260]));
                                Object source[] = {
                                    new Integer(this.returnCode.getValue()),
                                    new Integer(this.reasonCode.getValue())
                                };
                                System.out.println(form.format(source));
                            } catch (IllegalArgumentException iae) {
                                throw new RuntimeException(bundle.getString(strings[264]) + iae);
                            }
                            if (returnCode.getValue() != 0) {
                                MessageFormat form = new MessageFormat(bundle.getString(strings[261]));
                                Object source[] = {
                                    new Integer(returnCode.getValue()),
                                    new Integer(reasonCode.getValue())
                                };
                                System.out.println(form.format(source));
                                throw new RuntimeException(form.format(source));
                            }
                        }
                    }
                }
             }
        }
        // Reached only after the optional hardware step succeeded or was skipped.
        this.keyStore.deleteEntry(alias);
    }

    private void printCert(String alias, final PrintStream out) throws Exception {
        // A warning banner is shown when no store password was given, as for the other read-only
        // commands.
        if (this.storePass == null) {
            printWarning();
        }
        if (alias == null) {
            alias = this.defaultAlias;
        }
        if (this.keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[46]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // For a key entry, KeyStore.getCertificate returns the first certificate of its chain.
        X509Certificate cert = (X509Certificate) this.keyStore.getCertificate(alias);
        if (cert == null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[87]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        exportCert(cert, out);
    }

    private void generateKeyPair(String alias, final String dname,
                    final String keyAlg, final int keySize, final String sigAlg) throws Exception {
        // No alias falls back to defaultAlias, and an existing alias is refused so no entry is
        // replaced.
        if (alias == null) {
            alias = this.defaultAlias;
        }
        if (this.keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[36]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        String signAlg = sigAlg;
        // Without an explicit signature algorithm, strings[8] keys get strings[29] and strings[13]
        // keys get strings[33]; any other key algorithm fails.
        if (signAlg == null) {
            if (keyAlg.equalsIgnoreCase(strings[8])) {
                signAlg = strings[29];
            } else if (keyAlg.equalsIgnoreCase(strings[13])) {
                signAlg = strings[33];
            } else {
                throw new Exception(bundle.getString(strings[37]));
            }
        } else if (keyAlg != null) {
            // With an explicit signature algorithm, its lower-cased name must not contain
            // strings[40] for a strings[8] key or strings[31] for a strings[13] key, so a
            // mismatched pair fails before generation.
            if (keyAlg.equalsIgnoreCase(strings[8])) {
                if ((signAlg.toLowerCase()).indexOf(strings[40]) != -1) {
                    throw new Exception(bundle.getString(strings[27]));
                }
            } else if (keyAlg.equalsIgnoreCase(strings[13])) {
                if ((signAlg.toLowerCase()).indexOf(strings[31]) != -1) {
                    throw new Exception(bundle.getString(strings[27]));
                }
            } else {
                throw new Exception(bundle.getString(strings[34]));
            }
        }
        // Keys and certificate are generated with the keystore's own provider.
        CertAndKeyGen keypair = new CertAndKeyGen(keyAlg, signAlg, this.providerName);
        X500Name name = null;
        // Without a distinguished name, readDName asks for each part interactively.
        if (dname == null) {
            name = readDName();
        } else {
            name = new X500Name(dname);
        }
        if (this.verbose) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[38]));
            Object source[] = {
                new Integer(keySize),
                keyAlg,
                signAlg,
                name
            };
            System.err.println(form.format(source));
        }

        // protectionType and protectionLevel must be non-null here; execute fills defaults for
        // this command. Example: RSA defaults give keyType 2 and keyUsage 4.
        byte keyType = 0;
        if (this.protectionType
                    .equalsIgnoreCase(strings[18])) {
            keyType = 1;
        } else if (this.protectionType
                    .equalsIgnoreCase(strings[11])) {
            keyType = 2;
        } else if (this.protectionType
                    .equalsIgnoreCase(strings[9])) {
            keyType = 0;
        } else {
            throw new Exception(bundle.getString(strings[17]));
        }

        byte keyUsage = 0;
        if (this.protectionLevel
                    .equalsIgnoreCase(strings[7])) {
            keyUsage = 4;
        } else if (this.protectionLevel
                    .equalsIgnoreCase(strings[5])) {
            keyUsage = 3;
        } else {
            throw new Exception(bundle.getString(strings[16]));
        }

        try {
            AlgorithmParameterSpec algParSpec = null;
            // The label is upper-cased before the 64-character limit is checked, and an accepted
            // label is printed on standard output.
            if (this.label != null) {
                this.label = this.label.toUpperCase();
                if (this.label.length() > 64) {
                    MessageFormat form = new MessageFormat(bundle.getString(strings[41]));
                    Object source[] = {
                        new Integer(this.label.length())
                    };
                    throw new Exception(form.format(source));
                }
                MessageFormat form = new MessageFormat(bundle.getString(strings[28]));
                Object source[] = {
                    this.label
                };
                System.out.println(form.format(source));
            }

            // The DSA spec takes size and keyType only, the RSA spec also keyUsage; a label is
            // passed as bytes in charset strings[1].
            if (keyAlg.equalsIgnoreCase(strings[8])) {
                if (this.label != null) {
                    algParSpec = new DSAHWKeyParameterSpec(keySize, keyType,
                                                    this.label.getBytes(strings[1]));
                } else {
                    algParSpec = new DSAHWKeyParameterSpec(keySize, keyType);
                }
            } else if (keyAlg.equalsIgnoreCase(strings[13])) {
                if (this.label != null) {
                    algParSpec = new RSAKeyParameterSpec(keySize, keyType, keyUsage,
                                                    this.label.getBytes(strings[1]));
                } else {
                    algParSpec = new RSAKeyParameterSpec(keySize, keyType, keyUsage);
                }
            } else {
                throw new Exception(bundle.getString(strings[34]));
            }
            keypair.generate(algParSpec);
        } catch (Exception e) {
            // Any generation failure is rethrown with a localized prefix and the original
            // exception text.
            throw new Exception(bundle.getString(strings[32]) + e);
        }
        PrivateKey privateKey = keypair.getPrivateKey();
        X509Certificate[] chain = new X509Certificate[1];
        // Days become seconds in long arithmetic: 90 days gives 90 × 86400 = 7,776,000 seconds.
        chain[0] = keypair.getSelfCertificate(name,
                        ((long) validity) * 24l * 60l * 60l);
        /* ...ask for a key password if required */
        if (this.keyPass == null) {
            // Up to three tries: an empty answer reuses storePass, and an answer shorter than 6
            // characters is rejected; with no store password an empty answer leaves keyPass null
            // and uses up a try.
            int attempts = 0;
            for ( ; attempts < 3
                        && this.keyPass == null
                    ; attempts++) {
                MessageFormat form = new MessageFormat(bundle.getString(strings[35]));
                Object source[] = {
                    alias
                };
                System.err.println(form.format(source));
                System.err.print(bundle.getString(strings[39]));
                System.err.flush();
                this.keyPass = readPassword(System.in);
                // same password ?
                if (this.keyPass == null) {
                    this.keyPass = this.storePass;
                } else if (this.keyPass.length < 6) {
                    System.err.println(bundle.getString(strings[42]));
                    this.keyPass = null;
                }
            }
            if (this.keyPass == null) {
                throw new Exception(bundle.getString(strings[30]));
            }
        }
        // The new entry holds a chain of just the self-signed certificate.
        this.keyStore.setKeyEntry(alias, privateKey, this.keyPass, chain);
    }

    private void cloneKey(String alias, final String newAlias) throws Exception {
        // The new alias must be free; execute has already asked for it when missing.
        if (alias == null) {
            alias = this.defaultAlias;
        }
        if (this.keyStore.containsAlias(newAlias)) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[58]));
            Object source[] = {
                newAlias
            };
            throw new Exception(form.format(source));
        }
        // The source key is unlocked first, and its password becomes the offered default for the
        // copy.
        Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey) objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        if (this.destKeyPass == null) {
            int attempts = 0;
            // Up to three tries; promptNewKeyPass returns the source password for an empty answer,
            // so the copy can keep it, but any password shorter than 6 characters is rejected.
            do {
                this.destKeyPass = promptNewKeyPass(newAlias, alias, this.keyPass);
                if (this.destKeyPass.length < 6) {
                    System.err.println(bundle.getString(strings[57]));
                    this.destKeyPass = null;
                }
                attempts++;
            } while ((this.destKeyPass == null) && (attempts < 3));
            if (this.destKeyPass == null) {
                throw new Exception(bundle.getString(strings[59]));
            }
        }
        // The copy gets the source entry's chain; the source entry is left unchanged.
        this.keyStore.setKeyEntry(newAlias, privateKey, this.destKeyPass, this.keyStore.getCertificateChain(alias));
    }

    private void setKeyPassword(String alias) throws Exception {
        // No alias falls back to defaultAlias.
        if (alias == null) {
            alias = this.defaultAlias;
        }
        Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey) objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        // Without a new password from the command line, getConfirmedPass asks twice, with the
        // alias in the prompt, and refuses the old password.
        if (this.destKeyPass == null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[77]));
            Object source[] = {
                alias
            };
            this.destKeyPass = getConfirmedPass(form.format(source), this.keyPass);
        }
        // Storing under the same alias replaces the entry with the same key and chain under the
        // new password.
        this.keyStore.setKeyEntry(alias, privateKey, this.destKeyPass, this.keyStore.getCertificateChain(alias));
    }

    private void importIdentities(final InputStream in) throws Exception {
        // Only trusted signers and trusted identities are imported; all others are passed over.
        Certificate[] certs = null;
        Identity ident = null;
        IdentityDatabase idents = IdentityDatabase.fromStream(in);
        for (Enumeration e = idents.identities();
             e.hasMoreElements(); ) {
            ident = (Identity) e.nextElement();
            if ((ident instanceof SystemSigner
                        && ((SystemSigner) ident).isTrusted())
                        || (ident instanceof SystemIdentity
                                && ((SystemIdentity) ident).isTrusted())) {
                // An alias already in the store is reported and skipped, never overwritten.
                if (this.keyStore.containsAlias(ident.getName())) {
                    MessageFormat form = new MessageFormat(bundle.getString(strings[224]));
                    Object source[] = {
                        ident.getName()
                    };
                    System.err.println(form.format(source));
                    continue;
                }
                java.security.Certificate[] userCerts = ident.certificates();
                if (userCerts == null
                        || userCerts.length <= 0) {
                    continue;
                }
                // The first certificate is DER-encoded and parsed again through certFactory to get
                // an X509Certificate.
                DerOutputStream certOutputStream = new DerOutputStream();
                userCerts[0].encode(certOutputStream);
                byte[] userCertBytes = certOutputStream.toByteArray();
                ByteArrayInputStream certInputStream =
                            new ByteArrayInputStream(userCertBytes);
                X509Certificate userCert =
                            (X509Certificate) this.certFactory.generateCertificate(certInputStream);
                certInputStream.close();
                // A self-issued certificate must verify with its own key; one that does not is
                // skipped without a message.
                if (isSelfSigned(userCert)) {
                    PublicKey userPublicKey = userCert.getPublicKey();
                    try {
                        userCert.verify(userPublicKey);
                    } catch (Exception ex) {
                        // cannot verify
                        continue;
                    }
                }
                if (ident instanceof SystemSigner) {
                    MessageFormat form = new MessageFormat(bundle.getString(strings[223]));
                    Object source[] = {
                        ident.getName()
                    };
                    System.err.println(form.format(source));
                    // The one-slot array is created once and reused; each signer is stored with
                    // its own certificate and with storePass as the key password.
                    if (certs == null) {
                        certs = new Certificate[1];
                    }
                    certs[0] = userCert;
                    PrivateKey privateKey = ((SystemSigner) ident).getPrivateKey();
                    this.keyStore.setKeyEntry(ident.getName(), privateKey, this.storePass, certs);
                } else {
                    // Identities without a private key become trusted certificate entries.
                    this.keyStore.setCertificateEntry(ident.getName(), userCert);
                }
                this.modified = true;
            }
        }
        // A message is printed when nothing was imported.
        if (!this.modified) {
            System.err.println(bundle.getString(strings[225]));
        }
    }

    private void printEntry(final String alias, final PrintStream out, final boolean printAll) throws Exception {
        // The warning is shown only for a single entry; listEntries passes false and prints its
        // own.
        if ((this.storePass == null)
                    && printAll) {
            printWarning();
        }
        if (this.keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[46]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // verbose, rfc or debug select the multi-line form; otherwise alias and creation date
        // share a line followed by the entry type.
        if (this.verbose
                || this.rfc
                    || this.debug) {
            out.println(new MessageFormat(bundle.getString(strings[222])).format(new Object[] {alias}));
            out.println(new MessageFormat(bundle.getString(strings[221])).format(new Object[] {this.keyStore.getCreationDate(alias)}));
        } else {
            out.print(new MessageFormat(bundle.getString(strings[220])).format(new Object[] {alias, this.keyStore.getCreationDate(alias)}));
        }
        if (this.keyStore.isKeyEntry(alias)) {
            if (this.verbose
                    || this.rfc
                        || this.debug) {
                out.println(bundle.getString(strings[219]));
            } else {
                out.println(bundle.getString(strings[218]));
            }
            Certificate[] certChain = this.keyStore.getCertificateChain(alias);
            if (certChain != null) {
                if (this.verbose
                        || this.rfc
                            || this.debug) {
                    out.println(bundle.getString(strings[217])
                            + certChain.length);
                    // Chain positions are numbered from 1; each certificate is shown by
                    // printCertInfo when verbose and X.509, by toString under debug, else by
                    // exportCert, which writes text framing under rfc.
                    for (int i = 0; i < certChain.length; i++) {
                        out.println(new MessageFormat(bundle.getString(strings[101])).format(new Object[]{new Integer(i + 1)}));
                        if (this.verbose
                                && certChain[i]
                                                instanceof X509Certificate) {
                            printCertInfo((X509Certificate) certChain[i], out);
                        } else if (this.debug) {
                            out.println(certChain[i].toString());
                        } else {
                            exportCert(certChain[i], out);
                        }
                    }
                } else {
                    // The short form shows only the strings[56] fingerprint of the first
                    // certificate in the chain.
                    out.println(bundle.getString(strings[216]) + fingerprint(strings[56], certChain[0]));
                }
            }
        } else {
            // For certificate entries the order of precedence is verbose (X.509 only), then rfc,
            // then debug, then the short form.
            Certificate cert = this.keyStore.getCertificate(alias);
            if (this.verbose
                    && cert
                                    instanceof X509Certificate) {
                out.println(bundle.getString(strings[215]));
                printCertInfo((X509Certificate) cert, out);
            } else if (this.rfc) {
                out.println(bundle.getString(strings[215]));
                exportCert(cert, out);
            } else if (this.debug) {
                out.println(cert.toString());
            } else {
                out.println(bundle.getString(strings[214]));
                out.println(bundle.getString(strings[216])
                            + fingerprint(strings[56], cert));
            }
        }
    }

    private void listEntries(final PrintStream out) throws Exception {
        // The warning is printed when no store password was given, unless the store type is one of
        // those for which execute skipped the password prompt.
        if ((this.storePass == null)
                && ((this.storeType == null)
                    || (!this.storeType.equalsIgnoreCase(strings[201])
                    && !this.storeType.equalsIgnoreCase(strings[202])
                        && !this.storeType.equalsIgnoreCase(strings[197])))) {
            printWarning();
        } else {
            out.println();
        }
        out.println(bundle.getString(strings[198]) + this.keyStore.getType());
        out.println(bundle.getString(strings[203])
                            + this.keyStore.getProvider().getName());
        out.println();
        // The singular message is used for exactly one entry, the plural one for any other count,
        // zero included.
        out.println((this.keyStore.size() == 1)
                        ? new MessageFormat(bundle.getString(strings[199])).format(new Object[] {new Integer(this.keyStore.size())})
                        : new MessageFormat(bundle.getString(strings[204])).format(new Object[] {new Integer(this.keyStore.size())}));
        out.println();
        for (Enumeration e = this.keyStore.aliases(); e.hasMoreElements(); ) {
            String alias = (String) e.nextElement();
            printEntry(alias, out, false);
            // Under verbose or rfc a separator follows every entry.
            if (this.verbose
                    || this.rfc) {
                out.println(bundle.getString("\n"));
                out.println(bundle.getString(strings[205]));
                out.println(bundle.getString(strings[200]));
            }
        }
    }

    private void printCerts(final InputStream in, final PrintStream out) throws Exception {
        // Reads every certificate in the input, and parse errors are rethrown with the original as
        // cause.
        Certificate cert = null;
        Collection c = null;
        int i = 1;
        try {
            c = this.certFactory.generateCertificates(in);
        } catch (CertificateException ce) {
            throw new Exception(bundle.getString(strings[99]), ce);
        }
        // Input without any certificate is an error.
        if (c.isEmpty()) {
            throw new Exception(bundle.getString(strings[102]));
        }

        Iterator it = c.iterator();
        boolean more = it.hasNext();
        while (more) {
            cert = (Certificate) it.next();
            X509Certificate xc = null;
            try {
                // A certificate that is not X.509 fails the cast and becomes a localized error.
                xc = (X509Certificate) cert;
            } catch (ClassCastException cce) {
                throw new Exception(bundle.getString(strings[100]));
            }

            // print it.
            if (i > 1) {
                // Numbered headers start with the second certificate, so a single certificate
                // prints none.
                out.println(new MessageFormat(bundle.getString(strings[101])).format(new Object[] {new Integer(i)}));
            }
            printCertInfo(xc, out);
            // The assignment is deliberate: it updates more and puts a blank line between
            // certificates but none after the last.
            if (more = it.hasNext()) {
                out.println();
            }
            i++;
        }
    }

    private void renewCert(String alias, final String newDname, final String sigAlg) throws Exception {
        // No alias falls back to defaultAlias; the key must be unlockable before anything else
        // happens.
        if (alias == null) {
            alias = this.defaultAlias;
        }
        Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
        PrivateKey privateKey = (PrivateKey) objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        // The default signature algorithm is chosen the same way as in printCertReq.
        String sigAlgName = sigAlg;
        if (sigAlgName == null) {
            String algName = privateKey.getAlgorithm();
            if (algName.equalsIgnoreCase(strings[8])
                        || algName.equalsIgnoreCase(strings[91])) {
                sigAlgName = strings[29];
            } else if (algName.equalsIgnoreCase(strings[13])) {
                sigAlgName = strings[33];
            } else {
                throw new Exception(bundle.getString(strings[37]));
            }
        }
        // collect the current certificate.
        Certificate cert = this.keyStore.getCertificate(alias);
        // The entry must have a certificate, and it must be X.509, since its fields are reused.
        if (cert == null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[190]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        if ((cert instanceof X509Certificate) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[189]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        // Parsing the encoded form gives a certificate info object the new certificate is built
        // from.
        byte[] encoded = cert.getEncoded();
        X509CertImpl impl = new X509CertImpl(encoded);
        X509CertInfo info = (X509CertInfo) impl.get(strings[188]);
        Date firstDate = new Date();
        Date lastDate = new Date();
        // Validity runs from now; the cast to long comes before the products, so 90 days adds 90 ×
        // 86,400,000 = 7,776,000,000 ms.
        lastDate.setTime(firstDate.getTime() + (long) this.validity * 1000 * 24 * 60 * 60);
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
        info.set(strings[187], interval);
        // The serial number is the current time in seconds since the epoch, narrowed to int.
        info.set(strings[196], new CertificateSerialNumber((int) (firstDate.getTime() / 1000)));
        X500Name owner = null;
        // The subject is kept, or replaced by newDname, and the issuer is then set to the same
        // name, so the renewed certificate is self-issued.
        if (newDname == null) {
            owner = (X500Name) info.get(strings[195]);
        } else {
            owner = new X500Name(newDname);
            info.set(strings[195], owner);
        }
        info.set(strings[194], owner);

        // sign the certificate and then save it.
        X509CertImpl newCert = new X509CertImpl(info);
        // Signing happens twice: the first pass yields the algorithm identifier chosen for
        // sigAlgName, which is written into the info so the certificate body names the same
        // algorithm as its signature; the second pass makes the stored certificate.
        newCert.sign(privateKey, sigAlgName, this.providerName);
        AlgorithmId algID = (AlgorithmId) newCert.get(strings[193]);
        info.set(strings[192], algID);
        newCert = new X509CertImpl(info);
        newCert.sign(privateKey, sigAlgName, this.providerName);
        // The whole chain is replaced by the single new certificate, stored under keyPass when
        // known, else storePass.
        this.keyStore.setKeyEntry(alias, privateKey,
                    this.keyPass != null ? this.keyPass : this.storePass, new Certificate[] {newCert});
        if (this.verbose) {
            System.err.println(bundle.getString(strings[191]));
            System.err.print(newCert.toString());
            System.err.println();
        }
    }

    private boolean importChain(String alias, final InputStream in) throws Exception {
        // No alias falls back to defaultAlias.
        if (alias == null) {
            alias = this.defaultAlias;
        }

        // collect a couple of things.
        Object objs[] = getPrivateKeyEntry(alias, this.storePass, this.keyPass);
        // The key is unlocked before the input is read, so a wrong password fails before any
        // certificate is parsed.
        PrivateKey targetKey = (PrivateKey) objs[0];
        if (this.keyPass == null) {
            this.keyPass = (char[])objs[1];
        }
        Certificate topCert = this.keyStore.getCertificate(alias);
        if (topCert == null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[71]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }

        /* import the certificate chain. */
        Certificate[] chain = null;
        // Every certificate in the input is read; an empty result is an error.
        Collection c = this.certFactory.generateCertificates(in);
        if (c.isEmpty()) {
            throw new Exception(bundle.getString(strings[70]));
        }

        chain = (Certificate[]) c.toArray(new Certificate[0]);
        // One certificate goes to buildChain, which requires the same public key as the entry's
        // certificate and completes the chain from trusted certificates; several go to orderChain,
        // which orders and checks them.
        if (chain.length == 1) {
            chain = buildChain(topCert, chain[0]);
        } else {
            chain = orderChain(alias, topCert, chain);
        }
        /* quit if the chain was rejected. */
        if (chain == null) {
            return false;
        } else {
            // The key is stored again unchanged, now with the imported chain.
            this.keyStore.setKeyEntry(alias, targetKey,
                    this.keyPass != null ? this.keyPass : this.storePass, chain);
            return true;
        }

    }

    private boolean importCert(String alias, final InputStream in) throws Exception {
        // execute passes defaultAlias when none was given, so null occurs only for other callers;
        // an existing alias is refused.
        if (alias == null) {
            throw new Exception(bundle.getString(strings[15]));
        }
        if (this.keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[12]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }

        // get the x.509 certificate.
        X509Certificate cert = null;
        // Exactly one certificate is read; both a parse failure and a non-X.509 certificate give
        // the same message.
        try {
            cert = (X509Certificate) this.certFactory.generateCertificate(in);
        } catch (ClassCastException cce) {
            throw new Exception(bundle.getString(strings[66]));
        } catch (CertificateException ce) {
            throw new Exception(bundle.getString(strings[66]));
        }

        /* ...ensure the integrity of self-signed certificates. */
        boolean selfSigned = false;
        // A self-issued certificate must verify with its own key; a failure propagates and nothing
        // is stored.
        if (isSelfSigned(cert)) {
            cert.verify(cert.getPublicKey());
            selfSigned = true;
        }

        /* ...trust all ?. */
        if (this.trustCacerts) {
            // Storing here skips every prompt and every chain check.
            this.keyStore.setCertificateEntry(alias, cert);
            return true;
        }

        String yorn = null;
        // ask when the certificate is already known or self-signed.
        String aliasName = this.keyStore.getCertificateAlias(cert);
        // A certificate already stored under another alias is shown with that alias and needs
        // confirmation.
        if (aliasName != null) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[63]));
            Object source[] = {
                aliasName
            };
            System.err.println(form.format(source));
            yorn = promptYesNo(bundle.getString(strings[67]));
        } else if (selfSigned) {
            // A self-issued certificate found in cacerts is confirmed with that alias; otherwise
            // its details are printed and the user is asked.
            if (this.useCacerts
                    && this.cacertsStore != null) {
                aliasName = this.cacertsStore.getCertificateAlias(cert);
                if (aliasName != null) {
                    MessageFormat form = new MessageFormat(bundle.getString(strings[64]));
                    Object source[] = {
                        aliasName
                    };
                    System.err.println(form.format(source));
                    yorn = promptYesNo(bundle.getString(strings[68]));
                }
            }
            if (aliasName == null) {
                printCertInfo(cert, System.out);
                yorn = promptYesNo(bundle.getString(strings[65]));
            }
        }

        // process the import if required.
        if (yorn != null) {
            // strings[69] is the value promptYesNo returns for an accepting answer; anything else
            // rejects the import.
            if (yorn.equals(strings[69])) {
                this.keyStore.setCertificateEntry(alias, cert);
                return true;
            } else {
                return false;
            }
        } else {
            // When no question was asked, the certificate is stored without prompting if a chain
            // to a trusted certificate can be built; buildChain throws otherwise, and the user is
            // shown the details and asked.
            try {
                Certificate[] chain = buildChain(null, cert);
                if (chain == null) {
                    return false;
                } else {
                    this.keyStore.setCertificateEntry(alias, cert);
                    return true;
                }
            } catch (Exception e) {
                printCertInfo(cert, System.out);
                yorn = promptYesNo(bundle.getString(strings[65]));
                if (yorn.equals(strings[69])) {
                    this.keyStore.setCertificateEntry(alias, cert);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    // asks twice for a new password that differs from the old one.
    private char[] getConfirmedPass(final String alias, final char[] oldpass)
                                                       throws Exception {
        // Up to three rounds; each asks for the password, rejects a missing or short answer or one
        // equal to oldpass, then asks for confirmation.
        char newpass[] = null;
        for (int i = 0
                    ; i < 3
                    ; i++) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[183]));
            Object source[] = {
                alias
            };
            System.err.print(form.format(source));
            char firstTry[] = readPassword(System.in);
            if ((firstTry == null) || (firstTry.length < 6)) {
                System.err.println(bundle.getString(strings[57]));
            } else if (Arrays.equals(firstTry, oldpass)) {
                System.err.println(bundle.getString(strings[185]));
            } else {
                form = new MessageFormat(bundle.getString(strings[184]));
                source = new Object[]{
                    alias
                };
                System.err.print(form.format(source));
                newpass = readPassword(System.in);
                // Arrays.equals is false when the confirmation was empty and newpass is null; on a
                // match the confirmation is blanked and firstTry is returned for the caller to
                // own.
                if (Arrays.equals(firstTry, newpass)) {
                    Arrays.fill(newpass, ' ');
                    return firstTry;
                } else {
                    System.err.println(bundle.getString(strings[186]));
                }
            }
            // A failed round blanks both arrays before the next one.
            if (firstTry != null) {
                Arrays.fill(firstTry, ' ');
                firstTry = null;
            }
            if (newpass != null) {
                Arrays.fill(newpass, ' ');
                newpass = null;
            }
        }   // for
        // Reached after three failed rounds.
        throw new Exception(bundle.getString(strings[43]));
    }

    private String promptLine(final String prompt) throws Exception {
        InputStreamReader inreader = null;
        try {
            // A null prompt prints the generic message strings[0]; otherwise the prompt text is
            // formatted into strings[2].
            if (prompt == null) {
                System.err.print(bundle.getString(strings[0]));
            } else {
                MessageFormat form = new MessageFormat(bundle.getString(strings[2]));
                Object source[] = {
                    prompt
                };
                System.err.print(form.format(source));
            }
            // Input is read in the charset strings[1], or the platform default when it is
            // unsupported.
            inreader = new InputStreamReader(System.in, strings[1]);
        } catch (UnsupportedEncodingException uee) {
            inreader = new InputStreamReader(System.in);
        }
        BufferedReader reader = new BufferedReader(inreader);
        // BufferedReader.readLine returns null at end of input.
        return reader.readLine();
    }

    private char[] promptNewKeyPass(final String dstAlias, final String srcAlias, final char[] srcPass) throws Exception {
        char[] pass = null;
        // Stops at the first non-null password or after three tries.
        for (int attempts = 0
                    ; (pass == null)
                        && (attempts < 3)
                    ; attempts++) {
            // Without a source password one prompt line is shown; with one, a second line names
            // the source alias, since an empty answer reuses its password.
            if (srcPass == null) {
                MessageFormat form = new MessageFormat(bundle.getString(strings[35]));
                Object source[] = {
                    dstAlias
                };
                System.err.print(form.format(source));
            } else {
                MessageFormat form = new MessageFormat(bundle.getString(strings[35]));
                Object source[] = {
                    dstAlias
                };
                System.err.println(form.format(source));
                form = new MessageFormat(bundle.getString(strings[44]));
                source = new Object[]{
                    srcAlias
                };
                System.err.print(form.format(source));
            }
            System.err.flush();
            pass = readPassword(System.in);
            // same password ?
            if (pass == null) {
                // An empty answer takes srcPass; when that is null as well, the loop asks again.
                pass = srcPass;
            }
        }
        if (pass == null) {
            // Three empty answers without a source password end in an exception.
            throw new Exception(bundle.getString(strings[43]));
        }
        return pass;
    }

    // reads one line as characters; returns null for an empty line.
    private char[] readPassword(InputStream in) throws IOException {
        char[] lineBuffer;
        char[] buf;
        // Starts with 128 characters; i counts free slots and j counts stored characters.
        buf = lineBuffer = new char[128];

        int i = buf.length;
        int j = 0;

        char[] tmp = null;
        loop: while (true) {
            int ch;
            switch (ch = in.read()) {
            // End of input or a line feed ends the line, and neither is stored.
            case -1:
            case '\n':
                break loop;

            // A carriage return followed by a line feed or end of input ends the line; otherwise
            // the next character is pushed back and the carriage return falls through to be
            // stored.
            case '\r':
                int c2 = in.read();
                if ((c2 == '\n') || (c2 == -1)) {
                    break loop;
                }
                // Only the local variable is rewrapped, and later reads in this call go through
                // the wrapper, so the pushed-back character is read next.
                if (!(in instanceof PushbackInputStream)) {
                    in = new PushbackInputStream(in);
                }
                ((PushbackInputStream)in).unread(c2);
                // a lone carriage return is kept as a character.

            default:
                // Growth example: the 129th character takes i to -1, a new array of 128 + 128 =
                // 256 is made, i becomes 256 - 128 - 1 = 127, and the old buffer is blanked.
                if (--i < 0) {
                    lineBuffer = new char[j + 128];
                    i = lineBuffer.length - j - 1;
                    System.arraycopy(buf, 0, lineBuffer, 0, j);
                    Arrays.fill(buf, ' ');
                    buf = lineBuffer;
                }
                buf[j++] = (char) ch;
            }
        }
        // An empty line gives null, which callers treat as no answer.
        if (j == 0) {
            return null;
        }
        // The result is copied to exactly j characters and the working buffer is blanked.
        tmp = new char[j];
        System.arraycopy(buf, 0, tmp, 0, j);
        Arrays.fill(buf, ' ');
        return tmp;
    }

    private void printCertInfo(final X509Certificate cert, final PrintStream out) throws Exception {
        // The serial number is printed in base 16, and two fingerprints are computed with the
        // digests strings[56] and strings[55].
        MessageFormat form = new MessageFormat(bundle.getString(strings[54]));
        Object source[] = {
            cert.getSubjectDN().toString(),
            cert.getIssuerDN().toString(),
            cert.getSerialNumber().toString(16),
            cert.getNotBefore().toString(),
            cert.getNotAfter().toString(),
            fingerprint(strings[56], cert),
            fingerprint(strings[55], cert)
        };
        out.println(form.format(source));
    }

    private boolean isSelfSigned(final X509Certificate cert) {
        // Compares the subject and issuer names only; callers check the signature separately.
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    private boolean isTrustedCert(final Certificate cert) throws Exception {
        // A certificate counts as trusted when the same certificate is stored in the keystore or,
        // with useCacerts, in the cacerts store.
        if (this.keyStore.getCertificateAlias(cert) != null) {
            return true;
        }
        if (this.useCacerts
                && this.cacertsStore != null
                    && this.cacertsStore.getCertificateAlias(cert) != null) {
            return true;
        }
        return false;
    }

    private X500Name readDName() throws IOException {
        // All six fields start at strings[209], which serves as the shown default in the first
        // round.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        X500Name name = null;
        String cn = strings[209];
        String ou = strings[209];
        String org = strings[209];
        String loc = strings[209];
        String st = strings[209];
        String cc = strings[209];
        String answer = null;
        // Each round asks for six fields, an empty answer keeping the previous value, then shows
        // the built name; rounds repeat until the answer compares equal to one of the accepting
        // bundle answers, and pressing Enter gives the strings[80] answer.
        do {
            cn = promptField(reader, bundle.getString(strings[208]), cn);
            ou = promptField(reader, bundle.getString(strings[207]), ou);
            org = promptField(reader, bundle.getString(strings[206]), org);
            loc = promptField(reader, bundle.getString(strings[213]), loc);
            st = promptField(reader, bundle.getString(strings[212]), st);
            cc = promptField(reader, bundle.getString(strings[211]), cc);
            name = new X500Name(cn, ou, org, loc, st, cc);
            MessageFormat form = new MessageFormat(bundle.getString(strings[210]));
            Object source[] = {
                name
            };
            answer = promptField(reader, form.format(source), bundle.getString(strings[80]));
        } while ((collator.compare(answer, bundle.getString(strings[78])) != 0)
                    && (collator.compare(answer, bundle.getString("")) != 0));
        System.err.println();
        return name;
    }

    private String promptField(final BufferedReader reader, final String msg, final String prevAnswer) throws IOException {
        // The label is printed on its own line, then the previous answer as the shown default.
        System.err.println(msg);
        MessageFormat form = new MessageFormat(bundle.getString(strings[53]));
        Object source[] = {
            prevAnswer
        };
        System.err.print(form.format(source));
        System.err.flush();
        String answer = reader.readLine();
        // End of input or an empty line keeps prevAnswer.
        if ((answer == null)
                || (collator.compare(answer, "") == 0)) {
            answer = prevAnswer;
        }
        return answer;
    }

    private void exportCert(final Certificate cert, final PrintStream out) throws IOException, CertificateException {
        // With rfc the DER bytes are base64 text between the strings[86] header and the
        // strings[85] footer, written in charset strings[1] or the platform default; otherwise raw
        // DER is written.
        if (this.rfc) {
            BASE64Encoder b64 = new BASE64Encoder();
            byte[] stream = null;
            try {
                stream = strings[86].getBytes(strings[1]);
            } catch (UnsupportedEncodingException uee) {
                stream = strings[86].getBytes();
            }
            out.write(stream, 0, stream.length);
            b64.encodeBuffer(cert.getEncoded(), out);
            try {
                stream = strings[85].getBytes(strings[1]);
            } catch (UnsupportedEncodingException uee) {
                stream = strings[85].getBytes();
            }
            out.write(stream, 0, stream.length);
        } else {
            out.write(cert.getEncoded());
        }
    }

    private void exportPkcs12(final String alias, final PrintStream out) throws Exception {
        // The export password is asked for before the alias is checked; promptNewKeyPass without a
        // source allows three tries.
        if (this.keyPass == null) {
            this.keyPass = promptNewKeyPass(alias, null, null);
        }
        if (this.storePass == null) {
            printWarning();
        }
        final String entryName = (alias == null) ? this.defaultAlias : alias;
        if (this.keyStore.containsAlias(entryName) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[46]));
            Object source[] = {
                entryName
            };
            throw new Exception(form.format(source));
        }
        // Certificate entries have no chain, so their single certificate is used; an alias with
        // neither is an error.
        Certificate[] certs = this.keyStore.getCertificateChain(entryName);
        if (certs == null) {
            certs = new Certificate[1];
            certs[0] = this.keyStore.getCertificate(entryName);
            if (certs[0] == null) {
                MessageFormat form = new MessageFormat(bundle.getString(strings[87]));
                Object source[] = {
                    entryName
                };
                throw new Exception(form.format(source));
            }
        }
        // insert a reference to the keypair in the Local Key ID (lkid) attribute.
        PKCSAttribute lkid = null;
        // The local key id is the strings[55] digest of the first certificate's encoded public
        // key; the same attribute goes on the key bag and on every certificate bag so a reader can
        // pair them.
        PKCS12PFX pfx = new PKCS12PFX();
        ShroudedKeyBag shroudedKeyBag = null;
        SafeBag keyBag = null;
        byte[] pkBytes = certs[0].getPublicKey().getEncoded();
        if (pkBytes == null) {
            throw new Exception(bundle.getString(strings[84]));
        }
        MessageDigest sha1 = MessageDigest.getInstance(strings[55]);
        sha1.update(pkBytes);
        byte[] lkidBytes = sha1.digest();
        String friendlyName = entryName;
        lkid = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, lkidBytes);
        PKCSAttribute[] lkidAtt = new PKCSAttribute[1];
        lkidAtt[0] = lkid;
        PKCSAttributes lkidAtts = (new PKCSAttributes(lkidAtt)).addAttribute(
                                                            new PKCSAttribute(
                                                                PKCSOID.FRIENDLY_NAME_OID,
                                                                friendlyName));

        EncryptedPrivateKeyInfo epki = null;
        // hardware key: recover it before encrypting.
        if (this.keyStore.getType().equalsIgnoreCase(strings[83])
                || this.keyStore.getType().equalsIgnoreCase(strings[82])) {
            // For keystore types strings[83] and strings[82] only an RSAPrivateHWKey is accepted,
            // and recoverPrivateKey turns its token into a software key before encryption.
            PrivateKey pvtKey = (PrivateKey) this.keyStore.getKey(entryName, this.keyPass);
            if ((pvtKey instanceof RSAPrivateHWKey) == false) {
                throw new Exception(bundle.getString(strings[74]));
            }
            // recover the key.
            pvtKey = recoverPrivateKey(pvtKey);
            if (pvtKey == null) {
                throw new Exception(bundle.getString(strings[72]));
            }
            // The key is encrypted with keyPass using strings[81] and strings[90].
            PrivateKeyInfo pki = new PrivateKeyInfo(pvtKey.getEncoded());
            // ...encrypt and encode.
            epki = new EncryptedPrivateKeyInfo(this.keyPass,
                        pki, strings[81],
                                strings[90]);
        } else {
            // Other keystore types encrypt the stored key directly.
            PrivateKey pvtKey = (PrivateKey) this.keyStore.getKey(entryName, this.keyPass);
            PrivateKeyInfo pki = new PrivateKeyInfo(pvtKey.getEncoded());
            epki = new EncryptedPrivateKeyInfo(this.keyPass,
                        pki, strings[81],
                                strings[90]);
        }

        if (epki == null) {
            throw new Exception(bundle.getString(strings[89]));
        }
        // The key bag carries the local key id and the alias as friendly name.
        shroudedKeyBag = new ShroudedKeyBag(epki);
        keyBag = new SafeBag(shroudedKeyBag, lkidAtts);

        // add the key bag to the PFX.
        SafeBag[] safeBags = new SafeBag[1];
        safeBags[0] = keyBag;
        pfx.addSafeBags(safeBags);

        // add every certificate of the chain, tagged with the same local key id.
        SafeBag[] certBags = new SafeBag[certs.length];
        // Each certificate bag is named by the subject's common name, or the full subject when it
        // has none.
        for (int i = 0; i < certs.length; i++) {
            X500Name name = new X500Name(((X509Certificate)certs[i]).getSubjectDN().getName());
            friendlyName = name.getCommonName();
            if (friendlyName == null) {
                friendlyName = (((X509Certificate)certs[i]).getSubjectDN()).getName();
            }
            // set up the attributes.
            PKCSAttribute[] certLkid = new PKCSAttribute[1];
            certLkid[0] = lkid;
            PKCSAttributes certAtts = (new PKCSAttributes(certLkid)).addAttribute(
                                                                new PKCSAttribute(
                                                                    PKCSOID.FRIENDLY_NAME_OID,
                                                                    friendlyName));
            CertBag certBag = new CertBag(certs[i]);
            certBags[i] = new SafeBag(certBag, certAtts);
        }

        // ...password-protect the certificate bags.
        pfx.addSafeBagsWithPasswordPrivacy(certBags, strings[88], this.keyPass);

        // compute the Message Authentication Code (MAC).
        pfx.applyMac(this.keyPass);

        // output.
        if (this.rfc) {
            // Output framing matches exportCert: base64 text between the strings[86] and
            // strings[85] lines under rfc, raw bytes otherwise.
            BASE64Encoder b64 = new BASE64Encoder();
            byte[] stream = null;
            try {
                stream = strings[86].getBytes(strings[1]);
            } catch (UnsupportedEncodingException uee) {
                stream = strings[86].getBytes();
            }
            out.write(stream, 0, stream.length);
            b64.encodeBuffer(pfx.encode(), out);
            try {
                stream = strings[85].getBytes(strings[1]);
            } catch (UnsupportedEncodingException uee) {
                stream = strings[85].getBytes();
            }
            out.write(stream, 0, stream.length);
        } else {
            out.write(pfx.encode());
        }
    }

    private void appendHex(final byte b, final StringBuffer sb) {
        final char[] hexChars =
                            {
                                        '0', '1', '2', '3', '4',
                                        '5', '6', '7', '8', '9',
                                            'A', 'B', 'C', 'D', 'E',
                                                'F'
                                    };
        // Masking before the shift keeps sign extension out: byte 0xA7 is -89, becomes 0xFFFFFFA7
        // as int, & 0xf0 gives 0xA0, >> 4 gives 10 for 'A', and & 0x0f gives 7, so "A7".
        final int msb = (b & 0xf0) >> 4;
        final int lsb = b & 0x0f;
        sb.append(hexChars[msb]).append(hexChars[lsb]);
    }

    private String toHex(final byte[] bytes) {
        // Each byte becomes two uppercase hex digits, with the separator literal between pairs but
        // not after the last.
        StringBuffer sb = new StringBuffer();
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            appendHex(bytes[i], sb);
            if (i < len - 1) {
                sb.append("");
            }
        }
        return sb.toString();
    }

    // returns the private key and the password that unlocked it.
    private Object[] getPrivateKeyEntry(final String alias,
                    final char[] storepass, char[] keypass) throws Exception {
        // The alias must exist and must be a key entry.
        Object objs[] = null;
        if (this.keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[46]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        if (this.keyStore.isKeyEntry(alias) == false) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[45]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        Key key = null;
        // Without a key password the store password is tried first; on UnrecoverableKeyException
        // the user is asked and the key is fetched again, and a second failure propagates.
        if (keypass == null) {
            try {
                key = this.keyStore.getKey(alias, storepass);
                keypass = storepass;
            } catch (UnrecoverableKeyException uke) {
                keypass = promptNewKeyPass(alias, null, null);
                key = this.keyStore.getKey(alias, keypass);
            }
        } else {
            key = this.keyStore.getKey(alias, keypass);
        }
        // Keys that are not private keys, such as secret keys, are rejected.
        if ((key instanceof PrivateKey) == false) {
            throw new Exception(bundle.getString(strings[47]));
        } else {
            // Returns the key and the password that unlocked it; callers copy the password into
            // keyPass when they had none.
            objs = new Object[2];
            objs[0] = key;
            objs[1] = keypass;
        }
        return objs;
    }

    private String fingerprint(final String algorithm, final Certificate cert)
                                                     throws Exception {
        // The digest covers the full DER encoding; the keystore's provider is preferred and any
        // provider is used only on NoSuchProviderException.
        byte[] encoded = cert.getEncoded();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm, this.providerName);
        } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance(algorithm);
        }
        return toHex(md.digest(encoded));
    }

    private void printWarning() {
        // The message lines are framed above and below by the strings[226] line.
        System.err.println();
        System.err.println(bundle.getString(strings[226]));
        System.err.println(bundle.getString(strings[228]));
        System.err.println(bundle.getString(strings[227]));
        System.err.println(bundle.getString(strings[229]));
        System.err.println(bundle.getString(strings[226]));
        System.err.println();
    }

    private Certificate[] orderChain(final String alias, final Certificate topLevelCert, Certificate[] chain) throws Exception {
        int i = 0;
        // The certificate in the input with the same public key as the entry's certificate is
        // treated as the end-entity one and swapped to index 0.
        PublicKey parentKey = topLevelCert.getPublicKey();
        for (i = 0
                    ; (i < chain.length)
                        && !parentKey.equals(chain[i].getPublicKey())
                    ; i++) {
        }
        // No such certificate is an error naming the alias.
        if (i == chain.length) {
            MessageFormat form = new MessageFormat(bundle.getString(strings[21]));
            Object source[] = {
                alias
            };
            throw new Exception(form.format(source));
        }
        Certificate swapHolder = chain[0];
        chain[0] = chain[i];
        chain[i] = swapHolder;

        // Each later slot gets the certificate whose subject equals the previous one's issuer; k
        // stops at length - 2 and the last slot keeps what remains. Example: [root, user, int]
        // becomes [user, root, int], then [user, int, root].
        Principal nextSubjectDN = ((X509Certificate) chain[0]).getIssuerDN();
        int j = 0;
        int k = 1;
        for (k = 1
                     ; k < chain.length - 1
                     ; k++) {
            for (j = k
                         ; j < chain.length
                       && !((X509Certificate)chain[j]).getSubjectDN().equals(nextSubjectDN)
                         ; j++) {
            }
            // A missing link in the issuer names is an error.
            if (j == chain.length) {
                throw new Exception(bundle.getString(strings[25]));
            }
            swapHolder = chain[k];
            chain[k] = chain[j];
            chain[j] = swapHolder;
            nextSubjectDN = ((X509Certificate) chain[k]).getIssuerDN();
        }

        // verify the chain of trust.
        PublicKey nextPublicKey = null;
        // Each certificate must verify with the next one's public key; the first failure aborts
        // with its message.
        for (k = 0
                    ; k < chain.length - 1
                    ; k++) {
            nextPublicKey = chain[k + 1].getPublicKey();
            try {
                chain[k].verify(nextPublicKey);
            } catch (Exception ve) {
                throw new Exception(bundle.getString(strings[22]) + ve.getMessage());
            }
        }

        // no further trust checks when requested.
        if (this.trustCacerts) {
            return chain;
        }

        // if the top-level certificate's trusted, we're good.
        Certificate topCert = chain[chain.length - 1];
        // A top certificate already in the keystore or cacerts ends the checks.
        if (isTrustedCert(topCert)) {
            return chain;
        }

        // the top-level certificate is not trusted: look for a cacerts
        // certificate that signed it.
        boolean signedByCacert = false;
        // Otherwise cacerts is scanned for a certificate whose key verifies the top one; the scan
        // stops at the first success and lookupCert keeps that certificate.
        Certificate lookupCert = null;
        if (this.useCacerts
                && this.cacertsStore != null) {
            for (Enumeration e = this.cacertsStore.aliases(); e.hasMoreElements(); ) {
                String cAlias = (String)e.nextElement();
                lookupCert = this.cacertsStore.getCertificate(cAlias);
                if (lookupCert == null) {
                    continue;
                }
                try {
                    topCert.verify(lookupCert.getPublicKey());
                    signedByCacert = true;
                    break;
                } catch (Exception ve) {
                }
            }
        }
        // Not signed by any cacerts entry: the details are printed and the user is asked; the
        // strings[24] answer returns null, meaning rejected, and any other answer keeps the chain.
        if (!signedByCacert) {
            System.err.println();
            System.err.println(bundle.getString(strings[26]));
            printCertInfo((X509Certificate) topCert, System.out);
            System.err.println();
            System.err.print(bundle.getString(strings[23]));

            if (promptYesNo(bundle.getString(strings[20]))
                    .equals(strings[24])) {
                return null;
            }
        } else {
            // When a cacerts certificate signed a top that is not self-issued, it is appended:
            // [user, int] with int signed by a cacerts root becomes [user, int, root].
            if (!isSelfSigned((X509Certificate) topCert)) {
                Certificate[] newChain = new Certificate[chain.length + 1];
                System.arraycopy(chain, 0, newChain, 0, chain.length);
                newChain[newChain.length - 1] = lookupCert;
                chain = newChain;
            }
        }
        return chain;
    }

    private Certificate[] buildChain(final Certificate topLevelCert, final Certificate nextCert) throws Exception {
        // ensure the integrity of the subject chain.
        if (topLevelCert != null) {
            // A reply must carry the same public key as the existing certificate but must not be
            // that same certificate.
            if (!topLevelCert.getPublicKey().equals(nextCert.getPublicKey())) {
                throw new Exception(bundle.getString(strings[96]));
            }
            if (nextCert.equals(topLevelCert)) {
                throw new Exception(bundle.getString(strings[98]));
            }
        }

        // Certificates from the keystore, and from cacerts when used, are grouped by subject name
        // to look up issuers.
        Hashtable trustedCerts = null;
        int max = this.keyStore.size();
        if (max > 0) {
            trustedCerts = new Hashtable(11);
            addCertsToTable(this.keyStore,
                    trustedCerts);
        }
        if (this.useCacerts
                && this.cacertsStore != null) {
            max = this.cacertsStore.size();
            if (max > 0) {
                if (trustedCerts == null) {
                    trustedCerts = new Hashtable(11);
                }
                addCertsToTable(this.cacertsStore,
                        trustedCerts);
            }
        }   // use cacerts

        // ok, everything's in place.
        Vector chain = new Vector(2);
        // buildChainRec adds the root first and the given certificate last, so the result is
        // reversed: [root, int, reply] becomes [reply, int, root].
        if (buildChainRec((X509Certificate) nextCert, chain, trustedCerts)) {
            // build the chain from nextCert up to the root.
            Certificate[] orderedChain = new Certificate[chain.size()];
            for (int i = 0, j = chain.size() - 1
                                   ; j >= 0
                                   ; i++, j--) {
                orderedChain[i] = (Certificate) chain.elementAt(j);
            }
            return orderedChain;
        }
        else {
            // No path to a trusted certificate is an exception; this method never returns null.
            throw new Exception(bundle.getString(strings[97]));
        }
    }

    private boolean buildChainRec(final X509Certificate issuer,
                    final Vector chain, final Hashtable certsTable) {
        // The recursion ends at a certificate whose subject equals its issuer name, and that one
        // is appended first.
        Principal subject = issuer.getSubjectDN();
        Principal issuerName = issuer.getIssuerDN();
        // we're done.
        if (subject.equals(issuerName)) {
            chain.addElement(issuer);
            return true;
        }
        // candidate issuers with a matching subject.
        Vector certs = (Vector)certsTable.get(issuerName);
        // Candidates are the certificates whose subject equals this certificate's issuer name;
        // none means no chain.
        if (certs == null) {
            return false;
        }
        // check candidates.
        Enumeration enumeration = certs.elements();
        for ( ; enumeration.hasMoreElements(); ) {
            X509Certificate candidate = (X509Certificate)enumeration.nextElement();
            PublicKey caPubKey = candidate.getPublicKey();
            try {
                // A candidate is followed only if its key verifies this certificate; appending
                // happens only on the success path, so a failed branch leaves chain untouched.
                issuer.verify(caPubKey);
            } catch (Exception e) {
                // cannot verify.
                continue;
            }
            // try to build up the chain.
            if (buildChainRec(candidate, chain, certsTable)) {
                chain.addElement(issuer);
                return true;
            }
        }
        return false;
    }

    private Certificate[] orderCertificates(Certificate[] certs) throws Exception {
        // Orders certificates using the input alone as the issuer table, unlike buildChain.
        Certificate[] orderedChain = null;
        orderedChain = new Certificate[certs.length];
        int i = 0;
        // Input certificates grouped by subject name, with duplicates skipped.
        Hashtable table = new Hashtable();
        for (i = 0
                     ; i < certs.length
                     ; i++) {
            Principal subjectDN = ((X509Certificate) certs[i]).getSubjectDN();
            Vector vec = (Vector)table.get(subjectDN);
            if (vec == null) {
                vec = new Vector();
                vec.addElement(certs[i]);
            } else {
                // ensure we don't make the vector grow for
                // duplicates.
                if (!vec.contains(certs[i])) {
                    vec.addElement(certs[i]);
                }
            }
            table.put(subjectDN, vec);
        }   // finished setting up the hashtable.
        // find the certificate whose chain covers all certificates.
        for (i = 0
                     ; i < certs.length
                     ; i++) {
            // The first certificate whose chain covers as many certificates as the input is the
            // leaf; example: [root, leaf, int] gives size 1 for root, then [root, int, leaf] for
            // leaf, stored as [leaf, int, root].
            Vector chain = new Vector();
            if (buildChainRec((X509Certificate)certs[i], chain, table)) {
                if (chain.size() != certs.length) {
                    continue;
                } else {
                    for (int j = 0, k = chain.size() - 1
                                           ; k >= 0
                                           ; j++, k--) {
                        orderedChain[j] = (Certificate) chain.elementAt(k);
                    }
                    break;
                }
            } else {
                // A certificate whose chain cannot be built stops the search; strings[76] is the
                // message itself, not a bundle key.
                throw new Exception(strings[76]);
            }
        }

        // verify the chain of trust.
        PublicKey nextPublicKey = null;
        // The same signature check as in orderChain, from leaf to root.
        for (i = 0; i < orderedChain.length - 1; i++) {
            nextPublicKey = orderedChain[i + 1].getPublicKey();
            try {
                orderedChain[i].verify(nextPublicKey);
            } catch (Exception ve) {
                throw new Exception(bundle.getString(strings[75]) + ve.getMessage());
            }
        }

        // no further trust checks when requested.
        if (this.trustCacerts) {
            return orderedChain;
        }

        // if the top-level certificate's trusted, we're good.
        Certificate topCert = orderedChain[orderedChain.length - 1];
        // From here the trust steps match orderChain, except the answer is compared ignoring case.
        if (isTrustedCert(topCert)) {
            return orderedChain;
        }

        // the top-level certificate is not trusted: look for a cacerts
        // certificate that signed it.
        boolean signedByCacert = false;
        // The scan stops at the first cacerts certificate whose key verifies the top one.
        Certificate lookupCert = null;
        if (this.useCacerts
                && this.cacertsStore != null) {
            for (Enumeration e = this.cacertsStore.aliases(); e.hasMoreElements(); ) {
                String cAlias = (String)e.nextElement();
                lookupCert = this.cacertsStore.getCertificate(cAlias);
                if (lookupCert == null) {
                    continue;
                }
                try {
                    topCert.verify(lookupCert.getPublicKey());
                    signedByCacert = true;
                    break;
                } catch (Exception ve) {
                }
            }
        }
        if (!signedByCacert) {
            System.err.println();
            System.err.println(bundle.getString(strings[26]));
            printCertInfo((X509Certificate) topCert, System.out);
            System.err.println();
            System.err.print(bundle.getString(strings[23]));

            if (promptYesNo(bundle.getString(strings[20])).equalsIgnoreCase(strings[24])) {
                return null;
            }
        } else {
            if (!isSelfSigned((X509Certificate) topCert)) {
                Certificate[] newChain = new Certificate[orderedChain.length + 1];
                System.arraycopy(orderedChain, 0, newChain, 0, orderedChain.length);
                newChain[newChain.length - 1] = lookupCert;
                orderedChain = newChain;
            }
        }
        return orderedChain;
    }

    private String promptYesNo(final String prompt) throws IOException {
        // Repeats until an answer is recognized and returns only strings[24] or strings[69]; an
        // empty line or the strings[80] answer gives strings[24], the strings[78] answer gives
        // strings[69], and anything else prints strings[79] and asks again.
        BufferedReader reader = null;
        String line = null;
        String yoN = null;
        do {
            System.err.print(prompt);
            System.err.flush();
            // A new reader over standard input is made for each attempt.
            reader = new BufferedReader(new InputStreamReader(System.in));
            line = reader.readLine();
            if ((collator.compare(line, "") == 0)
                    || (collator.compare(line, bundle.getString("")) == 0)
                    || (collator.compare(line, bundle.getString(strings[80])) == 0)) {
                yoN = strings[24];
            } else if ((collator.compare(line, bundle.getString("")) == 0)
                        || (collator.compare(line, bundle.getString(strings[78])) == 0)) {
                yoN = strings[69];
            } else {
                System.err.println(bundle.getString(strings[79]));
                yoN = null;
            }
        } while (yoN == null);
        return yoN;
    }

    private KeyStore loadCacerts() throws Exception {
        final String fs = File.separator;
        // The path is the system property strings[51] followed by strings[49], strings[52] and
        // strings[50]; a missing file returns null, which callers check.
        File file = new File(System.getProperty(strings[51]) + fs +
                strings[49] + fs + strings[52] + fs + strings[50]);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = new FileInputStream(file);
        KeyStore jsseKeyStore = null;
        try {
            // Store type strings[48] from the keystore's provider, or any provider when that one
            // is unknown or lacks the type.
            jsseKeyStore = KeyStore
                            .getInstance(strings[48], this.providerName);
        } catch (NoSuchProviderException nspe) {
            jsseKeyStore = KeyStore.getInstance(strings[48]);
        } catch (KeyStoreException kse) {
            jsseKeyStore = KeyStore.getInstance(strings[48]);
        }
        // Loaded with a null password; the stream is closed after a successful load.
        jsseKeyStore.load(fis, null);
        fis.close();
        return jsseKeyStore;
    }

    // groups the certificates of a keystore by subject.
    private void addCertsToTable(final KeyStore keystore, Hashtable table)
                                                       throws Exception {
        // Only entries with a certificate are added; for key entries that is the first certificate
        // of the chain.
        for (Enumeration e = keystore.aliases(); e.hasMoreElements(); ) {
            String alias = (String) e.nextElement();
            Certificate c = keystore.getCertificate(alias);
            if (c != null) {
                Principal p = ((X509Certificate) c).getSubjectDN();
                // One Vector per subject Principal; contains uses Certificate.equals to skip
                // duplicates, and put just stores the same Vector again.
                Vector vec = (Vector)table.get(p);
                if (vec == null) {
                    vec = new Vector();
                    vec.addElement(c);
                } else {
                    // ensure we don't make the vector grow for
                    // duplicates.
                    if (!vec.contains(c)) {
                        vec.addElement(c);
                    }
                }
                table.put(p, vec);
            }   // one certificate.
        }   // enumeration.
    }

    private PrivateKey recoverPrivateKey(PrivateKey pvk) throws Exception {
        byte[] token = null;
        PrivateKey recoveredKey = null;
        // get the token first.
        token = ((RSAPrivateHWKey) pvk).getExternalKeyToken();
        // The cast relies on the caller; exportPkcs12 checks for RSAPrivateHWKey before calling.
        if (token == null) {
            // The message names the alias field from the command line, not the entry being
            // exported.
            MessageFormat form = new MessageFormat(bundle.getString(strings[73]));
            Object source[] = {
                this.alias
            };
            throw new Exception(form.format(source));
        }
        // Only a token whose byte at index 8 equals 8 is passed to KeyTokenParser, and a null
        // result is an error; any other token gets the same message as a key that is not a
        // hardware key.
        if (token[8] == 8) {
            recoveredKey = (new KeyTokenParser(token, null))
                                .generatePrivateCrtkey();
            if (recoveredKey == null) {
                throw new Exception(bundle.getString(strings[72]));
            }
            return recoveredKey;
        } else {
            throw new Exception(bundle.getString(strings[74]));
        }
    }

    private void printUsage() {
        // Prints a fixed sequence of bundle lines, some reused between blocks, then always ends
        // the process with status 1, so no caller continues after it.
        System.err.println(bundle.getString(strings[162]));
        System.err.println(bundle.getString(strings[169]));
        System.err.println(bundle.getString(strings[175]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[165]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[172]));
        System.err.println(bundle.getString(strings[178]));
        System.err.println();
        System.err.println(bundle.getString(strings[155]));
        System.err.println(bundle.getString(strings[161]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[168]));
        System.err.println(bundle.getString(strings[174]));
        System.err.println(bundle.getString(strings[180]));
        System.err.println(bundle.getString(strings[157]));
        System.err.println(bundle.getString(strings[164]));
        System.err.println(bundle.getString(strings[171]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[135]));
        System.err.println();
        System.err.println(bundle.getString(strings[177]));
        System.err.println(bundle.getString(strings[154]));
        System.err.println(bundle.getString(strings[178]));
        System.err.println();
        System.err.println(bundle.getString(strings[160]));
        System.err.println(bundle.getString(strings[167]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[173]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[179]));
        System.err.println(bundle.getString(strings[156]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[163]));
        System.err.println(bundle.getString(strings[170]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[176]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.err.println(bundle.getString(strings[182]));
        System.err.println();
        System.err.println(bundle.getString(strings[159]));
        System.err.println(bundle.getString(strings[180]));
        System.err.println(bundle.getString(strings[157]));
        System.err.println(bundle.getString(strings[154]));
        System.err.println(bundle.getString(strings[178]));
        System.err.println();
        System.err.println(bundle.getString(strings[166]));
        System.err.println(bundle.getString(strings[181]));
        System.err.println(bundle.getString(strings[158]));
        System.err.println();
        System.exit(1);
    }

    // first decoding step: a single character is xored with 0x1f.
    private static char[] xorChars(final String value) {
        // Only a one-character value gets the extra xor with 0x1f; with the 0x17 that xorToString
        // applies at position 0, that character is xored with 0x1f ^ 0x17 = 0x08 in total.
        char[]  chars               = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1f;
        }
        return chars;
    }

    // second decoding step: every character is xored with a rotating key.
    private static String xorToString(final char[] value) {
        char[]  chars               = value;
        // The key cycles with period 5: positions 0 to 4 use 0x17, 0x6f, 0x1b, 0x40 and 0x1f, and
        // position 5 starts over with 0x17. Xor is its own inverse, so the same key applied twice
        // restores the input. The array is changed in place, and the result is interned.
        for (int c1doit = 0; c1doit < chars.length; c1doit++) {
            switch(c1doit % 5) {
                case 0: chars[c1doit] ^= 0x17;
                        break;
                case 1: chars[c1doit] ^= 0x6f;
                        break;
                case 2: chars[c1doit] ^= 0x1b;
                        break;
                case 3: chars[c1doit] ^= 0x40;
                        break;
                default: chars[c1doit] ^= 0x1f;
            }
        }
        return new String(chars).intern();
    }

    static {
        // Static initializers run in textual order, so the strength is set after the collator
        // field is created and before any instance method can use it.
        collator.setStrength(Collator.PRIMARY);
    }
}
