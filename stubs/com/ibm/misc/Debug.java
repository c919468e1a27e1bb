// Stand-in for the runtime's trace facility com.ibm.misc.Debug (not available outside that runtime).
// Tracing is off unless the system property "hdwrcca.trace" is "true"; then each call prints to standard error.
package com.ibm.misc;

import java.util.Arrays;

public class Debug {
    private static final boolean ON = Boolean.getBoolean("hdwrcca.trace");

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** Returns a tracer when tracing is switched on, null otherwise (callers test for null). */
    public static Debug getInstance(String component) {
        return ON ? new Debug(component) : null;
    }

    private void print(String kind, long level, String className, String method, Object[] args) {
        System.err.println(component + " " + kind + " " + level + " " + className + "." + method + " " + Arrays.deepToString(args));
    }

    public void entry(long level, String className, String method, Object... args) {
        print("entry", level, className, method, args);
    }

    public void exit(long level, String className, String method, Object... result) {
        print("exit", level, className, method, result);
    }

    public void text(long level, String className, String method, Object... text) {
        print("text", level, className, method, text);
    }

    public void exception(long level, String className, String method, Throwable t) {
        print("exception", level, className, method, new Object[] {t});
    }
}
