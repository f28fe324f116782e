/*
 * Adds SDO handling to Java implementation introspection as a runtime module. start builds a class
 * visitor from the registry's AssemblyFactory and registers it with the JavaImplementationFactory,
 * and stop unregisters that same instance. The two calls share the classVisitor field, so stop
 * only removes what an earlier start on this same activator added.
 */
package org.apache.tuscany.sca.databinding.sdo;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.databinding.sdo.injection.SDODataBindingClassVisitor;
import org.apache.tuscany.sca.implementation.java.JavaImplementationFactory;

/**
 * Adds the SDODataBindingClassVisitor to the Java implementation introspector when the runtime
 * starts its modules, and removes it when they stop.
 */
@AlreadyInstrumented
public class SDODataBindingModuleActivator implements ModuleActivator {

    static final long serialVersionUID = -6312975402186427419L;

    private static final TraceComponent tc = Tr.register(SDODataBindingModuleActivator.class, null, null);

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /**
     * Holds the visitor between start and stop so that stop can remove exactly the object start
     * registered. It is null until start runs.
     */
    private SDODataBindingClassVisitor classVisitor;

    public void start(ExtensionPointRegistry registry) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "start", new Object[] { registry });
        }
        ModelFactoryExtensionPoint modelFactories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        // Each start creates a new visitor and overwrites this field, so stop only knows about the
        // most recent one.
        classVisitor = new SDODataBindingClassVisitor(modelFactories.getFactory(AssemblyFactory.class));
        modelFactories.getFactory(JavaImplementationFactory.class).addClassVisitor(classVisitor);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "start");
        }
    }

    public void stop(ExtensionPointRegistry registry) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "stop", new Object[] { registry });
        }
        ModelFactoryExtensionPoint modelFactories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        // If start never ran on this instance, the field is null and null is what gets passed to
        // removeClassVisitor.
        modelFactories.getFactory(JavaImplementationFactory.class).removeClassVisitor(classVisitor);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "stop");
        }
    }
}
