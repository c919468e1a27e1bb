// Stand-in for the runtime's com.ibm.security.util.DerInputStream: reads DER values one after another from a buffer.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DerInputStream {
    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        buf = data.clone();
    }

    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = buf[pos++];
        int len = buf[pos++] & 0xff;
        if (len > 0x80 && len - 0x80 <= Math.min(4, available())) {
            int n = len - 0x80;
            for (len = 0; n > 0; n--) {
                len = (len << 8) | (buf[pos++] & 0xff);
            }
        } else if (len >= 0x80) {
            throw new IOException("DER length not supported");
        }
        if (len < 0 || len > available()) {
            throw new IOException("DER length exceeds the data");
        }
        pos += len;
        return new DerValue(tag, Arrays.copyOfRange(buf, pos - len, pos));
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    /** Reads a SEQUENCE and returns its elements; startLen only sizes the list. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        List<DerValue> list = new ArrayList<>(startLen);
        while (seq.getData().available() > 0) {
            list.add(seq.getData().getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public int available() {
        return buf.length - pos;
    }

    public void reset() {
        pos = 0;
    }
}
