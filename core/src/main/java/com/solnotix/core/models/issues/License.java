/*
 * Wraps a component license message and exposes its name and family by delegating to that message
 * on each call.
 */
package com.solnotix.core.models.issues;

/**
 * Information regarding an SCA component's license.
 */
public class License {
    com.solnotix.controller.v1.services.analysis.Component.License license;

    public License(com.solnotix.controller.v1.services.analysis.Component.License license) {
        this.license = license;
    }

    public String getFamily() {
        return license.getFamily();
    }

    public String getName() {
        return license.getName();
    }
}
