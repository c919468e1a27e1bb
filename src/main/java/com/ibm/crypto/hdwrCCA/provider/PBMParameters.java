/*
 * Holds password-based MAC parameters for the JCA: a salt, a one-way-function algorithm ID, an
 * iteration count and a MAC algorithm ID. Values arrive either from a PBMParameterSpec or from a
 * DER SEQUENCE, and both engineInit paths end in validate, which checks all four fields as a set.
 * engineGetEncoded writes the fields in the same order engineInit(byte[]) reads them, so its
 * output can be fed back in. engineGetParameterSpec, engineGetEncoded and engineToString read the
 * fields and expect an init call to have set them first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {
    /**
     * Message table indexed by position throughout the class; each entry serves as an exception
     * text, a debug text or the method label passed to debug calls. It is built during static
     * initialization, before debug and className, by passing each literal through scrambleChars
     * and then unscrambleString.
     */
    private static String[] messages = {unscrambleString(scrambleChars("")),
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
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars("")),
            unscrambleString(scrambleChars("")), unscrambleString(scrambleChars(""))};
    /**
     * Every trace call below checks debug for null first, so the class behaves the same whether or
     * not getInstance returned an instance.
     */
    private static Debug debug = Debug.getInstance(unscrambleString(scrambleChars("")));
    private static String className = unscrambleString(scrambleChars(""));

    /**
     * The fields are assigned one by one before validate runs, so after a failed init they keep
     * whatever was assigned up to that point.
     */
    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;

    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(16384L, className, messages[9], algorithmParameterSpec);
        }
        // Any other spec type, null included, fails the instanceof test and throws before any
        // field is assigned.
        if (!(algorithmParameterSpec instanceof PBMParameterSpec)) {
            if (debug != null) {
                debug.text(16384L, className, messages[9], messages[0]);
            }
            throw new InvalidParameterSpecException(messages[0]);
        } else {
            // The clone gives this object its own salt array, so later changes to the array handed
            // out by the spec cannot reach it.
            salt = ((PBMParameterSpec) algorithmParameterSpec).getSalt().clone();
            owf = ((PBMParameterSpec) algorithmParameterSpec).getOwf();
            this.iterationCount = ((PBMParameterSpec) algorithmParameterSpec).getIterationCount();
            mac = ((PBMParameterSpec) algorithmParameterSpec).getMac();
            // validate runs only after all four fields are set, because it checks them together.
            validate();
            if (debug != null) {
                debug.exit(16384L, className, messages[9]);
            }
            return;
        }
    }

    /**
     * Runs the checks in a fixed order and throws on the first failure: salt non-null and
     * non-empty, owf present and named like messages[23], iterationCount at least 1, mac present
     * and named like messages[28]. For example, a good salt and owf with iterationCount 0 fail the
     * third check with messages[20] + "0".
     */
    private void validate() throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(8192L, className, messages[26]);
        }
        if (salt == null || salt.length == 0) {
            if (debug != null) {
                debug.text(8192L, className, messages[26], messages[25]);
            }
            throw new InvalidParameterSpecException(messages[25]);
        } else if (owf == null) {
            if (debug != null) {
                debug.text(8192L, className, messages[26], messages[24]);
            }
            throw new InvalidParameterSpecException(messages[24]);
        } else {
            String owfName = owf.getName();
            // Name comparison ignores case.
            if (!owfName.equalsIgnoreCase(messages[23])) {
                if (debug != null) {
                    debug.text(8192L, className, messages[26], messages[22] + owfName + messages[21]);
                }
                throw new InvalidParameterSpecException(messages[22] + owfName + messages[21]);
            } else if (this.iterationCount < 1) {
                if (debug != null) {
                    debug.text(8192L, className, messages[26], messages[20] + this.iterationCount + "");
                }
                throw new InvalidParameterSpecException(messages[20] + this.iterationCount + "");
            } else if (mac == null) {
                if (debug != null) {
                    debug.text(8192L, className, messages[26], messages[19]);
                }
                throw new InvalidParameterSpecException(messages[19]);
            } else {
                String macName = mac.getName();
                if (!macName.equalsIgnoreCase(messages[28])) {
                    if (debug != null) {
                        debug.text(8192L, className, messages[26], messages[27] + macName + messages[21]);
                    }
                    throw new InvalidParameterSpecException(messages[27] + macName + messages[21]);
                } else {
                    if (debug != null) {
                        debug.exit(8192L, className, messages[26]);
                    }
                }
            }
        }
    }

    protected void engineInit(byte[] encoded) throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, messages[9], encoded);
        }
        try {
            // Expected layout is SEQUENCE { OCTET STRING salt, AlgorithmIdentifier owf, INTEGER
            // iterationCount, AlgorithmIdentifier mac }, which is the order engineGetEncoded
            // writes.
            DerValue derValue = new DerValue(encoded);
            if (derValue.getTag() != DerValue.tag_Sequence) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[8]);
                }
                throw new IOException(messages[8]);
            }
            // Rewinds the sequence contents so the field reads below start at the first element.
            derValue.getData().reset();
            // Before each field is read, an available() of 0 means the sequence ended early, and
            // an IOException is thrown.
            if (derValue.getData().available() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[4]);
                }
                throw new IOException(messages[4]);
            }
            salt = derValue.getData().getOctetString();
            if (derValue.getData().available() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[10]);
                }
                throw new IOException(messages[4]);
            }
            owf = AlgorithmId.parse(derValue.getData().getDerValue());
            if (derValue.getData().available() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[5]);
                }
                throw new IOException(messages[4]);
            }
            // BigInteger.intValue keeps only the low 32 bits of the INTEGER; validate then applies
            // the at-least-1 check to that int.
            this.iterationCount = derValue.getData().getInteger().intValue();
            if (derValue.getData().available() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[11]);
                }
                throw new IOException(messages[4]);
            }
            mac = AlgorithmId.parse(derValue.getData().getDerValue());
            // Any bytes left after the mac field are rejected, so the sequence must hold exactly
            // four elements.
            if (derValue.getData().available() != 0) {
                if (debug != null) {
                    debug.text(16384L, className, messages[9], messages[6]);
                }
                throw new IOException(messages[6]);
            }
            // This overload may throw only IOException, so validate's
            // InvalidParameterSpecException is rethrown as one, with the original exception
            // appended to the message.
            try {
                validate();
            } catch (InvalidParameterSpecException e) {
                if (debug != null) {
                    debug.exception(16384L, className, messages[9], e);
                }
                throw new IOException(messages[12] + e);
            }
        } catch (NumberFormatException nfe) {
            if (debug != null) {
                debug.exception(16384L, className, messages[9], nfe);
            }
            throw new IOException(messages[7]);
        }
        if (debug != null) {
            debug.exit(16384L, className, messages[9]);
        }
    }

    protected void engineInit(byte[] encoded, String format) throws IOException {
        // The format argument is ignored; decoding is always DER.
        engineInit(encoded);
    }

    /**
     * Returns a new spec only when the requested class is assignable from the class named by
     * messages[1]; if that class cannot be loaded, the ClassNotFoundException becomes an
     * InvalidParameterSpecException.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(16384L, className, messages[3], paramSpec);
        }
        try {
            if (Class.forName(messages[1]).isAssignableFrom(paramSpec)) {
                // The spec receives the salt field itself rather than a copy made here.
                PBMParameterSpec spec = new PBMParameterSpec(salt, owf, this.iterationCount, mac);
                if (debug != null) {
                    debug.exit(16384L, className, messages[3], spec);
                }
                return spec;
            }
            if (debug != null) {
                debug.text(16384L, className, messages[3], messages[0]);
            }
            throw new InvalidParameterSpecException(messages[0]);
        } catch (ClassNotFoundException e) {
            if (debug != null) {
                debug.exception(16384L, className, messages[3], e);
            }
            throw new InvalidParameterSpecException(messages[2] + e.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        // values collects the four encoded fields; seq then wraps them as one SEQUENCE.
        DerOutputStream seq = new DerOutputStream();
        DerOutputStream values = new DerOutputStream();
        if (debug != null) {
            debug.entry(16384L, className, messages[13]);
        }
        // Field order here must match the read order in engineInit(byte[]) so that encoded output
        // round-trips.
        values.putOctetString(salt);
        owf.encode(values);
        values.putInteger(BigInteger.valueOf(this.iterationCount));
        mac.encode(values);
        // write adds the SEQUENCE tag and length in front of the accumulated field bytes.
        seq.write(DerValue.tag_Sequence, values);
        byte[] encoding = seq.toByteArray();
        if (debug != null) {
            debug.exit(16384L, className, messages[13], encoding);
        }
        return encoding;
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        // The format argument is ignored; the DER encoding is always returned.
        return engineGetEncoded();
    }

    protected String engineToString() {
        if (debug != null) {
            debug.entry(16384L, className, messages[18]);
        }
        // Shows the salt as a hex dump, then owf, the count and mac, each preceded by a message
        // label, with a newline after the count.
        String str = "" + messages[16] + new HexDumpEncoder().encodeBuffer(salt) + "" + messages[17] + owf.toString() + "" + messages[14] + this.iterationCount + "\n" + messages[15] + mac.toString() + "";
        if (debug != null) {
            debug.exit(16384L, className, messages[18], str);
        }
        return str;
    }

    // Single-character strings get their only character XORed with 0x7d.
    private static char[] scrambleChars(String str) {
        // toCharArray returns a new array, so the XOR below changes only that array and not str.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x7d;
        }
        return charArray;
    }

    // XORs every character with a five-value key cycling by position.
    private static String unscrambleString(char[] cArr) {
        // Works in place on the array it is given; since XOR undoes itself, applying the same key
        // twice restores the input. At position 7, for example, 7 % 5 is 2, so mask 13 applies.
        for (int i = 0; i < cArr.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 26;
                    break;
                default:
                    mask = 125;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ mask);
        }
        // Interning makes equal results share one String instance.
        String intern = new String(cArr).intern();
        return intern;
    }
}
