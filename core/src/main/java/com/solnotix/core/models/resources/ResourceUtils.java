package com.solnotix.core.models.resources;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * A collection of helpful utilities for working with resources in contexts where IDEs resources
 * aren't available
 */
public enum ResourceUtils {
  /**
   * No constants, so the enum cannot be instantiated and only serves as a holder for static
   * helpers.
   */
  ;

  public static final ImmutableSet<String> JAVA_EXTENSIONS = ImmutableSet.of("java");
  public static final ImmutableSet<String> FRONTIER_EXTENSIONS =
          ImmutableSet.of("js", "php", "rb", "py", "htm", "html", "jsp", "jspx");
  public static final ImmutableSet<String> ALL_EXTENSIONS;

  static {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    builder.addAll(JAVA_EXTENSIONS);
    builder.addAll(FRONTIER_EXTENSIONS);
    ALL_EXTENSIONS = builder.build();
  }

  public static ImmutableSet<Resource> getJavaResources(ImmutableCollection<Resource> resources) {
    return getResourceWithExtension(resources, JAVA_EXTENSIONS);
  }

  private static ImmutableSet<Resource> getResourceWithExtension(
          ImmutableCollection<Resource> resources, ImmutableSet<String> extensions) {
    ImmutableSet.Builder<Resource> builder = ImmutableSet.builder();
    // Take the list of resources passed in
    for (Resource resource : getExpandedResources(resources)) {
      // Extensions without a leading dot are compared case-sensitively, so "JAVA" is not matched;
      // a null extension is never contained, so files without one are skipped.
      if (extensions.contains(resource.getFileExtension())) {
        builder.add(resource);
      }
    }
    return builder.build();
  }

  /**
   * Returns the same set of resources as passed, with the additional entries for each resource
   * being a directory, also including all nested resources underneath it.
   */
  public static ImmutableSet<Resource> getExpandedResources(
          ImmutableCollection<Resource> resources) {
    ImmutableSet.Builder<Resource> builder = ImmutableSet.builder();
    for (Resource resource : resources) {
      builder.add(resource);
      // Each resource is added before its descendants; anything listed twice keeps its first
      // position, as the set drops duplicates.
      builder.addAll(resource.getDescendants());
    }
    return builder.build();
  }

  public static Set<String> findAllMatching(Resource resource, String fileNameToMatch) {
    Set<String> classFiles = new HashSet<>();
    findAllMatching(resource, fileNameToMatch, classFiles);
    return classFiles;
  }

  /**
   * Collects absolute paths of files only; directories are never added themselves.
   */
  static void findAllMatching(Resource resource, String fileNameToMatch, Set<String> classFiles) {
    if (resource.isDirectory()) {
      for (Resource child : resource.getDescendants()) {
        findAllMatching(child, fileNameToMatch, classFiles);
      }
    } else {
      // Prefix match, not an exact one: "Foo" matches both "Foo.class" and "FooBar.java".
      if (resource.getName().startsWith(fileNameToMatch)) {
        classFiles.add(resource.getAbsolutePath());
      }
    }
  }
}
