/*
 * Mediates between an issues table view and its IssuesModel for one issues tab, with subclasses
 * supplying the tab, sorting, entitlement check, logger and warning display. The constructor links
 * model and view and restores the saved column order. initialize then wires the view's selection,
 * double-click, search and column callbacks and restores sort state, search text and details panel
 * on the main thread. Model changes such as selection stepping run on background threads, view
 * updates are posted to the main thread, and the final selection is reported to
 * IssueSelectionService under this presenter's tab.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.issues.IssuesSortState;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.IssuesColumnState;
import com.solnotix.core.models.view.IssuesModel;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.SidePanelContentTypeEnum;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.scan.IssueSortService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.wrapper.ClipboardWrapper;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIssuesViewPresenter<TView extends IssuesView<TIssue>, TIssue extends Issue> extends AbstractViewPresenter<TView, IssuesModel<TIssue>> {
    /**
     * Filled by the subclass hook initLogger while this field initializer runs, which is before
     * the subclass constructor body, so an override cannot rely on subclass fields being set yet.
     */
    protected final CSLogger logger = initLogger();
    protected TView view;
    protected IssuesModel<TIssue> model;

    protected AbstractIssuesViewPresenter(@NotNull final ServiceProvider serviceProvider,
                                          @Nullable final TView view,
                                          @Nullable final IssuesModel<TIssue> model) {
        super(serviceProvider, view, model);
        this.view = view;
        this.model = model;
        // Sort requests from the model are routed to the subclass's sortIssues, and the column
        // order is read from IssuesViewStateService for this tab, so getTab is already called
        // during construction and must not depend on subclass fields.
        model.setSortAction(this::sortIssues);
        model.setColumnsOrder(getServiceProvider().getService(IssuesViewStateService.class).getIssuesColumnsList(getTab()));

        view.setModel(model);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // All view wiring and state restoring happen in one main-thread step after
        // super.initialize; the details panel is then filled with whatever issue the model already
        // has selected.
        Fluent.beginOnMainThread().thenAsync(unused -> {
            view.setOnIssueSelectionAction(this::selectIssue);
            view.setOnIssueDoubleClickAction(this::reselectIssue);
            view.setUserSearchFilterAction(this::updateUserSearchString);
            view.setOnColumnsChangedAction(this::updateColumnsList);

            view.updateIssuesCount();
            view.setSortState(getServiceProvider().getService(IssueSortService.class).getLatestSortState(getTab()));
            view.setUserSearchString(getServiceProvider().getService(IssuesViewStateService.class).getUserSearchString(getTab()));
            view.setSelectedIssueAsync();
            view.setCopyToClipboardAction(toClipboard -> {
                getServiceProvider().getService(ClipboardWrapper.class).copyToClipboard(toClipboard);
            });
            getServiceProvider().getService(UiComponentFactory.class).setDetailsComponent(view, model.getSelectedIssue());
            return Futures.immediateVoidFuture();
        });
    }

    @Override
    protected void initView(IssuesModel<TIssue> model) {
        // override in derived class
    }

    protected abstract void sortIssues(final IssuesSortState state);

    public void updateIssueDetailsView(final Issue issue) {
        Fluent.beginOnMainThread().thenAsync(unused -> {
            getServiceProvider().getService(UiComponentFactory.class).setDetailsComponent(view, issue);
            return Futures.immediateVoidFuture();
        });
    }

    /**
     * Steps the model's selection forward on a background thread, then refreshes the view and
     * reports the new selection through selectPreviousNextIssueAsync. Without a model both the
     * step and the report are skipped, but the view still refreshes.
     */
    public ListenableFuture<Void> selectNextIssueAsync(Issue currentIssue) {
        // Get next node
        ListenableFuture<Void> findNextNode = Threading.runOnBackgroundThreadAsync((Function<Void, Void>) input -> {
            getModel().ifPresent(model -> model.selectNextIssue(currentIssue));
            return null;
        });

        // Select issue
        return selectPreviousNextIssueAsync(findNextNode);
    }

    /**
     * Returns null when no model is present.
     */
    public Issue getSelectedIssue() {
        final Issue issue;
        if (getModel().isPresent()) {
            issue = (Issue) getModel().get().getSelectedIssue();
        } else {
            issue = null;
        }
        return issue;
    }

    public ListenableFuture<Void> selectPreviousIssueAsync(Issue currentIssue) {
        // Get previous node
        ListenableFuture<Void> findPreviousNode = Threading.runOnBackgroundThreadAsync((Function<Void, Void>) input -> {
            getModel().ifPresent(model -> model.selectPreviousIssue(currentIssue));
            return null;
        });

        // Select issue
        return selectPreviousNextIssueAsync(findPreviousNode);
    }

    /**
     * Unlike selectIssue, this only sets the model selection and refreshes the view on a
     * background thread; the choice is not reported to IssueSelectionService.
     */
    public ListenableFuture<Void> selectIssueAsync(@Nullable Issue issue) {
        return Threading.runOnBackgroundThreadAsync((Function<Void, Void>) input -> {
            getModel().ifPresent(model -> model.selectIssue(issue));

            getView().ifPresent(IssuesView::setSelectedIssueAsync);
            return null;
        });
    }

    /**
     * The model is updated on the calling thread before the view work is posted to the main
     * thread, so the view redraws from issues that are already updated.
     */
    public void updateIssues(@NotNull final List<TIssue> issues) {
        // Update model
        getModel().ifPresent(model -> model.updateIssues(issues));

        // Update View
        getView().ifPresent(view -> Threading.runOnMainThreadAsync((Function<Void, Void>) unused -> {
            view.updateIssues();

            view.updateIssuesCount();
            view.setSelectedIssueAsync();

            // An empty list always shows the subclass warning. A non-empty list hides it only when
            // isEntitledForView is true, so with three issues and no entitlement an existing
            // warning stays on screen.
            if (issues.isEmpty()) {
                this.setWarningMessageComponent();
            } else if (isEntitledForView()) {
                view.hideWarningMessage();
            }

            return null;
        }));
    }

    public void updateIssueLineNumber(List<Issue> issues) {
        getView().ifPresent(view -> view.updateIssueLineNumber(issues));
    }

    @Deprecated(forRemoval = true)
    public ListenableFuture<Void> showIssueTableAsync() {
        return Fluent.beginOnMainThread().thenAsync(unused -> {
            getView().ifPresent(IssuesView::showIssueTable);

            return Futures.immediateFuture(null);
        }).toFuture();
    }

    /**
     * Reports a user selection to IssueSelectionService with the second argument false, whereas
     * the previous/next path passes true.
     */
    public void selectIssue(Issue issue) {
        Threading.runOnMainThreadAsync((Function<Void, Void>) aVoid -> {
            getServiceProvider().getService(IssueSelectionService.class).selectIssueAsync(issue, false, getTab());
            return null;
        });
    }

    protected abstract boolean isEntitledForView();

    protected abstract CSLogger initLogger();

    protected abstract SolnoTixIssuesTab getTab();

    protected abstract void setWarningMessageComponent();

    protected void applyFilter() {
        Threading.runOnBackgroundThreadAsync((Function<Void, Void>) aVoid -> {
            getServiceProvider().getService(IssueFilterService.class).filterIssuesAsync(getTab());
            return null;
        });
    }

    /**
     * Chains two steps after findNode completes: first the view refreshes its selected row, then
     * the model's current selection is passed to IssueSelectionService with true and this tab.
     * Each step yields an immediate null when view or model is absent, so the returned future
     * still completes.
     */
    private ListenableFuture<Void> selectPreviousNextIssueAsync(ListenableFuture<Void> findNode) {
        // Refresh navigation UI
        ListenableFuture<Void> selectedIssue = MoreFutures.transformAsync(findNode, node -> {
            if (getView().isPresent()) {
                return getView().get().setSelectedIssueAsync();
            }
            return MoreFutures.immediateNull();
        });

        // Select the newly selected issue
        return MoreFutures.transformAsync(selectedIssue, aVoid -> {
            if (getModel().isPresent()) {
                return getServiceProvider().getService(IssueSelectionService.class).selectIssueAsync(getModel().get().getSelectedIssue(), true, getTab());
            } else {
                return MoreFutures.immediateNull();
            }
        });
    }

    /**
     * Bound to issue double-clicks in initialize; asks IssueSelectionService to refresh the
     * current selection for this tab with true.
     */
    protected void reselectIssue() {
        getServiceProvider().getService(IssueSelectionService.class).refreshSelectedIssueAsync(true, getTab());
    }

    /**
     * The search string is stored for this tab first, and only then is a background filter pass
     * requested for the same tab.
     */
    protected void updateUserSearchString(final String filter) {
        getServiceProvider().getService(IssuesViewStateService.class).setUserSearchString(filter, getTab());

        applyFilter();
    }

    /**
     * Column changes from the view are saved per tab; the constructor reads this list back into
     * the model's column order.
     */
    protected void updateColumnsList(final List<IssuesColumnState> columnsList) {
        getServiceProvider().getService(IssuesViewStateService.class).setIssuesColumnsList(columnsList, getTab());
    }

    public void hidePopover() {
        getView().ifPresent(PopoverDisplayingView::hidePopover);
    }

    public void showDetailsError(String errorMessage) {
        getView().ifPresent(view -> getServiceProvider().getService(UiComponentFactory.class).setDetailsErrorComponent(view, errorMessage));
    }

    public void switchDetailsContent(SidePanelContentTypeEnum contentType) {
    }
}
