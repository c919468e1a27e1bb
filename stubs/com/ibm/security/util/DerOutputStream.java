// Stand-in for the runtime's com.ibm.security.util.DerOutputStream: writes DER values into a byte buffer.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {
    public DerOutputStream() {
    }

    public DerOutputStream(int size) {
        super(size);
    }

    /** Writes tag, definite length and contents. */
    public void write(byte tag, byte[] contents) {
        write(tag);
        int len = contents.length;
        if (len < 0x80) {
            write(len);
        } else {
            int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                write(len >>> (8 * i));
            }
        }
        writeBytes(contents);
    }

    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putInteger(BigInteger i) throws IOException {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putPrintableString(String s) throws IOException {
        write(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] seq) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : seq) {
            contents.writeBytes(v.toByteArray());
        }
        write(DerValue.tag_Sequence, contents);
    }
}
