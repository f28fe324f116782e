/*
 * Scans a Java implementation class during introspection for fields and setter methods marked with
 * @DefaultHelperContext. Each valid one is registered as a resource in the implementation's
 * resource map, backed by a new SDOResourceHost that resolves its value. Both visit methods take
 * the same path. They return early when the annotation is absent, then run the SDOX configuration
 * check, which throws if SDOX is missing. Next they require the target type to be exactly
 * HelperContext, and throw an IntrospectionException otherwise.
 */
package org.apache.tuscany.sca.databinding.sdo.injection;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.soa.sca.sdo.DefaultHelperContext;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.FFDCIgnore;
import com.ibm.ws.soa.sca.databinding.sdo.SDOXConfigurationDetector;

import commonj.sdo.helper.HelperContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.implementation.java.IntrospectionException;
import org.apache.tuscany.sca.implementation.java.JavaImplementation;
import org.apache.tuscany.sca.implementation.java.impl.JavaElementImpl;
import org.apache.tuscany.sca.implementation.java.impl.JavaResourceImpl;
import org.apache.tuscany.sca.implementation.java.introspect.impl.BaseJavaClassVisitor;
import org.apache.tuscany.sca.implementation.java.introspect.impl.IllegalContextException;
import org.apache.tuscany.sca.implementation.java.introspect.impl.JavaIntrospectionHelper;
import org.apache.tuscany.sca.implementation.java.introspect.impl.Resource;

@AlreadyInstrumented
public class SDODataBindingClassVisitor extends BaseJavaClassVisitor {

    /**
     * Shared by every trace guard in this class, and registered once when the class loads.
     */
    private static final TraceComponent tc = Tr.register(SDODataBindingClassVisitor.class, null, null);

    /**
     * Both visit methods use this message when an annotated target has a type other than
     * HelperContext.
     */
    private static final String introspectionWrongTypeErrorMsg = "@DefaultHelperContext must be used on a parameter of type commonj.sdo.HelperContext.";

    static final long serialVersionUID = -2981666968560004742L;

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "<clinit>");
    }

    public SDODataBindingClassVisitor(AssemblyFactory assemblyFactory) {
        // The factory goes to the base visitor before any tracing, because the super call must
        // come first in a constructor.
        super(assemblyFactory);

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.entry(tc, "<init>", new Object[] { assemblyFactory });
        }

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.exit(tc, "<init>", this);
        }
    }

    @FFDCIgnore(value = { ClassNotFoundException.class, NoClassDefFoundError.class })
    public void visitMethod(Method m, JavaImplementation type) throws IntrospectionException {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.entry(tc, "visitMethod", new Object[] { m, type });
        }

        // we are looking for methods annotated with @DefaultHelperContext
        DefaultHelperContext annotation = m.getAnnotation(DefaultHelperContext.class);
        // Unannotated methods return quietly, so every method of a class can be passed through
        // this visitor.
        if (annotation == null) {
            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
                Tr.exit(tc, "visitMethod");
            }
            return;
        }

        // the setter must take exactly one parameter of the context type

        // if SDOX is not available throw an exception
        SDOXConfigurationDetector.checkForSDOXConfigurationWithErrorMessage();

        // This count check runs after the SDOX check, so a missing SDOX is reported even
        // for a setter with the wrong shape.
        if (m.getParameterTypes().length != 1) {
            // A setter with zero parameters, or with two or more, is rejected here before its
            // parameter type is looked at.
            throw new IllegalContextException("Context setter must have one parameter", m);
        }

        Class<?> paramType = m.getParameterTypes()[0];

        // The resource name comes from the setter's name rather than from its parameter, so the
        // field and method paths can yield different keys.
        String name = JavaIntrospectionHelper.toPropertyName(m.getName());

        // filter on the HelperContext type
        if (HelperContext.class.equals(paramType)) {

            // Index 0 picks the setter's single parameter as the injection point.
            JavaElementImpl element = new JavaElementImpl(m, 0);
            element.setName(name);
            // The Resource classifier marks this element as a resource to inject.
            element.setClassifer(Resource.class);

            // Add a host that is capable of resolving resources
            SDOResourceHost resourceHost = new SDOResourceHost();

            JavaResourceImpl resource = new JavaResourceImpl(element, resourceHost);
            // The map is keyed by resource name, so a second annotated member with the same name
            // replaces the earlier entry.
            type.getResources().put(resource.getName(), resource);

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
                Tr.exit(tc, "visitMethod");
            }
            return;
        }

        // Reached only for an annotated one-parameter setter whose parameter type is not
        // HelperContext.
        throw new IntrospectionException(introspectionWrongTypeErrorMsg, m);
    }

    @FFDCIgnore(value = { ClassNotFoundException.class, NoClassDefFoundError.class })
    public void visitField(Field f, JavaImplementation type) throws IntrospectionException {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
            Tr.entry(tc, "visitField", new Object[] { f, type });
        }

        DefaultHelperContext annotation = f.getAnnotation(DefaultHelperContext.class);
        // Unannotated fields are skipped without the SDOX check, so classes that do not use the
        // annotation never require SDOX.
        if (annotation == null) {
            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
                Tr.exit(tc, "visitField");
            }
            return;
        }

        // if SDOX is not available throw an exception
        SDOXConfigurationDetector.checkForSDOXConfigurationWithErrorMessage();

        Class<?> fieldType = f.getType();
        // filter on the HelperContext type.
        if (HelperContext.class.equals(fieldType)) {
            // No name is set here, unlike the method path, so the map key is whatever name the
            // element reports for the field.
            JavaElementImpl element = new JavaElementImpl(f);
            element.setClassifer(Resource.class);

            // Add a host that is capable of resolving resources
            SDOResourceHost resourceHost = new SDOResourceHost();

            JavaResourceImpl resource = new JavaResourceImpl(element, resourceHost);
            type.getResources().put(resource.getName(), resource);

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled()) {
                Tr.exit(tc, "visitField");
            }
            return;
        }

        // Reached for any annotated field whose declared type is not exactly HelperContext.
        throw new IntrospectionException(introspectionWrongTypeErrorMsg, f);
    }
}
