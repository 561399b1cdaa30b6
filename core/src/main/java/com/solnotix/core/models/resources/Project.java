package com.solnotix.core.models.resources;

/** An IDE-agnostic abstraction encompassing properties of interest to the plugin. */
public interface Project {
  /** Returns the path to this project. */
  String getPath();

  /** Returns the backing IDE project which this project utility is wrapping around. */
  Object getIdeProject();
}
