/*
 * Defines a JCA security provider whose name, info string and debug component come from decoded
 * constants. The constructor registers version 1.0 with the base Provider, traces entry, then runs
 * ProviderSetupAction on this instance inside a privileged block. Package code reaches the shared
 * tracer and class name through the two static getters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AccessController;
import java.security.Provider;

public final class IBMJCA4758 extends Provider {
	/**
	 * Fixed because Provider is serializable, so serialized forms stay compatible.
	 */
	static final long serialVersionUID = -4754479636964973228L;

	private static String providerName = decodeString(decodeChars(""));

	private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));

	private static String className = decodeString(decodeChars(""));

	private static String info = decodeString(decodeChars(""));

	public IBMJCA4758() {
		super(providerName, 1.0D, info);
		if (debug != null)
			debug.entry(16384L, className, providerName);

		// Setup runs with this code's own permissions rather than the caller's.
		AccessController.doPrivileged(new ProviderSetupAction(this));
	}

	/**
	 * May return null when tracing is off, so callers must check it, as the constructor does.
	 */
	static Debug getDebug() {
		return debug;
	}

	static String getClassName() {
		return className;
	}

	// First decoding pass: single-character strings get their only character masked.
	private static char[] decodeChars(String input) {
		char[] charArray = input.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= 0x6e;
		}

		return charArray;
	}

	// Second decoding pass: every character is masked with a key cycling over five values.
	private static String decodeString(char[] input) {
		// Same position-keyed scheme as the key generator's decoder but with different deltas,
		// e.g. index 6 gives 6 % 5 = 1 and delta 41.
		for (int ix = 0; ix < input.length; ix++) {
			int delta;
			switch (ix % 5) {
			case 1:
				delta = 41;
				break;
			case 2:
				delta = 121;
				break;
			case 3:
				delta = 109;
				break;
			case 4:
				delta = 110;
				break;
			default:
				delta = 82;
			}

			input[ix] ^= delta;
		}

		return (new String(input)).intern();
	}
}
