/*
 * Popover contract over `DefaultPopoverModel`. Callers set the title and severity, add headers and
 * content sections, and report export-log results. The view returns remediation identifiers and
 * folder paths through registered consumers.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage;

import java.util.function.Consumer;

public interface DefaultPopoverView extends PopoverView<DefaultPopoverModel> {
	void setOnRemediationButtonClicked(Consumer<String> identifierConsumer);

	void setOnOpenFolderButtonClicked(Consumer<String> pathConsumer);

	void setTitleAndSeverity(String title, Message.Severity severity);

	void addSection(String sectionTitle, NotificationMessage.AdditionalContent additionalContent);

	void addHeader(String headerMessage);

	void setLastResponseExportLogsLabelContent(boolean success, String message, String additionalMessage);

	String getUnsupportedRemediationID();
}
