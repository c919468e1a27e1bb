/*
 * Encrypts or decrypts one 8-byte block with DES in ECB mode, using table lookups for the round
 * function and the key schedule. At class load, the static block expands packed bit strings into
 * two 256-entry round tables (spTableA, spTableB) and a 512-entry key-schedule table (pcTable).
 * init checks the key and stores its bytes. initSubKeys then turns those bytes into subKeys, 32
 * ints for every 8 key bytes. encrypt and decrypt check the block length and pass it to
 * cryptBlocks, which runs one full DES pass for each 32 subkey words, so the calls must go init,
 * then initSubKeys, then encrypt or decrypt.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

// DES operates on 64-bit input blocks and yields 64-bit output blocks
// Only ECB on a single block is implemented here
class DesCipher extends SymmetricCipher
implements DESConstants
{
    /**
     * Filled only by initSubKeys, with 4 ints per key byte (32 for an 8-byte key); cryptBlocks
     * reads it directly and runs one DES pass per 32 words.
     */
    protected int[] subKeys = null;

    // the raw key bytes
    byte[] key = null;

    // specify if we are decrypting a message or not
    protected boolean decrypting = false;

    // Traces and messages
    private static Debug debug;
    private static String debugSource;

    // round function lookup tables
    private static int[] spTableA;
    private static int[] spTableB;

    // key schedule permutation table
    private static int[] pcTable;

    /**
     * Trace and exception texts, looked up by position (for example messages[3] prefixes the bad
     * block length); each is built through prepare and decode when the class loads.
     */
    private static String[] messages = {decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    static {
        debug = Debug.getInstance(decode(prepare("")));
        debugSource = decode(prepare(""));
        // Each int entry packs four byte lanes. cryptBlocks treats each 256-entry table as four
        // 64-entry sections and picks a section by forcing the top index bits.
        spTableA = new int[256];
        spTableB = new int[256];

        // Expand the packed bit strings into the two round function tables
        String bits = decode(prepare(""));
        String bitsB = decode(prepare(""));
        // The outer loop runs exactly twice: the first pass fills spTableA from bits, then the
        // table and source are switched so the second pass fills spTableB from bitsB.
        int[] table = spTableA;
        while (true) {
            int bitPos = 0;
            int maskBit = 63;
            int repeat = 0;
            int value = 0;
            long mask = 0L;
            // Byte lanes are filled high first (byteIndex 3 down to 0), and each lane is a full
            // sweep of entries 0 to 255, so the input holds four sweeps per table.
            int byteIndex = 3;
            do {
                int entry = 0;
                do {
                    if (mask == 0L) {
                        // A zero value byte writes nothing and skips 64 entries of the current
                        // lane, so only one byte is consumed for an empty block.
                        if ((value = extractBits(bits, bitPos, 8) & 0xff) == 0) {
                            bitPos += 8;
                            entry += 64;
                            continue;
                        }
                        bitPos += 8;
                        // 255 is a marker, not a value: with repeat = 2 the next three
                        // value-and-mask groups all land on the same 64 entries, because the first
                        // two ends rewind entry by 64 while the third does not.
                        if (value == 255) {
                            repeat = 2;
                            continue;
                        }
                        mask = 0L;
                        int n = 0;
                        // Reads the 64-bit mask from the next 8 bytes, the first byte ending up
                        // most significant.
                        do {
                            mask = mask << 8 | extractBits(bits, bitPos, 8) & 0xff;
                            bitPos += 8;
                        } while (++n < 8);
                    }
                    // Mask bits are consumed from bit 63 downward, so bit 63 controls the first
                    // entry of the 64-entry block and bit 0 the last.
                    if ((mask & 1L << maskBit) != 0L) {
                        table[entry] |= value << byteIndex * 8;
                    }
                    entry++;
                    // After 64 entries the mask is cleared so that the next iteration reads a
                    // fresh value and mask; a pending repeat sends those 64 entries back to the
                    // start of the same block.
                    if (--maskBit < 0) {
                        maskBit = 63;
                        mask = 0L;
                        if (repeat > 0) {
                            repeat--;
                            entry -= 64;
                        }
                    }
                } while (entry < 256);
            } while (--byteIndex >= 0);
            if (table != spTableA) {
                break;
            }
            table = spTableB;
            bits = bitsB;
        }

        // Expand the packed bit positions into the key schedule table
        pcTable = new int[512];
        // pcTable holds eight 64-entry groups. Entry base+v is the OR of output bits for every set
        // bit of the 6-bit value v, so one lookup maps six key bits at once.
        String pcBits = decode(prepare(""));
        int bit = 0;
        int base = 0;
        int index = 0;
        do {
            byte position;
            // Each code is 6 bits wide at bit index*6. A code of 32 is skipped and does not
            // advance bit, so only the other codes count toward the six per group.
            if ((position = extractBits(pcBits, index * 6, 6)) != 32) {
                int entry = 0;
                do {
                    // Sets output bit position in every entry whose 6-bit index has input bit
                    // `bit` set; for example, with bit 2, entries 4–7, 12–15 and so on receive it.
                    if ((1 << bit & entry) != 0) {
                        pcTable[base + entry] |= 1 << position;
                    }
                } while (++entry < 64);
                // After six codes the group is complete, so base moves to the next 64 entries;
                // eight full groups give the 512 entries.
                if ((bit = (bit + 1) % 6) == 0) {
                    base += 64;
                }
            }
        } while (++index < 56);
    }

    /*
     * Get the block size of the algorithm
     */
    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugSource, messages[4]);
            debug.exit(16384L, debugSource, messages[4], 8);
        }
        // DES always works on 8-byte blocks, and encrypt and decrypt reject any other length.
        return 8;
    }

    @Override
    void init(Key key)
    throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, debugSource,  messages[11], key);
        byte[] encoded = null;
        // Checks run in order: null key, algorithm name, format, missing encoding, length of 8.
        // Each failure traces its message and throws InvalidKeyException with it.
        if (key == null) {
            if (debug != null) debug.text(16384L, debugSource,  messages[11], messages[7]);
            throw new InvalidKeyException(messages[7]);
        }
        if (!key.getAlgorithm().equalsIgnoreCase(messages[12])) {
            if (debug != null) debug.text(16384L, debugSource,  messages[11], messages[8]);
            throw new InvalidKeyException(messages[8]);
        }
        if (!key.getFormat().equalsIgnoreCase(messages[13])) {
            if (debug != null) debug.text(16384L, debugSource,  messages[11], messages[9]);
            throw new InvalidKeyException(messages[9]);
        }
        encoded = key.getEncoded();

        if (encoded == null) {
            if (debug != null) debug.text(16384L, debugSource, messages[11], messages[6]);
            throw new InvalidKeyException(messages[6]);
        }
        
        if (encoded.length != 8) {
            if (debug != null) debug.text(16384L, debugSource,  messages[11], messages[10]);
            throw new InvalidKeyException(messages[10]);
        } else {
            // Keeps its own array of the 8 key bytes; no subkeys are derived here, so initSubKeys
            // has to be called before any block is processed.
            this.key = new byte[encoded.length];
            System.arraycopy(encoded, 0, this.key, 0, encoded.length);
        }
        if (debug != null) debug.exit(16384L, debugSource,  messages[11]);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, debugSource,  messages[11], key, params);
        // The parameter spec is not used; only the key is checked and stored.
        init(key);
        if (debug != null) debug.exit(16384L, debugSource,  messages[11]);
    }

    @Override
    void encrypt(byte[] pPlain, int pOffset, int pLength, byte[] pCipher, int pCipherOffset)
    throws IllegalBlockSizeException
    {
        // This flag only decides the enc argument, which cryptBlocks logs but does not use; the
        // direction actually follows the subkey order built by initSubKeys.
        decrypting = false;
        if (debug != null) {
            Object[] params = {pPlain, new Integer(pOffset), new Integer(pLength), pCipher, new Integer(pCipherOffset)};
            debug.entry(16384L, debugSource,  messages[2], params);
        }

        // Exactly one 8-byte block is accepted per call; the length is appended to the message,
        // for example 16 for a two-block input.
        if (pLength != 8) {
            if (debug != null) debug.text(16384L, debugSource,  messages[2], messages[3] + pLength);
            throw new IllegalBlockSizeException(messages[3] + pLength);
        }
        // Use ECB mode of operation. Block chaining must be performed in the
        // layer above
        cryptBlocks(!decrypting, pPlain, pOffset, pCipher, pCipherOffset);
        if (debug != null) debug.exit(16384L, debugSource,  messages[2]);
    }

    @Override
    void decrypt(byte[] pCipher, int pOffset, int pLength, byte[] pPlain, int pPlainOffset)
    throws IllegalBlockSizeException {
        decrypting = true;
        if (debug != null) {
            Object[] params = {pCipher, new Integer(pOffset), new Integer(pLength), pPlain, new Integer(pPlainOffset)};
            debug.entry(16384L, debugSource,  messages[15], params);
        }

        // Same single-block rule as encrypt.
        if(pLength != 8) {
            if (debug != null) debug.text(16384L, debugSource,  messages[15], messages[3] + pLength);
            throw new IllegalBlockSizeException(messages[3] + pLength);
        }
        // Use ECB mode of operation.  Block chaining must be performed in the
        // layer above
        cryptBlocks(!decrypting, pCipher, pOffset, pPlain, pPlainOffset);

        if (debug != null) debug.exit(16384L, debugSource,  messages[15]); 
    }

    /**
     * Reads the block as two little-endian 32-bit halves, applies the initial permutation, 16
     * Feistel rounds and the final permutation once per 32 subkey words, then writes the halves
     * back little-endian at ooffset.
     */
    private void cryptBlocks(boolean enc, byte[] in, int ioffset, byte[] out, int ooffset) {
        int left = 0;
        int right = 0;
        int work = 0;
        int fval = 0;
        int keys[];
        int keysEnd;
        int length = 8;
        try {
            // get pointer to precomputed subkeys
            keys = subKeys;
            // keysEnd is 32 for an 8-byte key and 96 for a 24-byte key; the do-while below runs
            // one pass for each 32.
            keysEnd = keys.length;

            if (debug != null) {
                Object[] params = {new Boolean(enc), in, new Integer(ioffset), out, new Integer(ooffset)};
                debug.entry(8192L, debugSource, messages[17], params);
            }
            // length is fixed at 8, so the outer while runs exactly once per call.
            int end = ioffset + length;
            while (ioffset < end) {
                left = readIntLE(in, ioffset);
                right = readIntLE(in, ioffset + 4);
                ioffset += 8;

                // every 32 subkey words make one full DES pass
                int keyEnd = 32;
                // keyEnd starts at 32 and grows by 32 after each pass, so with 96 words the passes
                // use words 0–31, 32–63 and 64–95, in that order.
                do {
                    // Perform initial permutation (as described in FIPS publication 46)
                    work = ((right >>> 4) ^ left) & 0x0f0f0f0f;
                    left ^= work;
                    right ^= (work << 4);

                    work = ((left >>> 16) ^ right) & 0xffff;
                    right ^= work;
                    left ^= (work << 16);

                    work = ((right >>> 2) ^ left) & 0x33333333;
                    left ^= work;
                    right ^= (work << 2);

                    work = ((left >>> 8) ^ right) & 0xff00ff;
                    right ^= work;
                    left ^= (work << 8);

                    work = ((right >>> 1) ^ left) & 0x55555555;
                    left ^= work;
                    right ^= (work << 1);

                    // These left rotations are undone by the right rotations after the rounds.
                    right = (right << 1) | (right >>> 31); // ROL32(right, 1)
                    left = (left << 1) | (left >>> 31);  // ROL32(left, 1)

                    // Perform the 16 rounds (as described in FIPS publication 46)
                    for (int i = keyEnd - 32; i < keyEnd; i += 4) {
                        int v0;

                        // round 1
                        int h = ( (v0 = (left ^ keys[i+1])) >>> 4 | v0 << 28) | 0xc040c040;
                        // OR with 0xc040c040 forces the section bits: h & 0x7f lands in 64–127 and
                        // (h >>> 8) & 0xff in 192–255, and the same holds in spTableB for the
                        // upper half. This word is rotated right by 4 before the lookups.
                        fval = spTableA[h & 0x7f] |
                               spTableA[(h >>> 8) & 0xff] |
                               spTableB[(h >>> 16) & 0x7f] |
                               spTableB[h >>> 24];
                        // OR with 0x80008000 selects the other sections: v0 & 0x3f gives 0–63 and
                        // (h >>> 8) & 0xbf gives 128–191. Together, the two words make eight
                        // lookups per round.
                        h = (v0 = (left ^ keys[i])) | 0x80008000;
                        fval |= spTableA[v0 & 0x3f] |
                              spTableA[(h >>> 8) & 0xbf] |
                              spTableB[(h >>> 16) & 0x3f] |
                              spTableB[(h >>> 24) & 0xbf];
                        // Feistel step: f(left) is XORed into right. Round two below does the
                        // reverse with keys[i+2] and keys[i+3], so each loop step uses four words,
                        // and eight steps give 16 rounds.
                        right ^= fval;

                        // round 2
                        int h2 = ( (v0 = (right ^ keys[i+3])) >>> 4 | v0 << 28) | 0xc040c040;
                        fval = spTableA[h2 & 0x7f] |
                                spTableA[(h2 >>> 8) & 0xff] |
                                spTableB[(h2 >>> 16) & 0x7f] |
                                spTableB[h2 >>> 24];
                        h2 = (v0 = (right ^ keys[i+2])) | 0x80008000;
                        fval |= spTableA[v0 & 0x3f] |
                                spTableA[(h2 >>> 8) & 0xbf] |
                                spTableB[(h2 >>> 16) & 0x3f] |
                                spTableB[(h2 >>> 24) & 0xbf];
                        left ^= fval;
                    }

                    right = (right >>> 1) | (right << 31); // ROR32(right, 1)
                    left = (left >>> 1) | (left << 31);  // ROR32(left, 1)

                    // Perform final permutation (as described in FIPS publication 46)
                    work = ((left >>> 1) ^ right) & 0x55555555;
                    right ^= work;
                    left ^= (work << 1);

                    work = ((right >>> 8) ^ left) & 0xff00ff;
                    left ^= work;
                    right ^= (work << 8);

                    work = ((left >>> 2) ^ right) & 0x33333333;
                    right ^= work;
                    left ^= (work << 2);

                    work = ((right >>> 16) ^ left) & 0xffff;
                    left ^= work;
                    right ^= (work << 16);

                    // last step also swaps the halves
                    work = ((left >>> 4) ^ right) & 0x0f0f0f0f;
                    // The last exchange also swaps left and right, replacing the swap that the
                    // Feistel rounds leave out.
                    int swap = right ^ work;
                    right = left ^ (work << 4);
                    left = swap;

                    keyEnd += 32;
                } while (keyEnd <= keysEnd);

                // A null output array still runs the cipher but stores nothing.
                if (out != null) {
                    writeIntLE(left, out, ooffset, 4);
                    writeIntLE(right, out, ooffset + 4, 4);
                    ooffset += 8;
                }
            }
        }
        catch (Exception e) {
            // Any exception, such as a missing subKeys array or an index past the end of the
            // buffers, is traced and reported as a NullPointerException.
            if (debug != null) debug.exception(8192L, debugSource, messages[17], e);
            throw new NullPointerException();
        }
        if (debug != null) debug.exit(8192L, debugSource, messages[17]);
    }       

    /**
     * Builds subKeys from the stored key bytes in the order chosen by the flag; init must have set
     * the key first.
     */
    protected void initSubKeys(boolean decrypting)
    {
        if (debug != null) debug.entry(16384L, debugSource,  messages[14], new Boolean(decrypting));
        subKeys = computeSubKeys(decrypting);
        this.decrypting = !decrypting;

        if (debug != null) debug.exit(16384L, debugSource,  messages[14]);
    }

    private int[] computeSubKeys(boolean decrypting)
    {
        // 32 subkey words for every 8 key bytes
        int[] pcTable = DesCipher.pcTable;
        int bufLen = key.length;
        int block = 0;
        int keyBase;
        // Four ints per key byte: an 8-byte key gives 32 words (16 rounds × 2), and a 24-byte key
        // gives 96.
        int[] ks = new int[bufLen * 4];
        int index;
        int rotAmount = 0;
        boolean reverse = decrypting;

        if (debug != null) debug.entry(8192L, debugSource,  messages[16], new Boolean(decrypting));
        keyBase = 0;
        do {
            // Read the next 8 key bytes
            int left = readIntLE(key, keyBase);
            int right = readIntLE(key, keyBase + 4);

            // The swap steps below rearrange the 64 key bits into two 28-bit halves: the masking
            // below keeps 28 bits in left, and right is rebuilt from byte-reordered bits of right
            // plus four bits taken from left.
            int work = ((right >>> 4) ^ left) & 0x0f0f0f0f;
            left  ^= work;
            right ^= (work << 4);

            work = ((left << 18) ^ left) & 0xcccc0000;
            left ^= work ^ (work >>> 18);
            work = ((right << 18) ^ right) & 0xcccc0000;
            right ^= work ^ (work >>> 18);

            work = ((right >>> 1) ^ left) & 0x55555555;
            left ^= work;
            right ^= (work << 1);

            work = ((left >>> 8) ^ right) & 0xff00ff;
            right ^= work;
            left ^= (work << 8);

            work = ((right >>> 1) ^ left) & 0x55555555;
            left ^= work;
            right ^= (work << 1);

            work = ((right << 16) & 0x00ff0000) | (right & 0x0000ff00) | ((right >> 16) & 0x000000ff);
            work |= (left >> 4) & 0x0f000000;
            left &=  0x0fffffff;
            right = work;

            // Generate the 16 round subkeys
            for (block = 0; block < 16; block++) {
                // Bit `block` of 32508 chooses the shift: that value has bits 0, 1, 8 and 15
                // clear, so rounds 0, 1, 8 and 15 rotate by 1 and the other twelve by 2.
                rotAmount = (((32508 >> block) & 1) == 1) ? 2 : 1;
                // Rotates right within 28 bits, and the mask drops the bits that wrapped past bit
                // 27.
                left = ((left >>> rotAmount) | (left << (28 - rotAmount))) & 0x0fffffff;

                // Gathers four 6-bit indexes from left's bits. ORing 0x40, 0x80 or 0xc0 below
                // picks pcTable groups 1–3, and b0–b3 use groups 4–7 (0x100–0x1c0).
                int a0 = (left & 0x3f);
                int a1 = ((left >> 6) & 0x03) | ((left >> 7) & 0x3c);
                int a2 = ((left >> 13) & 0x0f) | ((left >> 14) & 0x30);
                int a3 = ((left >> 20) & 0x01) | ((left >> 21) & 0x06) | ((left >> 22) & 0x38);
                work = pcTable[a0]
                   | pcTable[a1 | 0x40]
                   | pcTable[a2 | 0x80]
                   | pcTable[a3 | 0xc0];

                right = ((right >>> rotAmount) | (right << (28 - rotAmount))) & 0x0fffffff;
                int b0 = (right & 0x3f);
                int b1 = ((right >> 7) & 0x03) | ((right >> 8) & 0x3c);
                int b2 = ((right >> 15) & 0x3f);
                int b3 = ((right >> 21) & 0x0f) | ((right >> 22) & 0x30);

                int t2 = pcTable[b0 | 0x100]
                    | pcTable[b1 | 0x140]
                    | pcTable[b2 | 0x180]
                    | pcTable[b3 | 0x1c0];

                // Picks the 32-word slot and the position inside it. For an 8-byte key with
                // decrypting false, the slot is 0 and round 0 lands at words 30–31 and round 15 at
                // 0–1; with decrypting true, round 0 lands at words 0–1.
                index = ((decrypting ? keyBase : (bufLen - keyBase - 8)) * 4) + (reverse ? (block * 2) : (30 - 2 * block));
                // Each round yields two words: the first joins the low halves of both lookups, and
                // the second joins their high halves and is rotated left by 4.
                ks[index] = (t2 << 16) | (work &0xffff);
                work = (work >>> 16) | (t2 & 0xffff0000);
                ks[index + 1] = (work << 4) | (work >>> 28);
            }
            // The order flips for each 8-byte key part, so for a 24-byte key the middle part is
            // laid out opposite to the outer two.
            reverse = !reverse;
            keyBase += 8;
        } while (keyBase < bufLen);
        if (debug != null) debug.exit(8192L, debugSource,  messages[16], ks);
        return ks;
    }
    /*----------------------------- common methods -------------------------*/

    /*
     * Extract bits from a string that packs 7 bits into each character
     */
    private static byte extractBits(String inBits, int offset, int length) {
        if (debug != null) {
            Object[] params = {inBits, new Integer(offset), new Integer(length)};
            debug.entry(8192L, debugSource,  messages[0], params);
        }
        byte bitVal = 0;

        // Each character carries 7 bits. For offset 10 and length 8: character 1, mask 127 >>> 3
        // keeps its low 4 bits, excess = 8 − 4 = 4, so the result is those 4 bits shifted left by
        // 4, ORed with the top 4 of the next character's 7 bits.
        byte b0 = (byte) inBits.charAt(offset / 7);
        bitVal = (byte) (b0 & (127 >>> (offset % 7)));
        int excess = length - (7 - offset % 7);
        if (excess > 0) {
            byte b1 = (byte) inBits.charAt(offset / 7 + 1);
            bitVal = (byte) ((bitVal << excess) | (b1 >>> (7 - excess)));
            if (debug != null) debug.exit(8192L, debugSource,  messages[1], bitVal);
            return bitVal;  // remaining bits from next character
        } else if (excess < 0) {
            // When fewer bits are wanted than remain in the character, the unwanted low bits are
            // shifted off.
            bitVal = (byte) (bitVal >>> (-excess));
            if (debug != null) debug.exit(8192L, debugSource,  messages[1], bitVal);
            return bitVal;
        } else {
            if (debug != null) debug.exit(8192L, debugSource,  messages[1], bitVal);
            return bitVal;
        }
    }

    public static int readIntLE(byte[] in, int ooffset) {
        if (debug != null) debug.entry(16384L, debugSource,  messages[5], in, new Integer(ooffset) );
        int b0 = in[ooffset];
        int b1 = in[ooffset+1];
        int b2 = in[ooffset+2];
        int b3 = in[ooffset+3];
        // b3 needs no 0xFF mask, because its sign-extended bits are shifted out past bit 31.
        int result = ((b0&0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16)  | (b3 << 24));
        if (debug != null) debug.exit(16384L, debugSource,  messages[5], result);
        return result;
    }

    public static void writeIntLE(int i, byte[] out, int offset, int len) {
        int shift = 0;
        if (debug != null) {
            Object[] params = {new Integer(i), out, new Integer(offset), new Integer(len)};
            debug.entry(16384L, debugSource,  messages[5], params);
        }
        // Writes len bytes, low byte first; being a do-while, it writes at least one byte even
        // when len is 0.
        do {
            out[offset + shift] = (byte)(i >>> (shift * 8));
        } while (++shift < len);
        if (debug != null) debug.exit(16384L, debugSource,  messages[5]);
    }

    /**
     * Single-block ECB uses no initialization vector, so null is returned.
     */
    @Override
    public byte [] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugSource,  messages[18]);
            debug.exit(16384L, debugSource,  messages[18], (byte[]) null);
        }
        return null;
    }

    // First step of restoring the obfuscated constant strings
    private static char[] prepare(String s) {
        // Only one-character strings get an extra XOR here; any other string, including an empty
        // one, is returned unchanged.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5e;
        return chars;
    }

    // Second step of restoring the obfuscated constant strings
    private static String decode(char[] chars) {
        // XORs each character with a five-entry repeating key chosen by i % 5, then interns the
        // result.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
