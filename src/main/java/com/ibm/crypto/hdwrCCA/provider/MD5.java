/*
 * Computes a 16-byte digest by passing the data in chunks to the HIKM engine instead of hashing in
 * Java. Bytes from either engineUpdate are copied into a 64 KiB buffer. Each time the buffer
 * fills, the whole buffer goes to hardwareDigest as an intermediate step. engineDigest then sends
 * whatever remains as the final step and calls init to start over. The firstBlock flag and the
 * workArea array carry state between these calls: firstBlock picks the rule string, and one
 * workArea is passed to every engine call of a message until init replaces it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class MD5 extends MessageDigestSpi implements Cloneable {

  /**
   * Input not yet sent to the engine: the first bufferLength bytes are valid, and bufferRemaining
   * is the free space, so after each update the two add up to BUFFER_SIZE.
   */
  private byte[] buffer;
  private int bufferLength;
  private int bufferRemaining;

  /**
   * True until the first intermediate engine call of a message; hardwareDigest clears it there and
   * init sets it again.
   */
  private boolean firstBlock = true;

  /**
   * Passed with a length of 128 on every engine call of one message, so whatever the engine leaves
   * in it reaches the next call; resultBuffer receives the result, which is copied out only on the
   * final call.
   */
  private byte[] workArea;
  private byte[] resultBuffer;

  /**
   * Null when tracing is off; each trace call in the class checks for null first.
   */
  private static Debug debug;

  private static String debugSource;

  private static final int DIGEST_LENGTH = 16;

  private static final int BUFFER_SIZE = 65536;

  /**
   * Filled in textual order before the static block below runs; entries are used by index as trace
   * labels and exception messages.
   */
  private static String[] strings =
  {
    unscrambleString(scrambleChars("")),       
    unscrambleString(scrambleChars("")),  
    unscrambleString(scrambleChars("")),       
    unscrambleString(scrambleChars("")),   
    unscrambleString(scrambleChars("")),     
    unscrambleString(scrambleChars("")),  
    unscrambleString(scrambleChars("")),   
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),             
    unscrambleString(scrambleChars("")),   
    unscrambleString(scrambleChars("")),   
    unscrambleString(scrambleChars("")),             
    unscrambleString(scrambleChars("")),                
    unscrambleString(scrambleChars("")),       
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),               
    unscrambleString(scrambleChars("")),             
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),  
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
    unscrambleString(scrambleChars("")),         
  };

  static {
    debug = Debug.getInstance(unscrambleString(scrambleChars("")));
    debugSource = unscrambleString(scrambleChars(""));
  }

  public MD5() {
    if (debug != null)
      debug.entry(16384L, debugSource, strings[8]);
    init();
    if (debug != null)
      debug.exit(16384L, debugSource, strings[8]);
  }

  /**
   * this() runs init first, and the fresh arrays it makes are replaced by clones of md5's arrays,
   * so the copy shares no array with md5 and continues the same message from the same point.
   */
  private MD5(MD5 md5)
  {
    this();
    if (debug != null)
      debug.entry(8192L, debugSource, strings[8], md5);
 		
    this.buffer = md5.buffer.clone();		
    this.bufferLength = md5.bufferLength;		
    this.bufferRemaining = md5.bufferRemaining;

    this.workArea = md5.workArea.clone();		
    this.resultBuffer = md5.resultBuffer.clone();		
		
    this.firstBlock = md5.firstBlock;		
    if (debug != null)
      debug.entry(8192L, debugSource, strings[8]);	
  }

  /**
   * Drops any buffered input and starts a new message with fresh arrays and firstBlock set;
   * engineReset and both engineDigest forms rely on it.
   */
  public void init() {
    if (debug != null)
      debug.entry(16384L, debugSource, strings[6]);
    this.buffer = new byte[BUFFER_SIZE];
    this.bufferLength = 0;
    this.bufferRemaining = BUFFER_SIZE;

    this.workArea = new byte[128];
    this.resultBuffer = new byte[DIGEST_LENGTH];

    this.firstBlock = true;
    if (debug != null)
      debug.entry(16384L, debugSource, strings[6]);
  }

  protected void engineReset()
  {
		if (debug != null)
			debug.entry(16384L, debugSource, strings[7]);
    init();
		if (debug != null)
			debug.exit(16384L, debugSource, strings[7]);
  }

  protected int engineGetDigestLength() {
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[10]);
      debug.exit(16384L, debugSource, strings[10], 16);
		}
		return DIGEST_LENGTH;
  }

  protected synchronized void engineUpdate(byte b)
  {  	
		if (debug != null)
			debug.entry(16384L, debugSource, strings[9], new Byte(b));
		// Wraps the byte in a one-element array so the buffering logic lives only in the array
		// form.
		byte[] singleByteArray = new byte[1];
		singleByteArray[0] = b;
		engineUpdate(singleByteArray, 0, 1);
		if (debug != null)
			debug.exit(16384L, debugSource, strings[9]);
  }

  protected synchronized void engineUpdate(byte[] b, int offset, int len)
  {
   if (debug != null) {
			Object args[] = { b, new Integer(offset), new Integer(len) };
  		debug.entry(16384L, debugSource, strings[9], args);
  	}
  	int processBytes = 0;
  	bufferRemaining = BUFFER_SIZE - bufferLength;
  		
  	// Example: with bufferLength 65000 and len 1000, bufferRemaining is 536. Those 536 bytes
  	// complete the buffer and it is hashed, and the next pass copies the other 464, leaving
  	// bufferLength 464. With len 0 the loop does not run.
  	while (processBytes < len) {
  		// The test is strict, so input that exactly fills the buffer is hashed at once:
  		// bufferLength 0 and len 65536 gives one full-buffer engine call and leaves bufferLength
  		// 0, so engineDigest later sends an empty final step.
  		if (bufferRemaining > len - processBytes) {  		
				System.arraycopy(b, processBytes + offset, buffer, bufferLength, 
							 	          len - processBytes);
				bufferLength += len - processBytes;
				bufferRemaining = BUFFER_SIZE - bufferLength;
        break;
    	} 
    	else {
		  	System.arraycopy(b, processBytes + offset, buffer, bufferLength, 
					 	         bufferRemaining);
		  	// Intermediate step: hash is null, so all 65536 bytes are sent and no result is copied
		  	// out.
		  	hardwareDigest(buffer, 0, buffer.length, null);
		  	processBytes += bufferRemaining;
		  	bufferLength = 0;
		  	bufferRemaining = BUFFER_SIZE;
			}
  	}
		if (debug != null)
			debug.exit(16384L, debugSource, strings[9]);
  }

  protected byte[] engineDigest()
  {
    if (debug != null)
      debug.entry(16384L, debugSource, strings[0]);

    byte[] digest = new byte[DIGEST_LENGTH];
    // Final step over the bufferLength bytes still buffered, possibly zero; digest receives the
    // result before init clears the state.
    hardwareDigest(buffer, 0, bufferLength, digest);
    init();
		if (debug != null)
			debug.exit(16384L, debugSource, strings[0], digest);
    return digest;
  }

  protected int engineDigest(byte[] buf, int offset, int len)
    throws DigestException
  {
    if (debug != null) {
      Object args[] = { buf, new Integer(offset), new Integer(len) };
      debug.entry(16384L, debugSource, strings[0], args);
    }

    byte[] digest = new byte[DIGEST_LENGTH];
    // The engine call comes before the argument checks, and init is reached only when both checks
    // pass, so a refused call leaves the buffered input in place.
    hardwareDigest(buffer, 0, bufferLength, digest);

    if (len < DIGEST_LENGTH) {
      if (debug != null)
        debug.text(16384L, debugSource, strings[0], strings[2]);
      throw new DigestException(strings[4]);
    } 

    // Checks the real array as well as len: a 20-byte buf with offset 8 leaves 12 bytes and is
    // refused.
    if (buf.length - offset < DIGEST_LENGTH)
    {
      if (debug != null)
        debug.text(16384L, debugSource, strings[0], strings[3]);
      throw new DigestException(strings[5]);
    }

    System.arraycopy(digest, 0, buf, offset, DIGEST_LENGTH);
    init();

    if (debug != null)
      debug.exit(16384L, debugSource, strings[0], 16);
    return DIGEST_LENGTH;
  }

  /**
   * super.clone copies every field, including firstBlock, and the arrays are then cloned so both
   * objects can keep hashing independently; if super.clone throws, the exception is traced and
   * null is returned.
   */
  public Object clone()
  {
    MD5 md5 = null;
    if (debug != null)
      debug.entry(16384L, debugSource, strings[1]);
    try {
      md5 = (MD5)super.clone();
      md5.buffer = buffer.clone();		
      md5.bufferLength = bufferLength;		
      md5.bufferRemaining = bufferRemaining;
      
      md5.workArea = workArea.clone();		
      md5.resultBuffer = resultBuffer.clone();		
      
      if (debug != null)
			  debug.exit(16384L, debugSource, strings[1], md5);	
      return md5;
    }
    catch (CloneNotSupportedException e) {
      if (debug != null)
        debug.exception(16384L, debugSource, strings[1], e);
    }
    if (debug != null)
			debug.exit(16384L, debugSource, strings[1], md5);	
		return md5;		
	}
		
  
  /**
   * Sends the bytes of src from index from up to, but not including, to. A null hash marks an
   * intermediate step; a non-null hash marks the final step and receives hash.length bytes of the
   * result, so callers pass a 16-byte array. Engine failures surface as RuntimeException.
   */
  void hardwareDigest(byte[] src, int from, int to, byte[] hash) throws RuntimeException 
  {
		if (debug != null) { 
      Object args[] = { src, new Integer(from), new Integer(to), hash };
			debug.entry(16384L, debugSource, strings[19], args);
    }

		HIKM engine = new HIKM();

    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    byte exitData[] = new byte[4];
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
    hikmNativeInteger textLength = new hikmNativeInteger(to-from);
    byte text[] = new byte[to-from];
    hikmNativeInteger chainingVectorLength = new hikmNativeInteger(128);
    hikmNativeInteger hashLength = new hikmNativeInteger(DIGEST_LENGTH);

		// Determine which rule is needed based on the type of request.
		String ruleStr;
		byte[] ruleArray;

		// Four cases pick the rule: first intermediate call, which also clears firstBlock; later
		// intermediate call; final call with no call before it, meaning the whole message went in
		// one piece; and final call after intermediates.
		if (hash == null) {
			if (firstBlock) {
				firstBlock = false;
				ruleStr = new String(strings[17]);			
			}
			else
				ruleStr = new String(strings[15]);			
		}
		else {
			if (firstBlock)
				ruleStr = new String(strings[14]);			
			else
				ruleStr = new String(strings[13]);			
		}

    try {
		  // If the charset named by strings[12] is missing, the call fails with RuntimeException
		  // before the engine is reached.
		  ruleArray = ruleStr.getBytes(strings[12]);
		}
 		catch (UnsupportedEncodingException e) {
			if (debug != null)
				debug.text(16384L, debugSource, strings[19], strings[11]);
		  throw new RuntimeException(strings[26]);		
		}
		
		// Copies the range into its own array, so the engine gets exactly to - from bytes whatever
		// the size of src.
		System.arraycopy(src,from,text,0,to-from);

    try {
      engine.CSNBOWHJ(returnCode,
                      reasonCode,
                      exitDataLength,
                      exitData,
                      ruleArrayCount,
                      ruleArray,
                      textLength,
                      text,
                      chainingVectorLength,
                      workArea,
                      hashLength,
                      resultBuffer);
    } 
    catch(IllegalArgumentException iae) {
			if (debug != null)
				debug.exception(16384L, debugSource, strings[19], iae);
			throw new RuntimeException(strings[25] + iae);
    }

		if (debug != null)
			debug.text(16384L, debugSource, strings[19], strings[24] + returnCode.getValue() +
			           strings[23] + reasonCode.getValue());
						 
    // A nonzero return code counts as failure, and both codes go into the exception message.
    if (returnCode.getValue() != 0) {
			if (debug != null)
				debug.text(16384L, debugSource, strings[19], strings[22] + returnCode.getValue() +
			             strings[21] + reasonCode.getValue());
      throw new RuntimeException(strings[22] + returnCode.getValue() +
                                    strings[20] + reasonCode.getValue());
    }

		// resultBuffer is read only on the final step.
		if (hash != null) 
			System.arraycopy(resultBuffer,0,hash,0,hash.length);
		else {
			if (debug != null)
				debug.text(16384L, debugSource, strings[19], strings[18]);			
		}		
		if (debug != null)
			debug.exit(16384L, debugSource, strings[16]);			
  }


	// Decoding of the obfuscated string constants, first step.
	private static char[] scrambleChars(String string) {
		// Returns the characters unchanged unless there is exactly one, which is XORed with 52;
		// the loop body runs once.
		char[] data = string.toCharArray();
		int length;
		do {
			length = data.length;
			if (length != 1)
				return data;
		} while (length == 0);
		data[0] ^= 52;
		return data;
	}
	
	// Decoding of the obfuscated string constants, second step.
	private static String unscrambleString(char[] data) {
		// XORs each character with one of five values picked by its position modulo 5 (position 7
		// uses 64, position 10 uses 65) and returns the interned string.
		int currentChar = 0;
		while (currentChar < data.length) {
			char ch = data[currentChar];
			int j;
		   switch (currentChar % 5) {
		   case 0: j = 65;
			   break;
		   case 1: j = 116;
			   break;
		   case 2:	j = 64;
		   	 break;
		   case 3: j = 124;
			   break;
		   default: j = 52;
		   }
		   data[currentChar] = (char)(ch ^ j);
		   currentChar++;
		}

		return (new String(data)).intern();
  }
}
