// Stand-in for the coprocessor's native interface (the CCA verbs the provider calls).
// A plain stand-in: the coprocessor is a device and is not rebuilt here. Each verb answers
// as on a machine without the coprocessor: a non-zero return code and a reason code saying
// the coprocessor is not available; no output is written.
package com.ibm.crypto.hdwrCCA.provider;

public class HIKM {

    /** Return code: the verb did not run. */
    public static final int RETURN_CODE_NOT_RUN = 12;

    /** Reason code: no cryptographic coprocessor is available. */
    public static final int REASON_CODE_NO_COPROCESSOR = 338;

    /**
     * Every verb below calls this and ignores all its other arguments, so lengths and buffers are
     * neither checked nor changed and no caller can get a zero return code from this stub. The
     * real verbs pass their arguments to the coprocessor.
     */
    static void notAvailable(hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        returnCode.setValue(RETURN_CODE_NOT_RUN);
        reasonCode.setValue(REASON_CODE_NO_COPROCESSOR);
    }

    // One-way hash generate
    public void CSNBOWHJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger textLength, byte[] text,
            hikmNativeInteger chainingVectorLength, byte[] chainingVector,
            hikmNativeInteger hashLength, byte[] hash) {
        notAvailable(returnCode, reasonCode);
    }

    // Digital signature generate
    public void CSNDDSGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier,
            hikmNativeInteger hashLength, byte[] hash,
            hikmNativeInteger signatureFieldLength, hikmNativeInteger signatureBitLength,
            byte[] signatureField) {
        notAvailable(returnCode, reasonCode);
    }

    // Digital signature verify
    public void CSNDDSVJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier,
            hikmNativeInteger hashLength, byte[] hash,
            hikmNativeInteger signatureFieldLength, byte[] signatureField) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA key record create
    public void CSNDKRCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            byte[] keyLabel,
            hikmNativeInteger keyTokenLength, byte[] keyToken) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA key token build
    public void CSNDPKBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger keyValuesStructureLength, byte[] keyValuesStructure,
            hikmNativeInteger keyNameLength, byte[] keyName,
            hikmNativeInteger reserved1Length, byte[] reserved1,
            hikmNativeInteger reserved2Length, byte[] reserved2,
            hikmNativeInteger reserved3Length, byte[] reserved3,
            hikmNativeInteger reserved4Length, byte[] reserved4,
            hikmNativeInteger reserved5Length, byte[] reserved5,
            hikmNativeInteger keyTokenLength, byte[] keyToken) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA decrypt
    public void CSNDPKDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger encipheredKeyLength, byte[] encipheredKey,
            hikmNativeInteger dataStructureLength, byte[] dataStructure,
            hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier,
            hikmNativeInteger targetKeyValueLength, byte[] targetKeyValue) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA encrypt
    public void CSNDPKEJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger keyValueLength, byte[] keyValue,
            hikmNativeInteger dataStructureLength, byte[] dataStructure,
            hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier,
            hikmNativeInteger encipheredKeyLength, byte[] encipheredKey) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA key generate
    public void CSNDPKGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger regenerationDataLength, byte[] regenerationData,
            hikmNativeInteger skeletonKeyIdentifierLength, byte[] skeletonKeyIdentifier,
            byte[] transportKeyIdentifier,
            hikmNativeInteger generatedKeyIdentifierLength, byte[] generatedKeyIdentifier) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA key import
    public void CSNDPKIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger sourceKeyIdentifierLength, byte[] sourceKeyIdentifier,
            byte[] importerKeyIdentifier,
            hikmNativeInteger targetKeyIdentifierLength, byte[] targetKeyIdentifier) {
        notAvailable(returnCode, reasonCode);
    }

    // PKA public key extract
    public void CSNDPKXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray,
            hikmNativeInteger sourceKeyIdentifierLength, byte[] sourceKeyIdentifier,
            hikmNativeInteger targetPublicKeyTokenLength, byte[] targetPublicKeyToken) {
        notAvailable(returnCode, reasonCode);
    }
}
