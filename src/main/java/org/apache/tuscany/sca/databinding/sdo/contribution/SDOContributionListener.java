/*
 * Passes contribution add and remove events to DeployableCompositeContextHelper while the SDOX
 * detector has not ruled SDOX out. The XSDFactory is looked up once when the listener is built and
 * handed to the helper on every add. Each add re-runs the SDOX check before testing the detector,
 * while remove only reads the state from earlier checks. A NoClassDefFoundError from the helper is
 * swallowed and triggers a new check, so later events can be skipped. Updates are only traced.
 */
package org.apache.tuscany.sca.databinding.sdo.contribution;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.FFDCIgnore;
import com.ibm.ws.soa.sca.databinding.sdo.SDOXConfigurationDetector;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionListener;
import org.apache.tuscany.sca.contribution.service.ContributionRepository;
import org.apache.tuscany.sca.databinding.sdo.DeployableCompositeContextHelper;
import org.apache.tuscany.sca.xsd.XSDFactory;

/**
 * A {@link ContributionListener} that hands added and removed {@link Contribution}s
 * to the DeployableCompositeContextHelper unless SDOX has been detected as unavailable.
 */
@AlreadyInstrumented
public class SDOContributionListener implements ContributionListener {
    
    static final long serialVersionUID = -1896567654208534955L;

    private static final TraceComponent tc = Tr.register(SDOContributionListener.class, null, null);

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /**
     * Looked up once in the constructor and reused for every added contribution.
     */
    private XSDFactory xsdFactory;
        
    public SDOContributionListener(ModelFactoryExtensionPoint modelFactories) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "<init>", new Object[] { modelFactories });
        }
        // Taken from the model factory extension point passed in.
        this.xsdFactory = modelFactories.getFactory(XSDFactory.class);
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<init>", this);
        }
    }
    
    

    /**
     * Hands the {@link Contribution} being added to the DeployableCompositeContextHelper,
     * unless SDOX has been detected as unavailable.
     * 
     * @see org.apache.tuscany.sca.contribution.service.ContributionListener#contributionAdded(org.apache.tuscany.sca.contribution.service.ContributionRepository, org.apache.tuscany.sca.contribution.Contribution)
     */
    @FFDCIgnore( { ClassNotFoundException.class, NoClassDefFoundError.class } )
    public void contributionAdded(ContributionRepository repository, Contribution contribution) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "contributionAdded", new Object[] { repository, contribution });
        }
        
        // Make sure the SDOX configuration has been checked before it is used
        SDOXConfigurationDetector.checkForSDOXConfiguration();
        
        // When the detector has marked SDOX unavailable, the contribution is skipped entirely and
        // the helper is never called.
        if (!SDOXConfigurationDetector.hasBeenDetectedAsUnavailable()) {
            try {    
                // A NoClassDefFoundError from this call is swallowed. The contribution is then not
                // registered with the helper, and the detector is checked again.
                DeployableCompositeContextHelper.contributionAdded(contribution, xsdFactory);
            } catch (NoClassDefFoundError e) {
                // Update the SDOXConfigurationDetector so later calls are skipped
                SDOXConfigurationDetector.checkForSDOXConfiguration();
            }
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "contributionAdded");
        }
    }

    /**
     * Hands the {@link Contribution} being removed to the DeployableCompositeContextHelper,
     * unless SDOX has been detected as unavailable.
     * 
     * @see org.apache.tuscany.sca.contribution.service.ContributionListener#contributionRemoved(org.apache.tuscany.sca.contribution.service.ContributionRepository, org.apache.tuscany.sca.contribution.Contribution)
     */
    @FFDCIgnore( { ClassNotFoundException.class, NoClassDefFoundError.class } )
    public void contributionRemoved(ContributionRepository repository, Contribution contribution) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "contributionRemoved", new Object[] { repository, contribution });
        }
        
        // No check is run here first, so removal depends on the detector state left by an earlier
        // check such as the one in contributionAdded.
        if (!SDOXConfigurationDetector.hasBeenDetectedAsUnavailable()) {
            try {
                // As in contributionAdded, a NoClassDefFoundError is swallowed, and the helper
                // keeps whatever state it had for this contribution.
                DeployableCompositeContextHelper.contributionRemoved(contribution);  
            } catch (NoClassDefFoundError e) {
                // Update the SDOXConfigurationDetector so later calls are skipped
                SDOXConfigurationDetector.checkForSDOXConfiguration();
            }
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "contributionRemoved");
        }
    }
        
    /**
     * Neither the old nor the new contribution is passed to the helper. Any helper state from
     * contributionAdded therefore stays unchanged through an update.
     */
    public void contributionUpdated(ContributionRepository repository, Contribution oldContribution, Contribution contribution) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "contributionUpdated", new Object[] { repository, oldContribution, contribution });
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "contributionUpdated");
        }
    }

}
