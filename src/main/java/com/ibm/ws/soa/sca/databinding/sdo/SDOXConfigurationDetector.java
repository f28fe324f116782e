/*
 * Probes whether the SDO engine's utility class can be loaded through this class's own loader, and
 * keeps the result in one shared static flag. checkForSDOXConfiguration runs the probe and sets
 * the flag. hasBeenDetectedAsUnavailable only reads the flag, so it reports false until some probe
 * has failed. checkForSDOXConfigurationWithErrorMessage runs the probe and turns a failure into an
 * IntrospectionException about @DefaultHelperContext.
 */
package com.ibm.ws.soa.sca.databinding.sdo;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.FFDCIgnore;

import org.apache.tuscany.sca.implementation.java.IntrospectionException;

/**
 * Records whether the SDO engine (SDOX) classes can be loaded.
 */
@AlreadyInstrumented
public class SDOXConfigurationDetector {

    private static final TraceComponent tc = Tr.register(SDOXConfigurationDetector.class, null, null);

    private static final String SDOX_CLASS = "com.ibm.websphere.sdox.SDOUtil";

    /**
     * Volatile, so a result written by a probe on one thread is seen by readers on other threads.
     * It starts false, which means the engine counts as available until a probe has run.
     */
    private static volatile boolean unavailable = false;

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /**
     * Looks for the SDOX classes and records whether they load.
     */
    @FFDCIgnore( { ClassNotFoundException.class, NoClassDefFoundError.class })
    public static void checkForSDOXConfiguration() {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "checkForSDOXConfiguration", new Object[] {});
        }
        try {
            // Passing true initializes the class. A class that is found but cannot be initialized
            // surfaces as NoClassDefFoundError, which is caught below just like
            // ClassNotFoundException, and both set the flag.
            Class.forName(SDOX_CLASS, true, SDOXConfigurationDetector.class.getClassLoader());
            // A later successful probe clears an earlier failure, so the flag reflects only the
            // most recent probe.
            unavailable = false;
        } catch (ClassNotFoundException e) {
            unavailable = true;
        } catch (NoClassDefFoundError e) {
            unavailable = true;
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "checkForSDOXConfiguration", Boolean.valueOf(unavailable));
        }
    }

    /**
     * True only once a check found the SDOX classes missing.
     */
    public static boolean hasBeenDetectedAsUnavailable() {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "hasBeenDetectedAsUnavailable", new Object[] {});
        }
        boolean result = unavailable;
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "hasBeenDetectedAsUnavailable", Boolean.valueOf(result));
        }
        return result;
    }

    /**
     * Checks for SDOX and throws an IntrospectionException when it is missing.
     */
    public static void checkForSDOXConfigurationWithErrorMessage() throws IntrospectionException {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "checkForSDOXConfigurationWithErrorMessage", new Object[] {});
        }
        checkForSDOXConfiguration();
        // When the probe fails, the exception leaves before the exit trace, so no exit is traced
        // in that case.
        if (unavailable) {
            throw new IntrospectionException("@DefaultHelperContext requires the SDO engine (SDOX), which is not available.");
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "checkForSDOXConfigurationWithErrorMessage");
        }
    }
}
