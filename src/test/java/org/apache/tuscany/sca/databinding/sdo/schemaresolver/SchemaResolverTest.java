/*
 * Exercises the scope managers that give the SDO engine schemas and parent contexts.
 * ContributionExportSchemaResolver serves a shared library's exported namespaces,
 * BaseSchemaResolver resolves includes against their base URI, and
 * DeployableCompositeSchemaResolver answers imports with parent HelperContexts instead of sources.
 * ContributionExportHelper tells composites from libraries, reuses a library's shared context
 * until removals catch up with exports, and makes removal wait on its class monitor.
 */
package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import static com.ibm.xml.xci.type.SchemaResolver.ResolutionContext.IMPORT;
import static com.ibm.xml.xci.type.SchemaResolver.ResolutionContext.INCLUDE;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.NAMESPACE;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.XSD;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.schema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import commonj.sdo.helper.HelperContext;
import commonj.sdo.impl.HelperProvider;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.tuscany.sca.databinding.sdo.RuntimeSupport;
import org.junit.Test;

public class SchemaResolverTest {

    private final RuntimeSupport runtime = new RuntimeSupport();

    @Test
    public void exportResolverResolvesOnlyExportedNamespaces() throws Exception {
        ContributionExportSchemaResolver resolver =
            new ContributionExportSchemaResolver(runtime.contribution("sca://default/App_SharedLib1/", null, true), runtime.xsdFactory);

        // An import of the exported NAMESPACE gives one SAX source whose system id is the schema
        // URL XSD.
        List<? extends Source> sources = resolver.resolveSchema(null, schema(NAMESPACE, IMPORT, null, null));
        assertEquals(1, sources.size());
        assertEquals(XSD.toString(), ((SAXSource) sources.get(0)).getInputSource().getSystemId());

        // A namespace that is not exported gives null, not an empty list; an include is served by
        // its location, and this resolver returns no parents.
        assertNull(resolver.resolveSchema(null, schema("http://example.com/other", IMPORT, null, null)));
        assertEquals(1, resolver.resolveSchema(null, schema(null, INCLUDE, XSD.toString(), "customer.xsd")).size());
        assertNull(resolver.getParents(null, schema(NAMESPACE, IMPORT, null, null)));
    }

    @Test
    public void includeResolvesAgainstBaseURI() throws Exception {
        BaseSchemaResolver resolver = new BaseSchemaResolver(runtime.contribution("sca://default/Loc/", null, true), runtime.xsdFactory);
        // If XSD is .../customer.xsd, base is .../other.xsd, and customer.xsd resolved against it
        // is XSD again, as the system id check expects; the same request as an import gives null.
        String base = new URL(XSD, "other.xsd").toString();

        List<? extends Source> sources = resolver.resolveSchema(null, schema(null, INCLUDE, base, "customer.xsd"));
        assertEquals(1, sources.size());
        assertEquals(XSD.toString(), ((SAXSource) sources.get(0)).getInputSource().getSystemId());
        assertNull(resolver.resolveSchema(null, schema(null, IMPORT, base, "customer.xsd")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void includeWithoutLocationIsAnError() throws Exception {
        BaseSchemaResolver resolver = new BaseSchemaResolver(runtime.contribution("sca://default/Loc/", null, true), runtime.xsdFactory);
        // Namespace and base are given, but an include with a null location is rejected.
        resolver.resolveSchema(null, schema(NAMESPACE, INCLUDE, XSD.toString(), null));
    }

    @Test
    public void compositeResolverHandsImportedNamespacesToParents() throws Exception {
        List<HelperContext> parents = Collections.singletonList(HelperProvider.getDefaultContext());
        DeployableCompositeSchemaResolver resolver =
            new DeployableCompositeSchemaResolver(runtime.contribution("sca://default/App/", null, false), runtime.xsdFactory, parents);

        // The composite hands back the very list it was built with for the exported namespace and
        // null for others, and resolves no imported source itself.
        assertSame(parents, resolver.getParents(null, schema(NAMESPACE, IMPORT, null, null)));
        assertNull(resolver.getParents(null, schema("http://example.com/other", IMPORT, null, null)));
        assertNull(resolver.resolveSchema(null, schema(NAMESPACE, IMPORT, null, null)));
    }

    @Test
    public void contributionURITellsDeployableCompositeFromSharedLibrary() throws Exception {
        assertTrue(new ContributionExportHelper(runtime.contribution("sca://default/App/", null, false)).isDeployableComposite());
        assertFalse(new ContributionExportHelper(runtime.contribution("sca://default/App_SharedLib1/", null, true)).isDeployableComposite());
    }

    @Test
    public void sharedContextIsKeptUntilItsLocationIsNoLongerExported() throws Exception {
        ContributionExportHelper library = new ContributionExportHelper(runtime.contribution("sca://default/Count_SharedLib1/", null, true), runtime.xsdFactory);
        // Trace: two exports of one library count 2 and share one context, which the composite's
        // parents list holds twice. One removal leaves 1, so the next export reuses it; two more
        // removals reach 0, and the following export builds a new one.
        library.processExport();
        library.processExport();
        // Read once here, yet indexes 2 and 3 are used below, so later exports add to this same
        // list.
        List<HelperContext> parents = new ContributionExportHelper(runtime.contribution("sca://default/Count/", null, false), runtime.xsdFactory)
            .processDeployableComposite().getParents(null, schema(NAMESPACE, IMPORT, null, null));
        assertSame(parents.get(0), parents.get(1));

        library.contributionRemoved();
        library.processExport();
        assertSame(parents.get(0), parents.get(2));

        library.contributionRemoved();
        library.contributionRemoved();
        library.processExport();
        assertNotSame(parents.get(0), parents.get(3));
    }

    @Test
    public void compositeRemovalWaitsWhileAnExportHoldsTheMaps() throws Exception {
        final ContributionExportHelper composite =
            new ContributionExportHelper(runtime.contribution("sca://default/Busy/", null, false), runtime.xsdFactory);
        Thread removal = new Thread() {
            public void run() {
                composite.contributionRemoved();
            }
        };
        // contributionRemoved needs the ContributionExportHelper.class monitor, so while this
        // thread holds it the removal thread must still be alive after half a second.
        synchronized (ContributionExportHelper.class) {
            removal.start();
            removal.join(500);
            assertTrue(removal.isAlive());
        }
        // Once the monitor is released the removal must finish; this join has no timeout, so a
        // removal that never ends hangs the test.
        removal.join();
    }
}
