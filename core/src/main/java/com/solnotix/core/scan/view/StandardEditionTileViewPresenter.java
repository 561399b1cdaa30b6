/*
 * Keeps a product tile in step with license and entitlement state, and routes the tile's link and
 * button actions to services and the products coordinator. Entitlement events and tile refreshes
 * change the shared ProductTileModel first and then redraw the view on the main thread. A refresh
 * fetches the license on a background thread so the fetch does not run on the UI thread.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.license.StandardEditionLicense;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.view.ProductTileModel;
import com.solnotix.core.models.view.StandardEditionProductTileView;
import com.solnotix.core.models.view.TilePresenter;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.NotificationPopupService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.StandardEditionLicenseService;
import com.solnotix.core.services.UrlService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.utils.Messages;
import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Extends {@link AbstractTileViewPresenter} for rendering the Standard
 * Edition Panel based on model change events and user action. Additionally,
 * this panel implements the {@link TilePresenter} interface in order to
 * activate entitlement and license handling methods.
 */
public class StandardEditionTileViewPresenter extends AbstractTileViewPresenter<StandardEditionProductTileView>
	implements TilePresenter
{
	public StandardEditionTileViewPresenter(
		@NotNull ServiceProvider serviceProvider,
		@NotNull StandardEditionProductTileView view, @NotNull ProductTileModel model,
		@NotNull ProductStrategy strategy)
	{
		super(serviceProvider, view, model, strategy);

		// Draws the model's current license, description and availability as soon as the presenter
		// is built, so the tile does not wait for the first entitlement event.
		getView().ifPresent(notNullView -> notNullView
			.onLicenseChanged(model.getLicense(), model.getProductTileEnum().getDescription(), model.isAvailable()));
	}

	@Override
	protected void initView(ProductTileModel model)
	{
		super.initView(model);
		getView().ifPresent(view -> {
			view.setLaunchTrialAction(this::showStandardEditionRegistrationDialog);
			view.setOnRefreshLicenseLinkClicked(this::onRefreshLicenseLinkClicked);
			view.setOnContactSalesLinkClicked(this::onContactSalesLinkClicked);
			view.setOnIntroductionLinkClicked(this::onIntroductionLinkClicked);
			view.setOnOpenDetailsClickedNotification(this::onOpenDetailsClickedNotification);
			view.setOnOpenDetailsClickedPopover(this::onOpenDetailsClickedPopover);
			view.setOnAddLicenseLinkClicked(this::onAddLicenseLinkClicked);
			view.setOnOpenEmailVerificationPopOverClicked(this::onOpenEmailVerificationPopoverClicked);
			// Both engine labels are built the same way: the analysis-type text for that tool
			// type, followed by the shared engine suffix.
			view.setCodeAnalysisLabelText(getAnalysisTypeMessageForTile(model.getMainToolInfo().getToolType()) +
				Messages.getMessage("ProductTileEngineText"));
			view.setOpenSourceAnalysisLabelText(getAnalysisTypeMessageForTile(model.getSecondaryToolInfo().getToolType()) +
				Messages.getMessage("ProductTileEngineText"));
		});
	}

	@Override
	public void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent)
	{
		// The model changes and view redraws all run in one main-thread task, so a reader on the
		// UI thread never sees the model half updated.
		Fluent.beginOnMainThread().
			then(
				(Runnable) () -> getModel().ifPresent(model -> {
					// update availability before license or entitlement
					boolean tileAvailabilityChanged = model.setTileAvailable(
						!entitlementStateEvent.entitlement.isCoverityEntitled() ||
						!entitlementStateEvent.entitlement.isBlackDuckEntitled());
					// Each model setter returns a boolean, and each UI callback below runs only
					// when that boolean is true.
					if (tileAvailabilityChanged) {
						onAvailabilityChanged(model.isAvailable());
					}
					// The license view is redrawn when the license changed or when availability
					// changed. Availability is set first so that onLicenseChanged receives the new
					// isAvailable value.
					if (model.setLicenseInfo(entitlementStateEvent.entitlement.getStandardEditionLicense())
						|| tileAvailabilityChanged) {

						getView().ifPresent(view -> view.onLicenseChanged(
							entitlementStateEvent.entitlement.getStandardEditionLicense(),
							model.getProductTileEnum().getDescription(), model.isAvailable()));
					}
					// The strategy reads entitlement from the event itself, so this check does not
					// depend on the license set above.
					if (model.setEntitled(strategy.isEntitled(entitlementStateEvent))) {
						onEntitlementChanged(model.isEntitled());
					}
				}));
	}

	private void onContactSalesLinkClicked()
	{
		getServiceProvider().getService(UrlService.class).getContactSalesAction();
	}

	private void onIntroductionLinkClicked()
	{
		getServiceProvider().getService(UrlService.class).getIntroductionAction();
	}

	private void onOpenDetailsClickedNotification()
	{
		getModel().ifPresent(model -> {
			// With no license on the model there is nothing to show, so a click does nothing.
			if (model.getLicense() != null) {
				getServiceProvider().getService(NotificationPopupService.class)
					.licenseStatusDetails(model.getLicense());
			}
		});
	}

	private void onOpenDetailsClickedPopover()
	{
		getModel().ifPresent(model -> {
			if (model.getLicense() != null) {
				ProductsCoordinator coordinator = getServiceProvider().getService(ProductsCoordinator.class);
				coordinator.showLicenseDetailsPopover(model.getLicense());
			}
		});
	}

	private void showStandardEditionRegistrationDialog()
	{
		getServiceProvider().getService(DialogService.class).showStandardEditionRegistrationDialog();
	}

	private void onRefreshLicenseLinkClicked()
	{
		ProductsCoordinator coordinator = getServiceProvider().getService(ProductsCoordinator.class);
		coordinator.updateStandardEditionTile();
	}

	private void onAddLicenseLinkClicked()
	{
		ProductsCoordinator coordinator = getServiceProvider().getService(ProductsCoordinator.class);
		coordinator.showAddLicensePopover();
	}

	private void onOpenEmailVerificationPopoverClicked()
	{
		ProductsCoordinator coordinator = getServiceProvider().getService(ProductsCoordinator.class);
		coordinator.showEmailVerificationPopover();
	}

	private String getAnalysisTypeMessageForTile(LicensedToolsConfig.Type type)
	{
		// Two of the tool types get the code-analysis text, and every other type falls back to the
		// open-source text.
		if (type == LicensedToolsConfig.Type.Coverity || type == LicensedToolsConfig.Type.Sigma)
		{
			return Messages.getMessage("ProductTileCodeAnalysis");
		}
		return Messages.getMessage("ProductTileOpenSourceAnalysis");
	}

	@Override
	public void updateTile()
	{
		// The license fetch runs on a background thread, but every view call is posted back to the
		// main thread.
		Threading.postToBackgroundThreadAsync((Function<Void, Void>) aVoid -> {
			// The loading state is posted before the fetch starts, so the tile shows it while the
			// fetch is under way.
			getView().ifPresent(view -> Fluent.beginOnMainThread().then((Runnable) view::updateTileWhileLoading));
			getModel().ifPresent(model -> {
				StandardEditionLicense standardEditionLicense = getServiceProvider().getService(StandardEditionLicenseService.class)
					.fetchLicense();
				// A null fetch result keeps the license the model already holds, and the tile is
				// still redrawn from the model.
				if (standardEditionLicense != null) {
					model.setLicenseInfo(standardEditionLicense);
				}
				getView().ifPresent(view -> Fluent.beginOnMainThread().then((Runnable) () -> {
					view.updateTile(model);
				}));
			});
			return null;
		});
	}
}
