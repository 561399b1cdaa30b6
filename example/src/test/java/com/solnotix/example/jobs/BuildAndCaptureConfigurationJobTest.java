/*
 * Checks that the caller's build-tool and capture providers, which replace the defaults before the
 * core starts, end up in the configurations the two services report. The test builds a temporary
 * tree with these parts: fake Maven and Gradle homes, each holding an executable script; a Maven
 * project, a Gradle project and a plain project; and a source folder holding a Java file, a C++
 * file and a Markdown file. The build-tool service must list only the two recognised projects, in
 * the expected order, each with its dependency manager. The capture service must emit one
 * configuration per language, and its async form must agree with its sync form.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.analysis.BuildToolConfiguration;
import com.solnotix.controller.services.analysis.CaptureConfiguration;
import com.solnotix.controller.services.analysis.DependencyManager;
import com.solnotix.core.models.resources.Project;
import com.solnotix.core.models.resources.Resource;
import com.solnotix.core.services.BuildToolConfigurationService;
import com.solnotix.core.services.CaptureConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.providers.AbstractCppCaptureProvider;
import com.solnotix.core.services.providers.AbstractGradleBuildToolProvider;
import com.solnotix.core.services.providers.AbstractJavaCaptureProvider;
import com.solnotix.core.services.providers.AbstractMavenBuildToolProvider;
import com.solnotix.core.services.providers.BuildToolProvider;
import com.solnotix.core.services.providers.CaptureProvider;
import com.solnotix.example.ExampleAnalysisContextService.FileResource;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The caller's build-tool and capture providers, registered before start, are gathered into
 * the build-tool and capture configurations.
 */
class BuildAndCaptureConfigurationJobTest {

    @Test
    void providersAreGatheredIntoBuildToolAndCaptureConfigurations() throws Exception {
        Path work = Files.createTempDirectory("providers");
        // executable returns work/maven/bin/mvn, and two getParent calls climb past bin, so
        // mavenHome is work/maven. The assertion on DependencyManager resolves bin/mvn against
        // that same home to get the tool path back.
        Path mavenHome = executable(work.resolve("maven/bin/mvn")).getParent().getParent();
        Path gradleHome = executable(work.resolve("gradle/bin/gradle")).getParent().getParent();
        Path mavenProject = Files.createDirectories(work.resolve("m"));
        Files.writeString(mavenProject.resolve("pom.xml"), "<project/>");
        Path gradleProject = Files.createDirectories(work.resolve("g"));
        Files.writeString(gradleProject.resolve("build.gradle"), "");
        // The plain project has neither a pom.xml nor a build.gradle, so neither fake provider
        // recognises it.
        Path plainProject = Files.createDirectories(work.resolve("p"));
        Path sources = Files.createDirectories(work.resolve("src"));
        // Each language provider must pick out its own file: only util.cpp and Main.java should
        // appear in the capture, and README.md belongs to neither.
        for (String file : List.of("Main.java", "util.cpp", "README.md")) {
            Files.writeString(sources.resolve(file), "");
        }

        // Replacing the providers inside the start callback means they are in place before any
        // service is built from them.
        try (StartedCore core = StartedCore.start(services -> {
            services.replaceProviders(BuildToolProvider.class, ImmutableList.of(new Maven(services, mavenHome), new Gradle(services, gradleHome)));
            services.replaceProviders(CaptureProvider.class, ImmutableList.of(new JavaCapture(services), new CppCapture(services)));
        })) {
            // The input set holds Maven, plain and Gradle projects, in that order. The expected
            // result has two entries, Maven then Gradle, with the plain project dropped.
            List<BuildToolConfiguration> buildTools = core.get(BuildToolConfigurationService.class)
                .getBuildToolConfigurations(ImmutableSet.of(project(mavenProject), project(plainProject), project(gradleProject)));
            assertEquals(List.of(mavenProject.toString(), gradleProject.toString()),
                buildTools.stream().map(BuildToolConfiguration::getProjectLocation).collect(Collectors.toList()));
            // The whole DependencyManager is compared here, so the Maven entry must carry exactly
            // the type and the script path. The Gradle entry below is checked only by its type.
            assertEquals(DependencyManager.newBuilder().setType(DependencyManager.Type.Maven).setToolPath(mavenHome.resolve("bin/mvn").toString()).build(),
                buildTools.get(0).getProjectConfigurations(0).getDependencyManager());
            assertEquals(DependencyManager.Type.Gradle, buildTools.get(1).getProjectConfigurations(0).getDependencyManager().getType());

            ImmutableSet<Resource> toCapture = ImmutableSet.of(new FileResource(sources.toFile()));
            CaptureConfiguration capture = core.get(CaptureConfigurationService.class).getCaptureConfiguration(toCapture);
            // The C++ emit configuration is expected first and the Java one second, although
            // JavaCapture was registered first. Each holds only its own file.
            assertEquals(List.of(List.of(sources.resolve("util.cpp").toString()), List.of(sources.resolve("Main.java").toString())),
                capture.getEmitConfigurationsList().stream().map(CaptureConfiguration.EmitConfiguration::getSourceFilesList).collect(Collectors.toList()));
            // Both sides become sets, so the async call must produce the same emit configurations
            // but may list them in any order.
            assertEquals(ImmutableSet.copyOf(capture.getEmitConfigurationsList()), ImmutableSet.copyOf(
                core.get(CaptureConfigurationService.class).getCaptureConfigurationAsync(toCapture).get().getEmitConfigurationsList()));
        }
    }

    /**
     * Writes a shell script at the given path, creating its parent folders, and marks it
     * executable. setExecutable returns false when the permission can't be set, so the fixture
     * fails here and not in a later assertion.
     */
    private static Path executable(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\n");
        assertTrue(file.toFile().setExecutable(true));
        return file;
    }

    /**
     * Builds a minimal Project whose path and IDE project both come from the folder. The fake
     * providers below look only at getPath.
     */
    private static Project project(Path folder) {
        return new Project() {
            @Override
            public String getPath() {
                return folder.toString();
            }

            @Override
            public Object getIdeProject() {
                return folder;
            }
        };
    }

    /**
     * A Maven provider whose home is the fixture folder. A project counts as Maven exactly when
     * its folder holds a pom.xml.
     */
    private static final class Maven extends AbstractMavenBuildToolProvider {
        private final Path home;

        Maven(ServiceProvider services, Path home) {
            super(services);
            this.home = home;
        }

        @Override
        protected String getMavenHome() {
            return home.toString();
        }

        @Override
        protected boolean isMavenProject(Project project) {
            return new File(project.getPath(), "pom.xml").exists();
        }
    }

    /**
     * A Gradle provider that returns the same fixture home for every project. A project counts as
     * Gradle exactly when its folder holds a build.gradle.
     */
    private static final class Gradle extends AbstractGradleBuildToolProvider {
        private final Path home;

        Gradle(ServiceProvider services, Path home) {
            super(services);
            this.home = home;
        }

        @Override
        protected File getGradleHome(Project project) {
            return home.toFile();
        }

        @Override
        protected boolean isGradleProject(Project project) {
            return new File(project.getPath(), "build.gradle").exists();
        }
    }

    private static final class JavaCapture extends AbstractJavaCaptureProvider {
        JavaCapture(ServiceProvider services) {
            super(services);
        }

        /**
         * Puts the absolute path of every resource it receives into one emit configuration. The
         * expected result holds only Main.java here, so util.cpp and README.md never reach this
         * list.
         */
        @Override
        protected Collection<CaptureConfiguration.EmitConfiguration> getEmitConfigurations(Collection<Resource> buildFiles) {
            CaptureConfiguration.EmitConfiguration.Builder emit = CaptureConfiguration.EmitConfiguration.newBuilder();
            buildFiles.forEach(file -> emit.addSourceFiles(file.getAbsolutePath()));
            // The builder is passed to the base-class helper before build, so whatever that helper
            // does to the source list shows up in the returned configuration.
            makeEmitConfigurationSortedUnique(emit);
            return List.of(emit.build());
        }

        @Override
        public String getProviderName() {
            return "java";
        }
    }

    private static final class CppCapture extends AbstractCppCaptureProvider {
        CppCapture(ServiceProvider services) {
            super(services);
        }

        /**
         * Walks every descendant of the resources to capture and keeps only those whose extension
         * is exactly "cpp". In the fixture that leaves util.cpp, which goes into a single emit
         * configuration.
         */
        @Override
        protected CaptureConfiguration createCaptureConfiguration(ImmutableSet<Resource> toCapture) {
            CaptureConfiguration.EmitConfiguration.Builder emit = CaptureConfiguration.EmitConfiguration.newBuilder();
            toCapture.stream().flatMap(resource -> resource.getDescendants().stream()).filter(file -> "cpp".equals(file.getFileExtension()))
                .forEach(file -> emit.addSourceFiles(file.getAbsolutePath()));
            return CaptureConfiguration.newBuilder().addEmitConfigurations(emit).build();
        }
    }
}
