/*
 * Tracks the selected CodeEvent and changes it by opening the event's file in the editor, telling
 * the contributing-detail presenter, recording the selection, then redrawing that file's markers.
 * Next and previous navigation follows the links of the cached event and always focuses the
 * editor. updateCachedSelectedEvent sets the cache without touching the editor or presenter, and
 * selectOccurrenceAsync only opens the editor at an occurrence and leaves the selection unchanged.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventSelectionServiceImpl extends ProviderBase implements EventSelectionService {
    /**
     * Null until an event is selected or cached; selectEventAsync(null) does not clear it.
     */
    private final AtomicReference<CodeEvent> selectedEvent;

    public EventSelectionServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);

        selectedEvent = new AtomicReference<>();
    }

    @Override
    @Nullable
    public final CodeEvent getSelectedEvent() {
        return selectedEvent.get();
    }

    @Override
    @NotNull
    public ListenableFuture<Void> selectNextEventAsync() {
        // Returns an already completed future when nothing is selected or the event has no next
        // link, so the selection stays put at the end of the chain.
        CodeEvent event = getSelectedEvent();
        if (event != null && event.hasNextEvent()) {
            return selectEventAsync(event.getNextEvent(), true);
        }
        return MoreFutures.immediateNull();
    }

    @Override
    @NotNull
    public ListenableFuture<Void> selectPreviousEventAsync() {
        CodeEvent event = getSelectedEvent();
        if (event != null && event.hasPreviousEvent()) {
            return selectEventAsync(event.getPreviousEvent(), true);
        }
        return MoreFutures.immediateNull();
    }

    @Override
    public void updateCachedSelectedEvent(CodeEvent codeEvent) {
        // Only the cache changes; the presenter and markers are not updated, unlike in
        // selectEventAsync.
        selectedEvent.set(codeEvent);
    }

    @Override
    @NotNull
    public ListenableFuture<Void> selectEventAsync(CodeEvent event, Boolean shouldFocus) {
        if (event == null) {
            return MoreFutures.immediateNull();
        }

        EditorService editorService = getServiceProvider().getService(EditorService.class);

        // The selection is recorded only after the editor future completes, and its Boolean result
        // is ignored, so the selection moves even if opening reports false.
        ListenableFuture<Boolean> openEditor = editorService.openTextEditorAsync(event.getFilePath(), event.getStartLineNumber(), shouldFocus);
        ListenableFuture<Void> selectEvent = MoreFutures.transformAsync(openEditor, ignored -> {
            getContributingDetailPresenter().updateSelectedEvent(event);
            selectedEvent.set(event);
            return MoreFutures.immediateNull();
        });
        // Runs after the presenter update and selection store; markers are hidden and then shown
        // again, and the returned futures of both calls are not awaited.
        return MoreFutures.transformAsync(selectEvent, ignored -> {
            // Redraw the markers of the file
            editorService.hideMarkersAsync(event.getFilePath());
            editorService.showMarkersAsync(event.getFilePath());
            return MoreFutures.immediateNull();
        });
    }

    @Override
    public ListenableFuture<Boolean> selectOccurrenceAsync(CodeOccurrence occurrence, Boolean shouldFocus) {
        // Returns null instead of a future for a null occurrence or an empty file path, so callers
        // have to check for null before chaining.
        if (occurrence == null || StringUtils.isEmpty(occurrence.getFilePath())) {
            return null;
        }

        EditorService editorService = getServiceProvider().getService(EditorService.class);

        return editorService.openTextEditorAsync(occurrence.getFilePath(), occurrence.getLineNumber(), shouldFocus);
    }

    private ContributingDetailViewPresenter getContributingDetailPresenter() {
        // The presenter is looked up from the service provider on every call rather than cached.
        return getServiceProvider().getService(ContributingDetailPresenterProvider.class).getContributingDetailViewPresenter();
    }
}
