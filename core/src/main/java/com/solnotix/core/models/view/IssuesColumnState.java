/*
 * Holds one Issues View column's name, width and order as immutable values, set once in a
 * constructor and only read afterwards.
 */
package com.solnotix.core.models.view;

/**
 * Simple class for keeping the state of an Issues View column.
 */
@SuppressWarnings("JavadocVariable")
public class IssuesColumnState {

    private final String name;
    private final int width;
    private final int order;

    public IssuesColumnState(String name, int width)
    {
        // Order defaults to 0 when only name and width are given.
        this(name, width, 0);
    }

    public IssuesColumnState(String name, int width, int order)
    {
        this.name = name;
        this.width = width;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getWidth() { return width;
    }

    public int getOrder() {
        return order;
    }
}
