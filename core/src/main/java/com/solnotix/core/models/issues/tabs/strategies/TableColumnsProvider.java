/*
 * Service contract for the column definitions of each issues tab: one immutable column list per
 * tab, a default width, the severity and policy violations column models, and shared string
 * identifiers for individual columns.
 */
package com.solnotix.core.models.issues.tabs.strategies;

import com.solnotix.core.models.view.ColumnModel;
import com.google.common.collect.ImmutableList;

public interface TableColumnsProvider {

    String SEVERITY_COLUMN_ID = "severity";
    String TYPE_COLUMN_ID = "type";
    String LOCATION_COLUMN_ID = "location";
    String DOMAIN_COLUMN_ID = "domain";
    String CID_COLUMN_ID = "cid";
    String POLICY_VIOLATIONS_ID = "policyViolations";
    String FIRST_DETECTED_ID = "firstdetected";

    ImmutableList<ColumnModel> getCodeAnalysisColumns();

    ImmutableList<ColumnModel> getOpenSourceAnalysisColumns();

    ImmutableList<ColumnModel> getTeamViewColumns();

    ImmutableList<ColumnModel> getLocalViewColumns();

    int getDefaultWidth();

    ColumnModel getSeverity();

    ColumnModel getPolicyViolations();
}
