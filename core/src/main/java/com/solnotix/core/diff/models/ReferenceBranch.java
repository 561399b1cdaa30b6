package com.solnotix.core.diff.models;

/**
 * A representation of a reference branch
 */
public record ReferenceBranch(String name, String fullName, String id) {
}
