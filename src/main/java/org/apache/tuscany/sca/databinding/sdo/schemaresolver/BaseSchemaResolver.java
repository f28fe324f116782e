package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.sdox.SDOScopeManager;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;
import com.ibm.ws.ras.annotation.FFDCIgnore;
import com.ibm.ws.ras.annotation.Logger;
import com.ibm.xml.xci.type.SchemaResolver;

import commonj.sdo.helper.HelperContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionRuntimeException;
import org.apache.tuscany.sca.xsd.XSDFactory;
import org.apache.tuscany.sca.xsd.XSDefinition;
import org.apache.tuscany.sca.xsd.xml.XMLDocumentHelper;
import org.osoa.sca.ServiceRuntimeException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@AlreadyInstrumented
public class BaseSchemaResolver implements SDOScopeManager {

    @Logger
    private static final TraceComponent tc = Tr.register(BaseSchemaResolver.class, null, null);

    protected Contribution contribution = null;
    protected XSDFactory xsdFactory = null;
    protected ModelResolver modelResolver = null;
    protected Set<String> exportedNamespaces = new HashSet<String>();
    protected Set<String> importedNamespaces = new HashSet<String>();

    static final long serialVersionUID = -4408933634725197238L;

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "<clinit>");
    }

    public BaseSchemaResolver(Contribution contribution, XSDFactory xsdFactory) {
        super();
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "<init>", new Object[] { contribution, xsdFactory });

        this.contribution = contribution;
        this.xsdFactory = xsdFactory;

        // The contribution must not be null, since it is dereferenced here.
        this.modelResolver = contribution.getModelResolver();

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "<init>", this);

    }

    public List<HelperContext> getParents(HelperContext sdoContext, SchemaResolver.SchemaIdentifier sid) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "getParents", new Object[] { sdoContext, sid });

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "getParents", null);
        // This method always returns null.
        return null;
    }

    /**
     * Returns null when the namespace is already imported, or null outside an include. Otherwise the order is: include
     * by location, then import by location, then every aggregated definition of the namespace. A
     * null result means no source was found.
     */
    @FFDCIgnore(value = { URISyntaxException.class })
    public List<? extends Source> resolveSchema(HelperContext sdoContext, SchemaResolver.SchemaIdentifier sid) {

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "resolveSchema", new Object[] { sdoContext, sid });

        if (tc.isDebugEnabled()) {
            String location = null;
            List<String> locations = sid.getLocations();
            if (locations != null && locations.size() > 0) {
                location = locations.get(0);
            }
            Tr.debug(tc, "Entering: ", new Object[] { sid.getBaseURI(),
                                                     sid.getClass(),
                                                     sid.getComponentType(),
                                                     sid.getLocalName(),
                                                     location,
                                                     sid.getResolutionContext(),
                                                     sid.getNamespace() });
        }

        // null is returned when there is no namespace or the namespace
        // has already been imported. An include carries no namespace and goes on.
        String namespace = sid.getNamespace();
        XSDefinition xsdef = null;
        if ((namespace == null && !sid.getResolutionContext().equals(SchemaResolver.ResolutionContext.INCLUDE))
            || importedNamespaces.contains(namespace)) {

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                Tr.exit(tc, "resolveSchema", null);
            return null;

        } else {

            try {
                xsdef = xsdFactory.createXSDefinition();

                // An unresolved placeholder carrying only the namespace lets the model resolver
                // find the real definition. The resolved object then replaces xsdef.
                xsdef.setUnresolved(true);
                xsdef.setNamespace(namespace);
                xsdef = this.modelResolver.resolveModel(XSDefinition.class, xsdef);

            } catch (ContributionRuntimeException exc) {
                // After this is logged, xsdef is still the unresolved placeholder and resolution
                // continues with it.
                FFDCFilter.processException(exc, "org.apache.tuscany.sca.databinding.sdo.schemaresolver.BaseSchemaResolver", "117", this);
            }

        }

        List<Source> retVal = null; // null is interpreted to mean the schema doesn't exist in this context
        String schemaLocation = null;
        List<String> schemaLocations = sid.getLocations();
        // Only the first location is used, and any further locations are ignored.
        if (!schemaLocations.isEmpty()) {
            schemaLocation = schemaLocations.get(0);
        }

        if (sid.getResolutionContext().equals(SchemaResolver.ResolutionContext.INCLUDE)) {
            if (schemaLocation == null) {
                throw new IllegalArgumentException("Resolver called with xsd:include but @schemaLocation was null.");
            } else {
                // No use checking any namespace, since there are none.
                try {
                    URI baseURI = new URI(sid.getBaseURI());
                    URI includeURI = baseURI.resolve(schemaLocation);

                    Source saxSource = this.getSAXSourceFromURI(includeURI);

                    retVal = addSourceToList(saxSource, retVal);
                } catch (URISyntaxException e) {
                    // A malformed base URI is fatal for an include. For an import it only disables
                    // location matching.
                    throw new ServiceRuntimeException(e);
                }

                if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                    Tr.exit(tc, "resolveSchema", retVal);

                return retVal;

            }
        } else if (sid.getResolutionContext().equals(SchemaResolver.ResolutionContext.IMPORT)) {

            // With no location, an import falls through to namespace resolution below.
            if (schemaLocation == null) {
                // There is no @schemaLocation

            } else {

                // This stays null if the base URI cannot be parsed. No location will then match,
                // and resolution falls through to the namespace.
                URI importURI = null;
                try {
                    URI baseURI = new URI(sid.getBaseURI());
                    importURI = baseURI.resolve(schemaLocation);
                } catch (URISyntaxException e) {
                    // importURI stays null and the namespace is used instead
                }

                // Iterate only if the aggregatedDefinitions are not null
                List<XSDefinition> aggregatedDefs = xsdef.getAggregatedDefinitions();
                if (aggregatedDefs != null) {
                    // The first aggregated definition whose location equals importURI wins, and
                    // only that document is returned. If none match, every definition of the
                    // namespace is returned below.
                    for (XSDefinition aggXSDef : aggregatedDefs) {
                        URI location = aggXSDef.getLocation();
                        if (importURI != null && importURI.equals(location)) {
                            Source saxSource = this.getSAXSourceFromURI(importURI);
                            retVal = addSourceToList(saxSource, retVal);

                            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                                Tr.exit(tc, "resolveSchema", retVal);

                            return retVal;

                        } // if ( importURI.equals(location))

                    } // for ( XSDefinition aggXSDef : aggregatedDefs )

                } else {
                    // The aggregated defs are not set yet but there was a namespace passed
                    // in so this is probably a stand-alone XSD.  It must resolve locally.
                    URI location = xsdef.getLocation();
                    // A stand-alone definition is matched on its own location, with the same
                    // fallback as above.
                    if (importURI != null && importURI.equals(location)) {
                        Source saxSource = this.getSAXSourceFromURI(importURI);
                        retVal = addSourceToList(saxSource, retVal);

                        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                            Tr.exit(tc, "resolveSchema", retVal);

                        return retVal;

                    } // if ( importURI.equals(location))

                } // if ( aggregatedDefs != null ) or not

            } // if ( schemaLocation == null ) or not

        }

        // resolve by namespace: collect a source for every aggregated definition
        List<XSDefinition> aggregatedDefs = xsdef.getAggregatedDefinitions();
        // Definitions without a location yield null sources, which are skipped. If every
        // definition lacks a location, retVal stays null and the schema is treated as absent.
        if (aggregatedDefs != null) {
            for (XSDefinition aggXSDef : aggregatedDefs) {

                Source xsDefSource = getSourceFromXSDefinition(aggXSDef, aggregatedDefs, sid);
                retVal = addSourceToList(xsDefSource, retVal);

            }

        } else {
            // The aggregated defs are not set yet but there was a namespace passed
            // in so this is probably a stand-alone XSD.
            Source xsDefSource = getSourceFromXSDefinition(xsdef, aggregatedDefs, sid);
            retVal = addSourceToList(xsDefSource, retVal);

        } // if ( aggregatedDefs != null ) or not

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "resolveSchema", retVal);

        return retVal;
    }

    /**
     * @param nextSource
     * @param sourceList
     * 
     * Create source list if source is not null
     * 
     * @return sourceList
     */
    private List<Source> addSourceToList(Source nextSource, List<Source> sourceList) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "addSourceToList", new Object[] { nextSource, sourceList });

        if (nextSource != null) {
            if (sourceList == null) {
                sourceList = new ArrayList<Source>();
            }
            sourceList.add(nextSource);
        }

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "addSourceToList", sourceList);

        return sourceList;
    }

    /**
     * @param xsDefinition - the definition to create the source from.
     * @param aggregatedDefs - the aggregated definitions of the caller.
     * @param sid - SchemaIdentifier of the schema being resolved.
     * @return - XSD Definition as either/or DOMSource, SAXSource
     * 
     * Returns null if the definition has no location
     */
    private Source getSourceFromXSDefinition(XSDefinition xsDefinition, List<XSDefinition> aggregatedDefs, SchemaResolver.SchemaIdentifier sid) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "getSourceFromXSDefinition", new Object[] { xsDefinition, aggregatedDefs, sid });

        URI baseLocation = xsDefinition.getLocation();

        // It is assumed that if this method returns a null, the underlying
        // document is not required (xsi, xs, etc.) 
        if (baseLocation == null) {

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                Tr.exit(tc, "getSourceFromXSDefinition", null);

            return null;

        }

        Document xsDefDocument = xsDefinition.getDocument();
        if (xsDefDocument != null) {
            // the XSDefinition was created using DOM, so return it inline as a DOMSource
            DOMSource inlineXSD = new DOMSource(xsDefDocument);
            // The system id lets relative includes and imports inside the DOM resolve against the
            // definition's location.
            inlineXSD.setSystemId(baseLocation.toString());

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                Tr.exit(tc, "getSourceFromXSDefinition", inlineXSD);

            return inlineXSD;
        } else {
            Source saxSourceFromURI = this.getSAXSourceFromURI(baseLocation);

            if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
                Tr.exit(tc, "getSourceFromXSDefinition", saxSourceFromURI);

            return saxSourceFromURI;
        }
    }

    /**
     * @param baseLocation - URI of the schema document.
     * @return SAXSource when successful, otherwise throw a 
     * RuntimeException after completing FFDC  
     */
    private Source getSAXSourceFromURI(URI baseLocation) {
        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.entry(tc, "getSAXSourceFromURI", new Object[] { baseLocation });

        InputSource inputSource = null;

        try {
            // MalformedURLException from toURL is an IOException, so it is handled by the same
            // catch.
            inputSource = XMLDocumentHelper.getInputSource(baseLocation.toURL());
        } catch (IOException exc) {

            FFDCFilter.processException(exc, "org.apache.tuscany.sca.databinding.sdo.schemaresolver.BaseSchemaResolver", "239", this);

            throw new RuntimeException(exc);
        }

        SAXSource saxSource = new SAXSource(inputSource);

        if (TraceComponent.isAnyTracingEnabled() && tc.isEntryEnabled())
            Tr.exit(tc, "getSAXSourceFromURI", saxSource);

        return saxSource;

    }
}
