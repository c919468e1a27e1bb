// Stand-in for the runtime's com.ibm.misc.HexDumpEncoder: a hex dump of a buffer, sixteen bytes a line.
package com.ibm.misc;

public class HexDumpEncoder {
    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            if (i % 16 == 0) {
                sb.append(String.format("%04X: ", i));
            }
            sb.append(String.format("%02X ", buf[i] & 0xff));
            if (i % 16 == 15 || i == buf.length - 1) {
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }
}
