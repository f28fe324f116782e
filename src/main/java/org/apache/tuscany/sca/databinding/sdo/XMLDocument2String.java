/*
 * Serializes an SDO XMLDocument into a String for the data-binding transformation framework.
 * transform asks SDOContextHelper for the HelperContext of the supplied TransformationContext and
 * writes the document through that context's XMLHelper into an in-memory StringWriter. A null
 * source gives null, and any failure is rethrown as a TransformationException. getSourceType,
 * getTargetType and getWeight describe this XMLDocument-to-String conversion so the framework can
 * choose it.
 */
package org.apache.tuscany.sca.databinding.sdo;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.XMLDocument;
import commonj.sdo.helper.XMLHelper;

import java.io.StringWriter;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.impl.BaseTransformer;

/**
 * Transforms an XMLDocument to an XML String.
 */
@AlreadyInstrumented
public class XMLDocument2String extends BaseTransformer<XMLDocument, String> implements PullTransformer<XMLDocument, String> {

    /** Serial id. */
    static final long serialVersionUID = 6138039480521392770L;

    /**
     * Every method checks the same three conditions before each entry or exit trace call, so
     * tracing costs little while it is switched off.
     */
    private static final TraceComponent tc = Tr.register(XMLDocument2String.class, null, null);

    static {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<clinit>");
        }
    }

    /** Constructor. */
    public XMLDocument2String() {
        super();
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "<init>", new Object[] {});
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "<init>", this);
        }
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#transform(java.lang.Object, org.apache.tuscany.sca.databinding.TransformationContext)
     */
    public String transform(XMLDocument source, TransformationContext context) {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "transform", new Object[] { source, context });
        }
        // A null document gives null at once, without resolving a helper context.
        if (source == null) {
            if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
                Tr.exit(tc, "transform", null);
            }
            return null;
        }
        
        String str = null;
        try {
            // The XMLHelper comes from the HelperContext tied to this transformation context, so
            // serialization uses that context's helpers and not a global default.
            HelperContext helperCtx = SDOContextHelper.getHelperContext(context, true);
            XMLHelper xmlHelper = helperCtx.getXMLHelper();
            
            StringWriter sw = new StringWriter();
            // The document is saved with null options into a StringWriter, so the XML text is
            // built fully in memory before it is returned.
            xmlHelper.save(source, sw, null);
            
            str = sw.toString();
            
        } catch (Exception e) {
            // Every exception, checked or runtime, is reported through FFDCFilter and then
            // wrapped, so callers only ever see a TransformationException from this step.
            FFDCFilter.processException(e, "org.apache.tuscany.sca.databinding.sdo.XMLDocument2String", "44", this);
            throw new TransformationException(e);
        }
        
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "transform", str);
        }
        return str;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getSourceType()
     */
    protected Class<XMLDocument> getSourceType() {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "getSourceType", new Object[] {});
        }
        // Together with getTargetType, this tells BaseTransformer which source and target types
        // this transformer connects.
        Class<XMLDocument> type = XMLDocument.class;
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "getSourceType", type);
        }
        return type;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getTargetType()
     */
    protected Class<String> getTargetType() {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "getTargetType", new Object[] {});
        }
        Class<String> type = String.class;
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "getTargetType", type);
        }
        return type;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getWeight()
     */
    public int getWeight() {
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.entry(tc, "getWeight", new Object[] {});
        }
        if (TraceComponent.isAnyTracingEnabled() && tc != null && tc.isEntryEnabled()) {
            Tr.exit(tc, "getWeight", Integer.valueOf(40));
        }
        // The weight is a fixed value reported to the framework for this conversion, so changing
        // it changes how this transformer ranks against other transformation paths.
        return 40;
    }

}
