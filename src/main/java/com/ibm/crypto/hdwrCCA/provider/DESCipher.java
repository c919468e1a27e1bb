/*
 * Implements DES as a JCE cipher engine whose single-block DES engine (state) is driven by a mode
 * wrapper chosen from the mode name: EcbCipher, CfbCipher2 for CBC, CipherFeedback for CFB,
 * CfbCipher3 for OFB and CfbCipher for CTR. Calls must run in the order construct, optionally set
 * mode and padding, engineInit, any number of engineUpdate calls, then engineDoFinal. engineUpdate
 * emits only whole blocks and carries leftover bytes in buffer; engineDoFinal pads or unpads,
 * writes the rest and resets the stream. In CBC mode, the first update or final call picks through
 * hwState whether blocks go to JCEHdwrUtils with prepared key data or to the software wrapper.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
   DES cipher implementation. In CBC mode the work may be routed through
   {@link JCEHdwrUtils} instead of the software cipher.
*/
public class DESCipher 
extends CipherSpi implements DESConstants
{
	/**
	 * Carries input bytes not yet processed between calls; bufferedLength counts the valid bytes
	 * at its front. Sixteen bytes is enough because at most blockSize - 1 bytes remain, or up to
	 * 15 when padded decryption holds back its last 8 bytes.
	 */
	private byte[] buffer = null;
	/**
	 * Unit in which engineUpdate emits output: 8 for whole-block modes, or the segment size in
	 * bytes for CFB or OFB with a bit count, so CFB16 gives 2.
	 */
	private int blockSize = 0;
	private int bufferedLength = 0;
	/**
	 * In segment modes, the bytes left until the next 8-byte boundary of the stream; 8 means
	 * aligned. engineInit and engineDoFinal reset it to 8.
	 */
	private int pendingBytes = 8;
	/**
	 * A null value means no padding; engineUpdate, engineGetOutputSize and engineDoFinal all
	 * branch on it.
	 */
	private Padding padding = null;
	/**
	 * Mode wrapper that does the actual encrypt and decrypt calls; every wrapper is bound to state
	 * through setCipher.
	 */
	private SymmetricCipher cipher = null;
	/**
	 * Holds one of the MODE_ constants below; engineSetMode keeps it in step with cipher.
	 */
	protected int mode;
	/**
	 * Set by each engineInit from opmode: true for decrypt and unwrap, false otherwise.
	 */
	private boolean decrypting = false;
    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;	
    protected static final int MODE_CTR = 4;
	
	/**
	 * Routing state: 0 means not yet chosen, 1 means the software wrapper, 2 means hwUtils.
	 * engineUpdate and engineDoFinal choose it once, and engineInit sets it to 1 when the
	 * threshold is -1.
	 */
	private int hwState = 0;
	/**
	 * Smallest inputLength of the first update or final call that sends CBC work to hwUtils.
	 * engineInit can replace it from the system property named by messages[22], and -1 forces
	 * software.
	 */
	private int hwThreshold = 60;
	/**
	 * Key material built by hwUtils.buildKeyData from the key and the wrapper's IV; it is passed
	 * with every hardware block call.
	 */
	private byte hwKeyData[] = null;
	private JCEHdwrUtils hwUtils;
    /**
     * Single-block DES engine that the mode wrapper uses; each engineInit calls initSubKeys on it
     * to pick the encryption or decryption key schedule.
     */
    protected DesCipher state;

	/**
	 * Stays null when tracing is off, which is why every trace call below first checks it.
	 */
	private static Debug debug;
	private static String debugComponent;
	
	/**
	 * Strings looked up by index as trace method names and exception texts. Each is built once at
	 * class load by passing its literal through xorChars and then xorToString.
	 */
	private static String[] messages = {
      xorToString(xorChars("")),	//0
      xorToString(xorChars("")),	//1
      xorToString(xorChars("")),	//2
      xorToString(xorChars("")),	//3
      xorToString(xorChars("")),	//4
      xorToString(xorChars("")),	//5
      xorToString(xorChars("")),	//6
      xorToString(xorChars("")),	//7
      xorToString(xorChars("")),	//8
      xorToString(xorChars("")),	//9
      xorToString(xorChars("")),	//10
      xorToString(xorChars("")),	//11
      xorToString(xorChars("")),	//12
      xorToString(xorChars("")),	//13
      xorToString(xorChars("")),	//14
      xorToString(xorChars("")),	//15
      xorToString(xorChars("")),	//16
      xorToString(xorChars("")),	//17
      xorToString(xorChars("")),	//18
      xorToString(xorChars("")),	//19
      xorToString(xorChars("")),	//20
      xorToString(xorChars("")),	//21
      xorToString(xorChars("")),	//22
      xorToString(xorChars("")),	//23
      xorToString(xorChars("")),	//24
      xorToString(xorChars("")),	//25
      xorToString(xorChars("")),	//26
      xorToString(xorChars("")),	//27
      xorToString(xorChars("")),	//28
      xorToString(xorChars("")),	//29
      xorToString(xorChars("")),	//30
      xorToString(xorChars("")),	//31
      xorToString(xorChars("")),	//32
      xorToString(xorChars("")),	//33
      xorToString(xorChars("")),	//34
      xorToString(xorChars("")),	//35
      xorToString(xorChars("")),	//36
      xorToString(xorChars("")),	//37
      xorToString(xorChars("")),	//38
      xorToString(xorChars("")),	//39
      xorToString(xorChars("")),	//40
      xorToString(xorChars("")),	//41
      xorToString(xorChars("")),	//42
      xorToString(xorChars("")),	//43
      xorToString(xorChars("")),	//44
      xorToString(xorChars("")),	//45
      xorToString(xorChars("")),	//46
      xorToString(xorChars("")),	//47
      xorToString(xorChars("")),	//48
      xorToString(xorChars("")),	//49
      xorToString(xorChars("")),	//50
      xorToString(xorChars("")),	//51
      xorToString(xorChars("")),	//52
      xorToString(xorChars("")),	//53
      xorToString(xorChars("")),	//54
      xorToString(xorChars("")),	//55
      xorToString(xorChars("")),	//56
      xorToString(xorChars("")),	//57
      xorToString(xorChars("")),	//58
      xorToString(xorChars("")),	//59
      xorToString(xorChars("")),	//60
      xorToString(xorChars("")),	//61
      xorToString(xorChars(""))	//62
 	  };	

	static {
		// Runs at class load, before any constructor, so debug and debugComponent are set before
		// the first trace call.
		debug = Debug.getInstance(xorToString(xorChars("")));
		debugComponent = xorToString(xorChars(""));
	}

	/**
	 * Sets up ECB with PkcsPadding once the provider checks pass, and throws SecurityException
	 * when this class is not trusted. A NoSuchAlgorithmException during setup is only traced, not
	 * rethrown.
	 */
	public DESCipher()
	{
 		if (debug != null)
		debug.entry(16384L, debugComponent, messages[2]);
	
		// The provider check and the trusted-class check run before any field is set up, so a
		// rejected class never gets a working state.
		IBMJCECCA.verifyProvider();
		if (IBMJCECCA.isTrustedClass(this.getClass()) == false) {
			if (debug != null)
			debug.text(16384L,
					   debugComponent, messages[2], messages[0]);
			throw new SecurityException(messages[0]);
		} else try {
			createState();
			blockSize = 8;
			buffer = new byte[16];
			mode = MODE_ECB;
			EcbCipher eCipher = new EcbCipher();
			eCipher.setCipher(state);
			cipher = eCipher;
			padding = new PkcsPadding();
		} catch (NoSuchAlgorithmException e) {
			if (debug != null)
	        debug.exception(16384L, debugComponent,
    		                     messages[2], e);
    	}

  		if (debug != null)
		debug.exit(16384L, debugComponent, messages[2]);
	}
	
	/**
	 * Builds the cipher for a given mode m and padding p. Neither may be null, since
	 * equalsIgnoreCase is called on each. A mode equal to messages[3] sets up ECB here, and any
	 * other name goes through engineSetMode.
	 */
	public DESCipher(String m, String p)
		throws NoSuchAlgorithmException, NoSuchPaddingException
    {
  		if (debug != null){
		debug.entry(16384L, debugComponent, messages[2],
						 m, p);
		}

		IBMJCECCA.verifyProvider();
		if (IBMJCECCA.isTrustedClass(this.getClass()) == false) {
			if (debug != null)
			debug.text(16384L,
					   debugComponent, messages[2], messages[0]);
			throw new SecurityException(messages[0]);
		}
		createState();
		blockSize = 8;
		buffer = new byte[16];
		// engineSetMode returns without change for messages[3], so ECB has to be set up directly
		// here.
		if (m.equalsIgnoreCase(messages[3])) {
			mode = MODE_ECB;
			EcbCipher eCipher = new EcbCipher();
			eCipher.setCipher(state);
			cipher = eCipher;
		} else engineSetMode(m);
		
		// engineSetPadding keeps the current padding object for messages[1], so the PkcsPadding
		// object has to be created here.
		if (p.equalsIgnoreCase(messages[1])) {
			padding = new PkcsPadding();
		} else engineSetPadding(p);

    	if (debug != null)
		debug.exit(16384L, debugComponent, messages[2]);
	}
   	/**
   	 * Creates a fresh DES engine. It must run before any mode wrapper is built, because each
   	 * wrapper takes state through setCipher.
   	 */
   	protected void createState ()
	{
    	if (debug != null)
        debug.entry(16384L, debugComponent, messages[58]);
		
    	state = new DesCipher ();
    	
    	if (debug != null)
        debug.exit(16384L, debugComponent, messages[58]);
   	}
    /* Sets this cipher's mode (see JCE specification) */
    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
    	if (debug != null)
        debug.entry(16384L, debugComponent, messages[53], mode);
		
    	// A null name fails before toUpperCase would be called on it.
    	if (mode == null) {
    		if (debug != null)
        	debug.text(16384L, debugComponent, messages[53], messages[52]);
        	
        	throw new NoSuchAlgorithmException(messages[52]);
    	}
    	// Exact names are matched against an upper-case copy, while the CFB and OFB prefixes use
    	// startsWith so that a segment size can follow.
    	String upperMode = mode.toUpperCase();
    	// Leaves mode and cipher as they are, so whatever was set up before stays in place.
    	if (upperMode.equals(messages[3])) {
			return;
		} else if (upperMode.equals(messages[51])) {
        	this.mode = MODE_CBC;
        	CfbCipher2 cbcCipher = new CfbCipher2();
        	cbcCipher.setCipher(state);
        	cipher = cbcCipher;
        } else if (upperMode.startsWith(messages[50])) {
        	this.mode = MODE_CFB;
            CipherFeedback feedback = null;
            
        	// Any characters from index 3 onward are read as a segment size in bits. For example,
        	// a suffix of 16 gives segmentBits 16 and sets blockSize to 16/8 = 2. A suffix that is
        	// not a number is turned into NoSuchAlgorithmException through the catch below.
        	if (mode.length() > 3) {
				try {
                    Integer parsedBits = Integer.valueOf(mode.substring(3));
					int segmentBits = parsedBits.intValue();
					// The size must be a multiple of 8 bits and no more than one 8-byte block. The
					// blockSize assignment inside the test runs only once the modulo test has
					// passed.
					if ((parsedBits == null) ||
					((segmentBits % 8) != 0) ||
                    ((blockSize = (segmentBits/8)) > 8)) {
                		if (debug != null)
                		debug.text(16384L, debugComponent,
                                   messages[53], messages[48] + mode);
                		throw new NoSuchAlgorithmException(
                                   messages[48] + mode);
					}
             	} catch (NumberFormatException e) {
             		if (debug != null)
                	debug.exception(16384L,
                    debugComponent, messages[53], e);
                    
                    throw new NoSuchAlgorithmException(messages[49]
                                                  + mode + messages[14]);
                }
            	// The wrapper is sized to the parsed segment, while a bare prefix uses the default
            	// CipherFeedback constructor.
            	feedback = new CipherFeedback(blockSize);
            } else feedback = new CipherFeedback();
            
            feedback.setCipher(state);
            cipher = feedback;
        } else if (upperMode.startsWith(messages[47])) {
        	this.mode = MODE_OFB;
           CfbCipher3 feedback = null;
           
           // Uses the same suffix rules as CFB: for example, a suffix of 8 sets blockSize to 1
           // before the CfbCipher3 wrapper is built.
           if (mode.length() > 3) {
           try {
				Integer parsedBits = Integer.valueOf(mode.substring(3));
					int segmentBits = parsedBits.intValue();
					if ((parsedBits == null) ||
					((segmentBits % 8) != 0) ||
                    ((blockSize = (segmentBits/8)) > 8))
                	throw new NoSuchAlgorithmException(
                                   messages[48] + mode);
             } catch (NumberFormatException e) {
             		if (debug != null)
                	debug.exception(16384L,
                    debugComponent, messages[53], e);
                    throw new NoSuchAlgorithmException(messages[49] + mode + messages[14]);
                }
                feedback = new CfbCipher3(blockSize);
            } else feedback = new CfbCipher3();
            
            feedback.setCipher(state);
            cipher = feedback;
        } else if (upperMode.equals(messages[46])) {
        	this.mode = MODE_CTR;
           CfbCipher feedback = new CfbCipher();
            
            feedback.setCipher(state);
            cipher = feedback;
        } else {
			if (debug != null)
		    debug.text(16384L, debugComponent,
		               messages[53], messages[45] +
					   mode + messages[44]);
			throw new NoSuchAlgorithmException(messages[45] +
											   mode + messages[44]);
		}
		
		if (debug != null)
        debug.exit(16384L, debugComponent, messages[53]);
	}
	
    /* Sets this cipher's padding (see JCE specification) */
    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
    	if (debug != null)
        debug.entry(16384L, debugComponent, messages[15],
                    padding);
    	// A null name fails with NoSuchPaddingException before any comparison.
    	if (padding == null) {
    		if (debug != null)
        	debug.text(16384L, debugComponent, messages[15],
                 	messages[18]);
        	throw new NoSuchPaddingException(messages[18]);
    	}
		// The existing padding object is kept, so any PkcsPadding set by a constructor stays in
		// use.
		if (padding.equalsIgnoreCase(messages[1])) {
			if (debug != null)
        	debug.exit(16384L, debugComponent, messages[16]);
			return;
		} else if (padding.equalsIgnoreCase(messages[12])) {
		    // A null padding makes engineUpdate stop holding back a final block and makes
		    // engineDoFinal skip padding and unpadding.
		    this.padding = null;

        	if (debug != null)
        	debug.exit(16384L, debugComponent, messages[13]);
        } else {
		    if (debug != null)
        	debug.text(16384L,
		               debugComponent, messages[15],
                    messages[17] + padding + messages[14]);
		    throw new NoSuchPaddingException(messages[17] +
		    								 padding + messages[14]);
		}
		
    }

    /** Returns the block size of this cipher. */
    protected int engineGetBlockSize()
    {
    	if (debug != null) {
    	debug.entry(16384L, debugComponent, messages[43]);
    	debug.exit(16384L, debugComponent, messages[43],
    					new Integer(8));
		}
    	// Always returns 8, even when a CFB or OFB segment makes the internal blockSize smaller.
    	return 8;
    }

    /** Returns the expected size for an output buffer, given inputLength. */
    protected int engineGetOutputSize(int inputLength)
    {
    	// The size counts both bytes still in buffer and the new input.
    	int effectiveL = bufferedLength + inputLength;
        if (debug != null) {
        debug.entry(16384L, debugComponent, messages[29],
                    new Integer(inputLength));
		}
        if (padding == null) {
	        if (debug != null) {
    	    debug.exit(16384L, debugComponent, messages[32],
                      effectiveL);
            }

            // With no padding the output is exactly the input plus the buffered bytes.
            return effectiveL;
        }
        if (decrypting) {
            if ( debug != null) {
                debug.exit(16384L, debugComponent, messages[30],
                       effectiveL);
     		}
            // For decryption, unpadding can only remove bytes, so the full input length is an
            // upper bound.
            return effectiveL;
        }
      
        if (blockSize != 8) {
        	// In segment modes the padded output is rounded up to an 8-byte boundary measured from
        	// pendingBytes. For example, with pendingBytes 8 and effectiveL 16, the result is (16
        	// + 8) - ((16 - 8) % 8) = 24, which matches the full pad block that engineDoFinal adds
        	// in that case.
        	if (effectiveL < pendingBytes) {
		  if (debug != null)
		  debug.exit(16384L, debugComponent,
		             messages[33],
		             pendingBytes);
		  return pendingBytes;
        	} else {

		  if (debug != null)
		  debug.exit(16384L, debugComponent, messages[31],
                    (effectiveL + 8) -
                    ((effectiveL-pendingBytes) % 8));
	
		  return (effectiveL + 8) -
                ((effectiveL-pendingBytes) % 8);
     	}
        } else {
        // For whole blocks the padding object decides how many bytes to add to effectiveL.
        effectiveL += padding.padLength(effectiveL);

        if (debug != null)
        debug.exit(16384L, debugComponent, messages[34],
                   effectiveL);
        return effectiveL;
        }
        
    }

    /** Returns the initialization vector for this cipher. */
    protected byte[] engineGetIV()
    {
    	if (debug != null)
        debug.entry(16384L, debugComponent, messages[24]);
    	// ECB has no IV, so null is returned.
    	if (mode == MODE_ECB) {
    		if (debug != null)
    		debug.exit(16384L, debugComponent, messages[26],null);
    		return (null);
		}
    	if (debug != null)
        debug.exit(16384L, debugComponent, messages[25],((FeedbackCipher)cipher).getIV());
        
        // Depends on every non-ECB wrapper being a FeedbackCipher, since the cast is not checked.
        return ((FeedbackCipher)cipher).getIV();
    }

    /* holds parameters used by this cipher, or null. */
    protected AlgorithmParameters engineGetParameters()
    {
		AlgorithmParameters params = null;
        if (debug != null)
        debug.entry(16384L, debugComponent, messages[35]);

    	// ECB mode has no parameters.
    	if (mode == MODE_ECB) {
        if (debug != null)
        debug.exit(16384L, debugComponent, messages[35], null);
    		return (null);
    	} else {
        // otherwise, set 'em up
        IvParameterSpec spec = new IvParameterSpec(engineGetIV());

        // now create them.
    	String providerName;    
		// Prefers the provider named by messages[38] when it is registered and falls back to
		// messages[36] otherwise.
		if (Security.getProvider(messages[38]) == null)
		providerName = messages[36];
		else providerName = messages[38];
		
		try {
			// Failures are rethrown as unchecked RuntimeException carrying only a message text, so
			// the original exception is not attached.
			params = AlgorithmParameters.getInstance(messages[39],
											  providerName);
		} catch (NoSuchAlgorithmException e){
			if (debug != null)
        	debug.exception(16384L, debugComponent, messages[35], e);
			throw new RuntimeException(messages[37]);
		} catch (NoSuchProviderException f){
			if (debug != null)
        	debug.exception(16384L, debugComponent, messages[35], f);
			throw new RuntimeException(messages[37]);				
		}

		try {
			params.init(spec);
		} catch (InvalidParameterSpecException g){
			if (debug != null)
        	debug.exception(16384L, debugComponent, messages[35], g);
			throw new RuntimeException(messages[40]);			
		}
        } // end else non-ECB case
        if (debug != null)
        debug.exit(16384L, debugComponent, messages[35], params);
        
        return params;
    }

    /**
     * Initialize this cipher with the given key and SecureRandom. 
     */
    protected void engineInit( int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {
        if (debug != null) {
        Object argArray[] = new Object[] {new Integer(opmode), key,
                                           random};
        debug.entry(16384L, debugComponent, messages[4], argArray);
		}
		// Decryption or unwrapping in a non-ECB mode is refused here, since this overload takes no
		// IV to decrypt with.
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))) {
		    if (this.mode != MODE_ECB) {
		        if (debug != null)
        		debug.text(16384L, debugComponent, messages[4],
                    messages[21]);

                throw new InvalidKeyException(messages[21]);
	        }
	        decrypting = true;
        } else decrypting = false; 

		// The key is checked only after decrypting has already been set.
		if (key == null) {
		    if (debug != null)
        	debug.text(16384L, debugComponent, messages[4],
                    messages[19]);

            throw new InvalidKeyException(messages[19]);
        }

        // Clears any stream left from an earlier use so that buffered bytes do not leak into the
        // new operation.
        bufferedLength = 0;
    	pendingBytes = 8;
    	// With a random source, every non-ECB mode gets a fresh 8-byte IV from it.
    	if ((this.mode != MODE_ECB) && (random != null)) {
        	byte[] initVector = new byte[8];
        	random.nextBytes(initVector);
    		IvParameterSpec ivs = new IvParameterSpec(initVector);
           	try {
        	// An InvalidAlgorithmParameterException from the wrapper is traced only, and subkeys
        	// are still set up afterwards.
        	cipher.init(key, ivs);
			// Passing !decrypting selects the encryption key schedule here, because decryption in
			// non-ECB modes was refused above.
			state.initSubKeys(!decrypting);
			} catch (InvalidAlgorithmParameterException e){
        	if (debug != null)
        	debug.exception(16384L, debugComponent, messages[4], e);
			}
			if (this.mode == MODE_CBC) {
			// The property value is parsed with new Integer, so a non-numeric value ends init with
			// NumberFormatException.
			String thresholdProperty = System.getProperty(messages[22]);	
			if (thresholdProperty != null) 
				hwThreshold = (new Integer(thresholdProperty)).intValue();	
			// A threshold of zero or more prepares hwUtils and hwKeyData now, using the IV the
			// wrapper just took. The choice between hardware and software waits for the first
			// update or final call.
			if (hwThreshold >= 0) {
				hwKeyData = null;
				hwUtils = null;
				hwUtils = new JCEHdwrUtils();
				hwKeyData = hwUtils.buildKeyData(key,
				cipher.getIV());
			} else if (hwThreshold == -1) {
				hwState = 1;
			}
			} if (debug != null)
        	debug.exit(16384L, debugComponent, messages[23]);
    		// Returning here skips the keying below, which covers ECB and the case with no random
    		// source.
    		return;
    	}
		// This path covers ECB and non-ECB modes with no random source, and keys the wrapper
		// without an IV.
		cipher.init(key);
		state.initSubKeys(!decrypting);
		if (this.mode == MODE_CBC) {
		String thresholdProperty = System.getProperty(messages[22]);	
			if (thresholdProperty != null) 
				hwThreshold = (new Integer(thresholdProperty)).intValue();	
			if (hwThreshold >= 0) {
				hwKeyData = null;
				hwUtils = null;
				hwUtils = new JCEHdwrUtils();
				hwKeyData = hwUtils.buildKeyData(key,
				cipher.getIV());
			} else if (hwThreshold == -1) {
				hwState = 1;
			}
		} 
    	if (debug != null)
        debug.exit(16384L, debugComponent, messages[20]);
    }

    /**
     * Initialize this cipher with the given key, algorithm parameters, and 
     * SecureRandom.
     */
    protected void engineInit( int opmode, Key key,
                               AlgorithmParameterSpec params,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      if (debug != null) {
        Object argArray[] = new Object[] {new Integer(opmode), key,
                                           params, random};
        debug.entry(16384L, debugComponent, messages[4], argArray);
		}
		// Non-ECB decryption needs explicit parameters, because the IV cannot be made up.
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))) {
		   if ((this.mode != MODE_ECB) &&
		   	(params == null)) {
		   	if (debug != null)
        	debug.text(16384L, debugComponent, messages[4],
                    messages[21]);

        	throw new InvalidAlgorithmParameterException(messages[21]);
		   }
		   decrypting = true;
		} else decrypting = false; 

		if (key == null) {
		    if (debug != null)
        	debug.text(16384L, debugComponent, messages[4],
                    messages[19]);

            throw new InvalidKeyException(messages[19]);
        }
        
        bufferedLength = 0;
    	pendingBytes = 8;
    	// ECB ignores both params and random.
    	if (this.mode == MODE_ECB) {
        	cipher.init(key);
			state.initSubKeys(!decrypting);
        	if (debug != null)
	        debug.exit(16384L, debugComponent, messages[20]);
    		return;
    	}

		// With no parameters, a random source supplies a fresh IV; without one, the wrapper is
		// keyed with the key alone.
		if (params == null) {
			// if random is there, new IV
			if (random == null) {
				cipher.init(key);	
				// CFB and OFB run the block cipher forward in both directions, so they always take
				// the encryption subkeys, even when decrypting.
				if ((mode == MODE_CFB) || (mode == MODE_OFB))
				state.initSubKeys(true);
				else state.initSubKeys(!decrypting);
			} else {
				byte[] initVector = new byte[8];
    			random.nextBytes(initVector);
    			IvParameterSpec IVSpec = new IvParameterSpec(initVector);
				cipher.init(key, IVSpec);
				if ((mode == MODE_CFB) || (mode == MODE_OFB))
				state.initSubKeys(true);
				else state.initSubKeys(!decrypting);
			}
		} else {
			// Only IvParameterSpec is accepted; any other spec fails before the wrapper is
			// touched.
			if (!(params instanceof IvParameterSpec)) {
				if (debug != null)
        		debug.text(16384L, debugComponent, messages[4],
                           messages[5]);
        		throw new InvalidAlgorithmParameterException(messages[5]);	
			} else {
				cipher.init(key, (IvParameterSpec)params);
				if ((mode == MODE_CFB) || (mode == MODE_OFB))
				state.initSubKeys(true);
				else state.initSubKeys(!decrypting);
			}
		}
		
		// Prepares the CBC hardware path with the same property and threshold rules as the
		// random-only overload.
		if (this.mode == MODE_CBC) {
		String thresholdProperty = System.getProperty(messages[22]);	
			if (thresholdProperty != null) 
				hwThreshold = (new Integer(thresholdProperty)).intValue();	
			if (hwThreshold >= 0) {
				hwKeyData = null;
				hwUtils = null;
				hwUtils = new JCEHdwrUtils();
				hwKeyData = hwUtils.buildKeyData(key,
				cipher.getIV());
			} else if (hwThreshold == -1) {
				hwState = 1;
			}
		}
    	if (debug != null)
        debug.exit(16384L, debugComponent, messages[23]);
    }

    /**
     * Initialize this cipher with the given key, algorithm parameters, and 
     * SecureRandom.
     */
    protected void engineInit( int opmode, Key key, AlgorithmParameters params,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
    	if (debug != null) {
        Object argArray[] = new Object[] {new Integer(opmode), key,
                                           params, random};
        debug.entry(16384L, debugComponent, messages[4], argArray);
        }
		IvParameterSpec initVector = null;
		// A null params is passed on as a null spec, so the spec overload's null rules apply,
		// including its refusal of non-ECB decryption.
		if (params != null) {
			try {
			initVector = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
		        if (debug != null)
        		debug.exception(16384L, debugComponent, messages[4], e);
        		throw new InvalidAlgorithmParameterException(messages[5]);
			}
		}
		// All keying happens in the spec overload, which receives the IvParameterSpec taken from
		// params.
		engineInit(opmode, key, initVector, random);
    	if (debug != null)
        debug.exit(16384L, debugComponent, messages[4]);
	}

    /**
     * Update a block of bytes, returning the result.
     * This method gets an output buffer from the heap and calls
     * <b>engineUpdate(byte[], int, int, byte[], int)</b> to do the 
     * work and return the result.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <b>input</b> input the data begins.
     * @param inputLength the number of bytes to process.
     *
     * @return a buffer containing the results of updating 
     *          <b>inputLength</b> bytes of <b>input</b>, beginning at
     *          <b>inputOffset</b>.
     */    
    protected byte[] engineUpdate(byte[] input,
                                  int inputOffset,
                                  int inputLength)
    {
    	byte[] result = null;
    	if (debug != null) {
		Object argArray[] = new Object[] {input, new Integer(inputOffset),
		                                      new Integer(inputLength)};
		debug.entry(16384L, debugComponent, messages[60], argArray);
		}
		try  {
			// The scratch array is sized by engineGetOutputSize, then cut down to the length
			// actually written.
			byte tmpResult[] = new byte[engineGetOutputSize(inputLength)];
			int resultLength = engineUpdate(input, inputOffset, inputLength, tmpResult, 0);
			if (resultLength < tmpResult.length) {
				result = new byte[resultLength];
				System.arraycopy(tmpResult, 0, result, 0, result.length);	
			} else {
				result = tmpResult;
			}
		} catch (ShortBufferException e) {
		if (debug != null)
		debug.exception(16384L, debugComponent, messages[60], e);
		}
		if (debug != null)
		debug.exit(16384L, debugComponent, messages[60], result);
		return result;
	}

    /**
     * Update a block of bytes, storing the result in the output buffer.
     * Only whole blocks are processed; the remaining bytes are buffered.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <b>input</b> input the data begins.
     * @param inputLength the number of bytes to process.
     * @param outputBuffer the output buffer.
     * @param outputOffset the offset in <b>outputBuffer</b> ouput where 
     *           the result is stored.
     *
     * @return the number of bytes stored in the output buffer.
     *
     * @exception <b>ShortBufferException</b> -- if the engine can not store
     *          the result.
     */
    protected int engineUpdate(byte[] input,
                               int inputOffset,
                               int inputLength,
                               byte[] outputBuffer,
                               int outputOffset)
    throws ShortBufferException
    {
 		if (debug != null) {
		Object argArray[] = new Object[] {input, new Integer(inputOffset),
		                                      new Integer(inputLength),
		                                  	  outputBuffer, new Integer(outputOffset)};
		debug.entry(16384L, debugComponent, messages[60], argArray);
		}
   		// The amount that could be processed is the new input plus the bytes already carried in
   		// buffer.
   		int outputLength = inputLength + bufferedLength;
		int leftoverLength = 0;
    	// If padding, we consider the last 8 bytes ahead of time,
    	// as we check for padding.
    	if ((padding != null) && decrypting) outputLength -= 8;
    	
    	// The length is clamped because holding back 8 bytes can make it negative when fewer bytes
    	// are available; everything is then buffered.
    	if (outputLength < 0) outputLength = 0;

    	// Output is rounded down to whole units of blockSize; for CFB16, 5 available bytes emit 4
    	// and carry 1.
    	leftoverLength = outputLength % blockSize; 
        outputLength = outputLength - leftoverLength;
    	// The buffer check runs before any state changes, so a failed call leaves buffer and the
    	// counters untouched.
    	if (outputBuffer == null || 
		(outputBuffer.length - outputOffset < outputLength)) {
   		   	if (debug != null)
        	debug.text(16384L,
                debugComponent, messages[60],
                messages[62] + outputLength + messages[61]);
               
            throw new ShortBufferException(messages[62] +
            						   outputLength + messages[61]);
        }
        // Here's the streaming code: all output is produced on an
        // even-block basis.
		if (!(hwState > 0)) {
		if ((mode == MODE_CBC) && (hwThreshold <= inputLength))
			hwState = 2;
		else {
			hwState = 1;
			hwKeyData = null;
			hwUtils = null;
		}
		}	

		if (outputLength > 0) {	
			// The bytes to process are gathered in one array: buffered bytes first, then the front
			// of the new input.
			byte[] tmpInput = new byte[outputLength];
			int bytesToUse = outputLength - bufferedLength;
			int bytesFromBuffer = bufferedLength;
			// A negative count means the buffer alone holds more than will be emitted. For
			// example, padded decryption with 15 buffered bytes and 1 input byte emits 8, all of
			// them taken from buffer.
			if (bytesToUse < 0) {
				bytesToUse = 0;
				bytesFromBuffer = outputLength;
			}

			if (bufferedLength != 0) System.arraycopy (buffer, 0, tmpInput, 0, bytesFromBuffer);
			if (bytesToUse > 0) System.arraycopy (input, inputOffset, tmpInput, bytesFromBuffer,
							       bytesToUse);
			try {
				if (hwState == 2 ) {
				if (decrypting) 
					hwUtils.decryptBlocks(tmpInput, 0, outputLength,
				outputBuffer, outputOffset, hwKeyData);
				else  hwUtils.encryptBlocks(tmpInput, 0, outputLength,
				outputBuffer, outputOffset, hwKeyData); 
				} else {
				if (decrypting)
					cipher.decrypt(tmpInput, 0, outputLength, outputBuffer, outputOffset);
				else cipher.encrypt(tmpInput, 0, outputLength, outputBuffer, outputOffset);
				}

			} catch (IllegalBlockSizeException e) {
				if (debug != null)
				debug.exception(16384L, debugComponent,
                             		messages[60], e);
			}
			
    		// Tracks how far the segment stream has moved from the 8-byte boundary. For example,
    		// pendingBytes 8 with 6 bytes emitted leaves 2, and a later 4 bytes gives 8 - ((4 - 2)
    		// % 8) = 6.
    		if (blockSize != 8) {
		    if (outputLength < pendingBytes) {
			pendingBytes -= outputLength;
		    }
		    else {
			pendingBytes = 8 -
				((outputLength-pendingBytes) % 8);
    		}
			}
    		// Moves past the consumed input and output, and drops the bytes taken from buffer from
    		// its count.
    		inputLength -= bytesToUse;
			inputOffset += bytesToUse;
			outputOffset += outputLength;
			bufferedLength -= bytesFromBuffer;
		// If we are left with some bytes in the buffer, we shift
			if (bufferedLength > 0){ 
				// Moves any unconsumed buffer bytes to the front so that new input can be appended
				// after them.
				System.arraycopy(buffer, bytesFromBuffer, buffer, 0, bufferedLength);
		}
		}
	//Fit the remaining input into the buffer

	if (inputLength > 0) System.arraycopy(input, inputOffset,
                                                  buffer, bufferedLength, inputLength);
		bufferedLength += inputLength;

		if (debug != null)
        debug.exit(16384L, debugComponent, messages[60],
                   outputLength < 0 ? 0 : outputLength);
		return outputLength < 0 ? 0 : outputLength;
   	}

    /**
     * Finish a multi-part transformation (<b>Final buffer</b>)
     *
     * The invoation
     * <blockquote><pre>
     * buf = engineDoFinal(input, inputOffset, inputLength);
     * </pre></blockquote>
     *
     * performs the multi-part transformation
     * <blockquote><pre>
     * buf = lastpart.engineDoFinal();
     * </pre></blockquote>
     *
     * where <b>lastpart</b> is a single-part transformation running in
     * the same mode as <b>this</b> with the same key and parameters.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <b>input</b> input the data begins.
     * @param inputLength the number of bytes to process.
     *
     * @return a buffer containing the results of applying the transforms to the
     *          inputs and any buffered data.
     *
     * @exception <b>IllegalBlockSizeException</b> -- if this algorithm is 
     *          unable to process the input data provided.
     * @exception <b>BadPaddingException</b> -- if the data to be unpadded is 
     *          not correctly padded.
     */
    protected byte[] engineDoFinal(byte[] input,
                                   int inputOffset,
                                   int inputLength)
    throws IllegalBlockSizeException, BadPaddingException
    {
    	byte[] result = null;
    	if (debug != null) {
		Object argArray[] = new Object[] {input, new Integer(inputOffset),
		                                      new Integer(inputLength)};
		debug.entry(16384L, debugComponent, messages[9],
                    argArray);
		}
		try  {
			// The scratch array is sized by engineGetOutputSize and then cut down to the length
			// actually produced.
			byte tmpResult[] = new byte[engineGetOutputSize(inputLength)];
			int resultLength = engineDoFinal(input, inputOffset,
                                       inputLength,
                                       tmpResult, 0);
			if (resultLength < tmpResult.length) {
			result = new byte[resultLength];
        	// A zero-length result skips the copy and returns an empty array.
        	if (resultLength != 0)
			System.arraycopy(tmpResult, 0, result, 0,
                                 result.length); 
			} else result = tmpResult;
		} catch (ShortBufferException e) {
			if (debug != null)
        	debug.exception(16384L, debugComponent, messages[9], e);
		}
		if (debug != null)
        debug.exit(16384L, debugComponent, messages[9], result);
		return result;
    }

    /**
     * Finish a multiple-part transformation and store the result in
     * the output buffer.  This method resets the cipher to the state it was 
     * in when previously initialized via a call to <b>engineInit</b>.  
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <b>input</b> input the data begins.
     * @param inputLength the number of bytes to process.
     * @param outputBuffer the output buffer.
     * @param outputOffset the offset in <b>outputBuffer</b> ouput buffer where the 
     *           result is stored.
     *
     * @return the number of bytes stored in the output buffer.
     *
     * @exception <b>IllegalBlockSizeException</b> -- if this algorithm is 
     *          unable to process the input data provided.
     * @exception <b>ShortBufferException</b> -- if the engine can not store
     *          the result.
     * @exception <b>BadPaddingException</b> -- if the data to be unpadded is 
     *          not correctly padded.
     */
    protected int engineDoFinal(byte[] input,
                                int inputOffset,
                                int inputLength,
                                byte[] outputBuffer,
                                int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
 		if (debug != null) {
		Object argArray[] = new Object[] {input, new Integer(inputOffset),
		                                      new Integer(inputLength),
		                                  	  outputBuffer, new Integer(outputOffset)};
		debug.entry(16384L, debugComponent, messages[9],
                    argArray);
		}

		// The final length starts as the bytes in buffer plus the new input.
		int effectiveL = bufferedLength + inputLength;
		int pad = 0;
	   	// With a feedback segment smaller than a block, track the
    	// number of bytes left in the current block
    	if (blockSize != 8) {
		if (effectiveL < pendingBytes) {
			pendingBytes -= effectiveL;
		}
		else {
			pendingBytes = 8 - ((effectiveL-pendingBytes) % 8);
    		}
			pad = pendingBytes;
		} else if (padding != null) {
		// For whole blocks the padding object gives the number of bytes to add.
		pad = padding.padLength(effectiveL);
		} 

    	// Padded decryption in a segment mode must end on an 8-byte boundary. For example, CFB16
    	// with pendingBytes 8 and 10 final bytes gives 8 - (2 % 8) = 6, which throws.
    	if ((pendingBytes > 0) && (pendingBytes != 8) && 
			(padding != null) && (decrypting)) {
		if (debug!=null) {
        debug.text(16384L, 
                   debugComponent, messages[9],
                   messages[6]);
        }
    		throw new IllegalBlockSizeException(messages[6]);
    	}
    	// Only padded encryption adds pad bytes to the length it writes.
    	if (!decrypting && (padding != null)) effectiveL += pad;
		// A null buffer always fails. A short buffer fails except in padded decryption, whose real
		// length is known only after unpadding and is checked further down.
		if (outputBuffer == null || (outputBuffer.length - outputOffset < effectiveL) &&
    		    !(decrypting && (padding != null))) {
        if (debug != null)
        debug.text(16384L, debugComponent, messages[9],
                   messages[10] + (outputBuffer.length - outputOffset) + messages[7] +
		   effectiveL + messages[11]);

            throw new ShortBufferException(messages[10] + 
	            	(outputBuffer.length - outputOffset) + messages[7] +
		       		effectiveL + messages[11]);
    	}

    	// Attempt to switch to using the hardware; only CBC mode
    	// can use it.
		if (!(hwState > 0)) {
		if ((mode == MODE_CBC) && (hwThreshold <= inputLength))
			hwState = 2;
		else {
			hwState = 1;
			hwKeyData = null;
			hwUtils = null;
		}
    	}

    	int finalResultLength = effectiveL;
    	byte[] decipherBuffer = null;
    	byte[] result = outputBuffer;
    	int resultStart = outputOffset;
    	// Padded encryption copies the buffered bytes and the input into one array, writes pad
    	// bytes after them through padWithLen, and then encrypts the whole array.
    	if ((padding != null) && (!decrypting)) {
	   	byte[] fullBuffer = new byte[effectiveL];
    	  	if (bufferedLength != 0) System.arraycopy(buffer, 0, fullBuffer,
                                  	   0, bufferedLength);
		if (inputLength != 0) System.arraycopy (input, inputOffset,
					 fullBuffer, bufferedLength, inputLength);
        padding.padWithLen(fullBuffer, (effectiveL - pad), pad);
		finalResultLength = cryptBlocks(fullBuffer, 0, result, resultStart, effectiveL);
    	} else {
		// Padded decryption goes to a scratch buffer so it can be unpadded.
		if (padding != null) {
	    	decipherBuffer = new byte[effectiveL];
    	    	result = decipherBuffer;
            	resultStart = 0;
		}
		// With nothing buffered, the input is processed in place without a copy.
		if (bufferedLength == 0) { 
			finalResultLength = cryptBlocks(input, inputOffset,
					 result, resultStart, inputLength);
		} else {
			byte[] fullBuffer = new byte[effectiveL];
			System.arraycopy(buffer, 0, fullBuffer, 0, bufferedLength);
			if (inputLength != 0) System.arraycopy(input, inputOffset, fullBuffer, bufferedLength,
						     inputLength);
			finalResultLength = cryptBlocks(fullBuffer, 0,
						  result, resultStart,
						  effectiveL);
		}
	}
    	if (decrypting && padding != null) {
		int unpaddedLength = 0;
            	// A negative result from unpad means the padding is invalid.
            	if ((unpaddedLength = padding.unpad(decipherBuffer, 0, finalResultLength)) < 0) {
        		if (debug != null) 
        		debug.text(16384L, 
                   debugComponent, messages[9],
                   messages[8]);

                	throw new BadPaddingException(messages[8]);
		}

        	finalResultLength = unpaddedLength;
        	// Only now is the unpadded length known, so this is where padded decryption checks the
        	// caller's buffer.
        	if (outputBuffer.length - outputOffset < finalResultLength) {
        	if (debug != null)
            debug.text(16384L, 
                   debugComponent,
                   messages[9],
                   messages[10] +
                   (outputBuffer.length - outputOffset) +
                   messages[7] +
		   finalResultLength +
                   messages[11]);

	    	throw new ShortBufferException(messages[10] +
	            (outputBuffer.length - outputOffset) + 
                messages[7] +
		   finalResultLength + 
                messages[11]);
        	}
        	for(int i=0; i<finalResultLength; i++)
				outputBuffer[outputOffset + i] = decipherBuffer[i];
    	} 

    	// Resets the streaming counters and the feedback state, so the cipher can run again with
    	// the same key without a new init.
    	bufferedLength = 0;
		pendingBytes = 8;
    	if (mode != MODE_ECB) {
		 ((FeedbackCipher)cipher).reset();
		}

        if (debug != null)
        	debug.exit(16384L, debugComponent, messages[9],
                		finalResultLength);

		return finalResultLength;
    }

	// Encrypts or decrypts whole blocks through the hardware or the software cipher.
	private int cryptBlocks(byte[] input, int inputOffset, 
				byte[] output, int outputOffset, int length)
	throws IllegalBlockSizeException
	{
  		if (debug != null) {
		Object argArray[] = new Object[] {input, new Integer(inputOffset),
		                                  output, new Integer(outputOffset),
		                                  new Integer(length)};
		debug.entry(8192L, debugComponent, messages[56], argArray);
		}
		// Returns 0 for null or empty input without doing any crypto work.
		if ((input == null) || (length == 0)) {
                	return 0;
        	}
        
        	// Whole-block modes need the length to be a multiple of blockSize, while CFB and OFB
        	// accept any length. The message chosen depends on whether padding is set.
        	if ((length % blockSize != 0) && (mode != MODE_CFB) && (mode != MODE_OFB)) {
       		if (padding != null) {
            		if (debug!=null)
            		debug.text(8192L, debugComponent, messages[56], messages[54] +
			       blockSize + messages[57]);

	        	throw new IllegalBlockSizeException(messages[54] + blockSize + messages[57]);
	    	} else {
			if (debug!=null)
            		debug.text(8192L, debugComponent, messages[56], messages[55] +
			       blockSize + messages[57]);

	        	throw new IllegalBlockSizeException(messages[55] + blockSize + messages[57]);
		}
        	}

		// Uses the route fixed in hwState: hwUtils with the prepared key data, or the software
		// wrapper.
		if (hwState == 2) {
		if (decrypting)
        		hwUtils.decryptBlocks(input, inputOffset,
                                  length, output,
                                  outputOffset, hwKeyData);
		else hwUtils.encryptBlocks(input, inputOffset,
                                  length, output,
                                  outputOffset, hwKeyData);
		
		} else {
		if (decrypting)
	        cipher.decrypt(input, inputOffset, length, output, outputOffset);
		else cipher.encrypt(input, inputOffset, length, output, outputOffset);
		}

        	if (debug != null)
        	debug.exit(8192L, debugComponent, messages[56], length );

        	// Returns the requested length, not a count reported by either route.
        	return length;
	}

    protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
		int thisKeySize = 0;
		if (debug != null)
        debug.entry(16384L, debugComponent, messages[27], key);
		// Accepts only an 8-byte encoding whose bytes pass DESKeySpec.isParityAdjusted, and
		// reports 56 bits, the DES key length without parity bits. Any other key is refused with
		// InvalidKeyException.
		byte[] keyArray = key.getEncoded();
		if (keyArray.length == 8 && DESKeySpec.isParityAdjusted(keyArray,0)) {
			thisKeySize = 56;
			if (debug != null)
			debug.exit(16384L, debugComponent, messages[27],
					thisKeySize);
		} else {
	  		if (debug != null) 
	  		debug.text (16384L, debugComponent, messages[27],
			messages[28]);
			throw new InvalidKeyException();
		}
		
		return thisKeySize;
	}
    
    /**
     * Encrypts the key's encoding in one engineDoFinal call, in whatever direction the last
     * engineInit set. A null or empty encoding fails with InvalidKeyException, and a
     * BadPaddingException is traced only, which leaves the result null.
     */
    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException
	{
	  byte[] wrappedKey = null;
	  if (debug != null)
	  debug.entry(16384L, debugComponent, messages[41], key);
	  try {
		byte[] keyVal = key.getEncoded();
		if ((keyVal != null) && keyVal.length != 0) {
			wrappedKey = engineDoFinal(keyVal, 0, keyVal.length);
		} else {
			if (debug != null)
			debug.text(16384L, debugComponent,messages[41],messages[42]);
			throw new InvalidKeyException(messages[42]);
		}
				
	  } catch (BadPaddingException e) {
		if (debug != null) debug.exception(16384L, debugComponent,
						 messages[41], e);
	  }
	  if (debug != null) debug.exit(16384L, debugComponent,
					   messages[41], wrappedKey);
	  return wrappedKey;  
	}
	
    /**
     * Decrypts the wrapped bytes with engineDoFinal and builds a key of the requested type through
     * ConstructKeys. A type other than the three handled here returns null, and padding or
     * block-size errors become InvalidKeyException with no message.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
		    			   int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
	{
        
        Key unwrappedKey=null;
      if (debug != null) {
	    Object argArray[] = new Object[] {wrappedKey, wrappedKeyAlgorithm,
		                                  new Integer(wrappedKeyType)};
		debug.entry(16384L, debugComponent, messages[59], argArray);
	  }
	  try {
        byte[] decipheredKey =
			engineDoFinal(wrappedKey, 0, wrappedKey.length);

        switch (wrappedKeyType) {
		case Cipher.SECRET_KEY:
			unwrappedKey =
			   ConstructKeys.toSecretKey(decipheredKey,
						     wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			unwrappedKey =
			   ConstructKeys.toPrivateKey(decipheredKey,
						      wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			unwrappedKey =
			   ConstructKeys.toPublicKey(decipheredKey,
						     wrappedKeyAlgorithm);
			break;
		}
	} catch (BadPaddingException e) {
	  if (debug != null) debug.exception(16384L, debugComponent, messages[59], e);
	  throw new InvalidKeyException();
	} catch (IllegalBlockSizeException f) {
	  if (debug != null) debug.exception(16384L, debugComponent, messages[59], f);
	  throw new InvalidKeyException();
	}
	if (debug != null) debug.exit(16384L, debugComponent,messages[59], unwrappedKey);	
    return unwrappedKey;
  }

	// Masks the only character of a one-character string; longer strings pass unchanged.
	 private static char[] xorChars(String value) {
        // The loop body runs only once: any length other than one, including zero, returns the
        // array unchanged at once, and a length of one leaves the loop because the while test
        // needs zero.
        char chars[] = value.toCharArray();
        int length;
        do {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x6c;
        return chars;
    }

    // Unmasks each character with a five-byte repeating key.
    private static String xorToString(char chars[]) {
        // Works on the given array in place, taking the key byte from the position modulo 5.
        int i = 0;
        while(i < chars.length) {
            switch(i % 5) {
                case 0:
                    chars[i] ^= 0x68;
                    break;

                case 1:
                    chars[i] ^= 0xf;
                    break;

                case 2:
                    chars[i] ^= 0x39;
                    break;

                case 3:
                    chars[i] ^= 0x3b;
                    break;

                default:
                    chars[i] ^= 0x6c;
                    break;
            }
            i++;
        }

        // Interning means equal results share one String instance.
        return (new String(chars)).intern();
    }
}
