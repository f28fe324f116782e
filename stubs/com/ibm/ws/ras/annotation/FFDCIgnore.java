/* Stand-in for the application server's annotation that keeps expected exceptions out of FFDC. */
package com.ibm.ws.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface FFDCIgnore {
    Class<?>[] value();
}
