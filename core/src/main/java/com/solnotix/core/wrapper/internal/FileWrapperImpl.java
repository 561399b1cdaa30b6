/*
 * Implements FileWrapper by calling the matching java.io.File constructor in each overload, so
 * every call returns a new File. The ServiceProvider is only passed on to ProviderBase.
 */
package com.solnotix.core.wrapper.internal;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.wrapper.FileWrapper;

import java.io.File;
import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class FileWrapperImpl extends ProviderBase implements FileWrapper {

    public FileWrapperImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public File createFile(String pathname) {
        return new File(pathname);
    }

    @Override
    public File createFile(String parent, String child) {
        // A null parent string gives the same result as new File(child).
        return new File(parent, child);
    }

    @Override
    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    @Override
    public File createFile(URI uri) {
        return new File(uri);
    }
}
