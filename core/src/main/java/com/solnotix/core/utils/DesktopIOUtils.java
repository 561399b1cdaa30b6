/*
 * Provides three file helpers. One gives a file the owner execute permission when it is not
 * already executable. One copies jar entries whose destination path contains a given folder name
 * into a target directory. One opens the parent directory of a file in the desktop file browser,
 * handing the work to Fluent rather than running it on the caller's thread.
 */
package com.solnotix.core.utils;

import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

public enum DesktopIOUtils {
    ;

    public static void ensureFileIsExecutable(final Path controllerExe) throws IOException, UnsupportedOperationException {
        // Already executable files are left untouched. Otherwise only OWNER_EXECUTE is added, and
        // the group and other bits stay as they were.
        if(!Files.isExecutable(controllerExe)) {
            //Throws UnsupportedOperationException where POSIX permissions are not supported
            final Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(controllerExe);

            permissions.add(PosixFilePermission.OWNER_EXECUTE);

            Files.setPosixFilePermissions(controllerExe, permissions);
        }
    }

    /**
     * Extract resources (e.g. icons) from the plugin jar
     *
     * @throws IOException if the jar cannot be read or a file cannot be written
     */
    public static void extractResource(String sourceJar, String resourceFolder, String destDir) throws IOException {

        // try-with-resources closes the jar even when a write fails.
        try (final JarFile jar = new JarFile(new File(sourceJar))) {
            final Enumeration<JarEntry> enums = jar.entries();

            while (enums.hasMoreElements()) {
                final JarEntry entry = enums.nextElement();
                // Jar entry names always use "/", so a Windows path can mix separators, e.g.
                // destDir\icons/a.png.
                String fileName = destDir + File.separator + entry.getName();

                final File file = new File(fileName);
                // The match is a substring test on the whole destination path, including destDir,
                // not only on the entry name.
                if (fileName.contains(resourceFolder)) {
                    // Directory entries end in "/". Files.write creates or overwrites a file but
                    // not its parent folders, so a file's directory entry must have been handled
                    // earlier in the enumeration.
                    if (!fileName.endsWith("/") && !fileName.endsWith(File.separator)) {
                        try (final InputStream is = jar.getInputStream(entry)) {
                            // The whole entry is read into memory before writing.
                            Files.write(file.toPath(), IOUtils.toByteArray(is));
                        }
                    } else {
                        // create any required directory if not present
                        if(!file.mkdirs()){
                            CSLogger logger = Logger.getLogger(DesktopIOUtils.class.getName());
                            logger.warn("Failed to create directories when extracting icons");
                        }
                    }
                }
            }
        }
    }

    public static void openFolder(final String file) {
        Fluent.beginOnBackgroundThread().then((Runnable) () -> {
            // A null or empty path makes the task a no-op.
            if (file == null || file.isEmpty()) {
                return;
            }

            if (!Desktop.isDesktopSupported()) {
                Logger.getLogger(DesktopIOUtils.class.getName()).warn("No Desktop, skip open folder action");
                return;
            }

            final Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.OPEN)) {
                Logger.getLogger(DesktopIOUtils.class.getName()).warn("Does not support Open action.");
                return;
            }
            try {
                // The parent directory is opened, not the file itself, e.g. "/a/b/report.txt"
                // opens "/a/b".
                desktop.open(new File(file).getParentFile());
            } catch (IOException e) {
                // An IOException is logged and swallowed, so the caller gets no failure signal.
                Logger.getLogger(DesktopIOUtils.class.getName()).error(e);
            }
        });
    }
}
