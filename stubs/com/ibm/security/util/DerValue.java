// Stand-in for the runtime's com.ibm.security.util.DerValue: one DER tag-length-value.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] value;
    private DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    public DerValue(byte[] encoded) throws IOException {
        this(new DerInputStream(encoded).getDerValue());
    }

    private DerValue(DerValue v) {
        this(v.tag, v.value);
    }

    public byte getTag() {
        return tag;
    }

    /** The contents as a stream; the same stream on every call. */
    public DerInputStream getData() throws IOException {
        if (data == null) {
            data = new DerInputStream(value);
        }
        return data;
    }

    public BigInteger getInteger() throws IOException {
        return new BigInteger(contents(tag_Integer));
    }

    public byte[] getOctetString() throws IOException {
        return contents(tag_OctetString).clone();
    }

    public String getPrintableString() throws IOException {
        return new String(contents(tag_PrintableString), StandardCharsets.US_ASCII);
    }

    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }

    private byte[] contents(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + tag + " found where " + expected + " was expected");
        }
        return value;
    }
}
