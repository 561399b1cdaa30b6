/*
 * Wraps a controller notification message and answers the view's questions about it: what kind of
 * message it is, what setup state it reports, and which text to show. Most checks compare either
 * the raw message id or a value from the message's meta map (state, tool, errorType, and so on)
 * against the string constants declared here. Meta lookups mostly default to the empty string when
 * a key is absent. Summary and detail text come from the additional content entries, falling back
 * to the description. Equality and hashing both go through getId, which appends the tool name for
 * blackduck and sigma messages.
 */
package com.solnotix.core.models.messages;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.core.models.view.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no state besides the wrapped message, so each accessor reads the message again on every
 * call.
 */
public class NotificationMessage implements Model {
	/**
	 * These ids are compared against the raw message.getId() by the type checks below.
	 */
	public static final String TOOL_SETUP_ID = "tool.setup";
	public static final String SCAN_ERROR_ID = "scan.error";
	public static final String COMPONENT_DETAILS_ERROR_ID = "component.details.error";
	public static final String CERTIFICATE_VALIDATION_ERROR_ID = "certificate.validation";
	public static final String MESSAGE_ID_WELCOME = "welcome.message";
	public static final String MESSAGE_ID_ADD_LICENSE = "addLicense.message";
	public static final String MESSAGE_ID_EMAIL_VERIFICATION = "emailVerification.message";
	public static final String MESSAGE_ID_BEGINNING_INSTALLATION = "beginningInstallation.message";
	public static final String MESSAGE_ID_INSTALLED_VERSION = "installedVersion.message";
	public static final String MESSAGE_ID_CODE_SIGHT_CONFIGURATION = "solnoTixConfiguration.message";
	public static final String SCAN_SUCCESS_ID = "scan.success";
	public static final String SCAN_IN_PROGRESS_ID = "scan.inProgress";
	public static final String SCAN_CANCELLED_ID = "scan.cancelled";

	public static final String SOURCE_ID_BEGINNING_INSTALLATION = "BEGINNING_INSTALLATION_SOURCE";
	public static final String SOURCE_ID_WELCOME = "WELCOME_SOURCE";
	public static final String SOURCE_ID_ADD_LICENSE = "ADD_LICENSE_SOURCE";
	public static final String SOURCE_ID_EMAIL_VERIFICATION = "EMAIL_VERIFICATION_SOURCE";
	public static final String SOURCE_ID_INSTALLED_VERSION = "INSTALLED_VERSION_SOURCE";
	public static final String SOURCE_ID_CODE_SIGHT_CONFIGURATION = "CODE_SIGHT_CONFIGURATION_SOURCE";
	public static final String SOURCE_ID_WORKING_DIRECTORY_ERROR = "WORKING_DIRECTORY_SOURCE";
    public static final String SOURCE_ID_LICENSE_DETAILS = "LICENSE_DETAILS_SOURCE";

	public static final String ERROR_TYPE_AUTH = "Authentication";
	public static final String ERROR_TYPE_TOOL_DOWNLOAD = "Tool Download Error";

	public static final String REMEDIATION_ID = "remediation";
	public static final String HIDE_SCAN_LOG = "hideScanLog";
	public static final String PROBLEM_DETAILS_ID = "problem.details";
	public static final String GENERAL_INFO_ID = "general.info";

	public static final String USE_LOCAL_BINARY_REMEDIATION_ID = "remediation.use.local.binary";
	public static final String SKIP_DOWNLOAD_REMEDIATION_ID = "remediation.skip.download";

	public static final String OLDER_DETECT_ERROR_REMEDIATION_ID = "remediation.older.error.id";
	public static final String OPEN_DETECT_CONFIG_REMEDIATION_ID = "remediation.open.detect.config";
	/**
	 * Setup states, compared against the meta "state" value that getState returns.
	 */
	public static final String SETUP_STATE_IDLE = "IDLE";
	public static final String SETUP_STATE_VALIDATING_SETTINGS = "VALIDATING_SETTINGS";
	public static final String SETUP_STATE_FINDING_AVAILABLE_LICENSES = "FINDING_AVAILABLE_LICENSES";
	public static final String SETUP_STATE_DOWNLOADING_LICENSE = "DOWNLOADING_LICENSE";
	public static final String SETUP_STATE_FINDING_AVAILABLE_INSTALLERS = "FINDING_AVAILABLE_INSTALLERS";
	public static final String SETUP_STATE_DOWNLOADING_INSTALLER = "DOWNLOADING_INSTALLER";
	public static final String SETUP_STATE_DOWNLOADED = "DOWNLOADED";
	public static final String SETUP_STATE_INSTALLING = "INSTALLING";
	public static final String SETUP_STATE_INSTALLED = "INSTALLED";
	public static final String SETUP_STATE_UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
	public static final String SETUP_STATE_SUCCESS = "SUCCESS";
	public static final String SETUP_STATE_ERROR = "ERROR";
	public static final String SETUP_STATE_NO_TOOL_MATCH = "NO_TOOL_MATCH";
	public static final String SETUP_STATE_NO_TOOL_MATCH_UPDATE = "NO_TOOL_MATCH_UPDATE";
	/**
	 * Remediation action ids; isToolAvailableMessage searches for DO_INSTALL_REMEDIATION_ID among
	 * a content entry's actions.
	 */
	public static final String DO_UPDATE_REMEDIATION_ID = "remediation.do.update";
	public static final String DO_INSTALL_REMEDIATION_ID = "remediation.do.install";
	public static final String OPEN_PROJECT_COVERITY_CONF_REMEDIATION_ID = "remediation.open.project.conf";
    public static final String OPEN_USER_COVERITY_CONF_REMEDIATION_ID = "remediation.open.user.conf";
	public static final String CONTACT_SUPPORT_REMEDIATION_ID = "remediation.contact.support";
	public static final String CONTACT_SALES_REMEDIATION_ID = "remediation.contact.sales";
    public static final String RETRY_DOWNLOAD_REMEDIATION_ID = "remediation.retry.download";
    public static final String EXPORT_LOGS_REMEDIATION_ID = "remediation.collect.diagnostics";
    public static final String COMMUNITY_PORTAL_REMEDIATION_ID = "remediation.community.portal";
    public static final String QUICK_TOUR_REMEDIATION_ID = "remediation.open.quick.tour";
	public static final String BLACK_DUCK_DOWNLOAD_URL_REQUIREMENTS_REMEDIATION_ID = "web.help.bd.url.requirements";

	/**
	 * Compared against the userFriendlyError meta value, not against the message id.
	 */
	public static final String UNCAPTURED_SOURCE_ERROR_TITLE = "Uncaptured file";

	/**
	 * Tool names, matched against the "tool" meta value; getId appends the blackduck and sigma
	 * names to the raw id.
	 */
	public static final String BLACK_DUCK_TOOL_NAME = "blackduck";
	public static final String COVERITY_TOOL_NAME = "coverity-analysis";
	public static final String SIGMA_TOOL_NAME = "sigma";
	public static final String STANDARD_EDITION_LICENSE_VALIDATION_ID = "license.validation";

	public static final String ADDITIONAL_CONTENT_META_URL = "meta.url";

	/**
	 * Matched case-insensitively in showProgressIndicatorForState, whereas the other state checks
	 * use exact equals.
	 */
	private static final String[] STATUSES_TO_SHOW_PROGRESS_INDICATOR_FOR = {"DOWNLOADING_INSTALLER", "INSTALLING"};

	/**
	 * The wrapped message that every getter and check reads from.
	 */
	private final com.solnotix.controller.NotificationMessage message;

	public NotificationMessage(com.solnotix.controller.NotificationMessage message) {
		this.message = message;
	}

	public static NotificationMessage getDefaultInstance() {
		return new NotificationMessage(com.solnotix.controller.NotificationMessage.getDefaultInstance());
	}

	public boolean isSetupMessage(){
		return TOOL_SETUP_ID.equals(message.getId());
	}

	public boolean isUntrustedCertificateMessage(){
		return CERTIFICATE_VALIDATION_ERROR_ID.equals(message.getId());
	}

	public boolean isScanError() {
		return SCAN_ERROR_ID.equals(message.getId());
	}

	public boolean isComponentDetailsError() {
		return COMPONENT_DETAILS_ERROR_ID.equals(message.getId());
	}

	/**
	 * Depends on the user-facing error text from meta. A message counts as uncaptured only when
	 * that text is exactly "Uncaptured file".
	 */
	public boolean isUncapturedSourceError() {
		return UNCAPTURED_SOURCE_ERROR_TITLE.equals(getUserFriendlyError());
	}

	public boolean isInstalledState() {
		return SETUP_STATE_INSTALLED.equals(getState());
	}

	/**
	 * The first comparison checks the state value, not the id, against the beginning-installation
	 * constant, as isBeginningInstallationMessage also does. The remaining comparisons cover the
	 * download, install and license-download states.
	 */
	public boolean isDownloadRelatedSetupMessage() {
		final String state = getState();
		return MESSAGE_ID_BEGINNING_INSTALLATION.equals(state) || SETUP_STATE_DOWNLOADING_INSTALLER.equals(state) || SETUP_STATE_DOWNLOADED.equals(state) || SETUP_STATE_INSTALLING.equals(state) || SETUP_STATE_INSTALLED.equals(state) || SETUP_STATE_DOWNLOADING_LICENSE.equals(state);
	}

	public boolean isScanDetailsMessage(){
		return (SCAN_ERROR_ID.equals(message.getId()) || SCAN_SUCCESS_ID.equals(message.getId()) || SCAN_IN_PROGRESS_ID.equals(message.getId())) || SCAN_CANCELLED_ID.equals(message.getId());
	}

	public boolean isNoToolMatchMessage() {
		return SETUP_STATE_NO_TOOL_MATCH.equals(getState());
	}

	/**
	 * True for both UPDATE_AVAILABLE and NO_TOOL_MATCH_UPDATE, whereas isUpdateAvailableMessage
	 * accepts only the former.
	 */
	public boolean isUpdateMessage() {
		return SETUP_STATE_UPDATE_AVAILABLE.equals(getState()) || SETUP_STATE_NO_TOOL_MATCH_UPDATE.equals(getState());
	}

	public boolean isUpdateAvailableMessage() {
		return SETUP_STATE_UPDATE_AVAILABLE.equals(getState());
	}

	public boolean isBeginningInstallationMessage() {
		return MESSAGE_ID_BEGINNING_INSTALLATION.equals(getState());
	}

	/**
	 * A message with no state counts as complete. For example, state "" gives true, "INSTALLING"
	 * gives false, and "NO_TOOL_MATCH" gives true because isErrorState accepts it.
	 */
	public boolean isCompleteState() {
		return !hasState() || isSuccessState() || isErrorState();
	}

	public boolean isSuccessState() {
		return SETUP_STATE_SUCCESS.equals(getState());
	}

	/**
	 * NO_TOOL_MATCH counts as an error, so a no-match message satisfies both isNoToolMatchMessage
	 * and isErrorState.
	 */
	public boolean isErrorState() {
		return SETUP_STATE_ERROR.equals(getState()) || SETUP_STATE_NO_TOOL_MATCH.equals(getState());
	}

	public boolean showProgressIndicatorForState() {
		final @Nullable String state = getState();

		// getState returns "" rather than null when the key is missing; "" matches neither listed
		// status, so the loop also returns false for it.
		if (state == null) {
			return false;
		}

		for (final String allowedState : NotificationMessage.STATUSES_TO_SHOW_PROGRESS_INDICATOR_FOR) {
			if (allowedState.equalsIgnoreCase(state)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text falls back in this order: problem-details title, then first content title, then
	 * description. For example, with state "ERROR" and contents [remediation "Retry",
	 * problem.details "Auth failed"], the result is "Auth failed". Without the problem.details
	 * entry the result is "Retry".
	 */
	public String getMessageSummaryForState() {
		if (!hasState()) {
			return message.getDescription();
		}
		String summary = getTitleFromProblemDetails();
		if (summary.isEmpty()) {
			summary = getFirstContentTitle();
		}

		if (summary.isEmpty()) {
			summary = message.getDescription();
		}

		return summary;
	}

	public String getTitleFromProblemDetails() {
		// Skips the scan when there is no additional content; the result is "" whether the list is
		// empty or has no problem.details entry.
		if (message.getAdditionalContentCount() >= 1) {
			com.solnotix.controller.NotificationMessage.AdditionalContent contentProblemDetails = getProblemDetails();
			if (contentProblemDetails!=null) {
				return contentProblemDetails.getTitle();
			}
		}
		return "";
	}

	/**
	 * A stateless message shows its description. A message with a state combines title and content
	 * only when it has exactly one content entry. For example, title "Download failed" and content
	 * "timeout" give "Download failed - timeout". With zero entries, or two or more, the
	 * description is used.
	 */
	public String getMessageForState() {
		final String state    = getState();
		if (state == null || state.isEmpty()) {
			return message.getDescription();
		}

		String messageText = message.getDescription();
		if (message.getAdditionalContentCount() == 1) {
			final com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = message.getAdditionalContent(0);
			messageText = additionalContent.getTitle() + " - " + additionalContent.getContent();
		}

		return messageText;
	}

	public boolean isAuthenticationError() {
		return ERROR_TYPE_AUTH.equals(getErrorType());
	}

	public boolean isLocalToolsFound() {
		return StringUtils.isNotEmpty(getLocalToolVersion());
	}

	/**
	 * Both conditions must hold: the id is tool.setup and the state is DOWNLOADING_LICENSE.
	 */
	public boolean isDownloadingSetupMessage() {
		return isSetupMessage() && SETUP_STATE_DOWNLOADING_LICENSE.equals(getState());
	}

	/**
	 * Meta keys are the names of the controller's key enum constants. A missing local version
	 * yields "", which makes isLocalToolsFound false.
	 */
	public @NotNull String getLocalToolVersion() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.localToolVersion.name(), "");
	}

	public String getToolVersion() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.toolVersion.name(), "");
	}

	public @NotNull String getState() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.state.name(), "");
	}

	public @NotNull String getUserCoverityConfLocation() {
		final String coverityConf = message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.coverityConfLoc.name(), "");
		// Converts the stored path's separators to those of the running platform.
		return FilenameUtils.separatorsToSystem(coverityConf);
	}

	public @NotNull String getProjectCoverityConfLocation() {
        // Reads the project root under the literal key "projectRoot" instead of a key enum name.
        // The coverity.conf suffix is appended only when the root is non-empty, so a missing root
        // returns "" rather than a bare file name. For example, "/work/app" becomes
        // "/work/app/coverity.conf" on Unix.
        String coverityConf = message.getMetaOrDefault("projectRoot", "");
        if (StringUtils.isNotEmpty(coverityConf)) {
            coverityConf  += File.separator + "coverity.conf";
        }
        return FilenameUtils.separatorsToSystem(coverityConf);
	}

    public @NotNull String getUserFriendlyError() {
        return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.userFriendlyError.name(), "");
    }

	/**
	 * Defaults to null instead of "". isAuthenticationError and isToolDownloadError call equals on
	 * their constants, so they simply return false when the key is missing.
	 */
	private @Nullable String getErrorType() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.errorType.name(), null);
	}

	public String getTrustStoreLocation() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.trustStoreLocation.name(), "");
	}

	public String getCertificatePEMFormat() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.certificatePEMFormat.name(), "");
	}

	public String getHost() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.host.name(), "");
	}

	/**
	 * Unlike most getters here, this returns null when the error key is absent, so callers must
	 * handle null.
	 */
	public String getError() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.error.name(), null);
	}

	/**
	 * The blackduck check runs before the sigma check. Coverity and other tools keep the raw id.
	 * For example, id "scan.error" with tool "blackduck" gives "scan.errorblackduck", which keeps
	 * it distinct in equals and hashCode from the same id for another tool.
	 */
	public String getId() {
		if (isBlackDuckMessage()) {
			return message.getId() + BLACK_DUCK_TOOL_NAME;
		} else if (isSigmaMessage()) {
			return message.getId() + SIGMA_TOOL_NAME;
		} else {
			return message.getId();
		}
	}

	public boolean hasState() {
		return StringUtils.isNotEmpty(getState());
	}

	public Message.Severity getSeverity() {
		return message.getSeverity();
	}

	public String getUrl() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.url.name(), "");
	}

	public String getUsername() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.username.name(), "");
	}

	public boolean isWelcomeMessage() {
		return MESSAGE_ID_WELCOME.equals(message.getId());
	}

	public boolean isShowAddLicense() {
		return MESSAGE_ID_ADD_LICENSE.equals(message.getId());
	}

	public boolean isShowEmailVerification() { return MESSAGE_ID_EMAIL_VERIFICATION.equals(message.getId()); }

	public boolean isInstalledVersionMessage() {
		return MESSAGE_ID_INSTALLED_VERSION.equals(message.getId());
	}

	public boolean isSolnoTixConfigurationMessage() {
		return MESSAGE_ID_CODE_SIGHT_CONFIGURATION.equals(message.getId());
	}

	public boolean hasAdditionalContent() {
		return message.getAdditionalContentCount() > 0;
	}

	public List<com.solnotix.controller.NotificationMessage.AdditionalContent> getAdditionalContentList() {
		return message.getAdditionalContentList();
	}

	/**
	 * Returns "" for an empty list; otherwise returns the first entry's title, whatever its source
	 * id.
	 */
	public String getFirstContentTitle() {
		List<com.solnotix.controller.NotificationMessage.AdditionalContent> content = getAdditionalContentList();
		if (content.isEmpty()) {
			return "";
		}
		return content.get(0).getTitle();
	}

	/**
	 * Returns the first entry in list order whose source id is problem.details, or null if there
	 * is none.
	 */
	public com.solnotix.controller.NotificationMessage.AdditionalContent getProblemDetails() {
		for (com.solnotix.controller.NotificationMessage.AdditionalContent content: message.getAdditionalContentList()) {
			if (content.getSourceId().equals(PROBLEM_DETAILS_ID)) {
				return content;
			}
		}
		return null;
	}

	/**
	 * Works like getProblemDetails but for any source id; returns null when nothing matches, and
	 * callers such as isToolAvailableMessage check for that.
	 */
	public com.solnotix.controller.NotificationMessage.AdditionalContent getContentByID(String additionalContentID) {
		for (com.solnotix.controller.NotificationMessage.AdditionalContent content: message.getAdditionalContentList()) {
			if (content.getSourceId().equals(additionalContentID)) {
				return content;
			}
		}
		return null;
	}

	/**
	 * Static so it can search any content entry, not only this message's. Returns the first action
	 * whose id matches, or null.
	 */
	public static com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction getRemediationActionByID(com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent, String remediationID) {
		for (com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction remediationAction: additionalContent.getRemediationActionsList()) {
			if (remediationAction.getId().equals(remediationID)) {
				return remediationAction;
			}
		}
		return null;
	}

	/**
	 * Builds a new list each call holding every remediation entry in original order; the list is
	 * empty when none match.
	 */
	public List<com.solnotix.controller.NotificationMessage.AdditionalContent> getRemediationList() {
		List<com.solnotix.controller.NotificationMessage.AdditionalContent> list = new ArrayList<>();
		for (com.solnotix.controller.NotificationMessage.AdditionalContent content: message.getAdditionalContentList()) {
			if (content.getSourceId().equals(REMEDIATION_ID)) {
				list.add(content);
			}
		}
		return list;
	}

	/**
	 * Returns the title only when the entry is a remediation entry, otherwise "".
	 */
	public String getRemediationTitleForAdditionalContent(com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent) {
		if (REMEDIATION_ID.equals(additionalContent.getSourceId())) {
			return additionalContent.getTitle();
		}
		return "";
	}

	public String getDescription() {
		return message.getDescription();
	}

	public com.solnotix.controller.NotificationMessage getMessage() {
		return message;
	}

	@Override
	public int hashCode() {
		// Hashes the same tool-suffixed id that equals compares, keeping the two consistent for
		// hash-based collections.
		return getId().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof NotificationMessage) {
			final NotificationMessage message = (NotificationMessage)obj;
			// Compares tool-suffixed ids through StringUtils.equals, which tolerates null ids. Two
			// wrappers of the same raw id for different tools are therefore unequal.
			return StringUtils.equals(message.getId(), this.getId());
		} else {
			return false;
		}
	}

	public String getToolName() {
		return message.getMetaOrDefault(com.solnotix.controller.NotificationMessage.key.tool.name(), "");
	}

	public boolean isToolDownloadError() {
		return ERROR_TYPE_TOOL_DOWNLOAD.equals(getErrorType());
	}

	public boolean isBlackDuckMessage() {
		return BLACK_DUCK_TOOL_NAME.equals(getToolName());
	}

	public boolean isCoverityMessage() {
		return COVERITY_TOOL_NAME.equals(getToolName());
	}

	public boolean isSigmaMessage() {
		return SIGMA_TOOL_NAME.equals(getToolName());
	}

	public boolean isStandardEditionLicenseStateMessage() {
		// Uses the suffixed getId, so a blackduck or sigma message with id license.validation
		// compares as "license.validationblackduck" or "license.validationsigma" and does not
		// match.
		return STANDARD_EDITION_LICENSE_VALIDATION_ID.equals(getId());
	}

	public boolean isToolStatusMessage() {
		// True when a local tool version is present in meta, or the id is the installed-version or
		// tool-setup id.
		return isLocalToolsFound() ||  isInstalledVersionMessage() || isSetupMessage();
	}

	public boolean isToolAvailableMessage() {
		// True only when a general.info content entry exists and one of its remediation actions
		// has the do-install id. A missing entry or an entry without that action gives false.
		com.solnotix.controller.NotificationMessage.AdditionalContent additionalContent = getContentByID(GENERAL_INFO_ID);
		if (additionalContent != null) {
			for (com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction remediationAction : additionalContent.getRemediationActionsList()) {
				if (remediationAction.getId().equals(DO_INSTALL_REMEDIATION_ID)) {
					return true;
				}
			}
		}
		return false;
	}

	public LicensedToolsConfig.Type getToolType() {
		return message.getToolType();
	}
}
