/*
 * Derives key, IV or third-purpose material from a password and salt, in the style of the PKCS#12
 * key derivation. deriveKey checks its arguments and maps the digest name to a hash length u and
 * block length v. It then expands the salt and the big-endian UTF-16 password with fillRepeated
 * into one buffer S, each part rounded up to a multiple of v by roundUp. Each output block is the
 * diversifier followed by S, hashed once and then rehashed iterations-1 more times. Between
 * blocks, S is adjusted by adding the block digest plus one to each v-byte piece. A digest is
 * looked up from a named provider when one is registered, and otherwise from a second named
 * provider.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

class Pkcs12KeyDerivation {

    /**
     * Name of the provider that deriveKey prefers for the digest whenever Security reports it as
     * installed.
     */
    static final String providerName;
    /**
     * Identifier values for key and IV derivation; deriveKey also accepts 3 and rejects any other
     * value.
     */
    static final byte keyId = 1;
    static final byte ivId = 2;
    private static Debug debug;
    private static String debugClass;
    private static String[] strings = new String[20];

    /*
     * Derives keyLen bytes from the password and salt, using the identifier byte
     * as diversifier and iterating the digest the given number of times.
     */
    protected static byte[] deriveKey(byte identifierByte, String digestAlg, char password[], byte salt[], int iterations, int keyLen) throws NoSuchAlgorithmException{
        MessageDigest hash;
        byte digest[], diversifier[], S[];
        byte Si[], P[];
        int u, v, i, j, SLen, blockCount, PLen, PCount;
        byte key[];
        if(debug != null) {
            Object args[] = new Object[6];
            args[0] = new Byte(identifierByte);
            args[1] = digestAlg;
            // Keeps the password out of the trace arguments, so only a null appears in the entry
            // record.
            args[2] = null; // the password is not traced
            args[3] = salt;
            args[4] = new Integer(iterations);
            args[5] = new Integer(keyLen);
            debug.entry(0x4000L, debugClass, strings[12], args);
        }
        if(identifierByte != keyId && identifierByte != ivId && identifierByte != 3) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[12], (new StringBuilder()).append(strings[9]).append((int)identifierByte).append(strings[15]).toString());
            throw new IllegalArgumentException((new StringBuilder()).append(strings[9]).append((int)identifierByte).append(strings[15]).toString());
        }
        if(digestAlg == null || digestAlg.length() == 0) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[12], strings[13]);
            throw new IllegalArgumentException(strings[13]);
        }
        if(iterations <= 0) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[12], strings[10]);
            throw new IllegalArgumentException(strings[10]);
        }
        if(keyLen <= 0) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[12], strings[7]);
            throw new IllegalArgumentException(strings[7]);
        }
        // u is the digest output length and v is the hash block length; the first group of names
        // gives 20 and 64, the second gives 16 and 64, and any other name is refused.
        if(digestAlg.equalsIgnoreCase(strings[3]) || digestAlg.equalsIgnoreCase(strings[2]) || digestAlg.equalsIgnoreCase(strings[1])) {
            u = 20;
            v = 64;
        } else
        if(digestAlg.equalsIgnoreCase(strings[14]) || digestAlg.equalsIgnoreCase(strings[11])) {
            u = 16;
            v = 64;
        } else {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[12], (new StringBuilder()).append(strings[8]).append(digestAlg).append(strings[6]).toString());
            throw new IllegalArgumentException((new StringBuilder()).append(strings[8]).append(digestAlg).append(strings[6]).toString());
        }
        // The password bytes are built before the digest lookup; if that lookup throws, the method
        // exits before these bytes are zeroed.
        byte PBytes[] = toBytes(password);
        try {
            // A missing provider turns into a RuntimeException, while an unknown digest name
            // passes out as NoSuchAlgorithmException.
            if(Security.getProvider(providerName) != null) {
                hash = MessageDigest.getInstance(digestAlg, providerName);
            } else {
                hash = MessageDigest.getInstance(digestAlg, strings[5]);
            }
        }
        catch(NoSuchProviderException nspe) {
            if(debug != null)
                debug.exception(0x4000L, debugClass, strings[12], nspe);
            throw new RuntimeException(strings[4]);
        }
        // The number of digest blocks needed: keyLen 24 with u 20 gives roundUp(24,20) = 40, and
        // 40 / 20 = 2 blocks.
        blockCount = roundUp(keyLen, u) / u;
        diversifier = new byte[v];
        // The salt and password each fill a whole number of v-byte blocks: an 8-byte salt repeats
        // eight times to fill 64 bytes, and the password "ab" becomes 6 bytes that repeat and are
        // cut off at 64.
        SLen = roundUp(salt.length, v);
        PLen = roundUp(PBytes.length, v);
        S = new byte[SLen + PLen];
        key = new byte[keyLen];
        Arrays.fill(diversifier, identifierByte);
        fillRepeated(salt, S, 0, SLen);
        fillRepeated(PBytes, S, SLen, PLen);
        Si = new byte[v];
        P = new byte[v];
        for(i = 0; ; i++) {
            hash.update(diversifier);
            hash.update(S);
            digest = hash.digest();
            for(j = 1; j < iterations; j++)
                digest = hash.digest(digest);

            // keyLen is reduced by u after each block, so the last copy takes only what remains;
            // with 24 bytes, 20 bytes go to offset 0 and 4 bytes go to offset 20.
            System.arraycopy(digest, 0, key, i * u, Math.min(keyLen, u));
            if(i + 1 == blockCount) {
                // The password bytes are zeroed before the key is returned.
                Arrays.fill(PBytes, (byte)0);
                if(debug != null)
                    debug.exit(0x4000L, debugClass, strings[12]);
                return key;
            }
            fillRepeated(digest, Si, 0, Si.length);
            // B is the block digest repeated to v bytes, read as an unsigned number, plus one; it
            // is added to each v-byte piece of S.
            BigInteger B = (new BigInteger(1, Si)).add(BigInteger.ONE);
            for(j = 0; j < S.length; j += v) {
                // The previous toByteArray may have left P longer or shorter than v, so it is
                // reallocated before the next piece is copied in.
                if(P.length != v)
                    P = new byte[v];
                System.arraycopy(S, j, P, 0, v);
                P = (new BigInteger(1, P)).add(B).toByteArray();
                PCount = P.length - v;
                // toByteArray can be longer than v because of a carry or a sign byte, and only the
                // low v bytes are kept; if it is shorter because leading zero bytes were dropped,
                // it is right-aligned and the gap is zero-filled.
                if(PCount >= 0) {
                    System.arraycopy(P, PCount, S, j, v);
                    continue;
                }
                if(PCount < 0) {
                    Arrays.fill(S, j, j + -PCount, (byte)0);
                    System.arraycopy(P, 0, S, j + -PCount, P.length);
                }
            }

            keyLen = keyLen - u;
        }

    }

    /**
     * Rounds input up to the next multiple of multiple, leaving exact multiples and zero
     * unchanged; for example, (24 + 19) / 20 * 20 = 40.
     */
    private static int roundUp(int input, int multiple) {
        if(debug != null) {
            debug.entry(0xa000L, debugClass, strings[0], new Integer(input), new Integer(multiple));
            debug.exit(0xa000L, debugClass, strings[0], (input + multiple - 1) / multiple * multiple);
        }
        return (input + multiple - 1) / multiple * multiple;
    }

    /**
     * Writes fill bytes into dest at start, as whole copies of source followed by a partial copy;
     * with a 6-byte source and fill 64, that is ten copies and then 4 bytes.
     */
    private static void fillRepeated(byte source[], byte dest[], int start, int fill) {
      int count,total;
        int i;
        if(debug != null) {
            Object args[] = new Object[2];
            args[0] = new Integer(start);
            args[1] = new Integer(fill);
            debug.entry(0xa000L, debugClass, strings[16], args);
        }
        // An empty source gives no copies; this only works because every caller then passes fill
        // 0, since an empty input rounds up to 0.
        count = source.length == 0 ? 0 : fill / source.length;
        total = 0;
        for(i = 0; i < count; i++) {
            System.arraycopy(source, 0, dest, start + total, source.length);
            total += source.length;
        }
        System.arraycopy(source, 0, dest, start + total, fill - total);
        if(debug != null)
            debug.exit(0xa000L, debugClass, strings[16]);
    }

    /**
     * Encodes each char as two big-endian bytes and appends a two-byte zero terminator; a null
     * array gives an empty array, and an empty array gives no terminator.
     */
    private static byte[] toBytes(char input[]) {
        byte[] bytes = new byte[0];
        if(debug != null)
            debug.entry(0xa000L, debugClass, strings[17]);
        if(input == null) {
            if(debug != null)
                debug.exit(0xa000L, debugClass, strings[19], bytes);
            return bytes;
        }
        if(input.length > 0)
            bytes = new byte[(input.length + 1) * 2];
        for(int i = 0; i < input.length; i++) {
            bytes[i * 2] = (byte)(input[i] >>> 8 & 255);
            bytes[i * 2 + 1] = (byte)(input[i] & 255);
        }

        if(debug != null)
            debug.exit(0xa000L, debugClass, strings[18]);
        return bytes;
    }

    // First step of decoding the obfuscated string constants.
    private static char[] xorChars(String value) {
        // Changes the first char only when the input is exactly one char long; other lengths pass
        // through unchanged.
        char chars[] = value.toCharArray();
        int length = chars.length;
        if(length < 2)
            if(length != 0)
                chars[0] = (char)(chars[0] ^ 0x4e);
        return chars;

    }

    // Second step of decoding the obfuscated string constants.
    private static String xorToString(char chars[]) {
        // XORs each char with a key chosen by its position modulo 5, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            byte xorPattern;
            switch(i % 5) {
            case 0:
                xorPattern = 17;
                break;

            case 1:
                xorPattern = 98;
                break;

            case 2:
                xorPattern = 67;
                break;

            case 3:
                xorPattern = 107;
                break;

            default:
                xorPattern = 78;
                break;
            }
            chars[i] = (char)(chars[i] ^ xorPattern);
        }
        return new String(chars).intern();

    }

    static  {
      // Runs once at class load and fills the provider name, the digest names, the messages, and
      // the Debug handle before deriveKey can run.
      providerName = xorToString(xorChars(""));
        strings[0] = xorToString(xorChars(""));
        strings[1] = xorToString(xorChars(""));
        strings[2] = xorToString(xorChars(""));
        strings[3] = xorToString(xorChars(""));
        strings[4] = xorToString(xorChars(""));
        strings[5] = xorToString(xorChars(""));
        strings[6] = xorToString(xorChars(""));
        strings[7] = xorToString(xorChars(""));
        strings[8] = xorToString(xorChars(""));
      strings[9] = xorToString(xorChars(""));
        strings[10] = xorToString(xorChars(""));
        strings[11] = xorToString(xorChars(""));
        strings[12] = xorToString(xorChars(""));
        strings[13] = xorToString(xorChars(""));
        strings[14] = xorToString(xorChars(""));
        strings[15] = xorToString(xorChars(""));
        strings[16] = xorToString(xorChars(""));
        strings[17] = xorToString(xorChars(""));
        strings[18] = xorToString(xorChars(""));
        strings[19] = xorToString(xorChars(""));
        debug = Debug.getInstance(xorToString(xorChars("")));
        debugClass = xorToString(xorChars(""));
    }
}
