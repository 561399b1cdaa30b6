/*
 * Starts the core with CallerUi fakes, triggers the entitlement check, and reads what the products
 * tab, its tile views and their tool views were told. The tab receives the three tiles in a fixed
 * order and is told not to display the products panel. Each tool gets its localized name and a
 * hidden link. The standard-edition tile's second license change carries a NoLicense state that is
 * not entitled.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.CheckLicenseResponse;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The products tab lays out its tiles with their engines; with no licence nothing is offered.
 */
class ProductsTabJobTest {

    @Test
    void productsTabLaysOutTheTilesAndOffersNoEngineWithoutALicence() throws Exception {
        CallerUi fakes = new CallerUi();
        try (StartedCore core = StartedCore.start(fakes::install)) {
            fakes.bind(core.services);
            core.get(EntitlementService.class).checkEntitlements();

            // List equality also checks order, so the tiles must arrive as standard edition, then
            // the other two in this order.
            assertEquals(List.of(fakes.tileViews.get(ProductTileEnum.STANDARD_EDITION), fakes.tileViews.get(ProductTileEnum.COVERITY),
                fakes.tileViews.get(ProductTileEnum.BLACKDUCK)), fakes.productsTab.awaitCall("layoutProductTiles")[0]);
            assertEquals(false, fakes.productsTab.awaitCall("displayProductsPanel")[0]);
            fakes.status.awaitCall("showProductsTabView");

            assertEquals(Messages.getMessage("ProductTileRapidScanStatic"), fakes.tools.get("STANDARD_EDITION/main").awaitCall("setToolName")[0]);
            assertEquals(Messages.getMessage("ProductTileRapidScanSCA"), fakes.tools.get("STANDARD_EDITION/secondary").awaitCall("setToolName")[0]);
            assertEquals(Messages.getMessage("ProductTileCoverityScan"), fakes.tools.get("COVERITY/main").awaitCall("setToolName")[0]);
            fakes.tiles.get(ProductTileEnum.BLACKDUCK).awaitCall("hideSecondaryToolDetails");
            // Every tool view held by the fakes, on any tile, must hide its link; the tool key is
            // passed as the failure message to show which one failed.
            for (String tool : fakes.tools.keySet()) {
                assertEquals(false, fakes.tools.get(tool).awaitCall("setLinkVisibility")[0], tool);
            }

            // The first onLicenseChanged call is not inspected; the second is read as the outcome
            // of checkEntitlements.
            Recorder.until(() -> fakes.tiles.get(ProductTileEnum.STANDARD_EDITION).calls("onLicenseChanged").size() == 2);
            StandardEditionLicense license = (StandardEditionLicense) fakes.tiles.get(ProductTileEnum.STANDARD_EDITION).calls("onLicenseChanged").get(1)[0];
            assertEquals(CheckLicenseResponse.LicenseState.NoLicense, license.getLicenseState());
            assertFalse(license.isEntitled());
        }
    }
}
