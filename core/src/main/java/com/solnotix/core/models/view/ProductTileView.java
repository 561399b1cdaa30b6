package com.solnotix.core.models.view;

/**
 * Defines a View responsible for displaying Product Tile. The product itself can be represented by one or two tools.
 */
public interface ProductTileView extends View<ProductTileModel> {

    /**
     * get Details view of the analysis tool.
     * @return ToolDetailsView of the analysis tool.
     */
    ToolDetailsView getMainToolDetails();

    /**
     * get Details view of the scan engine.
     *
     * @return ToolDetailsView of the scan engine. Return null if scan engine is not present.
     */
    ToolDetailsView getSecondaryToolDetails();

    /**
     * hide the UI related to the secondary tool details view.
     */
    void hideSecondaryToolDetails();

    /**
     * Sets the tooltip text for the product information shown on the tile.
     */
    void setProductInfoToolTip(String tooltipText);


}
