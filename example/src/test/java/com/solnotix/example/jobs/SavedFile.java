/*
 * Snapshots a file in the core's working directory when constructed, and on close writes the
 * snapshot back, or deletes the file if none existed; clear lets a test begin without the file.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.utils.EnvironmentUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file under the core's working directory as a test found it, put back (or removed, where there was
 * none) on close, so that what the test records there does not reach the next test.
 */
final class SavedFile implements AutoCloseable {
    final Path path;
    /**
     * null means no file existed at construction; an existing empty file is saved as zero bytes
     * and written back empty.
     */
    private final byte[] saved;

    SavedFile(String name) throws IOException {
        path = Paths.get(EnvironmentUtils.getWorkingDirectory(), name);
        saved = Files.exists(path) ? Files.readAllBytes(path) : null;
    }

    /** Removes the file for the test, which then begins without it. */
    SavedFile clear() throws IOException {
        Files.deleteIfExists(path);
        // Returns this, so construction and clearing fit in one try-with-resources declaration.
        return this;
    }

    @Override
    public void close() throws IOException {
        if (saved == null) {
            Files.deleteIfExists(path);
        } else {
            Files.write(path, saved);
        }
    }
}
