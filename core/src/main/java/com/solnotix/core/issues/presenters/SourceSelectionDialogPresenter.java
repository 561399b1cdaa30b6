/*
 * Drives a column-by-column picker over a hierarchy of issue sources. The constructor asks the
 * service for the level structure on a background thread. structureLoaded then sizes the model and
 * fills column 0, and each pick in a non-last column clears the later columns and loads the next
 * one filtered by the chosen source. Service results are applied on the main thread, by
 * levelLoaded (replacing a column) or pageLoaded (appending a page the view asked for). showDialog
 * turns the chain of picks into nested RemoteReferences, but only when the dialog closes with OK.
 */
package com.solnotix.core.issues.presenters;

import com.solnotix.controller.RemoteReference;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.Source;
import com.solnotix.core.issues.models.SourceCollection;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.issues.models.SourceSelectionDialogModel;
import com.solnotix.core.issues.services.IssueSourcesService;
import com.solnotix.core.issues.views.SourceSelectionDialog;
import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourceSelectionDialogPresenter extends AbstractViewPresenter<SourceSelectionDialog, SourceSelectionDialogModel> {
  private static final CSLogger logger = Logger.getLogger(SourceSelectionDialogPresenter.class.getName());

  private final SourceSelectionContextInfo context;
  /**
   * Set when a page request starts and cleared in pageLoaded; while it is true, further next-page
   * requests are ignored, so at most one page loads at a time.
   */
  private boolean loadingPage = false;
  /**
   * The collection a page was requested for; pageLoaded compares it by identity with the column's
   * current collection to drop results for a column that was reloaded meanwhile.
   */
  private SourceCollection pagingCollection = null;

  public SourceSelectionDialogPresenter(
      @NotNull ServiceProvider serviceProvider,
      @NotNull SourceSelectionDialog view,
      @NotNull SourceSelectionDialogModel model,
      @NotNull SourceSelectionContextInfo context) {
    super(serviceProvider, view, model);

    this.context = context;
    view.setOnTableSelectionChanged(this::onTableSelectionChanged);
    view.setOnNextPageNeeded(this::onNextPageNeeded);
    // Until a full path is picked, the label shows the path of the source the model started with.
    view.setSelectedSourceLabel(ConfiguredSourceRow.getSourceFullPath(model.getOriginalSource()));

    // Loading is asynchronous, so the model has no columns until structureLoaded runs; selection
    // callbacks arriving before then hit the index guards and return.
    Fluent.beginOnBackgroundThread().then(() ->
        MoreFutures.transform(getServiceProvider().getService(IssueSourcesService.class).getSourceStructure(context), this::structureLoaded));
  }

  @Nullable
  public RemoteReference showDialog() {
    // A holder is needed because the lambda cannot assign a local; if no view is present it stays
    // null and the method returns null.
    AtomicReference<DialogExitStatus> exitStatus = new AtomicReference<>();
    getView().ifPresent((SourceSelectionDialog view) -> {
      view.showDialog();
      exitStatus.set(view.getExitStatus());
    });
    return exitStatus.get() == DialogExitStatus.OK ? buildRemoteReference() : null;
  }

  /**
   * Indexes outside the loaded columns or rows end the handler silently rather than throwing.
   */
  private void onTableSelectionChanged(Integer columnIndex, Integer rowIndex) {
    getModel().ifPresent((SourceSelectionDialogModel model) -> {
      SourceCollection sourceCollection;
      try {
        sourceCollection = model.getTableData().elementAt(columnIndex);
      } catch (ArrayIndexOutOfBoundsException e) {
        return;
      }

      Source source;
      try {
        source = sourceCollection.getSource(rowIndex);
      } catch (IndexOutOfBoundsException e) {
        return;
      }

      // Picks are compared by reference id, so clicking the current pick again does not clear and
      // reload the columns to its right.
      if (model.getSelections().get(columnIndex) != null &&
          model.getSelections().get(columnIndex).getReferenceInfo().getId().equals(source.getReferenceInfo().getId())) {
        // This was already the selection
        return;
      }
      model.getSelections().set(columnIndex, source);

      // Only a pick in the last column completes a path; with 3 columns, a pick in column 2
      // enables OK, while a pick in column 0 clears columns 1 and 2, starts loading column 1 and
      // disables OK.
      if (columnIndex == model.getTotalColumns() - 1) {
        getView().ifPresent((SourceSelectionDialog view) ->
            view.setSelectedSourceLabel(ConfiguredSourceRow.getSourceFullPath(buildRemoteReference())));
        setOkayButtonEnabled(true);
      } else {
        clearColumnsAfter(columnIndex);
        loadColumn(columnIndex + 1, source);
        setOkayButtonEnabled(false);
        getView().ifPresent((SourceSelectionDialog view) -> view.setSelectedSourceLabel(""));
      }
    });
  }

  private void onNextPageNeeded(Integer columnIndex) {
    getModel().ifPresent((SourceSelectionDialogModel model) -> {
      SourceCollection sourceCollection;
      try {
        sourceCollection = model.getTableData().elementAt(columnIndex);
      } catch (ArrayIndexOutOfBoundsException e) {
        logger.warn("Invalid column Index: ", e);
        return;
      }
      // A request is sent only if the collection reports more pages and no page request is
      // pending.
      if (sourceCollection.hasNextPage() && !loadingPage) {
        loadingPage = true;
        pagingCollection = sourceCollection;
        Source parentSource = null;
        // Column 0 has no parent pick, so its next page is requested with a null filter.
        if (columnIndex > 0) {
          parentSource = model.getSelections().get(columnIndex - 1);
        }
        loadNextPage(columnIndex, parentSource);
      }
    });
  }

  private void setOkayButtonEnabled(boolean enabled) {
    getView().ifPresent((SourceSelectionDialog view) -> view.setOkayButtonEnabled(enabled));
  }

  private void clearColumnsAfter(Integer columnIndex) {
    Fluent.beginOnMainThread().then(() -> getView().ifPresent(view -> getModel().ifPresent(model -> {
        // Resets both the view and the model for every later column, e.g. columnIndex 0 with 3
        // columns resets columns 1 and 2, so stale picks cannot end up in buildRemoteReference.
        for (int col = columnIndex + 1; col < model.getTotalColumns(); ++col) {
          view.clearRows(col);
          model.getSelections().set(col, null);
          model.getTableData().set(col, new SourceCollection());
        }
      })
    ));
  }

  /**
   * Adds one null selection and one empty collection per level, so later set(col, ...) calls have
   * a slot to replace; always returns true, as the value of the transform.
   */
  private boolean structureLoaded(final List<IssueSourcesService.IssueSelectionLevel> columnHeaders) {
    getModel().ifPresent((SourceSelectionDialogModel model) -> {
      model.setTotalColumns(columnHeaders.size());
      for (int i = 0; i < model.getTotalColumns(); ++i) {
        model.getSelections().add(null);
        model.getTableData().add(new SourceCollection());
      }
      Fluent.beginOnMainThread().then(() ->
          getView().ifPresent((SourceSelectionDialog view) ->
              view.updateColumns(columnHeaders.stream()
                  .map(IssueSourcesService.IssueSelectionLevel::displayName)
                  .collect(Collectors.toCollection(Vector::new))
                  .toArray(new String[columnHeaders.size()]))));
      // The first level is requested without a source filter.
      loadColumn(0);
    });
    return true;
  }

  /**
   * Shows the loading state first, then requests sources under sourceFilter with the flag true,
   * where loadNextPage passes false; levelLoaded replaces the column's data with the response.
   */
  private void loadColumn(int columnIndex, @NotNull Source sourceFilter) {
    Fluent.beginOnMainThread().then(() ->
      getView().ifPresent((SourceSelectionDialog view) -> view.setLoadingColumn(columnIndex)));
    Fluent.beginOnBackgroundThread().then(() ->
      getModel().ifPresent((SourceSelectionDialogModel model) ->
          MoreFutures.transform(
              getServiceProvider().getService(IssueSourcesService.class).getAvailableSources(context, sourceFilter, true),
              response -> levelLoaded(response, columnIndex))));
  }
  private void loadColumn(int columnIndex) {
    Fluent.beginOnMainThread().then(() ->
      getView().ifPresent((SourceSelectionDialog view) -> view.setLoadingColumn(columnIndex)));
    Fluent.beginOnBackgroundThread().then(() ->
      getModel().ifPresent((SourceSelectionDialogModel model) ->
          MoreFutures.transform(
              getServiceProvider().getService(IssueSourcesService.class).getAvailableSources(context, true),
              response -> levelLoaded(response, columnIndex))));
  }
  /**
   * Unlike loadColumn, this does not mark the column as loading, and its response goes to
   * pageLoaded so it is appended to the existing collection.
   */
  private void loadNextPage(int columnIndex, Source sourceFilter) {
    Fluent.beginOnBackgroundThread().then(() ->
      getModel().ifPresent((SourceSelectionDialogModel model) ->
          MoreFutures.transform(
              getServiceProvider().getService(IssueSourcesService.class).getAvailableSources(context, sourceFilter, false),
              response -> pageLoaded(response, columnIndex))));
  }

  private boolean pageLoaded(final IssueSourcesService.IssueSourcesResponse response, int columnIndex) {
    // Read into a local now, because the field can be overwritten by a later page request before
    // the main-thread task runs.
    final SourceCollection pagedCollection = pagingCollection;
    Fluent.beginOnMainThread().then(() -> {
      if (StringUtils.isNotEmpty(response.error())) {
        logger.error("Error loading issue sources page: " + response.error());
        getView().ifPresent((SourceSelectionDialog view) ->
            view.setColumnError(columnIndex, Messages.getMessage("SourceSelectionErrorLoading")));
      } else {
        getModel().ifPresent((SourceSelectionDialogModel model) -> {
          // If the column was cleared or reloaded since the request, its collection is a different
          // object and this page is discarded.
          if (model.getTableData().get(columnIndex) != pagedCollection) {
            return;
          }
          final List<Source> newSources = response.sources();
          // The model's collection gains the new sources and next-page state, while the view
          // receives only this page's names, with false where levelLoaded passes true.
          model.getTableData().get(columnIndex).addSources(newSources, response.hasNextPage());
            getView().ifPresent((SourceSelectionDialog view) -> view.updateColumnData(
                columnIndex,
                newSources.stream()
                    .map(Source::getDisplayName)
                    .toList()
                    .toArray(new String[newSources.size()]),
                false,
                response.hasNextPage()));
        });
      }
    });
    // Cleared on this thread right after the main-thread task is scheduled, including after an
    // error, so a later scroll can request the page again.
    loadingPage = false;
    return true;
  }

  private boolean levelLoaded(final IssueSourcesService.IssueSourcesResponse response, int columnIndex) {
    Fluent.beginOnMainThread().then(() -> {
      if (StringUtils.isNotEmpty(response.error())) {
        logger.error("Error loading issue sources level: " + response.error());
        getView().ifPresent((SourceSelectionDialog view) ->
            view.setColumnError(columnIndex, Messages.getMessage("SourceSelectionErrorLoading")));
      } else {
        getModel().ifPresent((SourceSelectionDialogModel model) -> {
          final List<Source> sources = response.sources();
          // A new collection object replaces the old one, which also makes any page still pending
          // for this column fail the identity check in pageLoaded.
          model.getTableData().set(columnIndex, new SourceCollection(sources, response.hasNextPage()));
          getView().ifPresent((SourceSelectionDialog view) -> view.updateColumnData(
              columnIndex,
              sources.stream()
                  .map(Source::getDisplayName)
                  .toList()
                  .toArray(new String[sources.size()]),
              true,
              response.hasNextPage()));
        });
      }
    });
    return true;
  }

  /**
   * Returns null if the model is absent or has no selections; otherwise selections [A, B, C] yield
   * a reference for C whose parent is B, whose parent is A.
   */
  private RemoteReference buildRemoteReference() {
    AtomicReference<RemoteReference> remoteReference = new AtomicReference<>(null);
    getModel().ifPresent((SourceSelectionDialogModel model) -> {
      // Each selected level becomes the child of the previous one
      RemoteReference parent = null;
      for (Source source : model.getSelections()) {
        RemoteReference.Builder reference = RemoteReference.newBuilder()
            .setInfo(source.getReferenceInfo());
        if (parent != null) {
          reference.setParent(parent);
        }
        parent = reference.build();
      }
      remoteReference.set(parent);
    });
    return remoteReference.get();
  }

}
