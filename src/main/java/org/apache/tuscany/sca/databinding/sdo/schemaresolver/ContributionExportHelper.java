package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.sdox.SDOUtil;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.FFDCIgnore;

import commonj.sdo.helper.HelperContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * Tracks which shared parent helper contexts each deployable composite can see. The maps are
 * static, so every instance shares them. There is one parent context per contribution location,
 * and it is reference counted by how many times that location has been exported.
 */
@AlreadyInstrumented
public class ContributionExportHelper {
    private Contribution              contribution;

    private XSDFactory                xsdFactory;

    private String                    deployableCompositeID; // eg. for contribution URI sca://default/SCAContribution_SharedLib1/, this value will be SCAContribution

    private boolean                   isDeployableComposite; // There are 2 types of contributions: deployable composites and exported contributions

    private String                    location;              // The location of the contribution

    private static final String       contribRegEx                = "sca://default/(.*?)(_SharedLib\\d+)*/";

    private static Pattern            contributionURIPattern      = Pattern.compile(contribRegEx);

    /**
     * processExport, processDeployableComposite, contributionRemoved and the static synchronized
     * count methods all lock ContributionExportHelper.class, so they exclude one another.
     */
    private static HashMap<String, ArrayList<HelperContext>> deployableCompositeIDs2parentHCList = new HashMap();          // Maps deployable composite IDs to parent HC lists.     Static map

    private static HashMap<String, HelperContext>            locations2parentHCInstances         = new HashMap();          // Maps contribution locations to parent helper context. Static map

    /**
     * For each location, this is the number of processExport calls minus the number of
     * contributionRemoved calls made for exported contributions.
     */
    private static HashMap<String, Integer>                  locationsCount                      = new HashMap();          // Maps contribution locations to the # of times they are exported

    static final long serialVersionUID = 2881768342992904841L;
    
    private static final TraceComponent tc = Tr.register(ContributionExportHelper.class, null, null);

    static { // static initializer
        if (tc.isEntryEnabled()) Tr.exit(tc, "<clinit>");
    }

    public ContributionExportHelper(Contribution contribution) {
        this(contribution, null);
        if (tc.isEntryEnabled()) Tr.entry(tc, "<init>", new Object[] {contribution});
        if (tc.isEntryEnabled()) Tr.exit(tc, "<init>", this);
    }

    public ContributionExportHelper(Contribution contribution, XSDFactory xsdFactory) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "<init>", new Object[] {contribution,
                                                                      xsdFactory});
        this.contribution = contribution;
        this.xsdFactory = xsdFactory;

        // Initialize all variables
        initialize();
        if (tc.isEntryEnabled()) Tr.exit(tc, "<init>", this);
    }

    /**
    * Initialization method for all variables used by this helper class.
    */
    @FFDCIgnore( { IllegalStateException.class })
    private void initialize() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "initialize", new Object[0]);
        location = contribution.getLocation();
        String uri = contribution.getURI();

        try {
            // Using the generated SCAContribution ID, determine whether or not the contribution is a deployable composite
            Matcher m = contributionURIPattern.matcher(uri);
            // If the URI does not match, both fields keep their defaults: the ID stays null and
            // the contribution counts as exported, not deployable. HashMap accepts null, so such
            // contributions all share the null key.
            m.matches(); // if the URI does not match, group() below throws IllegalStateException
            
            // A repeated group that matched zero times reports null.
            if (m.group(2) != null) // If there's a 2nd matching group (eg _SharedLib1 in the example above), this contribution is not a deployable composite
                isDeployableComposite = false;
            else
                isDeployableComposite = true;
            
            deployableCompositeID = m.group(1);    
        } catch (IllegalStateException ise) {
            // No match found.
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "initialize");
    }

    /**
     * Process deployable composite.
     * 
     * This will instantiate a schema resolver with the correct parent helper context list for this particular deployable composite.
     */
    public DeployableCompositeSchemaResolver processDeployableComposite() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "processDeployableComposite", new Object[0]);
        // The list is passed by reference, not copied, so later processExport calls for this ID
        // show up in the resolver. The list is null if no export has been processed for the ID
        // yet.
        ArrayList<HelperContext> parentHCList;
        synchronized (ContributionExportHelper.class) {
            parentHCList = deployableCompositeIDs2parentHCList.get(deployableCompositeID);
        }
        DeployableCompositeSchemaResolver schemaResolver = new DeployableCompositeSchemaResolver(contribution, xsdFactory, parentHCList);
        if (tc.isEntryEnabled()) Tr.exit(tc, "processDeployableComposite", schemaResolver);
        return schemaResolver;
    }

    /**
     *    Process the exported namespaces of the given contribution.
     *
     *    The process to follow is:
     *
     *     - Create a shared parent helper context scoped to the contribution's exported namespaces.
     *       - If this contribution location has already been added to locations2parentHCInstances, then a shared helper context was already created. Simply use that one.
     *     - Add this parent helper context to the parent HC list of the corresponding deployable composite ID.
     *     - Increment the export count of the contribution location.
     */
    public void processExport() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "processExport", new Object[0]);
        // The class lock makes the get-then-put on both maps and the count increment a single
        // step.
        synchronized (ContributionExportHelper.class) {
            HelperContext parentHC = locations2parentHCInstances.get(location);
            // Reuse one context per location, no matter how many composites export it, until its
            // count drops to zero.
            if (parentHC == null) {
                parentHC = createParentHelperContext();
                locations2parentHCInstances.put(location, parentHC);
            }

            ArrayList<HelperContext> parentHCList = deployableCompositeIDs2parentHCList.get(deployableCompositeID);
            if (parentHCList == null) {
                parentHCList = new ArrayList<HelperContext>();
                deployableCompositeIDs2parentHCList.put(deployableCompositeID, parentHCList);
            }
            // The same context is added again each time the same location is exported under this
            // ID, so duplicates are possible.
            parentHCList.add(parentHC);
            
            // Increment exported contribution count
            incrementExportedLocationCount(location);
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "processExport");
    }
    
    /**
    * Increment the # of times a contribution location has been exported.
    */
    private static synchronized void incrementExportedLocationCount(String location) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "incrementExportedLocationCount", new Object[] {location});
        // A location with no entry starts at 0.
        Integer oldCount = locationsCount.get(location);
        if (oldCount == null)
            oldCount = new Integer(0);
        Integer newCount = new Integer(oldCount.intValue()+1);
        locationsCount.put(location, newCount);
        if (tc.isEntryEnabled()) Tr.exit(tc, "incrementExportedLocationCount");
    }
    
    /**
    * Decrement the # of times a contribution location has been exported. 
    * 
    * If a location count reaches 0, remove its entry mapping in locations2parentHCInstances so that a new instance can be created in the future.
    */
    private static synchronized void decrementExportedLocationCount(String location) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "decrementExportedLocationCount", new Object[] {location});
        Integer oldCount = locationsCount.get(location);
        // This must follow a matching increment; with no entry, oldCount is null and intValue()
        // throws NullPointerException.
        Integer newCount = new Integer(oldCount.intValue()-1);
        locationsCount.put(location, newCount);
        // The zero count stays in locationsCount, so the next increment starts again from 0. Lists
        // that already hold the removed context keep it.
        if (newCount.equals(new Integer(0)))
            locations2parentHCInstances.remove(location);
        if (tc.isEntryEnabled()) Tr.exit(tc, "decrementExportedLocationCount");
    }
    
    /**
     * Indicate that that contribution associated with this ContributionExportHelper has been removed. 
     * 
     * For a deployable composite its parent HC list is dropped; otherwise the export count of its location is decremented.
     */
    public void contributionRemoved() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "contributionRemoved", new Object[0]);
        if (isDeployableComposite()) { // If this is a deployable composite, remove the list of parent HC's for the deployable composite id
           // Resolvers already built keep their reference to the dropped list.
           synchronized (ContributionExportHelper.class) {
               deployableCompositeIDs2parentHCList.remove(deployableCompositeID);
           }
        } else {
           // Decrement exported contribution count. If 0, remove the HelperContext
           decrementExportedLocationCount(location);
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "contributionRemoved");
    }
    
    /**
     * Indicates whether a contribution is a deployable composite or an exported contribution.
     * 
     * @return returns true if this is a deployable composite, false otherwise (indicating that it is a contribution)
     */
    public boolean isDeployableComposite() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "isDeployableComposite", new Object[0]);
        boolean isDeployableComposite = this.isDeployableComposite;
        if (tc.isEntryEnabled()) Tr.exit(tc, "isDeployableComposite", new Boolean(isDeployableComposite));
        return isDeployableComposite;
    }

    /**
     * The export resolver acts as the scope manager, so the new context only resolves the
     * contribution's exported namespaces. One handler instance receives both schema and XML
     * errors.
     */
    private HelperContext createParentHelperContext() {
        if (tc.isEntryEnabled()) Tr.entry(tc, "createParentHelperContext", new Object[0]);
        
        // Create a shared helper context scoped by the export schema resolver
        ContributionExportSchemaResolver resolver = new ContributionExportSchemaResolver(contribution, xsdFactory);
        HelperContext parentHelperContext = createHelperContext(resolver);
        if (tc.isEntryEnabled()) Tr.exit(tc, "createParentHelperContext", parentHelperContext);
        return parentHelperContext;
    }

    /**
     * Creates a helper context with the given resolver as its scope manager, for shared parent
     * contexts and for deployable composites alike.
     */
    public static HelperContext createHelperContext(BaseSchemaResolver resolver) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "createHelperContext", new Object[] {resolver});
        HashMap<String, Object> options = new HashMap<String, Object>();
        SCAFEPErrorHandler errorHandler = new SCAFEPErrorHandler();
        options.put("scope-manager", resolver);
        options.put("{http://ibm.com/xml/xci/serializer}use-default-ns", Boolean.FALSE );
        options.put("schema-error-handler", errorHandler);
        options.put("xml-error-handler", errorHandler);
        HelperContext helperContext = SDOUtil.createHelperContext(options);
        if (tc.isEntryEnabled()) Tr.exit(tc, "createHelperContext", helperContext);
        return helperContext;
    }
}
