package com.ibm.websphere.soa.sca.sdo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or a one-parameter setter of type commonj.sdo.helper.HelperContext into which
 * the deployable composite's HelperContext is injected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD, ElementType.METHOD })
public @interface DefaultHelperContext {
}
