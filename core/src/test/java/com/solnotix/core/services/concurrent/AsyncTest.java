/*
 * Pins down Async's helpers with immediate and settable futures, so every step runs on the calling
 * thread and the order of side effects can be read off directly. aggregateAsync folds items in
 * list order from a seed and stops at the first failed step. doWhileAsync repeats its body until
 * it yields false. finallyAsync runs its action once the given future completes and passes the
 * original failure on.
 */
package com.solnotix.core.services.concurrent;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The fold, loop and finally rules of Async.
 */
class AsyncTest {

    @Test
    void aggregateFoldsInListOrderFromTheSeed() throws Exception {
        List<String> seen = new ArrayList<>();
        // Each step gets the running value and the next item: ">" then "a", "b", "c" gives ">abc".
        ListenableFuture<String> result = Async.aggregateAsync(List.of("a", "b", "c"), ">", (acc, item) -> {
            seen.add(item);
            return Futures.immediateFuture(acc + item);
        });
        assertEquals(">abc", result.get());
        assertEquals(List.of("a", "b", "c"), seen);
        // With an empty list the result is the seed false, not the body's true, so the body never
        // runs.
        assertEquals(false, Async.aggregateAsync(List.<String>of(), false, (acc, item) -> Futures.immediateFuture(true)).get());
    }

    @Test
    void aggregateEndsAtTheFirstFailure() {
        List<String> seen = new ArrayList<>();
        ListenableFuture<Boolean> result = Async.aggregateAsync(List.of("a", "b", "c"), false, (acc, item) -> {
            seen.add(item);
            // Step "b" fails, so "c" is never visited and "b" comes back as the cause of the
            // ExecutionException.
            return item.equals("b") ? Futures.immediateFailedFuture(new IllegalStateException(item)) : Futures.immediateFuture(true);
        });
        assertEquals("b", assertThrows(ExecutionException.class, result::get).getCause().getMessage());
        assertEquals(List.of("a", "b"), seen);
    }

    @Test
    void doWhileRepeatsUntilTheBodyYieldsFalse() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The body yields true on runs 1 and 2 and false on run 3, so it runs exactly three times
        // and the result is null.
        assertNull(Async.doWhileAsync(unused -> Futures.immediateFuture(runs.incrementAndGet() < 3)).get());
        assertEquals(3, runs.get());
    }

    @Test
    void finallyRunsOnceTheFutureFailsAndKeepsItsFailure() {
        SettableFuture<Void> work = SettableFuture.create();
        AtomicBoolean ran = new AtomicBoolean();
        ListenableFuture<Void> result = Async.finallyAsync(work, () -> {
            ran.set(true);
            return Futures.immediateVoidFuture();
        });
        // The work has not completed yet, so the action must not have run.
        assertFalse(ran.get());
        // Failing the work runs the action at once, and the result keeps the work's failure
        // instead of the action's success.
        work.setException(new IllegalStateException("work"));
        assertTrue(ran.get());
        assertEquals("work", assertThrows(ExecutionException.class, result::get).getCause().getMessage());
    }
}
