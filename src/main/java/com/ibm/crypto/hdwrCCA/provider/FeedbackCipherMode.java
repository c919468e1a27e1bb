package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class FeedbackCipherMode
    extends SymmetricCipher
    implements FeedbackCipher
{
    
    private static final String feedbackName = unmaskString(unmaskChars(""));

    private SymmetricCipher cipher;
    private byte[] iv = null;
    private byte[] register = null;
    private byte[] keystream;
    private int blockSize = -1;
    private int feedbackSize = 8;  // feedback in bytes

    private static Debug debug =
        Debug.getInstance(unmaskString(unmaskChars("")));

    // set class name for debug
    private static String className = unmaskString(unmaskChars(""));
    private static String[] strings = {
        unmaskString(unmaskChars("")), // 0
        unmaskString(unmaskChars("")), // 1
        unmaskString(unmaskChars("")), // 2
        unmaskString(unmaskChars("")), // 3
        unmaskString(unmaskChars("")), // 4
        unmaskString(unmaskChars("")), // 5
        unmaskString(unmaskChars("")), // 6
        unmaskString(unmaskChars("")), // 7
        unmaskString(unmaskChars("")), // 8
        unmaskString(unmaskChars("")), // 9
        unmaskString(unmaskChars("")), // 10
        unmaskString(unmaskChars("")), // 11
        unmaskString(unmaskChars("")), // 12
        unmaskString(unmaskChars("")), // 13
        unmaskString(unmaskChars("")), // 14
        unmaskString(unmaskChars("")), // 15
        unmaskString(unmaskChars("")), // 16
        };

    /**
     * Default constructor to set up cipher from derived objects.
     */
    FeedbackCipherMode()
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[8]);
            debug.exit(16384L, className, strings[8]);
        }
    }
    
    /**
     * Constructor with feedback size.
     */
    FeedbackCipherMode(int feedbackSize)
    {
        if (debug != null)
            debug.entry(16384L, className, strings[8],
                        new Integer(feedbackSize));

        this.feedbackSize = feedbackSize;

        if (debug != null)
            debug.exit(16384L, className, strings[8]);
    }
    
    /**
     * Returns the string representation of the feedback mode.
     * 
     */
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, className, strings[15]);
            debug.exit(16384L, className, strings[15], feedbackName);
        }
        return feedbackName;
    }  

    /**
     * Reset method for the cipher feedback mode.
     */
    public void reset()
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[13]);
        } 

        // Reset register to IV
        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L, className, strings[13]);
        }
    }

    /**
     * Returns the initialization vector (IV) if any. 
     * 
     * @return byte[] initialization vector if IV is set, otherwise, null.
     */
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
            debug.exit(16384L, className, strings[16], iv);
        } 
        return iv;
    }
    
    /**
     * Method to set the underlying block cipher for the feedback mode object.
     * 
     */
    void setCipher(SymmetricCipher cipher)
	throws NoSuchAlgorithmException
    {
	if (debug != null) {
	    debug.entry(16384L, className, strings[12], cipher);
	}
	
        if ((cipher != null) && ((blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;
            keystream = new byte[blockSize];
            // Allocate a register the size of the block cipher
            register = new byte[blockSize];
            if (feedbackSize > blockSize) feedbackSize = blockSize;
        }
        else {
	    if (debug != null) {
		debug.text(16384L, className,
			   strings[12], strings[11]);
	    }
	    
	    throw new NoSuchAlgorithmException(strings[11]);
        }
	
	if (debug != null) {
	    debug.exit(16384L, className, strings[12]);
	}
    }

    /**
     * Getter method for the block size of the feedback cipher.
     */
    @Override
    int getBlockSize()
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[14]);
            debug.exit(16384L, className, strings[14],
                       new Integer(blockSize)); 
        }
        return blockSize;
    }   

    /**
     * Getter method for the feedback size of the feedback cipher in bits.
     * @return the feedback size in bits for this cipher. 
     */
    int getFeedbackSize()
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0],
                       new Integer(feedbackSize*8));
        }
        return feedbackSize * 8;
    }    
        
    /**
     * Initialize the feedback cipher with a key and a randomly
     * generated IV.
     */
    @Override
    void init(Key key)
	throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], key);
        }

        // Set key for underlying cipher
        cipher.init(key);

        SecureRandom rnd = null;
        
        try {
            rnd = SecureRandom.getInstance(strings[10]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[3], e);
            }
            rnd = new SecureRandom();
        }

        // Generate a random IV
        iv = new byte[blockSize];
        rnd.nextBytes(iv);

        // Set register
        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Initialize the feedback cipher with a key and parameters. For
     * feedback ciphers, the parameters are the Initialization vector.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec spec)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], key, spec);
        }

        if (spec != null && spec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)spec).getIV();

            if (iv == null || iv.length != blockSize) {
                if (debug != null) {
                    debug.text(16384L, className,
                               strings[3], strings[4]);
                }
                throw new InvalidAlgorithmParameterException
                    (strings[4]);
            }

            // Set register
            System.arraycopy(iv, 0, register, 0, blockSize);

            // Set key for underlying cipher
            cipher.init(key);
        }
        else if (spec != null && spec instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec)spec).getIV();

            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className,
                               strings[3], strings[6]);
                }
                throw new InvalidAlgorithmParameterException
                    (strings[5]);
            }

            // Set register
            System.arraycopy(iv, 0, register, 0, blockSize);

            // Set key for underlying cipher
            cipher.init(key, spec);
        }
        else if (spec != null && spec instanceof RC2ParameterSpec) {
            iv = ((RC2ParameterSpec)spec).getIV();

            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className,
                               strings[3], strings[6]);
                }
                throw new InvalidAlgorithmParameterException
                    (strings[5]);
            }

            // Set register
            System.arraycopy(iv, 0, register, 0, blockSize);

            // Set key for underlying cipher
            cipher.init(key, spec);
        }
        else {
            if (debug != null) {
                debug.text(16384L, className,
                           strings[3], strings[7]);
            }
            throw new InvalidAlgorithmParameterException
                (strings[7]);
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
    }

    /**
     * Perform out of place CFB encryption.
     * The input is encrypted and the output is written to a new
     * buffer. 
     */
    @Override
    void encrypt(byte[] input, int inOfs, int inLen, byte[] output, int outOfs)
        throws IllegalBlockSizeException
    {
        if (debug != null) {
            Object[] arguments = {input, new Integer(inOfs), 
                                  new Integer(inLen), output, 
                                  new Integer(outOfs)};
            debug.entry(16384L, className, strings[9], arguments);
        }

        byte b;
        // Number of bytes to shift down
        int feedShift = blockSize - feedbackSize;
        // Number of full blocks
        int blocks = inLen / feedbackSize;
        // Size of last (possibly partial) block
        int lastSize = inLen % feedbackSize;
        
	// If block size equals feedback size, no shifting of the register
	// is needed. Put this in a separate block as this is a frequent case.
        if (feedShift == 0) {
            while (blocks > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                                                                                
                // XOR keystream with plain text to generate cipher text
                for (int i=0; i < blockSize; i++) {
                    b = (byte) (keystream[i] ^ input[i+inOfs]);
                    output[i+outOfs] = b;
                    register[i] = b; 
                }
                
                // Update input and output offset pointers
                inOfs += feedbackSize;
                outOfs += feedbackSize;
                
                blocks--;  // decrement block count by 1
            }
            // There is a final partial block
            if (lastSize > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                 
                // XOR keystream with plain text to generate cipher text
                for (int i=0; i < lastSize; i++) {
                    b = (byte) (keystream[i] ^ input[i+inOfs]);
                    output[i+outOfs] = b;
                    register[i] = b;
                }
            }
        } else {
            while (blocks > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                                                                                
                // Shift register down after encryption
                System.arraycopy(register, feedbackSize, 
                                 register, 0, feedShift);
                                                                                
                // XOR keystream with plain text to generate cipher text
                for (int i=0; i < feedbackSize; i++) {
                    b = (byte) (keystream[i] ^ input[i+inOfs]);
                    output[i+outOfs] = b;
                    register[i+feedShift] = b; 
                }
                
                // Update input and output offset pointers
                inOfs += feedbackSize;
                outOfs += feedbackSize;
                
                blocks--;  // decrement block count by 1
            }
            // There is a final partial block
            if (lastSize != 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                 
                // Shift register down after encryption
                System.arraycopy(register, feedbackSize, 
                                 register, 0, feedShift);
                                                                                
                // XOR keystream with plain text to generate cipher text
                for (int i=0; i < lastSize; i++) {
                    b = (byte) (keystream[i] ^ input[i+inOfs]);
                    output[i+outOfs] = b;
                    register[i+feedShift] = b;
                }
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, className, strings[9]);
        }
    }

    /**
     * Perform out of place CFB decryption.
     * The input is decrypted and the output is written to a new
     * buffer. 
     */
    @Override
    void decrypt(byte[] input, int inOfs, int inLen, byte[] output, int outOfs)
        throws IllegalBlockSizeException
    {
        if (debug != null) {
            Object[] arguments = {input, new Integer(inOfs),
                                  new Integer(inLen), output,
                                  new Integer(outOfs)};
            debug.entry(16384L, className, strings[1], arguments);
        }

        // Number of bytes to shift down
        int feedShift = blockSize - feedbackSize;
        // Number of full blocks
        int blocks = inLen / feedbackSize;
        // Size of last (possibly partial) block
        int lastSize = inLen % feedbackSize;
        
	// If block size equals feedback size, no shifting of the register
	// is needed. Put this in a separate block as this is a frequent case.
        if (feedShift == 0) {
            while (blocks > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                
                for (int i=0; i < blockSize; i++) {
                    register[i] = input[i+inOfs];
                    output[i+outOfs] = (byte) (input[i+inOfs] ^ keystream[i]);
                }
                
                // Update input and output offset pointers
                outOfs += feedbackSize;
                inOfs += feedbackSize;
                
                blocks--;  // decrement block count by 1
            }
            // There is a final partial block
            if (lastSize > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);

                for (int i=0; i < lastSize; i++) {
                    register[i] = input[i+inOfs];
                    output[i+outOfs] = (byte) (input[i+inOfs] ^ keystream[i]);
                }
            }
        } else {
            while (blocks > 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                
                // Shift register down after encryption
                System.arraycopy(register, feedbackSize, 
                                 register, 0, feedShift);
                
                for (int i=0; i < feedbackSize; i++) {
                    register[i+feedShift] = input[i+inOfs];
                    output[i+outOfs] = (byte) (input[i+inOfs] ^ keystream[i]);
                }
                
                // Update input and output offset pointers
                outOfs += feedbackSize;
                inOfs += feedbackSize;
                
                blocks--;  // decrement block count by 1
            }
            // There is a final partial block
            if (lastSize != 0) {
                // Encrypt register
                cipher.encrypt(register, 0, blockSize, keystream, 0);

                // Shift register down after encryption
                System.arraycopy(register, feedbackSize, 
                                 register, 0, feedShift);
        
                for (int i=0; i < lastSize; i++) {
                    register[i+feedShift] = input[i+inOfs];
                    output[i+outOfs] = (byte) (input[i+inOfs] ^ keystream[i]);
                }
            }
        }

        if (debug != null) {
            debug.text(16384L, className,
                       strings[1], strings[2]+output.toString());
            debug.exit(16384L, className, strings[1]);
        }
    }

    // Unmask a message string: single characters are masked with a fixed key
    private static char[] unmaskChars(String strMasked)
    {
        char[] chars = strMasked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '2';
        }
        return chars;
    }

    // Unmask a message string: each character is masked with a rotating key
    private static String unmaskString(char[] chars)
    {
        char b2;
        for (int i = 0; i < chars.length; i++) {
            b2 = chars[i];
            switch(i % 5) {
            default: b2 ^= '2';
                break;
            case 0: b2 ^= 'Q';
                break;
            case 1: b2 ^= '@';
                break;
            case 2: b2 ^= 'R';
                break;
            case 3: b2 ^= 'T';
                break;
            }
            chars[i] = b2;
        }
        return new String(chars).intern();
    }
}
