/*
 * Tracks SDO HelperContexts for deployable composites in a static map keyed by each composite's
 * SCA class loader. contributionAdded gives a deployable composite a context built on its own
 * schema resolver, and only processes the exports of any other contribution. contributionRemoved
 * undoes both for that contribution. getHelperContext first maps whatever loader it is given to
 * the composite's SCA loader, so lookups by application loader and by SCA loader reach the same
 * entry. The map is shared by the whole process and guarded by its own monitor.
 */
package org.apache.tuscany.sca.databinding.sdo;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import commonj.sdo.helper.HelperContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.databinding.sdo.contribution.JEEToSCAMappingHelper;
import org.apache.tuscany.sca.databinding.sdo.schemaresolver.ContributionExportHelper;
import org.apache.tuscany.sca.databinding.sdo.schemaresolver.DeployableCompositeSchemaResolver;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * Keeps one HelperContext per deployable composite, keyed by the composite's class loader, and
 * processes the exports of shared library contributions.
 */
@AlreadyInstrumented
public class DeployableCompositeContextHelper {

    static final long serialVersionUID = 4526187354372630957L;

    private static final TraceComponent tc = Tr.register(DeployableCompositeContextHelper.class, null, null);

    /**
     * HashMap is not thread-safe, so every read and write below synchronizes on this map. HashMap
     * also accepts a null key, so a composite whose contribution has no class loader is stored
     * under null.
     */
    private static final Map<ClassLoader, HelperContext> classLoader2helperContext = new HashMap<ClassLoader, HelperContext>();

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /**
     * A shared library has its exports processed; a deployable composite gets a HelperContext
     * scoped by its own schema resolver.
     */
    public static void contributionAdded(Contribution contribution, XSDFactory xsdFactory) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "contributionAdded", new Object[] { contribution, xsdFactory });
        }
        ContributionExportHelper exportHelper = new ContributionExportHelper(contribution, xsdFactory);
        // ContributionExportHelper decides which branch runs. A second add for the same class
        // loader replaces the earlier context instead of keeping both.
        if (exportHelper.isDeployableComposite()) {
            DeployableCompositeSchemaResolver resolver = exportHelper.processDeployableComposite();
            HelperContext helperContext = ContributionExportHelper.createHelperContext(resolver);
            // Only the map update is locked; building the resolver and the context happens outside
            // the lock.
            synchronized (classLoader2helperContext) {
                classLoader2helperContext.put(contribution.getClassLoader(), helperContext);
            }
        } else {
            exportHelper.processExport();
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "contributionAdded");
        }
    }

    /**
     * Releases what contributionAdded set up for the contribution.
     */
    public static void contributionRemoved(Contribution contribution) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "contributionRemoved", new Object[] { contribution });
        }
        // Export cleanup runs for every contribution. The map removal that follows is a no-op when
        // no entry is keyed by this contribution's loader, as for a library that has no loader of
        // its own.
        new ContributionExportHelper(contribution).contributionRemoved();
        synchronized (classLoader2helperContext) {
            classLoader2helperContext.remove(contribution.getClassLoader());
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "contributionRemoved");
        }
    }

    /**
     * Returns the HelperContext of the deployable composite whose SCA class loader the given
     * loader maps to, or null when there is none.
     */
    public static HelperContext getHelperContext(ClassLoader classLoader) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "getHelperContext", new Object[] { classLoader });
        }
        // The map is keyed only by SCA loaders, so an application loader has to be translated
        // first. If the mapping yields null, the lookup uses the null key.
        ClassLoader scaClassLoader = JEEToSCAMappingHelper.getInstance().getDeployableCompositeClassLoader(classLoader);
        HelperContext helperContext;
        synchronized (classLoader2helperContext) {
            helperContext = classLoader2helperContext.get(scaClassLoader);
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "getHelperContext", helperContext);
        }
        return helperContext;
    }
}
