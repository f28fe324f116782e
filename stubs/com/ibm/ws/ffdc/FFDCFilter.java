/*
 * Stand-in for the application server's first-failure data capture, which can't be had
 * here: the throwable is logged with its source and probe id.
 */
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FFDCFilter {

    private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

    private FFDCFilter() {
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object caller) {
        // Only logs; the server's FFDC writes an incident file.
        logger.log(Level.WARNING, "FFDC " + sourceId + " probe " + probeId + " in " + caller, th);
    }
}
