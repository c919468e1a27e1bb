/*
 * Adds and strips PKCS#5-style padding for a fixed 8-byte block. pad appends n bytes, each holding
 * the value n, where n runs from 1 to 8, so the data always grows by at least one byte. unpad
 * checks that trailing pattern and returns where the padding begins. padLength predicts how many
 * bytes pad will add.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import javax.crypto.ShortBufferException;

class PkcsPadding implements Padding {

    /**
     * Fixed at 8 by the constructor, and no method changes it; all the padding arithmetic is
     * modulo this value.
     */
    private int blockSize;
    private static Debug debug;
    private static String debugClass;
    private static String[] strings = new String[14];

    public PkcsPadding() {
        blockSize = 8;
    }

    public int pad(byte input[], int offset, int length) throws ShortBufferException {
        if(debug != null) {
            Object args[] = new Object[3];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            debug.entry(0x4000L, debugClass, strings[11], args);
        }
        if(input == null) {
            if(debug != null)
                debug.exit(0x4000L, debugClass, strings[12], 0);
            return 0;
        }
        // With length 13, 13 % 8 = 5 and 8 - 5 = 3 padding bytes; with length 16, a full block of
        // 8 bytes is added.
        byte padValue = (byte)(blockSize - length % blockSize);
        // The padding must fit after offset + length within the array, or nothing is written and
        // ShortBufferException is thrown.
        if(offset + length + padValue > input.length) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[11], strings[7]);
            throw new ShortBufferException(strings[7]);
        }
        for(int i = 0; i < padValue; i++)
            input[i + offset + length] = padValue;

        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[13], 0);
        // Returns the number of bytes added, not the new total length; a null array returns 0 and
        // is left unchanged.
        return padValue;
    }

    public void padWithLen(byte input[], int offset, int length) throws ShortBufferException {
        if(debug != null) {
            Object args[] = new Object[3];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            debug.entry(0x4000L, debugClass, strings[8], args);
        }
        if(input == null) {
            if(debug != null)
                debug.exit(0x4000L, debugClass, strings[10]);
            return;
        }
        if(offset + length > input.length) {
            if(debug != null)
                debug.text(0x4000L, debugClass, strings[8], strings[7]);
            throw new ShortBufferException(strings[7]);
        }
        // Overwrites the length bytes that start at offset, each with length & 255; for example,
        // length 5 writes five bytes of 5 from offset onward.
        byte padValue = (byte)(length & 255);
        for(int i = 0; i < length; i++)
            input[i + offset] = padValue;

        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[9]);
    }

    /**
     * Returns the absolute index of the first padding byte, which is also the end of the data; it
     * returns -1 when the padding is malformed, and 0 for a null array or zero length.
     */
    public int unpad(byte input[], int offset, int length) {
        if(debug != null) {
            Object args[] = new Object[3];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            debug.entry(0x4000L, debugClass, strings[5], args);
        }
        if(input == null || length == 0) {
            if(debug != null)
                debug.exit(0x4000L, debugClass, strings[2], 0);
            return 0;
        }
        byte padValue = input[offset + length - 1];
        // The last byte gives the padding count, which must be from 1 to 8; for example, a final
        // byte of 0 or 9 fails.
        if((padValue & 255) < 1 || (padValue & 255) > blockSize) {
            if(debug != null)
                debug.exit(0x4000L, debugClass, strings[6], -1);
            return -1;
        }
        // With offset 0, length 16 and a final byte of 3, padStart is 13, and bytes 13 to 15 must
        // each equal 3.
        int padStart = (offset + length) - (padValue & 255);
        if(padStart < offset) {
            if(debug != null)
                debug.exit(0x4000L, debugClass, strings[3], -1);
            return -1;
        }
        for(int i = 0; i < (padValue & 255); i++)
            if(input[padStart + i] != padValue) {
                if(debug != null)
                    debug.exit(0x4000L, debugClass, strings[1], -1);
                return -1;
            }

        if(debug != null)
            debug.exit(0x4000L, debugClass, strings[4], padStart);
        return padStart;
    }

    /**
     * Uses the same formula as pad, so the result is from 1 to 8; for example, inLen 8 gives 8.
     */
    public int padLength(int inLen) {
        if(debug != null) {
            debug.entry(0x4000L, debugClass, strings[0], new Integer(inLen));
            debug.exit(0x4000L, debugClass, strings[0], blockSize - inLen % blockSize);
        }
        return blockSize - inLen % blockSize;
    }

    // First step of decoding the obfuscated string constants.
    private static char[] xorChars(String value) {
        // Changes the first char only when the input is exactly one char long; other lengths are
        // left alone.
        char chars[] = value.toCharArray();
        int length = chars.length;
        if(length < 2)
            if(length != 0)
                chars[0] = (char)(chars[0] ^ 0x67);
        return chars;

    }

    // Second step of decoding the obfuscated string constants.
    private static String xorToString(char chars[]) {
        // XORs each char with a key chosen by its position modulo 5, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            byte xorPattern;
            switch(i % 5) {
            case 0:
                xorPattern = 14;
                break;

            case 1:
                xorPattern = 103;
                break;

            case 2:
                xorPattern = 17;
                break;

            case 3:
                xorPattern = 58;
                break;

            default:
                xorPattern = 103;
                break;
            }
            chars[i] = (char)(chars[i] ^ xorPattern);
        }
        return new String(chars).intern();

    }

    static {
        // Runs once at class load and fills the trace strings, the message strings, and the Debug
        // handle that every method uses.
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
        debug = Debug.getInstance(xorToString(xorChars("")));
        debugClass = xorToString(xorChars(""));
    }
}
