/*
 * Looks up one fixed class-path resource through a given class loader, packaged as a
 * PrivilegedAction so that run can be handed to privileged execution. The name is decoded once at
 * class load and shared by all instances; run returns the loader's URL for it, or null if the
 * loader finds nothing.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivilegedAction;

class ResourceLookupAction implements PrivilegedAction {

    private static String resourceName;


    final ClassLoader loader;


    static {
        ResourceLookupAction.resourceName =
            ResourceLookupAction.decodeString("".toCharArray());
    }

    ResourceLookupAction(ClassLoader loader) {
        this.loader = loader;
    }
    /**
     * Fetch the resource
     */
    public Object run() {
        return loader.getResource(resourceName);
    }



    // xors every character with a key repeating every five positions
    private static String decodeString(char[] workspace) {
        // Character i is xored with the key chosen by i % 5 from 112, 8, 7, 83 and 30, and the
        // interned result is returned.
        int i = 0, constant2 = 30;
        while (i < workspace.length) {
            switch (i % 5) {
                case 0 :
                    constant2 = 112;
                    break;
                case 1 :
                    constant2 = 8;
                    break;
                case 2 :
                    constant2 = 7;
                    break;
                case 3 :
                    constant2 = 83;
                    break;
                case 4 :
                    constant2 = 30;
                    break;
            }
            workspace[i] ^= (char) constant2;
            i++;
        }
        return new String(workspace).intern();
    }
}
