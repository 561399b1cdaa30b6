/*
 * Popover over a plain model whose content is refreshed from a notification message.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.models.messages.NotificationMessage;

public  interface DownloadPopoverView extends PopoverView<Model> {

	void updateContent(NotificationMessage message);
}
