/*
 * Puts java.nio.file.Files behind the FilesWrapper interface as a service, which lets another
 * FilesWrapper be used in its place. Every method passes its arguments through unchanged and
 * returns or throws exactly what Files does, so the rules of Files apply to each call.
 */
package com.solnotix.core.wrapper.internal;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.wrapper.FilesWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Hands each call on to the {@link Files} method of the same name.
 */
public class FilesWrapperImpl extends ProviderBase implements FilesWrapper {
    public FilesWrapperImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /**
     * Throws FileAlreadyExistsException if anything exists at dir; createDirectories below instead
     * accepts an existing directory and makes missing parents.
     */
    @Override
    public Path createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectory(dir, attrs);
    }

    @Override
    public Path createDirectories(Path dir, FileAttribute<?>... attrs) throws IOException {
        return Files.createDirectories(dir, attrs);
    }

    /**
     * Creates the directory under the default temporary location, with a generated name that
     * starts with prefix.
     */
    @Override
    public Path createTempDirectory(String prefix, FileAttribute<?>... attrs) throws IOException {
        return Files.createTempDirectory(prefix, attrs);
    }

    /**
     * Without REPLACE_EXISTING in options, an existing target makes this throw
     * FileAlreadyExistsException.
     */
    @Override
    public Path copy(Path source, Path target, CopyOption... options) throws IOException {
        return Files.copy(source, target, options);
    }

    @Override
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    /**
     * Throws UnsupportedOperationException on file systems without POSIX attributes, such as the
     * default one on Windows.
     */
    @Override
    public Set<PosixFilePermission> getPosixFilePermissions(Path path, LinkOption... options) throws IOException {
        return Files.getPosixFilePermissions(path, options);
    }

    @Override
    public Path setPosixFilePermissions(Path path, Set<PosixFilePermission> perms) throws IOException {
        return Files.setPosixFilePermissions(path, perms);
    }

    @Override
    public FileTime getLastModifiedTime(Path path, LinkOption... options) throws IOException {
        return Files.getLastModifiedTime(path, options);
    }

    /**
     * False both when the file is missing and when its existence cannot be checked.
     */
    @Override
    public boolean exists(Path path, LinkOption... options) {
        return Files.exists(path, options);
    }

    @Override
    public boolean isExecutable(Path path) {
        return Files.isExecutable(path);
    }

    /**
     * Reads as UTF-8; the caller owns the reader and must close it.
     */
    @Override
    public BufferedReader newBufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path);
    }

    /**
     * With no options the file is created or truncated before writing, in UTF-8.
     */
    @Override
    public BufferedWriter newBufferedWriter(Path path, OpenOption... options) throws IOException {
        return Files.newBufferedWriter(path, options);
    }

    @Override
    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    /**
     * Lazily lists direct entries only; the stream holds an open directory and must be closed.
     */
    @Override
    public Stream<Path> list(Path dir) throws IOException {
        return Files.list(dir);
    }

    /**
     * A maxDepth of 0 yields only start itself; as with list, the stream must be closed.
     */
    @Override
    public Stream<Path> walk(Path start, int maxDepth, FileVisitOption... options) throws IOException {
        return Files.walk(start, maxDepth, options);
    }
}
