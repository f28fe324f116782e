package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.xml.xci.type.SchemaResolver;

import commonj.sdo.helper.HelperContext;

import java.util.List;

import javax.xml.transform.Source;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.Export;
import org.apache.tuscany.sca.contribution.namespace.NamespaceExport;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * Scope manager for a shared parent helper context. It resolves only namespaces the contribution
 * exports and reports no parents of its own.
 */
@AlreadyInstrumented
public class ContributionExportSchemaResolver extends BaseSchemaResolver {

    static final long serialVersionUID = -2899671449022162973L;

    private static final TraceComponent tc = Tr.register(ContributionExportSchemaResolver.class, null, null);

    static { // static initializer
        if (tc.isEntryEnabled()) Tr.exit(tc, "<clinit>");
    }

    public ContributionExportSchemaResolver(Contribution contribution, XSDFactory xsdFactory) {
        super(contribution, xsdFactory);
        if (tc.isEntryEnabled()) Tr.entry(tc, "<init>", new Object[] {contribution, xsdFactory});
        // Exports are read once here; exports added to the contribution later are not seen.
        initializeNamespaceExports();
        if (tc.isEntryEnabled()) Tr.exit(tc, "<init>", this);
    }

    /** 
     *  Add any namespaces exported by this contribution to the exported namespace list
     *  
     *  Only namespaces in this list are resolved through the resolveSchema method.
     */
    private void
    initializeNamespaceExports()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "initializeNamespaceExports", new Object[0]);

        for (Export exported : contribution.getExports())
        {
            // Export kinds other than namespace exports are ignored.
            if (exported instanceof NamespaceExport) {
                NamespaceExport namespaceExport = (NamespaceExport)exported;
                exportedNamespaces.add(namespaceExport.getNamespace());
            }
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "initializeNamespaceExports");
    }

    /**
    * Resolve a Schema for the given SchemaIdentifier which belongs to a context.
    * This method is a callback from a HelperContext that has an instance of a SchemaResolver set on it.
    *
    * If the namespace is exported by this contribution, or there is none, as for an include,
    * the schema is resolved by the base resolver; otherwise null is returned.
    *
    *  @param schemaIdentifier: the SchemaIdentifier that is to be resolved.
    *
    *  @return a List of XML Source objects that defines the Schema for the namespace,
    *  or null if the namespace is not exported.
    */
    @Override
    public List<? extends Source> resolveSchema(HelperContext scope, SchemaResolver.SchemaIdentifier schemaIdentifier) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "resolveSchema", new Object[] {scope, schemaIdentifier});
        List<? extends Source> result;
        final String namespace = schemaIdentifier.getNamespace();
        // A namespace that is not exported yields null even if the base resolver could find it,
        // which keeps this shared context limited to exported schemas.
        // The base resolver returns null for a missing namespace outside an include.
        if (namespace == null || exportedNamespaces.contains(namespace)) result = super.resolveSchema(scope, schemaIdentifier);
        else                                        result = null;
        if (tc.isEntryEnabled()) Tr.exit(tc, "resolveSchema", result);
        return result;
    }


    @Override
    public List<HelperContext> getParents(HelperContext helperContext, SchemaResolver.SchemaIdentifier schemaIdentifier) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getParents", new Object[] {helperContext, schemaIdentifier});
        // This always returns null: a parent context does not delegate further.
        List<HelperContext> result = null;
        if (tc.isEntryEnabled()) Tr.exit(tc, "getParents", result);
        return result;
    }
}
