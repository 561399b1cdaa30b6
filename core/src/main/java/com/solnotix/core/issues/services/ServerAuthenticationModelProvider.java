/*
 * Builds the two server authentication models, each from message lookups for its own server type.
 */
package com.solnotix.core.issues.services;

import com.solnotix.controller.ServerType;
import com.solnotix.core.issues.models.ServerAuthenticationModel;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;

public class ServerAuthenticationModelProvider {

    /**
     * The Polaris model passes a default-checkbox message and, as its last argument, the URL from
     * EnvironmentUtils, with an empty string in the URL-instructions slot.
     */
    public static ServerAuthenticationModel getPolarisModel() {
        return new ServerAuthenticationModel(ServerType.Polaris,
                true,
                Messages.getMessage("PolarisAuthenticationUrlLabel"),
                Messages.getMessage("PolarisAuthenticationUseDefaultCheckbox"),
                Messages.getMessage("PolarisAuthenticationSourceInstructions"),
                Messages.getMessage("PolarisAuthenticationTokenInstructions"),
                Messages.getMessage("ServerAuthenticationConfigureSourceLink"),
                "",
                EnvironmentUtils.SOLNOTIX_DEFAULT_POLARIS_URL.getValue());
    }

    /**
     * The Software Risk Manager model reverses this: it passes a URL-instructions message and puts
     * empty strings in the default-checkbox slot and the last argument.
     */
    public static ServerAuthenticationModel getSoftwareRiskManagerModel() {
        return new ServerAuthenticationModel(ServerType.SoftwareRiskManager,
                false,
                Messages.getMessage("SoftwareRiskManagerAuthenticationUrlLabel"),
                "",
                Messages.getMessage("SoftwareRiskManagerAuthenticationSourceInstructions"),
                Messages.getMessage("SoftwareRiskManagerAuthenticationTokenInstructions"),
                Messages.getMessage("ServerAuthenticationConfigureSourceLink"),
                Messages.getMessage("SoftwareRiskManagerAuthenticationUrlInstructions"),
                "");
    }
}
