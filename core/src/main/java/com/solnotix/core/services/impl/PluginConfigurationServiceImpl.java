/*
 * Keeps plugin settings in an in-memory map and writes them as pretty-printed JSON to a fixed file
 * in the default home directory given by EnvironmentUtils. Values are written with
 * setWorkingDirectory followed by savePluginConfigurationFile, which creates the directory and the
 * file when they are missing. getWorkingDirectory reads the file rather than the map, so unsaved
 * values are not seen. A shared instance is handed out by getInstance and can be replaced with
 * setInstance.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.services.PluginConfigurationService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import vendor.com.google.gson.Gson;
import vendor.com.google.gson.GsonBuilder;
import vendor.com.google.gson.JsonObject;
import vendor.com.google.gson.JsonParser;

public class PluginConfigurationServiceImpl implements PluginConfigurationService {

    private final CSLogger logger = Logger.getLogger(getClass());
    /**
     * Computed once when the instance is built, so a later change to the home path reported by
     * EnvironmentUtils is not picked up.
     */
    private final String pluginConfigurationFullPath = buildPluginConfigurationFullPath();
    /**
     * Written only by setWorkingDirectory and read only by save; it starts empty, so saving before
     * any set writes {}.
     */
    private final Map<String, Object> configMap = new HashMap<>();
    private static PluginConfigurationService instance;

    /**
     * Creates the instance on first call; after setInstance, returns whatever was set.
     */
    public static PluginConfigurationService getInstance() {
        if (instance == null) {
            instance = new PluginConfigurationServiceImpl();
        } else {
            return instance;
        }
        return instance;
    }

    private PluginConfigurationServiceImpl() {

    }

    @Override
    public boolean createPluginConfigurationFile() {
        boolean fileCreated = false;

        try {
            // Only the last directory level is created; Files.createDirectory throws IOException
            // when a parent is missing, which is logged and makes this return false.
            Path blackduckHomePath = Paths.get(EnvironmentUtils.getDefaultBlackDuckHomePath());
            File dir = new File(blackduckHomePath.toString());

            if (!dir.exists()) {
                Files.createDirectory(blackduckHomePath);
            }

            File file = new File(pluginConfigurationFullPath);
            // createNewFile returns false when the file already exists, so false does not always
            // mean an error.
            fileCreated = file.createNewFile();
        } catch (IOException e) {
            logger.error("Error creating Code Sight plugin configuration file 'code_sight_plugin.json' at "
                    + pluginConfigurationFullPath, e);
        }
        return fileCreated;
    }

    @Override
    public void savePluginConfigurationFile() {
        if (!pluginConfigurationFileExists()) {
            // The return value is ignored; if creation fails, newBufferedWriter still tries to
            // open the path, and any error is logged below.
            createPluginConfigurationFile();
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // newBufferedWriter truncates an existing file, so the file ends up holding only the map's
        // current keys. The finally block updates the logger's output file location even after a
        // failed write.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(pluginConfigurationFullPath))) {
            writer.write(gson.toJson(configMap));
            writer.flush();
        } catch (Exception e) {
            logger.error("Error saving Code Sight plugin configuration file", e);
        } finally {
            // reset logger output file
            Logger.updateLoggingOutputFileLocation();
        }
    }

    @Override
    public void setWorkingDirectory(String workingDirectory) {
        configMap.put("workingDirectory", workingDirectory);
    }

    @Override
    public String getWorkingDirectory() {
        // Stays empty when the file is absent or unreadable or has no workingDirectory key; a
        // missing key makes jObj.get return null, whose getAsString throws, and that is caught and
        // logged.
        String workingDirectory = "";
        if (pluginConfigurationFileExists()) {
            try {
                Reader reader = Files.newBufferedReader(Paths.get(pluginConfigurationFullPath));
                JsonObject jObj = JsonParser.parseReader(reader).getAsJsonObject();
                String workingDirectoryStr = jObj.get("workingDirectory").getAsString();
                // Paths.get puts the stored string into the platform's path form, for example
                // dropping a trailing separator, which getWorkingDirectoryDesktopPath relies on.
                workingDirectory = Paths.get(workingDirectoryStr).toString();
                reader.close();
            } catch (Exception e) {
                logger.error("Error reading \"workingDirectory\" from Code Sight plugin configuration file", e);
            }
        }
        return workingDirectory;
    }

    @Override
    public String getWorkingDirectoryDesktopPath() {
        String workingDirectoryPath = "";
        String withoutTrailingSlash = getWorkingDirectory();
        // An empty working directory yields empty; otherwise desktop is appended, so /home/u/work
        // becomes /home/u/work/desktop on Unix.
        if (!Strings.isNullOrEmpty(withoutTrailingSlash)) {
            workingDirectoryPath = Paths.get(withoutTrailingSlash ,"desktop").toString();
        }
        return workingDirectoryPath;
    }

    @Override
    public boolean pluginConfigurationFileExists() {
        File file = new File(pluginConfigurationFullPath);
        return file.exists();
    }

    /**
     * Returns the full path to the code_sight_plugin.json file
     * in the default Black Duck home directory.
     */
    private String buildPluginConfigurationFullPath() {
        return Paths.get(EnvironmentUtils.getDefaultBlackDuckHomePath(), "code_sight_plugin.json").toString();
    }

    /**
     * Replaces the shared instance; setting null makes the next getInstance create a fresh one.
     */
    public static void setInstance(PluginConfigurationService instance) {
        PluginConfigurationServiceImpl.instance = instance;
    }
}
