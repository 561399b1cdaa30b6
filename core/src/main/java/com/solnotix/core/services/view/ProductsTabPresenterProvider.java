package com.solnotix.core.services.view;

import com.solnotix.core.models.view.StatusView;

import org.jetbrains.annotations.Nullable;

/**
 * Binds the products tab navigation panel to its presenter. The panel may be null.
 */
public interface ProductsTabPresenterProvider {
    /**
     * Associates the given navigation panel for the products tab with a presenter that controls its view lifecycle and
     * handles user interaction events.
     *
     * @param productsNavigationPanel The products tab panel.
     */
    void bindProductsTabToStatusView(@Nullable StatusView productsNavigationPanel);
}
