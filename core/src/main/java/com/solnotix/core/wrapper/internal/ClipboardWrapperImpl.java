/*
 * Implements ClipboardWrapper with the AWT system clipboard, taking the service provider only to
 * pass it to ProviderBase.
 */
package com.solnotix.core.wrapper.internal;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.wrapper.ClipboardWrapper;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

/**
 * Copies text to the system clipboard through java.awt.
 */
public class ClipboardWrapperImpl extends ProviderBase implements ClipboardWrapper {
    public ClipboardWrapperImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void copyToClipboard(String text) {
        // Puts the text on the system clipboard; throws HeadlessException where there is none.
        StringSelection selection = new StringSelection(text);
        // The selection is both the contents and the owner, as StringSelection implements
        // ClipboardOwner; its lostOwnership does nothing, so a later copy elsewhere replaces it
        // silently.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
