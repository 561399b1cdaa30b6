package com.solnotix.core.services.providers;

import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.models.resources.ResourceUtils;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.impl.ProviderBase;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract capture provider for Java projects.
 * 
 * <p>
 * This abstract class provides skeleton implementation of the
 * {@link CaptureProvider#getCaptureConfiguration(ImmutableSet)} for constructing
 * {@link CaptureConfiguration} for java projects.
 * </p>
 * 
 */
public abstract class AbstractJavaCaptureProvider extends ProviderBase
        implements CaptureProvider {

    /**
     * Passes the service provider to ProviderBase.
     */
    public AbstractJavaCaptureProvider(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    /*
     * @see
     * com.solnotix.core.services.providers.CaptureProvider#getCaptureConfiguration(
     * com.google.common.collect.ImmutableSet)
     */
    @Override
    public CaptureConfiguration getCaptureConfiguration(@NotNull ImmutableSet<Resource> toCapture) {
        // Only the Java resources reach getEmitConfigurations. Every other resource is dropped
        // here.
        ImmutableSet<Resource> sourcesToCapture = ResourceUtils.getJavaResources(toCapture);
        Collection<CaptureConfiguration.EmitConfiguration> emitConfigurations =
                getEmitConfigurations(sourcesToCapture);
        return createCaptureConfiguration(emitConfigurations);
    }

    /*
     * @see
     * com.solnotix.core.services.providers.CaptureProvider#getCaptureConfigurationAsync(
     * com.google.common.collect.ImmutableSet)
     */
    @Override
    public CompletableFuture<CaptureConfiguration> 
            getCaptureConfigurationAsync(@NotNull ImmutableSet<Resource> toCapture) {

        // The three steps run as a chain on the common pool. Each one starts after the previous
        // one finishes, and an exception in any step fails the returned future.
        CompletableFuture<Collection<Resource>> sourcesToCapture = CompletableFuture
                .supplyAsync(() -> ResourceUtils.getJavaResources(toCapture));

        CompletableFuture<Collection<CaptureConfiguration.EmitConfiguration>> emitConfigurations =
                sourcesToCapture.thenApplyAsync(this::getEmitConfigurations);

        // Must produce the same result as getCaptureConfiguration, so the two paths should stay in
        // step.
        return emitConfigurations.thenApplyAsync(this::createCaptureConfiguration);
    }

    /**
     * Create a capture configuration from a collection of emit configurations.
     * 
     * @param emitConfigurations collection of emit configurations.
     * @return {@link CaptureConfiguration}.
     */
    protected CaptureConfiguration
            createCaptureConfiguration(Collection<CaptureConfiguration.EmitConfiguration> emitConfigurations) {
        CaptureConfiguration.Builder builder = CaptureConfiguration.newBuilder();
        builder.addAllEmitConfigurations(emitConfigurations);
        return builder.build();
    }

    /**
     * Gets a list of emit configurations for the specified resources.
     * 
     * @param buildFiles the resources to capture
     * @return Collection of emit configurations.
     */
    protected abstract Collection<CaptureConfiguration.EmitConfiguration>
            getEmitConfigurations(@NotNull Collection<Resource> buildFiles);

    /**
     * Gets the name of the provider.
     * 
     * @return provider name.
     */
    public abstract String getProviderName();

    /**
     * Gets the emit configuration settings for a specified build artifact.
     * 
     * @param sourceVersion
     * @param bootclassPath
     * @param classpath
     * @param encoding
     * @return {@link CaptureConfiguration.EmitConfigurationSettings}
     */
    protected CaptureConfiguration.EmitConfigurationSettings getEmitConfigurationSettings(
            @NotNull String sourceVersion,
            @NotNull String bootclassPath, @NotNull String classpath, @NotNull String encoding,
            @Nullable String outputDirectory, String sdkPath, String sdkVersion,
            String moduleSourcePath) {
        CaptureConfiguration.EmitConfigurationSettings.Builder builder =
                CaptureConfiguration.EmitConfigurationSettings.newBuilder();
        // Source version, boot class path and encoding are always set. The other values are set
        // only when not null or empty.
        builder.setSourceVersion(sourceVersion);
        builder.setBootClassPath(bootclassPath);
        if (StringUtils.isNotEmpty(classpath)) {
            builder.setClassPath(classpath);
        }
        builder.setEncoding(encoding);
        if (StringUtils.isNotEmpty(outputDirectory)) {
            builder.setOutputDir(outputDirectory);
        }
        if (StringUtils.isNotEmpty(sdkPath)) {
            builder.setSdkPath(sdkPath);
        }
        if (StringUtils.isNotEmpty(sdkVersion)) {
            builder.setSdkVersion(sdkVersion);
        }
        if (StringUtils.isNotEmpty(moduleSourcePath)) {
            builder.setModuleSourcePath(moduleSourcePath);
        }
        return builder.build();
    }
    
    /**
     * Makes the source and class file paths of the emit configuration sorted and unique.
     * 
     * @param builder the builder of the {@link CaptureConfiguration.EmitConfiguration} to be made
     *     sorted and unique
     */
    protected void makeEmitConfigurationSortedUnique(
            @NotNull CaptureConfiguration.EmitConfiguration.Builder builder) {
        // The TreeSet sorts the paths in natural String order and drops duplicates, so
        // ["b.java","a.java","b.java"] becomes ["a.java","b.java"]. The copy is taken before
        // clearing, so the paths survive the clear.
        Set<String> uniquePaths = new TreeSet<>(builder.getSourceFilesList());
        builder.clearSourceFiles();
        builder.addAllSourceFiles(uniquePaths);
        
        // Class files get the same sorting and de-duplication as the source files.
        uniquePaths = new TreeSet<>(builder.getClassFilesList());
        builder.clearClassFiles();
        builder.addAllClassFiles(uniquePaths);
    }
}
