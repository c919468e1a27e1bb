// Stand-in for the runtime's com.ibm.misc.BASE64Encoder, handing on to java.util.Base64 (MIME lines).
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder {
    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        out.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(buf));
        out.write('\n');
    }
}
