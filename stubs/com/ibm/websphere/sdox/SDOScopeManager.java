/*
 * Stand-in for the server's SDO engine (SDOX), which can't be had here: the callbacks through
 * which the engine asks a HelperContext's scope manager for schemas and parent contexts.
 */
package com.ibm.websphere.sdox;

import com.ibm.xml.xci.type.SchemaResolver;

import commonj.sdo.helper.HelperContext;

import java.util.List;

import javax.xml.transform.Source;

public interface SDOScopeManager {

    List<? extends Source> resolveSchema(HelperContext sdoContext, SchemaResolver.SchemaIdentifier sid);

    List<HelperContext> getParents(HelperContext sdoContext, SchemaResolver.SchemaIdentifier sid);
}
