package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.Logger;
import com.ibm.xml.xci.type.SchemaResolver;

import commonj.sdo.helper.HelperContext;

import java.util.List;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.Import;
import org.apache.tuscany.sca.contribution.namespace.NamespaceImport;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * Resolver for one deployable composite. Imported namespaces are delegated to the parent contexts
 * collected from contributions exported under the same composite ID; other namespaces are resolved
 * by this resolver itself.
 */
@AlreadyInstrumented
public class DeployableCompositeSchemaResolver extends BaseSchemaResolver {

    static final long serialVersionUID = 2628571755094094295L;
    @Logger
    private static final TraceComponent tc = Tr.register(DeployableCompositeSchemaResolver.class, null, null);

    static { // static initializer
        if (tc.isEntryEnabled()) Tr.exit(tc, "<clinit>");
    }

    /**
     * This is the same list object held in ContributionExportHelper's static map, so contexts
     * added by later exports under the same ID are visible here. It may be null.
     */
    private List<HelperContext> parents;

    public DeployableCompositeSchemaResolver(Contribution contribution, XSDFactory xsdFactory, List<HelperContext> parents) {
        super(contribution, xsdFactory);
        if (tc.isEntryEnabled()) Tr.entry(tc, "<init>", new Object[] {contribution, xsdFactory, parents});
        this.parents = parents;
        initializeNamespaceImports();
        if (tc.isEntryEnabled()) Tr.exit(tc, "<init>", this);
    }

    /**
    * Given a SchemaIdentifier, lookup its namespace in the namespaces imported by the
    * deployable composite this SchemaResolver is associated with. If found, return the
    * List of parents that this HelperContext should use. 
    *
    * @param helperContext a HelperContext
    * @param schemaIdentifier a SchemaIdentifier
    *
    * @return the List of parent HelperContexts for the given HelperContext,
    *         or null if the namespace is not imported.
    */
    @Override
    public List<HelperContext> getParents(HelperContext helperContext, SchemaResolver.SchemaIdentifier schemaIdentifier) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getParents", new Object[] {helperContext, schemaIdentifier});
        if (tc.isDebugEnabled()) {
        	String location = null;
            List<String> locations = schemaIdentifier.getLocations();
            // Only the first location is logged.
            if (locations != null && locations.size() > 0) location = locations.get(0);
        	Tr.debug(tc, "Entering: ", new Object[] {schemaIdentifier.getBaseURI(), schemaIdentifier.getClass(), 
        			                                 schemaIdentifier.getComponentType(), schemaIdentifier.getLocalName(), location, 
        			                                 schemaIdentifier.getResolutionContext(), schemaIdentifier.getNamespace()});
        }
        final String namespace = schemaIdentifier.getNamespace();
        List<HelperContext> result = null;
        // A namespace that is not imported returns null, meaning no parents. An imported namespace
        // returns the shared list, which may itself be null.
        if (importedNamespaces.contains(namespace)) {
        	result = this.parents;
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "getParents", result);
        return result;
    }

    /** 
     *  Add any namespaces imported by this contribution to the importedNamespace list
     *  
     *  This list is used to determine whether or not to scope a namespace to the parent helper contexts.
     */
    private void
    initializeNamespaceImports()
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "initializeNamespaceImports", new Object[0]);

		
        // Imports are read once at construction; only namespace imports are recorded.
        for (Import imported : contribution.getImports())
        {
           if (imported instanceof NamespaceImport) {
               NamespaceImport namespaceImport = (NamespaceImport)imported;
               importedNamespaces.add(namespaceImport.getNamespace());
           }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "initializeNamespaceImports");
    }
}
