/*
 * Tests the singleton that maps application class loaders, through EAR and composite names, to SCA
 * class loaders. It covers the behaviour after either end of the chain is deregistered, and checks
 * that lookups block while another thread holds the helper's monitor. All tests share the
 * singleton, so each one uses its own EAR and composite names.
 */
package org.apache.tuscany.sca.databinding.sdo.contribution;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class JEEToSCAMappingHelperTest {

    private final JEEToSCAMappingHelper helper = JEEToSCAMappingHelper.getInstance();

    private final ClassLoader jeeLoader = new URLClassLoader(new URL[0]);

    private final ClassLoader scaLoader = new URLClassLoader(new URL[0]);

    @Test
    public void mapsApplicationLoaderThroughEarAndComposite() {
        helper.registerJEEClassLoader("Mapped.ear", jeeLoader);
        helper.registerJEEEarFileName("Mapped", "Mapped.ear");
        helper.registerSCAClassLoader("Mapped", scaLoader);

        assertSame(scaLoader, helper.getDeployableCompositeClassLoader(jeeLoader));
        // An SCA loader that is already registered maps to itself.
        assertSame(scaLoader, helper.getDeployableCompositeClassLoader(scaLoader));

        helper.deregisterJEEClassLoader("Mapped.ear", jeeLoader);
        // Once the application loader is deregistered there is no mapping, and the lookup gives
        // null rather than throwing.
        assertNull(helper.getDeployableCompositeClassLoader(jeeLoader));
    }

    @Test(expected = IllegalStateException.class)
    public void compositeWithoutSCALoaderIsAnError() {
        helper.registerJEEClassLoader("Gone.ear", jeeLoader);
        helper.registerJEEEarFileName("Gone", "Gone.ear");
        helper.registerSCAClassLoader("Gone", scaLoader);
        // Here the EAR and composite names are still linked but the SCA loader is gone. That
        // broken chain raises IllegalStateException instead of returning null.
        helper.deregisterSCAClassLoader("Gone", scaLoader);

        helper.getDeployableCompositeClassLoader(jeeLoader);
    }

    @Test
    public void lookupWaitsWhileAWriterHoldsTheMaps() throws Exception {
        Thread lookup = new Thread() {
            public void run() {
                helper.getDeployableCompositeClassLoader(jeeLoader);
            }
        };
        // While this thread holds the helper's monitor, the lookup thread cannot proceed. It must
        // still be alive after 500 ms, which shows that lookups synchronize on the singleton
        // itself.
        synchronized (helper) {
            lookup.start();
            lookup.join(500);
            assertTrue(lookup.isAlive());
        }
        // Once the monitor is released the lookup finishes; this join waits with no time limit.
        lookup.join();
    }
}
