/*
 * Supplies the value injected into @DefaultHelperContext members. At injection time it looks up
 * the HelperContext of the deployable composite that the current thread's context class loader
 * maps to. Both resolveResource variants end in the same lookup, and the mapped name is ignored.
 * When no context exists it throws ResourceResolutionException instead of returning null.
 */
package org.apache.tuscany.sca.databinding.sdo.injection;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import commonj.sdo.helper.HelperContext;

import org.apache.tuscany.sca.databinding.sdo.DeployableCompositeContextHelper;
import org.apache.tuscany.sca.implementation.java.injection.ResourceHost;
import org.apache.tuscany.sca.implementation.java.injection.ResourceResolutionException;

/**
 * Resolves a @DefaultHelperContext resource to the HelperContext of the deployable composite
 * that the thread's context class loader belongs to.
 */
@AlreadyInstrumented
public class SDOResourceHost implements ResourceHost {

    static final long serialVersionUID = 7302215548512953764L;

    private static final TraceComponent tc = Tr.register(SDOResourceHost.class, null, null);

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "<clinit>");
    }

    public <T> T resolveResource(Class<T> type) throws ResourceResolutionException {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.entry(tc, "resolveResource", new Object[] { type });
        }
        // The application is identified by the thread's context class loader, not by this class's
        // loader. Injection must therefore run with the application's loader set, as Example sets
        // it before resolving.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        HelperContext helperContext = DeployableCompositeContextHelper.getHelperContext(classLoader);
        if (helperContext == null) {
            throw new ResourceResolutionException("No HelperContext found for class loader " + classLoader);
        }
        // Class.cast throws ClassCastException when the requested type is not one that the context
        // implements. With HelperContext.class it returns the context unchanged.
        T resource = type.cast(helperContext);
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.exit(tc, "resolveResource", resource);
        }
        return resource;
    }

    public <T> T resolveResource(Class<T> type, String mappedName) throws ResourceResolutionException {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.entry(tc, "resolveResource", new Object[] { type, mappedName });
        }
        // Delegating to the one-argument variant means entry and exit are traced twice, once for
        // each method.
        T resource = resolveResource(type);
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.exit(tc, "resolveResource", resource);
        }
        return resource;
    }
}
