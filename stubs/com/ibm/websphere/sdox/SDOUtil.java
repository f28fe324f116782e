/*
 * Stand-in for the server's SDO engine (SDOX), which can't be had here: a new HelperContext
 * comes from the Tuscany SDO implementation. The engine's options (scope manager, error
 * handlers) are not acted on.
 */
package com.ibm.websphere.sdox;

import commonj.sdo.helper.HelperContext;

import java.util.Map;

public final class SDOUtil {

    private SDOUtil() {
    }

    public static HelperContext createHelperContext(Map<String, Object> options) {
        return org.apache.tuscany.sdo.api.SDOUtil.createHelperContext();
    }
}
