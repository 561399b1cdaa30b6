/*
 * Supplies a remote status line with label, link and tooltip texts that come from Suppliers. Each
 * getter call runs its supplier again, so the text reflects the current value. The italic and
 * refresh flags are fixed at construction.
 */
package com.solnotix.core.issues.models;

import java.util.function.Supplier;

public class RemoteStatusModel {

    private final Supplier<String> linkTextSupplier;
    private final Supplier<String> labelTextSupplier;
    private final boolean italicize;
    private final Supplier<String> toolTipSupplier;
    private final boolean isRefreshEnabled;

    public RemoteStatusModel(Supplier<String> labelTextSupplier,
                             boolean italicize,
                             Supplier<String> toolTipSupplier,
                             boolean isRefreshEnabled) {
        // Without link text, a supplier that yields "" is used, so getLinkText returns an empty
        // string instead of calling a null supplier.
        this(() -> "", labelTextSupplier, italicize, toolTipSupplier, isRefreshEnabled);
    }

    public RemoteStatusModel(Supplier<String> linkTextSupplier, Supplier<String> labelTextSupplier,
                             boolean italicize,
                             Supplier<String> toolTipSupplier,
                             boolean isRefreshEnabled) {
        this.linkTextSupplier = linkTextSupplier;
        this.labelTextSupplier = labelTextSupplier;
        this.italicize = italicize;
        this.toolTipSupplier = toolTipSupplier;
        this.isRefreshEnabled = isRefreshEnabled;
    }

    public String getLabelText() {
        // The supplier is called on every access. Nothing is cached, so two calls may return
        // different text.
        return labelTextSupplier.get();
    }

    public String getLinkText() {
        return linkTextSupplier.get();
    }

    public boolean isItalicized() {
        return italicize;
    }

    public String getToolTip() {
        return toolTipSupplier.get();
    }

    public boolean isRefreshEnabled() {
        return isRefreshEnabled;
    }

}
