package com.solnotix.core.scan;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.CodeOccurrence;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Selection of code events and occurrences within issues.
 */
public interface EventSelectionService {

    /**
     * Requests that the given event be made the currently-selected event.
     *
     * @param event   The event to make current
     * @param focusEvent True to move focus to the event
     */
    @NotNull
    ListenableFuture<Void> selectEventAsync(final CodeEvent event, final Boolean focusEvent);

    /**
     * Unlike selectEventAsync, this completes with a Boolean and is told whether the request came
     * from a user operation.
     */
    ListenableFuture<Boolean> selectOccurrenceAsync(final CodeOccurrence occurrence, final Boolean fromUserOperation);

    /**
     * @return The currently-selected event, or null if no event is selected.
     */
    @Nullable
    CodeEvent getSelectedEvent();

    /**
     * Requests that the next event after the currently-selected event be made the currently-selected event.
     */
    @NotNull
    ListenableFuture<Void> selectNextEventAsync();

    /**
     * Requests that the previous event before the currently-selected event be made the currently-selected event.
     */
    @NotNull
    ListenableFuture<Void> selectPreviousEventAsync();

    /**
     * Replaces the cached selected event directly and returns nothing, unlike the asynchronous
     * select methods.
     */
    void updateCachedSelectedEvent(CodeEvent codeEvent);

}
