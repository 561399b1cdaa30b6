package com.solnotix.core.diff.models;

import java.util.List;

/**
 * A page of reference branches and whether or not there is a next page
 */
public record ReferenceBranchesPage(List<ReferenceBranch> branches, boolean morePages) {
}
