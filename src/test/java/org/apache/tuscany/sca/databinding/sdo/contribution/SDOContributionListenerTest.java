/*
 * Tests the SDO contribution listener found in the runtime's registry. Adding a shared library and
 * then a composite that imports its namespace must give the composite a HelperContext and one
 * parent context for that import. Removing both contributions must take the context and the parent
 * link away again.
 */
package org.apache.tuscany.sca.databinding.sdo.contribution;

import static com.ibm.xml.xci.type.SchemaResolver.ResolutionContext.IMPORT;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.NAMESPACE;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.schema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.service.ContributionListener;
import org.apache.tuscany.sca.contribution.service.ContributionListenerExtensionPoint;
import org.apache.tuscany.sca.databinding.sdo.DeployableCompositeContextHelper;
import org.apache.tuscany.sca.databinding.sdo.RuntimeSupport;
import org.apache.tuscany.sca.databinding.sdo.schemaresolver.ContributionExportHelper;
import org.junit.Test;

public class SDOContributionListenerTest {

    @Test
    public void compositeGetsAndLosesItsHelperContext() throws Exception {
        RuntimeSupport runtime = new RuntimeSupport();
        ClassLoader loader = new URLClassLoader(new URL[0]);
        // The loader is registered directly as the SCA loader of "App", so it maps to itself and
        // no EAR mapping is needed.
        JEEToSCAMappingHelper.getInstance().registerSCAClassLoader("App", loader);
        Contribution library = runtime.contribution("sca://default/App_SharedLib1/", null, true);
        Contribution composite = runtime.contribution("sca://default/App/", loader, false);

        ContributionListener listener = null;
        // Searches all registered listeners; if more than one is an SDOContributionListener, the
        // last match is kept.
        for (ContributionListener each : runtime.registry.getExtensionPoint(ContributionListenerExtensionPoint.class).getContributionListeners()) {
            if (each instanceof SDOContributionListener) {
                listener = each;
            }
        }
        // The repository argument is null here, unlike in Example.
        listener.contributionAdded(null, library);
        listener.contributionAdded(null, composite);

        assertNotNull(DeployableCompositeContextHelper.getHelperContext(loader));
        ContributionExportHelper exportHelper = new ContributionExportHelper(composite, runtime.xsdFactory);
        // A fresh ContributionExportHelper reprocesses the composite and must find exactly one
        // parent context for an IMPORT of NAMESPACE.
        assertEquals(1, exportHelper.processDeployableComposite().getParents(null, schema(NAMESPACE, IMPORT, null, null)).size());

        listener.contributionRemoved(null, composite);
        listener.contributionRemoved(null, library);

        assertNull(DeployableCompositeContextHelper.getHelperContext(loader));
        // After removal the same query returns null, not an empty list.
        assertNull(exportHelper.processDeployableComposite().getParents(null, schema(NAMESPACE, IMPORT, null, null)));
    }
}
