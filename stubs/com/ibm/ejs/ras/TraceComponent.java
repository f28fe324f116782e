/*
 * Stand-in for the application server's trace component, which can't be had here: the
 * trace state of one class, read from a java.util.logging Logger of the class's name.
 */
package com.ibm.ejs.ras;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {

    static final List<TraceComponent> registered = new CopyOnWriteArrayList<TraceComponent>();

    final Logger logger;

    TraceComponent(Class<?> type) {
        this.logger = Logger.getLogger(type.getName());
    }

    /** True when any registered component has entry or debug tracing on. */
    public static boolean isAnyTracingEnabled() {
        for (TraceComponent tc : registered) {
            if (tc.isDebugEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEntryEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
