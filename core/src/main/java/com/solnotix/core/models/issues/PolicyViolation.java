package com.solnotix.core.models.issues;

/**
 * A policy violation of an SCA component.
 */
public class PolicyViolation {
    com.solnotix.controller.v1.services.analysis.PolicyViolation policyViolation;

    public PolicyViolation(com.solnotix.controller.v1.services.analysis.PolicyViolation policyViolation) {
        this.policyViolation = policyViolation;
    }
}
