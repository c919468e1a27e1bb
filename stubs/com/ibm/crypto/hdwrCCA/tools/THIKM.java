// Stand-in for the coprocessor's native interface (the CCA verbs the key tool calls).
// A plain stand-in: the coprocessor is a device and is not rebuilt here. Each verb answers
// as on a machine without the coprocessor: a non-zero return code and a reason code saying
// the coprocessor is not available.
package com.ibm.crypto.hdwrCCA.tools;

import com.ibm.crypto.hdwrCCA.provider.HIKM;
import com.ibm.crypto.hdwrCCA.provider.hikmNativeInteger;

public class THIKM {

    private static void notAvailable(hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        returnCode.setValue(HIKM.RETURN_CODE_NOT_RUN);
        reasonCode.setValue(HIKM.REASON_CODE_NO_COPROCESSOR);
    }

    // PKA key record delete
    public void CSNDKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            byte[] keyLabel) {
        notAvailable(returnCode, reasonCode);
    }

    // Retained key delete
    public void CSNDRKDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            byte[] keyLabel) {
        notAvailable(returnCode, reasonCode);
    }
}
