/*
 * Provides the core with one analysis context built from the project folder given on the command
 * line. The constructor makes the folder absolute once and builds the context with both its id and
 * its root set to that path, so every getter answers from these two fields. Project resources are
 * listed by walking the folder through FileResource, which wraps a java.io.File.
 */
package com.solnotix.example;

import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.AbstractAnalysisContextService;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The analysis context of the example: one project, the folder given on the command line.
 */
public class ExampleAnalysisContextService extends AbstractAnalysisContextService {

    private final File root;
    private final AnalysisContext context;

    public ExampleAnalysisContextService(@NotNull ServiceProvider serviceProvider, @NotNull File projectFolder) {
        super(serviceProvider);
        // Made absolute once so that the id, the context root and the config path all agree, even
        // if the working directory changes later.
        this.root = projectFolder.getAbsoluteFile();
        // The context id is the absolute root path itself, e.g. "/home/me/project".
        AnalysisContext.Id id = AnalysisContext.Id.newBuilder().setValue(root.getPath()).build();
        this.context = AnalysisContext.newBuilder()
            .setRef(AnalysisContext.Ref.newBuilder().setId(id))
            .setContextRoot(root.getPath())
            .build();
    }

    @Override
    public AnalysisContext.Id getContextId() {
        return context.getRef().getId();
    }

    @Override
    public AnalysisContext.Ref getContextRef() {
        return context.getRef();
    }

    @Override
    public AnalysisContext getAnalysisContext() {
        return context;
    }

    @Override
    public String getContextRoot() {
        return root.getPath();
    }

    @Override
    public String getProjectLevelCoverityConfPath() {
        // Always points at coverity.yaml directly under the root, whether or not that file exists.
        return new File(root, "coverity.yaml").getPath();
    }

    @Override
    public void markCaptureAsStale() {
        // The example runs no capture.
    }

    @Override
    public ListenableFuture<ImmutableSet<Resource>> getOpenProjectResourcesAsync() {
        // Walks the whole tree on the calling thread and returns an already-completed future, so
        // the caller waits for the full listing.
        return Futures.immediateFuture(new FileResource(root).getDescendants());
    }

    /**
     * A file or folder of the project, as the IDE's resource wrapper gives it.
     */
    public static class FileResource implements Resource {
        private final File file;

        public FileResource(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        /**
         * Takes the text after the last dot: "archive.tar.gz" gives "gz", ".gitignore" gives
         * "gitignore", and a name without a dot gives "".
         */
        @Override
        public String getFileExtension() {
            String name = file.getName();
            return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public boolean isAccessible() {
            return file.canRead();
        }

        /**
         * Returns the regular files anywhere under this path, including the path itself if it is a
         * file; folders are left out.
         */
        @Override
        public @NotNull ImmutableSet<Resource> getDescendants() {
            // The try-with-resources closes the walk's open directory handles; an I/O error during
            // the walk is rethrown unchecked.
            try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
                return paths.filter(Files::isRegularFile)
                    .map(path -> (Resource) new FileResource(path.toFile()))
                    .collect(ImmutableSet.toImmutableSet());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }
    }
}
