/* Stand-in for the application server's trace annotation: marks a class traced by hand. */
package com.ibm.ws.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface AlreadyInstrumented {
}
