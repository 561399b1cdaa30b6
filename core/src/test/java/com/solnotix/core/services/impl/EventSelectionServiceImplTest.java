/*
 * Walks EventSelectionServiceImpl along one issue's three-event trace in a single file, with an
 * editor fake that records "path:line" for each file it opens and answers true. Moving next or
 * previous needs a current selection and does nothing past either end of the trace, and each real
 * move opens the editor at the event's line. A null event or an occurrence without a file path
 * changes neither the selection nor the editor.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.scan.view.ContributingDetailViewPresenter;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.view.ContributingDetailPresenterProvider;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Moving along an issue's event trace: the editor follows, the ends of the trace stop it.
 */
@ExtendWith(RunInline.class)
class EventSelectionServiceImplTest {

    private final List<String> opened = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh service
     * and an empty opened list.
     */
    private final EventSelectionServiceImpl selection = new EventSelectionServiceImpl(services(Map.of(
        EditorService.class, fake(EditorService.class, Map.of("openTextEditorAsync", (Function<Object[], Object>) args -> {
            opened.add(args[0] + ":" + args[1]);
            return Futures.immediateFuture(true);
        })),
        ContributingDetailPresenterProvider.class, fake(ContributingDetailPresenterProvider.class,
            Map.of("getContributingDetailViewPresenter", new ContributingDetailViewPresenter(services(Map.of()), null))))));
    private final List<CodeEvent> trace = issue("1", "/src/Dao.java", 3, 5, 7).getEventsList();

    @Test
    void nextAndPreviousNeedASelectionAndStopAtTheEndsOfTheTrace() {
        // With nothing selected neither direction selects anything or opens the editor.
        selection.selectNextEventAsync();
        selection.selectPreviousEventAsync();
        assertNull(selection.getSelectedEvent());

        selection.selectEventAsync(trace.get(0), false);
        selection.selectPreviousEventAsync();
        assertSame(trace.get(0), selection.getSelectedEvent());
        selection.selectNextEventAsync();
        selection.selectNextEventAsync();
        selection.selectNextEventAsync();
        assertSame(trace.get(2), selection.getSelectedEvent());
        selection.selectPreviousEventAsync();
        assertSame(trace.get(1), selection.getSelectedEvent());
        assertEquals(List.of("/src/Dao.java:3", "/src/Dao.java:5", "/src/Dao.java:7", "/src/Dao.java:5"), opened);
    }

    @Test
    void nothingIsSelectedForANullEventOrAnOccurrenceWithoutAFile() {
        selection.selectEventAsync(trace.get(1), false);
        // A null event keeps the earlier selection, whatever the second argument is.
        selection.selectEventAsync(null, true);
        assertSame(trace.get(1), selection.getSelectedEvent());
        assertNull(selection.selectOccurrenceAsync(null, true));
        // An occurrence whose file is empty gives null, just like a null occurrence, and neither
        // one opens the editor.
        assertNull(selection.selectOccurrenceAsync(issue("2", "", 1).getOccurrences().get(0), true));
        assertEquals(List.of("/src/Dao.java:5"), opened);
    }
}
