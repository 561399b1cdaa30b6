/*
 * Base class for per-product strategies that drive a product tile. It stores the fixed
 * configuration each subclass passes in (setup service, tile enum, server types, main and
 * secondary tool with their tool-state filters, tile texts, entitlement filters) and exposes it
 * through getters. Install, update and onboarding calls are forwarded to the ProductSetupService.
 * retryDownload chooses between a full setup and a single-tool install, based on which tool failed
 * and on continueMultiToolDownload. Subclasses decide entitlement and authentication, and
 * createProductTilePresenter joins a view, a fresh tile model and this strategy.
 */
package com.solnotix.core.models.products.strategies;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.entitlement.Authentication;
import com.solnotix.core.models.entitlement.Entitlement;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductTileModel;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.scan.view.ProductTileViewPresenter;
import com.solnotix.core.services.ProductSetupService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEventFilter;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.solnotix.core.services.impl.ProviderBase;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract public class ProductStrategy extends ProviderBase {
    private final ProductSetupService productSetupService;
    private final ProductTileEnum productTileEnum;

    private final List<ServerType> serverTypes;

    /**
     * The tool the tile treats as primary; the tile model and retryDownload key off it.
     */
    private final LicensedToolsConfig.Type mainTool;

    /**
     * Unknown means the product has no secondary tool; see hasSecondaryTool.
     */
    private final LicensedToolsConfig.Type secondaryTool;

    private final String productInfoToolTip;

    private final String analysisTypeText;

    private final String productDescriptionText;

    private final String enableProductText;

    private final ToolStateEventFilter mainToolFilter;

    /**
     * May be null for single-tool products, as the BlackDuck and Polaris strategies pass.
     */
    private final ToolStateEventFilter secondaryToolFilter;

    private final Set<EntitlementStateEventFilter> entitlementStateEventFilter;

    public ProductStrategy(ServiceProvider serviceProvider,
                           ProductSetupService productSetupService,
                           ProductTileEnum productTileEnum, List<ServerType> serverTypes,
                           LicensedToolsConfig.Type mainTool, LicensedToolsConfig.Type secondaryTool,
                           String productInfoToolTip, String analysisTypeText,
                           String productDescriptionText, String enableProductText,
                           ToolStateEventFilter mainToolFilter, ToolStateEventFilter secondaryToolFilter,
                           Set<EntitlementStateEventFilter> entitlementStateEventFilter) {
        super(serviceProvider);
        this.productSetupService = productSetupService;
        this.productTileEnum = productTileEnum;
        this.serverTypes = serverTypes;
        this.mainTool = mainTool;
        this.secondaryTool = secondaryTool;
        this.productInfoToolTip = productInfoToolTip;
        this.analysisTypeText = analysisTypeText;
        this.productDescriptionText = productDescriptionText;
        this.enableProductText = enableProductText;
        this.mainToolFilter = mainToolFilter;
        this.secondaryToolFilter = secondaryToolFilter;
        this.entitlementStateEventFilter = entitlementStateEventFilter;
    }

    public void startSetup(){
        productSetupService.startSetup();
    }

    public ProductTileEnum getProductTileEnum() {
        return productTileEnum;
    }

    public List<ServerType> getServerTypes() {
        return serverTypes;
    }

    public LicensedToolsConfig.Type getMainTool() {
        return mainTool;
    }

    public LicensedToolsConfig.Type getSecondaryTool() {
        return secondaryTool;
    }

    public String getProductInfoToolTip() {
        return productInfoToolTip;
    }

    /**
     * The UI factory builds the tile component for this strategy, and the presenter receives the
     * same strategy so that tile actions call back into it.
     */
    public TilePresenter createProductTilePresenter(ProductsTabView view) {
		return new ProductTileViewPresenter(this.getServiceProvider(),
				getServiceProvider().getService(UiComponentFactory.class).getProductTile(view, this),
				createProductTileModel(), this);
	}

    /**
     * Both tool slots start as placeholders, even when the secondary tool is Unknown. Each call
     * builds a new model, so presenters never share one.
     */
    protected ProductTileModel createProductTileModel(){
        return new ProductTileModel(productTileEnum, createDefaultToolInfo(mainTool), createDefaultToolInfo(secondaryTool));
    }

    private InstalledToolInfo createDefaultToolInfo(LicensedToolsConfig.Type tool){
        // Placeholder with three empty strings and a false flag; only the tool type carries a real
        // value.
        return new InstalledToolInfo(tool, "", "", "", false);
    }

    public void updateOrInstallMainTool() {
        productSetupService.updateOrInstallMainTool();
    }

    public void updateOrInstallSecondaryTool() {
        productSetupService.updateOrInstallSecondaryTool();
    }

    public String getAnalysisLabelText() {
        return analysisTypeText;
    }

    public String getProductDescriptionText() {
        return productDescriptionText;
    }

    public String getEnableProductText() {
        return enableProductText;
    }

    public boolean hasSecondaryTool() {
        // Compares against Unknown only. Coverity (secondary Sigma) yields true, while BlackDuck
        // and Polaris (secondary Unknown) yield false.
        if (this.secondaryTool != LicensedToolsConfig.Type.Unknown) {
            return true;
        }
        return false;
    }

    public ToolStateEventFilter getMainToolFilter() {
        return mainToolFilter;
    }

    public ToolStateEventFilter getSecondaryToolFilter() {
        return secondaryToolFilter;
    }

    public abstract boolean isEntitled(EntitlementStateEvent entitlementStateEvent);

    public Set<EntitlementStateEventFilter> getEntitlementStateFilter(){
        return entitlementStateEventFilter;
    }



    public abstract Map<LicensedToolsConfig.Type, Authentication> findAuthenticationType(Entitlement entitlement);
    public abstract boolean isRequiresAuthentication(LicensedToolsConfig.Type toolType);

    public void continueInstallingSecondTool() {
        productSetupService.continueInstallingSecondTool();
    }


    public boolean isProductInstallingInOnboardingFlow() {
        return productSetupService.isProductInstallingInOnboardingFlow();
    }

    /**
     * Defaults to false, so a main-tool retry reinstalls just that tool.
     * StandardEditionProductStrategy overrides this to return true during onboarding.
     */
    public boolean continueMultiToolDownload(){
        return false;
    };

    /**
     * The main tool is checked first, so if the main and secondary tools were the same type only
     * the main branch would run. A type matching neither tool is ignored. Example: Coverity
     * retried with Sigma calls updateOrInstallSecondaryTool, while Standard Edition retried with
     * Sigma during onboarding restarts setup through startSetup.
     */
    public void retryDownload(LicensedToolsConfig.Type toolType) {
        if (toolType == getMainTool()) {
            if(continueMultiToolDownload()){
                startSetup();
            } else{
                updateOrInstallMainTool();
            }
        } else if (toolType == getSecondaryTool()){
            updateOrInstallSecondaryTool();
        }
    }

    /**
     * Passes the tool through unchanged; the setup service decides the next step.
     */
    public void continueOnboardingToolInstallFlow(LicensedToolsConfig.Type tool) {
        productSetupService.continueOnboardingToolInstallFlow(tool);
    }
}
