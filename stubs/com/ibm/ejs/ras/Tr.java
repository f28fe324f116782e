/*
 * Stand-in for the application server's trace facility, which can't be had here: entry and
 * exit go to java.util.logging at FINER, debug at FINE.
 */
package com.ibm.ejs.ras;

import java.util.Arrays;
import java.util.logging.Level;

public final class Tr {

    private Tr() {
    }

    /**
     * Ignores group and bundle; the server's Tr uses them for the trace group and message bundle.
     */
    public static TraceComponent register(Class<?> type, String group, String bundle) {
        TraceComponent tc = new TraceComponent(type);
        TraceComponent.registered.add(tc);
        return tc;
    }

    public static void entry(TraceComponent tc, String method, Object[] params) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), method, "ENTRY {0}", Arrays.deepToString(params));
    }

    public static void exit(TraceComponent tc, String method) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), method, "RETURN");
    }

    public static void exit(TraceComponent tc, String method, Object result) {
        tc.logger.logp(Level.FINER, tc.logger.getName(), method, "RETURN {0}", String.valueOf(result));
    }

    public static void debug(TraceComponent tc, String message, Object[] params) {
        tc.logger.log(Level.FINE, message + Arrays.deepToString(params));
    }
}
