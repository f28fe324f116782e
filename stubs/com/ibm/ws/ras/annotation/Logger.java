/* Stand-in for the application server's annotation that marks a class's trace component. */
package com.ibm.ws.ras.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Logger {
}
