/*
 * Declares instance methods whose signatures match the same-named static methods of
 * java.nio.file.Files. They cover creating directories, copying, reading attributes, reading and
 * setting POSIX permissions, checking existence and executability, buffered reading and writing,
 * writing bytes, and listing or walking directories. Because callers reach these operations
 * through an interface instance rather than static calls, any implementation can stand behind
 * them.
 */
package com.solnotix.core.wrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.stream.Stream;

public interface FilesWrapper {
    
    public abstract Path createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException;
    public abstract Path createDirectories(Path dir, FileAttribute<?>... attrs) throws IOException;
    /**
     * Takes only a prefix and no parent path, matching the Files overload that places the
     * directory in the default temporary-file location.
     */
    public abstract Path createTempDirectory(String prefix, FileAttribute<?>... attrs) throws IOException;
    public abstract Path copy(Path source, Path target, CopyOption... options) throws IOException;
    /**
     * The type parameter ties the result to the class passed in; passing BasicFileAttributes.class
     * yields a BasicFileAttributes.
     */
    public abstract <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
        throws IOException;
    public abstract Set<PosixFilePermission> getPosixFilePermissions(Path path, LinkOption... options)
        throws IOException;
    public abstract Path setPosixFilePermissions(Path path, Set<PosixFilePermission> perms)
        throws IOException;
    public abstract FileTime getLastModifiedTime(Path path, LinkOption... options)
        throws IOException;
    /**
     * Unlike the other methods, exists and isExecutable declare no IOException.
     */
    public abstract boolean exists(Path path, LinkOption... options);
    public abstract boolean isExecutable(Path path);
    public abstract BufferedReader newBufferedReader(Path path) throws IOException;
    public abstract BufferedWriter newBufferedWriter(Path path, OpenOption... options) throws IOException;
    public abstract Path write(Path path, byte[] bytes, OpenOption... options) throws IOException;
    public abstract Stream<Path> list(Path dir) throws IOException;
    public abstract Stream<Path> walk(Path start, int maxDepth, FileVisitOption... options) throws IOException;
}
