/*
 * Declares four overloads that build a java.io.File from a path string, a parent and child, or a
 * URI.
 */
package com.solnotix.core.wrapper;

import java.io.File;
import java.net.URI;

public interface FileWrapper {
    public File createFile(String pathname);

    public File createFile(String parent, String child);

    public File createFile(File parent, String child);

    public File createFile(URI uri);
}
