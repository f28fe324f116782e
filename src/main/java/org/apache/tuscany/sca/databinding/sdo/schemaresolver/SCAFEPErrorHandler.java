/*
 * A SAX error handler for schema and document processing. Warnings only go to debug trace, with
 * their message, system id and line number, and processing continues. Errors and fatal errors are
 * rethrown unchanged, so the parse that reported them fails. No state is kept between calls.
 */
package org.apache.tuscany.sca.databinding.sdo.schemaresolver;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ras.annotation.AlreadyInstrumented;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler given to the SDO engine for schema and XML errors. Warnings are traced, errors
 * and fatal errors are rethrown.
 */
@AlreadyInstrumented
public class SCAFEPErrorHandler implements ErrorHandler {

    private static final TraceComponent tc = Tr.register(SCAFEPErrorHandler.class, null, null);

    static { // static initializer
        if (tc.isEntryEnabled()) Tr.exit(tc, "<clinit>");
    }

    public void warning(SAXParseException exception) throws SAXException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "warning", new Object[] {exception});
        // The arguments are only built when debug trace is on, which avoids boxing the line number
        // otherwise.
        if (tc.isDebugEnabled()) Tr.debug(tc, "Warning: ", new Object[] {exception.getMessage(), exception.getSystemId(),
                                                                         Integer.valueOf(exception.getLineNumber())});
        if (tc.isEntryEnabled()) Tr.exit(tc, "warning");
    }

    public void error(SAXParseException exception) throws SAXException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "error", new Object[] {exception});
        // Rethrowing ends the parse, so errors and fatal errors get an entry trace but never an
        // exit trace.
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "fatalError", new Object[] {exception});
        throw exception;
    }
}
