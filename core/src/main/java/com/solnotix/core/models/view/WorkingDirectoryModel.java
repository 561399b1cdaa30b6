/*
 * Keeps a path and a problem text as two separate strings, each given at construction and each
 * replaceable through its own setter.
 */
package com.solnotix.core.models.view;

/**
 * The working directory shown to the user and, while it is rejected, the problem with it.
 */
public class WorkingDirectoryModel implements Model {
    private String path;
    private String problem;

    public WorkingDirectoryModel(String path, String problem) {
        this.path = path;
        this.problem = problem;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Setting a new path leaves the old problem in place until this is called.
     */
    public void setProblem(String problem) {
        this.problem = problem;
    }
}
