/*
 * Chooses the HelperContext that a databinding transformation should use. It tries three sources
 * in order: HelperContext metadata on the source or target data type, then the deployable
 * composite's context for the transformation's class loader, then the SDO default context. The
 * result is null only if the default provider also returns null.
 */
package org.apache.tuscany.sca.databinding.sdo;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import commonj.sdo.helper.HelperContext;
import commonj.sdo.impl.HelperProvider;

import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.interfacedef.DataType;

/**
 * Finds the HelperContext for a transformation.
 */
@AlreadyInstrumented
public class SDOContextHelper {

    static final long serialVersionUID = -3218624419527468613L;

    private static final TraceComponent tc = Tr.register(SDOContextHelper.class, null, null);

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /**
     * The HelperContext carried by the source (true) or target (false) data type, else the
     * deployable composite's context for the transformation's class loader, else the SDO
     * default context.
     */
    public static HelperContext getHelperContext(TransformationContext context, boolean source) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "getHelperContext", new Object[] { context, Boolean.valueOf(source) });
        }
        HelperContext helperContext = null;
        if (context != null) {
            // The flag picks which side's data type to consult. A missing data type, or one
            // without HelperContext metadata, falls through to the class loader lookup.
            DataType<?> dataType = source ? context.getSourceDataType() : context.getTargetDataType();
            if (dataType != null) {
                helperContext = dataType.getMetaData(HelperContext.class);
            }
            if (helperContext == null) {
                // The class loader lookup runs even when context.getClassLoader() is null; what it
                // returns then is up to the JEE-to-SCA mapping.
                helperContext = DeployableCompositeContextHelper.getHelperContext(context.getClassLoader());
            }
        }
        // This step is also reached when the transformation context itself is null, so callers
        // without a context still get the default context.
        if (helperContext == null) {
            helperContext = HelperProvider.getDefaultContext();
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "getHelperContext", helperContext);
        }
        return helperContext;
    }
}
