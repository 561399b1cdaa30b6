package com.solnotix.core.models.view;

import com.solnotix.core.models.entitlement.Authentication;

/**
 * A product tile for code sight enterprise.
 */
public interface EnterpriseProductTileView extends ProductTileView {

    /**
     * Only in code sight enterprise eclipse client.
     * @param url hub url.
     */
    void setServerURL(String url);

    /**
     * Set action when the enable button is clicked.
     * This is only relevant for black duck in the code sight enterprise eclipse client.
     * @param enableAction action to be run.
     */
    void setEnableButtonAction(Runnable enableAction);

    /**
     * method to be called when the edit button on the product tile is called,
     * this is only applicable for coverity in code sight enterprise eclipse client.
     * @param onPencilIconClicked action to be run
     */
    void setOnPencilIconClicked(Runnable onPencilIconClicked);

    /**
     * Tells the tile that server information changed, passing whether an update is required and
     * the current authentication.
     */
    void onServerInformationChanged(boolean updateRequired, Authentication authentication);

    /**
     * Tells the tile that entitlement changed; isEntitled is the new state.
     */
    void onEntitlementChanged(boolean isEntitled);
}
