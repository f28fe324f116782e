/*
 * Checks how Java implementation introspection handles @DefaultHelperContext and how the resources
 * it yields are resolved. Each annotated member of Component becomes a resource whose
 * ResourceHost, with the JEE loader as thread context loader, must return the very HelperContext
 * kept for the mapped SCA loader. An unmapped loader makes resolution throw, and a two-parameter
 * setter or a field of another type fails introspection.
 */
package org.apache.tuscany.sca.databinding.sdo.injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.websphere.soa.sca.sdo.DefaultHelperContext;

import commonj.sdo.helper.HelperContext;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.apache.tuscany.sca.databinding.sdo.DeployableCompositeContextHelper;
import org.apache.tuscany.sca.databinding.sdo.RuntimeSupport;
import org.apache.tuscany.sca.databinding.sdo.contribution.JEEToSCAMappingHelper;
import org.apache.tuscany.sca.implementation.java.IntrospectionException;
import org.apache.tuscany.sca.implementation.java.JavaImplementationFactory;
import org.apache.tuscany.sca.implementation.java.impl.JavaResourceImpl;
import org.apache.tuscany.sca.implementation.java.injection.ResourceHost;
import org.apache.tuscany.sca.implementation.java.injection.ResourceObjectFactory;
import org.apache.tuscany.sca.implementation.java.injection.ResourceResolutionException;
import org.apache.tuscany.sca.implementation.java.introspect.impl.IllegalContextException;
import org.junit.Test;

public class SDODataBindingClassVisitorTest {

    /**
     * Both annotated forms, a field and a one-argument setter, so introspection yields two
     * resources.
     */
    public static class Component {
        @DefaultHelperContext
        protected HelperContext field;

        @DefaultHelperContext
        public void setContext(HelperContext context) {
        }
    }

    public static class TwoParameterSetter {
        @DefaultHelperContext
        public void setContext(HelperContext context, String other) {
        }
    }

    public static class WrongFieldType {
        @DefaultHelperContext
        protected String field;
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own started runtime and factory.
     */
    private final RuntimeSupport runtime = new RuntimeSupport().startModules();

    private final JavaImplementationFactory factory = runtime.modelFactories.getFactory(JavaImplementationFactory.class);

    @Test
    public void injectsTheCompositeHelperContext() throws Exception {
        ClassLoader jeeLoader = new URLClassLoader(new URL[0]);
        ClassLoader scaLoader = new URLClassLoader(new URL[0]);
        // These link the JEE loader to Inject.ear, that ear to the composite Inject, and Inject to
        // the SCA loader; the contribution URI below ends in the same name.
        JEEToSCAMappingHelper.getInstance().registerJEEClassLoader("Inject.ear", jeeLoader);
        JEEToSCAMappingHelper.getInstance().registerJEEEarFileName("Inject", "Inject.ear");
        JEEToSCAMappingHelper.getInstance().registerSCAClassLoader("Inject", scaLoader);
        DeployableCompositeContextHelper.contributionAdded(runtime.contribution("sca://default/Inject/", scaLoader, false), runtime.xsdFactory);

        Map<String, JavaResourceImpl> resources = factory.createJavaImplementation(Component.class).getResources();
        assertEquals(2, resources.size());

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Set to the registered JEE loader for the lookups, then restored in finally so it does
        // not carry into later tests on this thread.
        Thread.currentThread().setContextClassLoader(jeeLoader);
        try {
            for (JavaResourceImpl resource : resources.values()) {
                HelperContext injected =
                    new ResourceObjectFactory<HelperContext>(HelperContext.class, false, resource.getResourceHost()).getInstance();
                // The injected context must be the same object as the one kept for the SCA loader,
                // not merely an equal one.
                assertSame(DeployableCompositeContextHelper.getHelperContext(scaLoader), injected);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test(expected = ResourceResolutionException.class)
    public void unmappedLoaderHasNoHelperContext() throws Exception {
        // The field's resource is keyed by its name; this thread's context loader was never
        // registered, so no context can be found.
        ResourceHost host = factory.createJavaImplementation(Component.class).getResources().get("field").getResourceHost();
        host.resolveResource(HelperContext.class);
    }

    @Test(expected = IllegalContextException.class)
    public void setterWithTwoParametersIsAnError() throws Exception {
        factory.createJavaImplementation(TwoParameterSetter.class);
    }

    @Test(expected = IntrospectionException.class)
    public void fieldOfAnotherTypeIsAnError() throws Exception {
        factory.createJavaImplementation(WrongFieldType.class);
    }
}
