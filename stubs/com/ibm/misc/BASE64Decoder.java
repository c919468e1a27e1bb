// Stand-in for the runtime's com.ibm.misc.BASE64Decoder, handing on to java.util.Base64.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
