/*
 * Runnable walk-through of the SDO databinding life cycle. It starts the modules, then maps an
 * application loader to an SCA loader through an EAR name and a composite name. It feeds a shared
 * library and then a composite to every contribution listener. It checks schema resolution from
 * the composite to the library, defines the resolved schema in the composite's context and injects
 * that context into a @DefaultHelperContext field. Finally it transforms a loaded document to text
 * and removes both contributions, composite first.
 */
package org.apache.tuscany.sca.databinding.sdo;

import static com.ibm.xml.xci.type.SchemaResolver.ResolutionContext.IMPORT;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.NAMESPACE;
import static org.apache.tuscany.sca.databinding.sdo.RuntimeSupport.schema;

import com.ibm.websphere.soa.sca.sdo.DefaultHelperContext;

import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.XMLDocument;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.service.ContributionListener;
import org.apache.tuscany.sca.contribution.service.ContributionListenerExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionRepository;
import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformerExtensionPoint;
import org.apache.tuscany.sca.databinding.impl.TransformationContextImpl;
import org.apache.tuscany.sca.databinding.sdo.contribution.JEEToSCAMappingHelper;
import org.apache.tuscany.sca.databinding.sdo.schemaresolver.ContributionExportHelper;
import org.apache.tuscany.sca.databinding.sdo.schemaresolver.ContributionExportSchemaResolver;
import org.apache.tuscany.sca.implementation.java.JavaImplementationFactory;
import org.apache.tuscany.sca.implementation.java.impl.JavaResourceImpl;

/**
 * Does the SCA runtime's part: deploys a shared library and a composite that imports its
 * namespace, then injects, resolves and transforms as the runtime and the SDO engine would.
 */
public class Example {

    public static class Component {
        @DefaultHelperContext
        protected HelperContext helperContext;
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        RuntimeSupport runtime = new RuntimeSupport().startModules();

        // Both loaders are empty and load nothing; they only give the mapping two distinct
        // identities.
        ClassLoader applicationLoader = new URLClassLoader(new URL[0]);
        ClassLoader scaLoader = new URLClassLoader(new URL[0]);
        JEEToSCAMappingHelper mapping = JEEToSCAMappingHelper.getInstance();
        // These three registrations form a chain: applicationLoader to "App.ear", "App.ear" to
        // composite "App", and "App" to scaLoader. That chain is how
        // getHelperContext(applicationLoader) reaches scaLoader.
        mapping.registerJEEClassLoader("App.ear", applicationLoader);
        mapping.registerJEEEarFileName("App", "App.ear");
        mapping.registerSCAClassLoader("App", scaLoader);

        Contribution library = runtime.contribution("sca://default/App_SharedLib1/", null, true);
        // The library has no class loader and exports the namespace. The composite imports it and
        // carries scaLoader, which becomes the key its HelperContext is stored under.
        Contribution composite = runtime.contribution("sca://default/App/", scaLoader, false);
        final List<Contribution> deployed = Arrays.asList(library, composite);
        // The proxy answers getContributions with both contributions and every other method with
        // null. A repository method with a primitive return type would therefore fail when null is
        // unboxed.
        ContributionRepository repository = (ContributionRepository) Proxy.newProxyInstance(Example.class.getClassLoader(),
            new Class<?>[] { ContributionRepository.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] arguments) {
                    return "getContributions".equals(method.getName()) ? deployed : null;
                }
            });
        List<ContributionListener> listeners = runtime.registry.getExtensionPoint(ContributionListenerExtensionPoint.class).getContributionListeners();
        // Each listener receives the library before the composite, so the library's exports have
        // been processed by the time that listener handles the composite.
        for (ContributionListener listener : listeners) {
            listener.contributionAdded(repository, library);
            listener.contributionAdded(repository, composite);
        }
        // The application loader is passed on purpose; the mapping turns it into scaLoader before
        // the map lookup.
        HelperContext compositeContext = DeployableCompositeContextHelper.getHelperContext(applicationLoader);

        // Builds a second resolver for the composite only to ask which parent contexts serve an
        // IMPORT of NAMESPACE with no base URI and no location. The first parent is used next.
        List<HelperContext> parents = new ContributionExportHelper(composite, runtime.xsdFactory).processDeployableComposite()
            .getParents(compositeContext, schema(NAMESPACE, IMPORT, null, null));
        System.out.println("Parent contexts for " + NAMESPACE + ": " + parents);
        List<? extends Source> schemas = new ContributionExportSchemaResolver(library, runtime.xsdFactory)
            .resolveSchema(parents.get(0), schema(NAMESPACE, IMPORT, null, null));
        // The first resolved Source is cast to SAXSource to read its system id. That id is then
        // opened as a URL and defined into the composite's context, so that the document load
        // below knows the customer types.
        String schemaLocation = ((SAXSource) schemas.get(0)).getInputSource().getSystemId();
        System.out.println("Schemas resolved by the shared library: " + schemaLocation);
        compositeContext.getXSDHelper().define(new URL(schemaLocation).openStream(), schemaLocation);

        JavaResourceImpl resource = runtime.modelFactories.getFactory(JavaImplementationFactory.class)
            .createJavaImplementation(Component.class).getResources().get("helperContext");
        // SDOResourceHost resolves through the thread's context loader, so it is set to the
        // application loader before injection. It is not restored afterwards.
        Thread.currentThread().setContextClassLoader(applicationLoader);
        Object injected = resource.getResourceHost().resolveResource(HelperContext.class);
        // This is a reference comparison: true means injection returned the very context stored
        // when the composite was added.
        System.out.println("Injected HelperContext is the composite's: " + (injected == compositeContext));

        XMLDocument document = compositeContext.getXMLHelper().load(Example.class.getResourceAsStream("/example/customer.xml"));
        PullTransformer<XMLDocument, String> transformer = (PullTransformer<XMLDocument, String>) runtime.registry
            .getExtensionPoint(TransformerExtensionPoint.class).getTransformer("commonj.sdo.helper.XMLDocument", "java.lang.String");
        // No data types are given, so SDOContextHelper skips the metadata step and finds the
        // composite's context through applicationLoader.
        System.out.println("Transformed: " + transformer.transform(document, new TransformationContextImpl(null, null, applicationLoader, null)));

        // Removal runs in the reverse order of addition, composite before library.
        for (ContributionListener listener : listeners) {
            listener.contributionRemoved(repository, composite);
            listener.contributionRemoved(repository, library);
        }
        // Removal dropped the map entry for scaLoader, so this lookup yields null.
        System.out.println("Composite's HelperContext after removal: " + DeployableCompositeContextHelper.getHelperContext(applicationLoader));
    }
}
