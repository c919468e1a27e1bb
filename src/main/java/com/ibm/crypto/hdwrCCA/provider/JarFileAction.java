/*
 * Opens the JarFile behind a jar URL as a PrivilegedExceptionAction, so that JarVerifier.verifyJar
 * can run it through AccessController.doPrivileged; entry and exit are traced with the Debug
 * instance and class name that JarVerifier shares.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

class JarFileAction implements PrivilegedExceptionAction
{
    /**
     * Must open as a JarURLConnection, because run casts the connection to that type.
     */
    final URL url;
    final JarVerifier owner;
    private static String debugName;

    // the debug name is stored masked with a key that repeats every five characters
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
            case 0:
                key = 85;
                break;

            case 1:
                key = 88;
                break;

            case 2:
                key = 34;
                break;

            case 3:
                key = 69;
                break;

            default:
                key = 77;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interned, so equal names share one String instance.
        debugName = new String(chars).intern();
    }
    
    JarFileAction(JarVerifier owner_p, URL url_p)
	throws IOException
    {
	owner = owner_p;
	url = url_p;
    }
    
    /**
     * Returns the JarFile as a plain Object, which verifyJar casts back; any exception thrown here
     * reaches doPrivileged and comes back out wrapped in PrivilegedActionException.
     */
    public Object run()
	throws Exception
    {
	if (JarVerifier.getDebug() != null)
	    JarVerifier.getDebug().entry(0x4000L,
					       JarVerifier.getDebugClass(),
					       debugName);
	JarFile jar =
	    ((JarURLConnection)url.openConnection()).getJarFile();
	if (JarVerifier.getDebug() != null)
	    JarVerifier.getDebug().exit(0x4000L,
					      JarVerifier.getDebugClass(),
					      debugName,
					      jar);
	return jar;
    }
}
