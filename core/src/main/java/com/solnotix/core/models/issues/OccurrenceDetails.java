/*
 * Keeps a remote occurrence's title, CWE relationship, CVE relationships and named extra fields in
 * final references. The getters hand out the stored objects themselves.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.v1.services.issues.Relationship;
import com.solnotix.core.issues.models.RemoteIssueDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Details of one remote occurrence: its title, CWE, CVEs and additional fields.
 */
public class OccurrenceDetails {
    private final String title;
    private final Relationship cwe;
    private final List<Relationship> cves;
    private final LinkedHashMap<String, RemoteIssueDetails.StringDetail> additionalFields;

    public OccurrenceDetails(String title, Relationship cwe, List<Relationship> cves,
                             LinkedHashMap<String, RemoteIssueDetails.StringDetail> additionalFields) {
        this.title = title;
        this.cwe = cwe;
        this.cves = cves;
        this.additionalFields = additionalFields;
    }

    /**
     * Details with an empty title, an empty CWE and no CVEs or fields. Each call builds a new
     * instance.
     */
    public static OccurrenceDetails getEmpty() {
        // The containers are mutable and new on each call, so changing one empty instance's lists
        // never reaches another; the CWE is the Relationship default instance.
        return new OccurrenceDetails("", Relationship.getDefaultInstance(), new ArrayList<>(), new LinkedHashMap<>());
    }

    public String getTitle() {
        return title;
    }

    public Relationship getCwe() {
        return cwe;
    }

    public List<Relationship> getCvesList() {
        return cves;
    }

    /**
     * Returns the stored LinkedHashMap itself, so iteration follows insertion order and changes
     * made by the caller are seen here.
     */
    public Map<String, RemoteIssueDetails.StringDetail> getAdditionalFields() {
        return additionalFields;
    }
}
