/*
 * Finds the classpath jar that embeds this platform's controller binary and mounts it as a zip
 * file system. It copies the binary, its VERSION file and the license folder under
 * <root>/<version>, then marks the binary executable. Copying happens only when the target is
 * missing or older than the embedded file, so an up-to-date binary is reused. The jar path and its
 * parsed version are computed once and cached until resetAsync clears them. A configured custom
 * path skips all of this, and failures are logged, reported on the main thread and returned as an
 * error Result.
 */
package com.solnotix.core.controller;

import com.solnotix.core.models.Result;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.PluginStateService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.utils.ArchUtils;
import com.solnotix.core.utils.DesktopIOUtils;
import com.solnotix.core.utils.FeatureFlag;
import com.solnotix.core.utils.FeatureOption;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ControllerExtractionServiceImpl extends ProviderBase implements ControllerExtractionService, PlugInStateProvider {

  private final FeatureFlag CUSTOM_CONTROLLER_PATH = new FeatureFlag(
  "SOLNOTIX_DESKTOP_CUSTOM_CONTROLLER_PATH", ImmutableSet.of(FeatureOption.HAS_VALUE));

  private static final CSLogger logger = Logger.getLogger(ControllerExtractionServiceImpl.class.getName());

  protected static final String CONTROLLER_BINARIES_PREFIX = "controller-binaries-";
  protected static final String ALL_JAR_SUFFIX = "-all.jar";
  private Path jar;
  private String jarVersion;
  /**
   * Set only as a side effect of getControllerResource, and getJarAsFs needs it. So getJar or
   * getJarVersion must run before mounting, as extractController does when it computes targetExe.
   */
  private URI jarURIWithScheme;

  public ControllerExtractionServiceImpl(ServiceProvider serviceProvider) {
    super(serviceProvider);
    logger.info(String.format("Plugin detected platform: %s arch: %s", ArchUtils.getGOOS(), ArchUtils.getGOARCH()));
  }

  @Override
  public Result<File> detectAndExtractController() {
    // When enabled, the flag's value is returned as the binary with no extraction and no
    // executable check.
    if(CUSTOM_CONTROLLER_PATH.isEnabled()){
      return new Result<>(new File(CUSTOM_CONTROLLER_PATH.getValue()));
    }

    Path binPath = getServiceProvider().getService(ControllerPathService.class).getControllerBinaryRootPath();
    return extractController(binPath);
  }

  @Override
  public Result<File> extractController(Path controllerRootPath) {
    // /<OS>/<arch>/controller
    String resourceExeName = getControllerBinaryPath();
    // <root path>/<version>/<OS>/<arch>/controller
    Path targetExe = Paths.get(controllerRootPath.toString(), getJarVersion(), resourceExeName);

    try (FileSystem jarAsFs = getJarAsFs()) {

      // /<OS>/<arch>/controller
      Path srcExe = jarAsFs.getPath(resourceExeName);
      // Update the exe if either the embedded one is newer or the exe does not exist
      if (!Files.exists(targetExe) ||
        Files.getLastModifiedTime(targetExe).compareTo(Files.getLastModifiedTime(srcExe)) < 0) {

        logger.info("Extracting controller binary to " + targetExe.toString());
        extractFile(srcExe, targetExe);

        // VERSION file
        Path srcVersion = jarAsFs.getPath("VERSION");
        // For example, .../controller becomes .../controller.VERSION beside the binary.
        Path targetVersion = Paths.get(targetExe + "." + "VERSION");
        extractFile(srcVersion, targetVersion);
        Path srcLicenseFolder = jarAsFs.getPath("license");
        Path targetLicenseFolder = Paths.get(controllerRootPath.toString(), getJarVersion());
        // License entries land directly under <root>/<version>, next to the per-platform folders.
        extractFolder(srcLicenseFolder, targetLicenseFolder);
      }
    } catch (Exception exception) {
      logger.warn("Exception thrown while extracting the controller binary", exception);
      notifyControllerStartupFailure();
      return new Result<>("Error extracting");
    }

    // Once the exe is written to disk, set the execute permissions.
    try {
        // This runs even when no copy was needed, so an existing binary is also made executable.
        DesktopIOUtils.ensureFileIsExecutable(targetExe);
    }
    catch (Exception exception) {
        logger.warn("Exception thrown while attempting to ensure controller binary was executable", exception);
        notifyControllerStartupFailure();
        return new Result<>("Error setting executable");
    }

    logger.info("Controller successfully extracted to " + targetExe);
    return new Result<>(targetExe.toFile());
  }

  /**
   * Lazy cache; after resetAsync sets it to null, the next call locates the jar again.
   */
  public Path getJar() {
    if (jar != null) return jar;
    jar = getControllerResource();
    return jar;
  }

  @Override
  public String getJarVersion() {
    if (jarVersion != null) return jarVersion;
    jarVersion = parseJarVersion(getJar().toString());
    return jarVersion;
  }

  /**
   * Locates the jar that embeds the controller binary and remembers its URI for mounting it as a file system.
   */
  protected Path getControllerResource() {
    String resourceExeName = getControllerBinaryPath();
    //Get the full jar name from the given binary. e.g. controller-binaries-<version>-all.jar
    URL controllerJarUrl = ControllerExtractionServiceImpl.class.getResource(resourceExeName);
    try {
      //This uri  is used for mounting the jar as a file system. The file system allows us to iterate through all the files in the jar.
      jarURIWithScheme = URI.create(controllerJarUrl.toString().replace("!" + resourceExeName,"").replace("\\","/"));
      // getFile of that URL yields file:/p/controller-binaries-v1-all.jar!/..., so stripping the
      // suffix leaves a file URI that Paths.get turns into the jar path.
      String controllerJarPath = controllerJarUrl.getFile().replace("!" + resourceExeName, "");
      URI uri = new URI(controllerJarPath);
      return Paths.get(uri);
    } catch (URISyntaxException e) {
      logger.warn(e);
    }
    // Fall back to the raw file part of the URL
    return Paths.get(controllerJarUrl.getFile());
  }

  @Override
  @NotNull
  public String getControllerBinaryPath(){
    //e.g. /<OS>/<arch>/controller | /<OS>/<arch>/controller.exe
    return "/"+ ArchUtils.getGOOS() + "/" + ArchUtils.getGOARCH()+ "/" + ArchUtils.addExe("controller");
  }

  /**
   * Each call mounts a new file system that the caller must close, and relies on jarURIWithScheme
   * already being set.
   */
  protected FileSystem getJarAsFs() throws IOException {
    //Returns a new, mounted jar as a file system.
    return FileSystems.newFileSystem(jarURIWithScheme, Map.of());
  }

  private String parseJarVersion(String name) {
    //e.g. controller-binaries-4.264.0-524w123e-all.jar -> 4.264.0-524w123e
    return name.replaceAll(".*" + CONTROLLER_BINARIES_PREFIX, "").replaceAll(ALL_JAR_SUFFIX + ".*", "");
  }

  /**
   * Throws when the source's modification time can't be read, which aborts the copy that called
   * it.
   */
  private void logCopyInfo(Path source, Path target) throws IOException{
    StringBuilder builder = new StringBuilder();
    builder
      .append("Extracting ")
      .append(source)
      .append(" to ")
      .append(target);
    builder.append(" srcLastModified=")
      .append(Files.getLastModifiedTime(source));
    builder.append(" targetLastModified=");
    if (Files.exists(target)) {
      builder.append(Files.getLastModifiedTime(target));
    } else {
      builder.append("NEW");
    }
    logger.info(builder.toString());
  }

  /**
   * Creates missing parent folders and overwrites any existing target.
   */
  public void extractFile(Path srcExe, Path targetExe) throws IOException {
    logCopyInfo(srcExe, targetExe);
    Files.createDirectories(targetExe.getParent());
    Files.copy(srcExe, targetExe, StandardCopyOption.REPLACE_EXISTING);
  }

  private void extractFolder(Path src, Path destFolder) throws IOException {
    logCopyInfo(src, destFolder);
    Files.list(src).forEach(f -> {
      try {
        // Only entries directly under src are visited. subpath drops the jar root, so
        // /license/a.txt becomes license/a.txt and lands at <root>/<version>/license/a.txt.
        Path relativeFile = f.subpath(0, f.getNameCount());
        Path destFile = destFolder.resolve(relativeFile.toString());
        Files.createDirectories(destFile.getParent());
        Files.copy(f, destFile, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        // A failing entry is logged and the remaining entries are still copied.
        logger.error(e.getMessage(),e);
      }
    });
  }

  /**
   * Notify UI controller start up failed.
   * Need to force show products tab.
   */
  @Deprecated
  public void notifyControllerStartupFailure() {
    // Run on the main thread.
    Fluent.beginOnMainThread()
      .thenAsync((Void aVoid) -> {
        // Both steps run together on the main thread: the products tab is forced open and
        // listeners receive CONTROLLER_STARTUP_FAILED.
        getServiceProvider().getService(ProductsCoordinator.class).forceShowProductsTab();
        getServiceProvider().getService(PluginStateService.class).notifyListenersOfStateChange(PluginStateService.PluginStateTypeEnum.CONTROLLER_STARTUP_FAILED);
        return MoreFutures.immediateNull();
      });
  }

  @Override
  @NotNull
  public ListenableFuture<Void> resetAsync() {
    // Clears both caches; jarURIWithScheme is refilled when getJarVersion next locates the jar.
    jar = null;
    jarVersion = null;
    return Futures.immediateFuture(null);
  }
}
