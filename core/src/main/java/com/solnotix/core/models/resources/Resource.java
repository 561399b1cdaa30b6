package com.solnotix.core.models.resources;

import com.google.common.collect.ImmutableSet;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** An IDE-agnostic abstraction encompassing properties of interest to the plugin. */
public interface Resource {
  /** Returns the name of this resource. */
  String getName();

  /** Returns the absolute path to this resource. */
  String getAbsolutePath();

  /**
   * Returns the file extension of this resource or null if no extension exists. The extension will
   * not include the preceding '.' character.
   */
  String getFileExtension();

  /** Returns the backing file associated with this resource. */
  File getFile();

  /** Returns true iff this resource is on the file system. */
  boolean exists();

  /**
   * Returns true iff this resource exists on the disk and is not excluded by any filter. The
   * filters may be a list of files or directories which need to be excluded from the configuration
   * of IDE project.
   */
  boolean isAccessible();

  /** Returns the resources nested under this resource. */
  @NotNull
  ImmutableSet<Resource> getDescendants();

  /** Returns true iff this resource is directory. */
  boolean isDirectory();
}
