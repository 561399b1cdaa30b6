/*
 * Builds the command line that starts the sigma binary as a language server for the IDE. The
 * constructor stores the binary path, log path, address and context id; toCommandList assembles
 * the arguments, reading environment settings afresh on each call, and toCommandArray turns that
 * list into an array.
 */
package com.solnotix.core.models.lsp;

import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LSPCommandOptions {

    private static final CSLogger logger = Logger.getLogger(LSPCommandOptions.class.getName());

    private final String contextId;
    private final String sigmaBinaryLocation;
    private final String sigmaLogFileLocation;
    private final String address;

    public LSPCommandOptions(String contextId, String sigmaBinaryLocation, String sigmaLogFileLocation, String address) {
        this.contextId = contextId;
        this.sigmaBinaryLocation = sigmaBinaryLocation;
        this.sigmaLogFileLocation = sigmaLogFileLocation;
        this.address = address;
    }

    public String[] toCommandArray() {
        return toCommandList().toArray(new String[0]);
    }

    public List<String> toCommandList() {

        // Lists.newArrayList gives a mutable list so the optional flags below can be appended; the
        // fixed part is binary, ide, --start-lsp, --solnotix address, --solnotix-ctx-id contextId.
        List<String> lspCommand = Lists.newArrayList(sigmaBinaryLocation, "ide", "--start-lsp", "--solnotix",
                address,
                "--solnotix-ctx-id", contextId);

        if (EnvironmentUtils.SOLNOTIX_DESKTOP_DEVELOPER_SIGMA_QUICKFIX.isEnabled()) {
            lspCommand.add("--force-publish-diagnostics");
        }

        String analysisOnChangeInterval;
        // The desktop variable wins if it is all digits, otherwise the general one, otherwise the
        // default with a warning; for example desktop 5s and general 300 gives 300.
        // NumberUtils.isDigits is false for null, empty or signed values such as -1.
        if (StringUtils.isNotEmpty(EnvironmentUtils.SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL.getValue()) &&
                NumberUtils.isDigits(EnvironmentUtils.SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL.getValue())) {
            analysisOnChangeInterval = EnvironmentUtils.SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL.getValue();
        } else if (NumberUtils.isDigits(EnvironmentUtils.SOLNOTIX_SIGMA_ONCHANGE_INTERVAL.getValue())) {
            analysisOnChangeInterval = EnvironmentUtils.SOLNOTIX_SIGMA_ONCHANGE_INTERVAL.getValue();
        } else {
            analysisOnChangeInterval = EnvironmentUtils.SOLNOTIX_SIGMA_ONCHANGE_INTERVAL.getDefaultValue();
            logger.warn("invalid interval value found for SOLNOTIX_DESKTOP_SIGMA_ONCHANGE_INTERVAL and "
                    + "SOLNOTIX_SIGMA_ONCHANGE_INTERVAL environment variables using default value of "
                    +EnvironmentUtils.SOLNOTIX_SIGMA_ONCHANGE_INTERVAL.getDefaultValue());
        }

        lspCommand.add("--analysis-on-change");
        lspCommand.add(analysisOnChangeInterval);

        // Log flags are added only when a log path was given; null or empty leaves them off.
        if (StringUtils.isNotEmpty(sigmaLogFileLocation)) {
            lspCommand.add("--lsp-log");
            lspCommand.add(sigmaLogFileLocation);
        }

        return lspCommand;
    }

}
