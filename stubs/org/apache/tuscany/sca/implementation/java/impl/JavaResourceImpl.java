/*
 * Stand-in for the runtime's JavaResourceImpl as the application server builds it: the served
 * tuscany-implementation-java 1.6.2 class plus the constructor that takes the ResourceHost
 * which resolves the resource. Compiled ahead of the jar, so it replaces the served class.
 */
package org.apache.tuscany.sca.implementation.java.impl;

import org.apache.tuscany.sca.implementation.java.injection.ResourceHost;

public class JavaResourceImpl {

    private final JavaElementImpl element;
    private final ResourceHost resourceHost;
    private String mappedName;
    private boolean optional;

    public JavaResourceImpl(JavaElementImpl element) {
        // Keeps the served signature; a resource built this way has no ResourceHost, so
        // getResourceHost gives null.
        this(element, null);
    }

    public JavaResourceImpl(JavaElementImpl element, ResourceHost resourceHost) {
        this.element = element;
        this.resourceHost = resourceHost;
    }

    public String getName() {
        return element.getName();
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public JavaElementImpl getElement() {
        return element;
    }

    public ResourceHost getResourceHost() {
        return resourceHost;
    }
}
