/*
 * Hosts a status view with two tabs, notifications and products, and a warning message that can be
 * shown, hidden or changed. One tab-selection handler serves both the view's own navigation panel
 * and outside callers. When the view is initialized, the handler is installed and the two tab
 * presenter providers bind their tabs to this view.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.NotificationsPresenterProvider;
import com.solnotix.core.services.view.ProductsTabPresenterProvider;

import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class StatusViewPresenter extends AbstractViewPresenter<StatusView, Model>
{
	/**
	 * Selects the tab for the given enum value. Any value other than the two handled here throws
	 * IllegalStateException, and only when a view is present.
	 */
	private Consumer<StatusViewTabEnum> onNavigationPanelSelected = (StatusViewTabEnum paneEnum) -> getView()
		.ifPresent(view -> {
			switch (paneEnum) {
				case NOTIFICATIONS:
					view.showNotificationsTabView();
					break;
				case PRODUCTS:
					view.showProductsTabView();
					break;
				default:
					throw new IllegalStateException("Invalid component selected");
			}
		});

	public StatusViewPresenter(@NotNull ServiceProvider serviceProvider)
	{
		// A null view and an empty anonymous Model are passed, so every view call in this class
		// goes through getView().ifPresent.
		super(serviceProvider, null, new Model()
		{
		});
	}

	/**
	 * Select the given tab component in the Navigation Panel.
	 */
	public void selectNavigationPanel(StatusViewTabEnum paneEnum)
	{
		onNavigationPanelSelected.accept(paneEnum);
	}

	public void showOrHideWarningMessage(boolean showWarning)
	{
		if (showWarning) {
			getView().ifPresent(StatusView::showWarningMessage);
		} else {
			getView().ifPresent(StatusView::hideWarningMessage);
		}
	}

	public void updateWarningMessage(ErrorStateEnum errorStateEnum)
	{
		getView().ifPresent(view -> view.updateWarningMessage(errorStateEnum));
	}

	@Override
	protected void initView(Model model)
	{
		super.initView(model);
		getView().ifPresent(view -> {
			// Installs the same consumer that selectNavigationPanel uses, so a click in the panel
			// and a call from code switch tabs the same way.
			view.setOnNavigationPanelSelectionAction(onNavigationPanelSelected);
			getServiceProvider().getService(NotificationsPresenterProvider.class)
				.bindNotificationsTabToStatusView(view);
			getServiceProvider().getService(ProductsTabPresenterProvider.class).bindProductsTabToStatusView(view);
		});
	}

	public Optional<StatusView> getStatusView()
	{
		return getView();
	}
}
