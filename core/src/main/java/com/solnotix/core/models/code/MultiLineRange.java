/*
 * Immutable span given by four integer positions set in the constructor; only the start line is
 * read through a getter.
 */
package com.solnotix.core.models.code;

/**
 * A span of source code from a start line and column to an end line and column.
 */
public class MultiLineRange {
    private final int startLine;
    private final int startColumn;
    private final int endLine;
    private final int endColumn;

    /**
     * Arguments are stored as given; nothing checks that the start comes before the end.
     */
    public MultiLineRange(int startLine, int startColumn, int endLine, int endColumn) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public int getStartLine() {
        return startLine;
    }
}
