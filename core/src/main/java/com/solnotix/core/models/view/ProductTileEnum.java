/*
 * Describes each product tile: a display name, an analysis acronym, and localized description,
 * tooltip and purchase-required texts. The localized texts come from Messages when the constants
 * are built at class initialization, so they are fixed for the run. The four-argument constructor
 * derives the purchase-required label from the name, while POLARIS passes its own. getToolType
 * maps tiles onto the licensed tool types.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;

/**
 * {@code ProductTileEnum} is the enum used for showing the descriptions and on hover tool tips of Product Tile
 * component.
 */
public enum ProductTileEnum {
    SOLNOTIX(
            "Code Sight",
            "",
            Messages.getMessage("ProductTileEnum_SolnoTixDescription"),
            Messages.getMessage("ProductTileEnum_SolnoTixToolTipText")
    ),


    COVERITY(
            "Coverity",
            "SAST",
            Messages.getMessage("ProductTileEnum_CoverityDescription"),
            Messages.getMessage("ProductTileEnum_CoverityToolTipText")
    ),

    BLACKDUCK(
            "Black Duck SCA",
            "SCA",
            Messages.getMessage("ProductTileEnum_BlackDuckDescription"),
            Messages.getMessage("ProductTileEnum_BlackDuckToolTipText")
    ),

    POLARIS(
            "Polaris",
            "Polaris",
            Messages.getMessage("ProductTileEnum_PolarisDescription"),
            Messages.getMessage("ProductTile_PolarisTooltip"),
            Messages.getMessage("PolarisTile_PurchaseRequiredText")
    ),

    STANDARD_EDITION(
            "Code Sight Standard Edition",
            "",
            Messages.getMessage("ProductTileEnum_SolnoTixDescriptionCSSE"),
            Messages.getMessage("ProductTileScanEnginesToolTipStandardEdition")
    );

    /**
     * Tiles backed by a licensed tool, in Black Duck then Coverity order; these are the constants
     * for which getToolType returns a value.
     */
    public static final ProductTileEnum[] TOOL_LIST =
            {BLACKDUCK, COVERITY};

    private final String name;
    private final String analysisTypeAcronym;
    private final String description;
    private final String toolTipText;
    /**
     * Shown when the product is not purchased; it is derived from the name unless given
     * explicitly.
     */
    private final String purchaseRequiredLabelText;

    /**
     * Formats the ProductTilePurchaseRequired message with the tile name as its argument, so every
     * product except POLARIS gets the same wording with its own name.
     */
    ProductTileEnum(String name, String analysisTypeAcronym, String description, String hintText) {
        this(name,
                analysisTypeAcronym,
                description,
                hintText,
                MessageFormat.format(Messages.getMessage("ProductTilePurchaseRequired"), name));
    }

    ProductTileEnum(String name, String analysisTypeAcronym, String description, String hintText,
                    String purchaseRequiredLabelText) {
        this.name = name;
        this.analysisTypeAcronym = analysisTypeAcronym;
        this.description = description;
        this.toolTipText = hintText;
        this.purchaseRequiredLabelText = purchaseRequiredLabelText;
    }

    /**
     * Returns the display name such as "Black Duck SCA", which differs from the constant's name().
     */
    public String getName() {
        return name;
    }

    public String getPurchaseRequiredLabelText() {
        return purchaseRequiredLabelText;
    }

    public String getAnalysisTypeAcronym() {
        return analysisTypeAcronym;
    }

    public String getFullNameWithAnalysisType() {
        // An empty acronym returns the bare name, as for SOLNOTIX and STANDARD_EDITION. Otherwise
        // the name and acronym fill the ProductTileEnum_FullProductName message, for example
        // "Coverity" and "SAST".
        return analysisTypeAcronym.isEmpty() ? getName() :
                MessageFormat.format(Messages.getMessage("ProductTileEnum_FullProductName"), getName(), getAnalysisTypeAcronym());
    }

    public String getDescription() {
        return description;
    }

    /**
     * Pass true to turn every "<br>" in the tooltip into "\n"; false returns the stored text as
     * is.
     */
    public String getToolTipText(final boolean newlines) {
        return newlines ? this.toolTipText.replaceAll("<br>", "\n") : this.toolTipText;
    }

    public LicensedToolsConfig.Type getToolType() {
        if (this == COVERITY) {
            return LicensedToolsConfig.Type.Coverity;
        } else if (this == BLACKDUCK) {
            return LicensedToolsConfig.Type.Blackduck;
        }
        // SOLNOTIX, POLARIS and STANDARD_EDITION have no tool type.
        return null;
    }
}
