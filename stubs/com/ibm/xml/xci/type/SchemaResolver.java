/*
 * Stand-in for the XML parser's schema resolution types, which can't be had here: what the
 * SDO engine tells a scope manager about a schema it needs.
 */
package com.ibm.xml.xci.type;

import java.util.List;

public interface SchemaResolver {

    /** How the schema is reached: by xsd:include or by xsd:import. */
    enum ResolutionContext {
        INCLUDE, IMPORT
    }

    /** The schema that the engine asks for. */
    interface SchemaIdentifier {
        String getNamespace();

        List<String> getLocations();

        String getBaseURI();

        ResolutionContext getResolutionContext();

        short getComponentType();

        String getLocalName();
    }
}
