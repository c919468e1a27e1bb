/*
 * Generates DSA domain parameters (p, q, g) on demand for the security-provider SPI, or wraps a
 * DSAParameterSpec supplied by the caller. One of the engineInit overloads must set state first.
 * The spec form builds the AlgorithmParameters object at once, while the size form records the bit
 * length of p and clears any cached result. engineGenerateParameters then returns the cached
 * object or, when there is none, runs generateParams. That method looks for a prime q from a
 * hashed random seed, derives a prime p such that q divides p - 1, picks a generator through
 * findGenerator and stores all three through initWithParams and initWithSpec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * Bit length of the prime p, used when engineInit(int, SecureRandom) is never called.
     */
    private int keySize = 1024;
    /**
     * Source of randomness for seeds and generator candidates; it is null until engineInit sets it
     * or generateParams creates it.
     */
    private java.security.SecureRandom random;
    /**
     * Cached result; null means engineGenerateParameters must generate new parameters.
     */
    private AlgorithmParameters params;
    static final BigInteger P512;
    static final BigInteger Q512;
    static final BigInteger G512;
    static final BigInteger P768;
    static final BigInteger Q768;
    static final BigInteger G768;
    static final BigInteger P1024;
    static final BigInteger Q1024;
    static final BigInteger G1024;
    /**
     * May be null, in which case every entry, exit and exception trace is skipped.
     */
    private static Debug debug;
    private static String className;
    private static final BigInteger TWO;

    private static final int HASH_BITS = 160;
    /**
     * 2^160, the modulus that keeps values derived from the seed within the 160-bit hash width.
     */
    private static final BigInteger twoPow160;

    /**
     * Certainty passed to isProbablePrime for both q and p.
     */
    private static final int PRIME_CERTAINTY = 80;

    /**
     * Must be declared before the static block, because Java runs static initializers in textual
     * order and the block indexes into this array.
     */
    private static String[] strings = { decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")), decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")), decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")),
            decodeString(xorEncoded("")) };

    static {
        debug = Debug.getInstance(decodeString(xorEncoded("")));
        className = decodeString(xorEncoded(""));
    	P512 = new BigInteger(strings[21],16);
        Q512 = new BigInteger(strings[20],16);
        G512 = new BigInteger(strings[19],16);
        P768 = new BigInteger(strings[18],16);
        Q768 = new BigInteger(strings[17],16);
        G768 = new BigInteger(strings[16],16);
        P1024 = new BigInteger(strings[15],16);
        Q1024 = new BigInteger(strings[14],16);
        G1024 = new BigInteger(strings[13],16);
        TWO = BigInteger.valueOf(2L);
        twoPow160 = TWO.pow(HASH_BITS);
    }

    public DSAParameterGenerator() {
        if (debug != null)
            debug.entry(16384L, className, strings[0]);
        if (debug != null)
            debug.exit(16384L, className, strings[0]);
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        if (debug != null)
            debug.entry(16384L, className, strings[9]);
        // Generation is lazy and happens once per initialization, so repeated calls return the
        // same object until engineInit(int, ...) resets params.
        if (params == null)
            generateParams();
        if (debug != null)
            debug.exit(16384L, className, strings[9], params);
        return params;
    }

    @Override
    protected void engineInit(java.security.spec.AlgorithmParameterSpec param, java.security.SecureRandom sRand) throws java.security.InvalidAlgorithmParameterException {
        if (debug != null) {
            Object[] args = { param, sRand };
            debug.entry(16384L, className, strings[8], args);
        }
        // This overload generates nothing, so the random source is only kept for later use.
        random = sRand;
        initWithSpec(param);
        if (debug != null)
            debug.exit(16384L, className, strings[8]);
    }

    private void initWithSpec(java.security.spec.AlgorithmParameterSpec param) throws java.security.InvalidAlgorithmParameterException {
        if (debug != null)
            debug.entry(8192L, className, strings[6], param);

        AlgorithmParameters newParams;
        try {
            // If the parameter type is unavailable, the method clears params and returns normally
            // instead of throwing.
            newParams = AlgorithmParameters.getInstance(strings[7]);
        } catch (java.security.NoSuchAlgorithmException ex) {
            params = null;
            if (debug != null)
                debug.exit(8192L, className, strings[6]);
            return;
        }
        try {
            newParams.init(param);
        } catch (java.security.spec.InvalidParameterSpecException ex) {
            if (debug != null)
                debug.exception(8192L, className, strings[6], ex);
            throw new java.security.InvalidAlgorithmParameterException();
        }
        // params is replaced only after init succeeds, so a rejected spec leaves the previously
        // cached value in place.
        params = newParams;
        if (debug != null)
            debug.exit(8192L, className, strings[6]);
    }

    @Override
    protected void engineInit(int size, java.security.SecureRandom sRand) {
        if (debug != null)
            debug.entry(16384L, className, strings[8]);
        // The size is stored without a range check, and its value drives n and b in
        // generateParams.
        keySize = size;
        random = sRand;
        // Clearing the cache forces the next engineGenerateParameters call to generate parameters
        // with the new size.
        params = null;
        if (debug != null)
            debug.exit(16384L, className, strings[8]);
    }

    private BigInteger findGenerator(BigInteger p, BigInteger q) {
        if (debug != null) {
            Object[] args = { p, q };
            debug.entry(8192L, className, strings[12], args);
        }
        // Because q divides p - 1, this division is exact. Any h = r^e mod p then satisfies h^q =
        // r^(p-1) = 1 mod p, so an h other than 1 has order q when q is prime.
        BigInteger e = p.subtract(BigInteger.ONE).divide(q);
        BigInteger h;
        do {
            BigInteger r;
            do {
                // Rejection sampling: a random value with the bit length of p is redrawn until 1 <
                // r < p.
                r = new BigInteger(p.bitLength(), random);
            } while (!((r.compareTo(p) < 0) && (r.compareTo(BigInteger.ONE) > 0)));
            // An h equal to 1 cannot serve as a generator, so the outer loop draws another r.
            h = r.modPow(e, p);
        } while (!(h.compareTo(BigInteger.ONE) != 0));
        if (debug != null)
            debug.exit(8192L, className, strings[12], h);
        return h;
    }

    private void initWithParams(BigInteger p, BigInteger q, BigInteger g) {
        if (debug != null) {
            Object[] args = { p, q, g };
            debug.entry(8192L, className, strings[11], args);
        }
        try {
            // The checked exception is wrapped in a RuntimeException because generateParams cannot
            // throw it.
            initWithSpec(new DSAParameterSpec(p, q, g));
        } catch (java.security.InvalidAlgorithmParameterException ex) {
            if (debug != null)
                debug.exception(8192L, className, strings[11], ex);
            throw new RuntimeException(ex.toString());
        }
        if (debug != null)
            debug.exit(8192L, className, strings[11]);
    }

    private byte[] xorBytes(byte[] b1, byte[] b2) {
        // The result length follows b1; callers pass two digests of equal length.
        byte[] newVal = new byte[b1.length];
        if (debug != null) {
            Object[] args = { b1, b2};
            debug.entry(8192L, className, strings[10], args);
        }
        for (int i = 0; i < newVal.length; i ++)
            newVal[i] = (byte)(b1[i]^b2[i]);
        if (debug != null)
            debug.exit(8192L, className, strings[10], newVal);
        return newVal;
    }

    private void generateParams() {
        if (debug != null)
            debug.entry(8192L, className, strings[3]);
        // Splits the L - 1 bits into n full 160-bit blocks plus b leftover bits; for keySize 1024,
        // n = 6 and b = 1023 - 960 = 63.
        int n = (keySize -1)/HASH_BITS;
        int b = (keySize - 1) - (n*HASH_BITS);
        BigInteger q, p;
        BigInteger TWOpow_L_minus_1 = TWO.pow(keySize-1);
        BigInteger TWOpow_b = TWO.pow(b);
        BigInteger z, seed;
        byte[] t1, t3;
        // Default source used when engineInit was never called or was given null.
        if (random == null)
            random = new java.security.SecureRandom();
        while (true) {
            byte[] seedB = new byte[20];
            random.nextBytes(seedB);
            seed = new BigInteger(1, seedB);
            try {
                MessageDigest SHA1;
                // The digest provider is chosen by fallback: strings[1] if installed, otherwise
                // strings[4], otherwise a request naming strings[5], which throws
                // NoSuchProviderException if that provider is absent.
                if (Security.getProvider(strings[1]) == null) {
                    if (Security.getProvider(strings[4]) == null) {
                        SHA1 = MessageDigest.getInstance(strings[2],strings[5]);
                    } else {
                    SHA1 = MessageDigest.getInstance(strings[2],strings[4]);
                    }
                } else {
                    SHA1 = MessageDigest.getInstance(strings[2],strings[1]);
                }
                SHA1.update(seedB,0,seedB.length);
                t1 = SHA1.digest();
                // Adding one and reducing mod 2^160 keeps z within the seed's range, so a seed of
                // 2^160 - 1 wraps to 0.
                z = (seed.add(BigInteger.ONE)).mod(twoPow160);
                SHA1.reset();
                byte[] zB = z.toByteArray();
                SHA1.update(zB,0,zB.length);
                byte[] t2B = SHA1.digest();
                t3 = xorBytes(t1,t2B);
                // Setting bit 0 makes q odd, and setting bit 159 makes it exactly 160 bits long
                // before the primality test.
                q = new BigInteger(1,t3).setBit(0).setBit(HASH_BITS-1);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null)
                    debug.exception(8192L, className, strings[3], e);
                throw new RuntimeException(e.getMessage());
            } catch (NoSuchProviderException e) {
                if (debug != null)
                    debug.exception(8192L, className, strings[3], e);
                throw new RuntimeException(e.getMessage());
            }
            if (q.isProbablePrime(PRIME_CERTAINTY)) {
                    // each round the offset grows by n + 1
                    BigInteger offset = TWO;
                    // Tries up to 4096 candidates for p per seed; if none passes, the outer loop
                    // draws a fresh seed. Offsets run 2, 2 + n + 1 and so on, so with n = 6 they
                    // are 2, 9, 16.
                    for (int counter = 0; counter < 4096; counter ++,
                    offset = offset.add(BigInteger.valueOf(n)).add(BigInteger.ONE)) {

                    BigInteger[] W = new BigInteger[n + 1];
                    BigInteger T1 = seed.add(offset);
                    for (int k = 0; k <= n; k ++) {
                        // The W values are consecutive offsets of the seed, each reduced mod
                        // 2^160.
                        W[k] = (T1.add(BigInteger.valueOf(k)).mod(twoPow160));
                    }
                    BigInteger T2 = W[0];
                    // Packs W[0] through W[n-1] into 160-bit slots, with W[k] starting at bit
                    // 160k.
                    for (int k = 1; k < n; k ++) {
                        T2 = T2.add(W[k].shiftLeft(k * HASH_BITS));
                    }
                    // Only the low b bits of W[n] are kept, and they sit above the full blocks.
                    // The packed sum therefore stays below 2^(L-1), and adding 2^(L-1) gives an X
                    // with exactly L bits.
                    BigInteger T3 = W[n].mod(TWOpow_b);
                    BigInteger X = T2.add(T3.shiftLeft(n * HASH_BITS)).add(TWOpow_L_minus_1);
                    BigInteger c = X.mod(TWO.multiply(q));
                    // Subtracting c - 1 makes p ≡ 1 mod 2q, so q divides p - 1. For example, if X
                    // mod 2q = 5, then p = X - 4; when c is 0 this step adds one.
                    p = X.subtract(c.subtract(BigInteger.ONE));
                    // The subtraction can push p below 2^(L-1), so such candidates are rejected
                    // along with composites.
                    if ((p.compareTo(TWOpow_L_minus_1) < 0)  || (!p.isProbablePrime(PRIME_CERTAINTY))) {
                        continue;
                    }
                    // On success the parameters are stored in params and both loops are left.
                    initWithParams(p, q, findGenerator(p, q));
                    if (debug != null)
                        debug.exit(8192L, className, strings[3]);
                    return;
                } // inner loop
            } // if q is prime
        } //outer loop
    }

    private static char[] xorEncoded(String s) {
        // A string whose length is not one comes back as its characters unchanged; only a single
        // character is XORed with 0x4a.
        char[] newChars = s.toCharArray();
        if (newChars.length != 1)
            return newChars;
        while (newChars.length == 0) {
        }
        newChars[0] ^= 0x4a;
        return newChars;
    }

    private static String decodeString(char[] cs) {
        // Each character is XORed with a key chosen by its position modulo 5, so the key sequence
        // repeats every five characters; the result is interned.
        int j = 0;
        while (j < cs.length) {
            int key;
            switch (j%5) {
            case 0: key = 92; break;
            case 1: key = 55; break;
            case 2: key = 101; break;
            case 3: key = 102; break;
            default: key = 74; break;}
            cs[j] = (char) (cs[j] ^ key);
            j++;
        }
        return new String(cs).intern();
    }
}
