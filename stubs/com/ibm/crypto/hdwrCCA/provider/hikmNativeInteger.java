// Stand-in for the coprocessor's native interface: the mutable integer its verbs read and set.
// A plain stand-in; no coprocessor is reached through it.
package com.ibm.crypto.hdwrCCA.provider;

public class hikmNativeInteger {

    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
