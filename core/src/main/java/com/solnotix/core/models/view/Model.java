package com.solnotix.core.models.view;

/**
 * Interface for properties specific to a Model
 */
public interface Model {
}
