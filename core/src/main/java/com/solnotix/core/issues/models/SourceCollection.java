/*
 * Builds up pages of sources. Each addSources call appends one page and replaces hasNextPage with
 * that page's flag, so the flag always describes the last page added.
 */
package com.solnotix.core.issues.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides a simple container for `Source` objects
 */
public class SourceCollection {
    private final List<Source> sources;
    private boolean hasNextPage;

    public SourceCollection() {
        this(new ArrayList<>(), false);
    }

    public SourceCollection(List<Source> sources, boolean hasNextPage) {
        // The caller's list is kept by reference and later extended by addSources, so it must
        // accept additions. The no-argument constructor passes an ArrayList.
        this.sources = sources;
        this.hasNextPage = hasNextPage;
    }

    /**
     * The Integer index is unboxed, so a null index throws, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public Source getSource(Integer index) { return sources.get(index); }

    public void addSources(List<Source> sources, boolean hasNextPage) {
        this.sources.addAll(sources);
        this.hasNextPage = hasNextPage;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public Collection<Source> getAll() {
        // Returns the internal list itself, not a copy.
        return sources;
    }
}
