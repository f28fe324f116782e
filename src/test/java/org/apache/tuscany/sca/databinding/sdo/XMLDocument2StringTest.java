/*
 * Tests the registered XMLDocument-to-String pull transformer. A private HelperContext is attached
 * as metadata on the source data type, so SDOContextHelper picks it before any composite or
 * default context. One test defines the customer schema, loads a document, checks the serialized
 * text and checks that null in gives null out. The other expects a document the context cannot
 * save to raise TransformationException.
 */
package org.apache.tuscany.sca.databinding.sdo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import commonj.sdo.helper.HelperContext;
import commonj.sdo.helper.XMLDocument;

import java.io.InputStream;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.TransformerExtensionPoint;
import org.apache.tuscany.sca.databinding.impl.TransformationContextImpl;
import org.apache.tuscany.sca.interfacedef.impl.DataTypeImpl;
import org.junit.Test;

public class XMLDocument2StringTest {

    /**
     * JUnit makes a new instance for each test, so schemas defined in one test never reach another
     * test's context.
     */
    private final HelperContext helperContext = org.apache.tuscany.sdo.api.SDOUtil.createHelperContext();

    @SuppressWarnings("unchecked")
    private final PullTransformer<XMLDocument, String> transformer = (PullTransformer<XMLDocument, String>) new RuntimeSupport().registry
        .getExtensionPoint(TransformerExtensionPoint.class).getTransformer("commonj.sdo.helper.XMLDocument", "java.lang.String");

    private TransformationContext context() {
        DataTypeImpl<Object> source = new DataTypeImpl<Object>(XMLDocument.class, null);
        // Attaching the context as HelperContext metadata on the source type is what makes
        // getHelperContext(context, true) return it.
        source.setMetaData(HelperContext.class, helperContext);
        return new TransformationContextImpl(source, null, null);
    }

    @Test
    public void transformsDocumentToXMLText() throws Exception {
        InputStream xsd = RuntimeSupport.XSD.openStream();
        helperContext.getXSDHelper().define(xsd, RuntimeSupport.XSD.toString());
        XMLDocument document = helperContext.getXMLHelper().load(getClass().getResourceAsStream("/example/customer.xml"));

        String xml = transformer.transform(document, context());

        // The message argument is the XML itself, so a failure shows what was produced.
        assertTrue(xml, xml.contains("customer") && xml.contains(">Ada</"));
        // A null document yields null, not an exception.
        assertNull(transformer.transform(null, context()));
    }

    @Test(expected = TransformationException.class)
    public void unsavableDocumentIsATransformationException() {
        // The document is created with a null root object, under a namespace the context never
        // defined. The test passes only if saving it fails inside the transformer and the failure
        // surfaces as TransformationException.
        transformer.transform(helperContext.getXMLHelper().createDocument(null, "urn:none", "none"), context());
    }
}
