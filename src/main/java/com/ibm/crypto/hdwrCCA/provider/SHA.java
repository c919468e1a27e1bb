/*
 * Computes a 20-byte message digest as a MessageDigestSpi by passing data to the native
 * HIKM.CSNBOWHJ call. Updates collect bytes in a 64 KB buffer and send each full buffer as an
 * intermediate block. A digest call sends whatever remains as the final block, copies out the
 * result and reinitialises all state. Between calls, the native routine carries its running state
 * in workBuffer and digestBuffer. The first flag selects whether a block starts a new hash. Calls
 * must therefore arrive in update-then-digest order, and clone copies every buffer so a copy can
 * continue on its own.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class SHA extends MessageDigestSpi
  implements Cloneable
{
  /**
   * Output size in bytes. engineDigest requires at least this much room in the caller's array.
   */
  private static final int DIGEST_LENGTH = 20;
  /**
   * Input is held until this many bytes accumulate, then hashed in one native call.
   */
  private static final int BUFFER_SIZE = 65536;
  /**
   * Native chaining area, passed to every call with length 128. It must persist across all blocks
   * of one message.
   */
  private byte[] workBuffer;
  /**
   * Receives the native hash result. Only the final block's value is copied out to callers.
   */
  private byte[] digestBuffer;
  /**
   * True until the first intermediate block is sent. It also decides which rule the final block
   * uses.
   */
  private boolean first = true;
  private byte[] buffer;
  /**
   * Count of pending bytes in buffer. Between calls it is always below BUFFER_SIZE, because a
   * buffer that becomes full is hashed immediately.
   */
  private int bufferOffset;
  /**
   * Kept equal to BUFFER_SIZE minus bufferOffset.
   */
  private int bufferRemaining;
  private static String[] encodedStrings = { decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")), decodeString(decryptChars("")), decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")),
      decodeString(decryptChars("")) };
  private static Debug debug = Debug.getInstance(decodeString(decryptChars("")));
  private static String className = decodeString(decryptChars(""));

  // Load the native interface classes up front
  static
  {
    // Creating instances here forces both classes to initialise, so a load failure surfaces when
    // SHA itself initialises rather than at the first digest.
    new HIKM();
    new hikmNativeInteger(0);
  }

  public SHA()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[4]);
    }
    init();
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[4]);
    }
  }

  private SHA(SHA other)
  {
    // this() allocates fresh buffers through init; they are then replaced by copies of the other
    // instance's state, so the two continue independently.
    this();
    if (debug != null)
    {
      debug.entry(8192L, className, encodedStrings[4], other);
    }
    this.buffer = other.buffer.clone();
    this.bufferOffset = other.bufferOffset;
    this.bufferRemaining = other.bufferRemaining;
    this.workBuffer = other.workBuffer.clone();
    this.digestBuffer = other.digestBuffer.clone();
    this.first = other.first;
    if (debug != null)
    {
      debug.exit(8192L, className, encodedStrings[4]);
    }
  }

  /**
   * Starts a new message. It is called by the constructor, by engineReset and by both engineDigest
   * forms after a result is produced.
   */
  public void init()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[5]);
    }
    this.buffer = new byte[BUFFER_SIZE];
    this.bufferOffset = 0;
    this.bufferRemaining = BUFFER_SIZE;
    this.workBuffer = new byte[128];
    this.digestBuffer = new byte[DIGEST_LENGTH];
    this.first = true;
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[5]);
    }
  }

  protected void engineReset()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[23]);
    }
    init();
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[23]);
    }
  }

  protected int engineGetDigestLength()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[0]);
      debug.exit(16384L, className, encodedStrings[0], 20);
    }
    return DIGEST_LENGTH;
  }

  protected synchronized void engineUpdate(byte input)
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[25], new Byte(input));
    }
    // A single byte is wrapped in a one-element array so it follows the same buffering path as
    // array input.
    byte[] single = new byte[1];
    single[0] = input;
    engineUpdate(single, 0, 1);
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[25]);
    }
  }

  protected synchronized void engineUpdate(byte[] input, int offset, int length)
  {
    if (debug != null)
    {
      Object[] args = { input, new Integer(offset), new Integer(length) };
      debug.entry(16384L, className, encodedStrings[25], args);
    }
    int processed = 0;
    // Recomputed from bufferOffset on entry so the loop starts from consistent counters. A zero
    // length skips the loop and leaves the state unchanged.
    this.bufferRemaining = (BUFFER_SIZE - this.bufferOffset);
    while (processed < length)
    {
      // Example: bufferOffset 60000 and length 10000 give remaining 5536, which is at most 10000.
      // So 5536 bytes fill the buffer, it is hashed, and the next pass stores the other 4464
      // bytes, leaving bufferOffset at 4464. An exact fit also takes this branch, so a full buffer
      // is never left pending.
      if (this.bufferRemaining <= length - processed)
      {
        System.arraycopy(input, processed + offset, this.buffer, this.bufferOffset, this.bufferRemaining);

        // A null output marks this as an intermediate block, so no digest is copied out.
        digestBlock(this.buffer, 0, this.buffer.length, null);
        processed += this.bufferRemaining;
        this.bufferOffset = 0;
        this.bufferRemaining = BUFFER_SIZE;
      }
      else
      {
        System.arraycopy(input, processed + offset, this.buffer, this.bufferOffset, length - processed);

        // The partial chunk is only stored; it is hashed later, either when the buffer fills or at
        // digest time.
        this.bufferOffset += length - processed;
        this.bufferRemaining = (BUFFER_SIZE - this.bufferOffset);
        break;
      }
    }
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[25]);
    }
  }

  protected byte[] engineDigest()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[1]);
    }
    byte[] digest = new byte[DIGEST_LENGTH];
    // The final block may be zero bytes long, when no input was given or the input length was a
    // multiple of 65536.
    digestBlock(this.buffer, 0, this.bufferOffset, digest);
    if (debug != null)
    {
      debug.text(16384L, className, encodedStrings[1], encodedStrings[3] + digest[0]);
      debug.text(16384L, className, encodedStrings[1], encodedStrings[2] + digest[1]);
    }

    // Resets so the next update starts a new message, as MessageDigest expects after a digest.
    init();
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[1], digest);
    }
    return digest;
  }

  protected int engineDigest(byte[] output, int offset, int length)
    throws DigestException
  {
    if (debug != null)
    {
      Object[] args = { output, new Integer(offset), new Integer(length) };
      debug.entry(16384L, className, encodedStrings[1], args);
    }
    byte[] digest = new byte[DIGEST_LENGTH];
    // Hashing happens before the size checks below, so it runs even when a DigestException
    // follows.
    digestBlock(this.buffer, 0, this.bufferOffset, digest);
    // Example: output.length 30 with offset 15 leaves 15 bytes, which fails the second check. A
    // length of 20 with 20 bytes of room passes both checks.
    if (length < DIGEST_LENGTH)
    {
      if (debug != null)
      {
        debug.text(16384L, className, encodedStrings[1], encodedStrings[29]);
      }
      throw new DigestException(encodedStrings[27]);
    }

    if (output.length - offset < DIGEST_LENGTH)
    {
      if (debug != null)
      {
        debug.text(16384L, className, encodedStrings[1], encodedStrings[26]);
      }
      throw new DigestException(encodedStrings[28]);
    }

    // Exactly 20 bytes are written even when length is larger, and 20 is returned.
    System.arraycopy(digest, 0, output, offset, DIGEST_LENGTH);
    init();
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[1], 20);
    }
    return DIGEST_LENGTH;
  }

  public Object clone()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, encodedStrings[24]);
    }
    SHA copy = null;
    try
    {
      // super.clone copies the primitive fields, including first. The arrays are then copied so
      // the clone does not share native state buffers with this instance.
      copy = (SHA)super.clone();
      copy.buffer = this.buffer.clone();
      copy.bufferOffset = this.bufferOffset;
      copy.bufferRemaining = this.bufferRemaining;
      copy.workBuffer = this.workBuffer.clone();
      copy.digestBuffer = this.digestBuffer.clone();
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      // Because SHA implements Cloneable, super.clone is not expected to throw. If it did, this
      // path would return null.
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[24], e);
      }
      if (debug != null)
      {
        debug.exit(16384L, className, encodedStrings[24], copy);
      }
    }return copy;
  }

  /**
   * A null output marks an intermediate block, whose result stays in digestBuffer. A non-null
   * output marks the final block, and the hash is copied into it.
   */
  void digestBlock(byte[] data, int offset, int length, byte[] output)
    throws RuntimeException
  {
    if (debug != null)
    {
      Object[] args = { data, new Integer(offset), new Integer(length), output };
      debug.entry(16384L, className, encodedStrings[6], args);
    }
    HIKM hikm = new HIKM();
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    byte[] exitData = new byte[4];
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger ruleCount = new hikmNativeInteger(2);
    hikmNativeInteger textLength = new hikmNativeInteger(length);
    // A fresh array of exactly length bytes is copied from data, so the native call sees only the
    // pending bytes; for example, bufferOffset 100 sends a 100-byte array.
    byte[] text = new byte[length];
    hikmNativeInteger workBufferLength = new hikmNativeInteger(128);
    hikmNativeInteger hashLength = new hikmNativeInteger(DIGEST_LENGTH);
    String rule;
    // Four cases pick the rule: a first intermediate block, which also clears first; a later
    // intermediate block; a final block with no earlier block; and a final block after earlier
    // ones.
    if (output == null)
    {
      if (this.first)
      {
        this.first = false; rule = new String(encodedStrings[21]);
      }
      else {
        rule = new String(encodedStrings[19]);
      }
    }
    else if (this.first) rule = new String(encodedStrings[17]); else
    {
      rule = new String(encodedStrings[16]);
    }
    byte[] ruleArray;
    try {
      // The rule is converted to bytes in a named charset. An unsupported charset is rethrown as
      // RuntimeException.
      ruleArray = rule.getBytes(encodedStrings[15]);
    }
    catch (UnsupportedEncodingException e) {
      if (debug != null)
      {
        debug.exception(16384L, className, encodedStrings[6], e);
      }
      throw new RuntimeException(encodedStrings[14]);
    }

    System.arraycopy(data, offset, text, 0, length);
    try
    {
      // Reads text and updates workBuffer and digestBuffer in place; these carry the hash state to
      // the next call.
      hikm.CSNBOWHJ(returnCode, reasonCode, exitDataLength, exitData, ruleCount, ruleArray, textLength, text, workBufferLength, this.workBuffer, hashLength, this.digestBuffer);
    }
    catch (IllegalArgumentException e)
    {
      if (debug != null)
      {
        debug.entry(16384L, className, encodedStrings[6], e);
      }
      // Argument errors from the native layer are rethrown as RuntimeException, with the original
      // exception's text appended.
      throw new RuntimeException(encodedStrings[13] + e);
    }

    if (debug != null)
    {
      debug.text(16384L, className, encodedStrings[6], encodedStrings[12] + returnCode.getValue() + encodedStrings[11] + reasonCode.getValue());
    }

    // A nonzero return code aborts with RuntimeException, reporting both the return code and the
    // reason code.
    if (returnCode.getValue() != 0)
    {
      if (debug != null)
      {
        debug.text(16384L, className, encodedStrings[6], encodedStrings[10] + returnCode.getValue() + encodedStrings[9] + reasonCode.getValue());
      }

      throw new RuntimeException(encodedStrings[8] + returnCode.getValue() + encodedStrings[7] + reasonCode.getValue());
    }

    if (debug != null)
    {
      debug.text(16384L, className, encodedStrings[6], encodedStrings[22] + hashLength.getValue());
      debug.text(16384L, className, encodedStrings[6], encodedStrings[20] + new String(this.digestBuffer));
    }

    if (output != null)
    {
      // Copies output.length bytes, so output must be no longer than digestBuffer. Both callers
      // pass 20-byte arrays.
      System.arraycopy(this.digestBuffer, 0, output, 0, output.length);
    }
    else if (debug != null)
    {
      debug.text(16384L, className, encodedStrings[6], encodedStrings[18]);
    }
    if (debug != null)
    {
      debug.exit(16384L, className, encodedStrings[6]);
    }
  }

  private static char[] decryptChars(String value)
  {
    char[] chars = value.toCharArray();
    int length;
    // Strings of two or more characters pass through unchanged
    do
    {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ 'M'));
    return chars;
  }

  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    int index = 0;
    // XOR each character with a key that repeats every five characters
    while (index < length)
    {
      int key;
      switch (index % 5)
      {
      case 0:
        key = 39;
        break;
      case 1:
        key = 61;
        break;
      case 2:
        key = 91;
        break;
      case 3:
        key = 116;
        break;
      default:
        key = 77;
      }
      // Like the sibling classes, this uses a five-key cycle, with this class's own key values.
      chars[index] = ((char)(chars[index] ^ key));
      index++;
    }
    return new String(chars).intern();
  }
}
