/*
 * Shows the products tab as a popover-capable view of ProductsTabModel, taking handlers for its
 * support, documentation and proxy links, laying out the given product tiles, and showing the
 * products panel, an alert panel or a spinner.
 */
package com.solnotix.core.models.view;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for Products Tab UI.
 */
public interface ProductsTabView extends PopoverDisplayingView<ProductsTabModel> {

    void setOnContactSupportLinkClickedAction(@NotNull Runnable onContactSupportLinkClicked);

    void setOnDocumentationLinkClickedAction(@NotNull Runnable onDocumentationLinkClicked);

    void setOnConfigureProxyLinkClickedAction(@NotNull Runnable onConfigureProxyLinkClickedAction);
    
    void layoutProductTiles(ArrayList<ProductTileView> productTiles);

    void displayProductsPanel(boolean licensePresent);

    void updateVisibilityOfProductAlertPanel(boolean displayAlert);

    void displaySpinner();
}
