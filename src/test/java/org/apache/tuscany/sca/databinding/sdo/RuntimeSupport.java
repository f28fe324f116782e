/*
 * Test fixture that builds a real extension point registry. It uses the registry's factories and
 * .xsd processor to create contributions that carry the customer schema and either export or
 * import one namespace. Fields are initialized in declaration order, so modelFactories and
 * xsdFactory come from this instance's registry. startModules has to be called before anything
 * relies on module activators, such as the SDO class visitor. The static schema helper builds the
 * identifier the SDO engine passes when it asks for a schema.
 */
package org.apache.tuscany.sca.databinding.sdo;

import com.ibm.xml.xci.type.SchemaResolver;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ContributionFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.namespace.NamespaceExport;
import org.apache.tuscany.sca.contribution.namespace.NamespaceImport;
import org.apache.tuscany.sca.contribution.namespace.NamespaceImportExportFactory;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.ExtensibleModelResolver;
import org.apache.tuscany.sca.core.DefaultExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.core.ModuleActivatorExtensionPoint;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * Does the SCA runtime's part for the tests and the example: the extension point registry,
 * contributions as the contribution service hands them on, and the SDO engine's schema requests.
 */
public class RuntimeSupport {

    public static final String NAMESPACE = "http://example.com/customer";

    /**
     * Resolved from the test class path. It is null when the resource is absent, and then
     * contribution and the tests that open it fail.
     */
    public static final URL XSD = RuntimeSupport.class.getResource("/example/customer.xsd");

    /**
     * Each instance gets its own registry. State held statically, for example by
     * DeployableCompositeContextHelper and JEEToSCAMappingHelper, is still shared between
     * instances.
     */
    public final DefaultExtensionPointRegistry registry = new DefaultExtensionPointRegistry();

    public final ModelFactoryExtensionPoint modelFactories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);

    public final XSDFactory xsdFactory = modelFactories.getFactory(XSDFactory.class);

    /** Starts every module activator, as the runtime does at start-up. */
    public RuntimeSupport startModules() {
        // Activators are started with this registry, but this class never stops them.
        for (ModuleActivator activator : registry.getExtensionPoint(ModuleActivatorExtensionPoint.class).getModuleActivators()) {
            activator.start(registry);
        }
        return this;
    }

    /**
     * A contribution whose model resolver holds the example XSD, read by the runtime's XSD
     * processor, and that exports (or else imports) its namespace.
     */
    public Contribution contribution(String uri, ClassLoader classLoader, boolean exports) throws Exception {
        Contribution contribution = modelFactories.getFactory(ContributionFactory.class).createContribution();
        contribution.setURI(uri);
        // The location is simply the URI again; no archive lies behind the contribution.
        contribution.setLocation(uri);
        contribution.setClassLoader(classLoader);
        ExtensibleModelResolver resolver = new ExtensibleModelResolver(contribution, registry);
        URLArtifactProcessor<?> processor = registry.getExtensionPoint(URLArtifactProcessorExtensionPoint.class).getProcessor(".xsd");
        // Reads the one XSD URL through the registry's .xsd processor, with a null resolver
        // argument and the relative URI customer.xsd. Every contribution made here therefore
        // carries a model of the same schema.
        resolver.addModel(processor.read(null, URI.create("customer.xsd"), XSD));
        // The schema model is added to the resolver before the resolver is attached to the
        // contribution.
        contribution.setModelResolver(resolver);
        NamespaceImportExportFactory factory = modelFactories.getFactory(NamespaceImportExportFactory.class);
        // A contribution gets exactly one of the two, an export or an import, and both name
        // NAMESPACE.
        if (exports) {
            NamespaceExport export = factory.createNamespaceExport();
            export.setNamespace(NAMESPACE);
            contribution.getExports().add(export);
        } else {
            NamespaceImport namespaceImport = factory.createNamespaceImport();
            namespaceImport.setNamespace(NAMESPACE);
            contribution.getImports().add(namespaceImport);
        }
        return contribution;
    }

    /** What the SDO engine hands a scope manager when it needs a schema. */
    public static SchemaResolver.SchemaIdentifier schema(final String namespace,
                                                         final SchemaResolver.ResolutionContext resolutionContext,
                                                         final String baseURI,
                                                         final String location) {
        // The anonymous identifier captures the four arguments.
        return new SchemaResolver.SchemaIdentifier() {
            public String getNamespace() {
                return namespace;
            }

            public List<String> getLocations() {
                // A null location becomes an empty list, never a list that holds null.
                return location == null ? Collections.<String> emptyList() : Collections.singletonList(location);
            }

            public String getBaseURI() {
                return baseURI;
            }

            public SchemaResolver.ResolutionContext getResolutionContext() {
                return resolutionContext;
            }

            // These last two answers are fixed and do not depend on the arguments, so callers
            // cannot choose a component type or local name through this helper.
            public short getComponentType() {
                return 0;
            }

            public String getLocalName() {
                return null;
            }
        };
    }
}
