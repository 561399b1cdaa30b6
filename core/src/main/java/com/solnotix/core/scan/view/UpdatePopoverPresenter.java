/*
 * Fills an update popover for a single tool from localized messages: a title naming the tool and a
 * description built from the target version, the tool's display name and its about text. The
 * popover has no model; the update action and close callback are handed straight to the view.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.UpdatePopoverView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.ToolUtils;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public class UpdatePopoverPresenter extends PopoverPresenter<UpdatePopoverView, Model>{

    public UpdatePopoverPresenter(@NotNull ServiceProvider serviceProvider, UpdatePopoverView view, LicensedToolsConfig.Type tool, String version, Runnable updateToolAction, Runnable closeCallback) {
        // The close callback goes both to the popover base class and, below, to the view's own
        // close action.
        super(serviceProvider, view, null, closeCallback);

        String title = MessageFormat.format(Messages.getMessage("UpdatePopoverTitle"), ToolUtils.getToolDisplayNameForTile(tool, false));
        String aboutTextBlock = ToolUtils.getMessageAboutTool(tool);
        // Arguments fill the message's placeholders in order: version as {0}, display name as {1},
        // about text as {2}.
        String details = MessageFormat.format(Messages.getMessage("UpdatePopoverDescription"), version, ToolUtils.getToolDisplayNameForTile(tool, false), aboutTextBlock);

        view.setUpdateAction(updateToolAction);
        view.setOnCloseAction(closeCallback);
        view.setTitle(title);
        view.setDetails(details);
    }


}
