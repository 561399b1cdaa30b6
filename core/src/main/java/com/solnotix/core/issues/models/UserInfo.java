/*
 * Immutable record of one issue-server user, with identity, organization, email and name fields
 * plus an error message. All seven fields are final strings set once in a constructor.
 */
package com.solnotix.core.issues.models;

/**
 * A user of an issue server, offered in the owner filter. When the user could not be loaded, only
 * the error message is set.
 */
public class UserInfo {
    private final String id;
    private final String organizationId;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String errorMessage;

    public UserInfo(String id, String organizationId, String email, String firstName, String lastName, String displayName, String errorMessage) {
        this.id = id;
        this.organizationId = organizationId;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.errorMessage = errorMessage;
    }

    /**
     * Delegates to the full constructor with null for all six user fields, so an error entry
     * carries no id, email or names.
     */
    public UserInfo(String errorMessage) {
        this(null, null, null, null, null, null, errorMessage);
    }
}
