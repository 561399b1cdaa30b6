package com.solnotix.core.utils;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.RemoteSASTIssueWrapper;
import com.solnotix.core.models.issues.SASTIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IssueUtils {

	/**
	 * Other issue types, including null, give an empty set rather than an exception. Duplicate
	 * paths collapse into one entry.
	 */
	public static Set<String> getEventFilePathsFromIssue(Issue issue) {
		Set<String> eventFilePaths = new HashSet<>();
		if (issue instanceof SASTIssue || issue instanceof RemoteIssue) {
			SASTIssue sastIssue = getAsSastIssue(issue);
			for (CodeEvent event : sastIssue.getEventsList()) {
				eventFilePaths.add(event.getFilePath());
			}
		}
		return eventFilePaths;
	}

	/**
	 * Anything that is neither a SASTIssue nor a RemoteIssue, null included, throws
	 * UnsupportedOperationException.
	 */
	public static SASTIssue getAsSastIssue(Issue issue) {
		SASTIssue sastIssue;
		if (issue instanceof SASTIssue) {
			sastIssue = (SASTIssue) issue;
		} else if (issue instanceof RemoteIssue) {
			RemoteIssue remoteIssue = (RemoteIssue) issue;

			// A RemoteIssue without details is wrapped with an empty occurrence list rather than
			// null.
			List<CodeOccurrence> occurrences = remoteIssue.hasDetails() ? remoteIssue.getDetails().getOccurrences()
					: new ArrayList<>();
			sastIssue = new RemoteSASTIssueWrapper(remoteIssue, occurrences);
		} else {
			throw new UnsupportedOperationException("Unsupported selection of this issue type");
		}
		return sastIssue;
	}

	/**
	 * Get the displayable location for an issue/code event (where it is located
	 * in the workspace).
	 *
	 * @param fullFilePath The path of the file the location/codeEvent corresponds
	 *                     to.
	 * @return The cropped location text
	 */
	public static String getLocationDisplayText(String fullFilePath) {
		return getLocationDisplayText(fullFilePath, -1);
	}

	/**
	 * Get the displayable location for an issue/code event (where it is located
	 * in the workspace, with line number).
	 *
	 * @param fullFilePath The path of the file the location/codeEvent corresponds
	 *                     to.
	 * @param lineNumber   The line number of the issue/code event location (if
	 *                     there is one)
	 * @return The cropped location text
	 */
	public static String getLocationDisplayText(String fullFilePath, int lineNumber) {
		// Only the platform's File.separator is recognized. A path without it, such as one using
		// "/" on Windows, is returned whole and the line number is dropped.
		if (!fullFilePath.contains(File.separator)) {
			return fullFilePath;
		}
		// For example, "/src/app/Foo.java" with line 12 on Unix gives ".../Foo.java:12". A line of
		// 0 or below, like the -1 from the one-argument overload, adds nothing.
		String location = "..." + File.separator + new File(fullFilePath).getName();
		if (lineNumber > 0) {
			location += ":" + lineNumber;
		}
		return location;
	}
}
