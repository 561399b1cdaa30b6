/*
 * Holds the texts, default URL and server type for one authentication form. All of these are set
 * once in the constructor and returned unchanged by the getters. The only changeable part is
 * appliedModel, which a caller stores through setAppliedModel and reads back with getAppliedModel.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ServerType;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.Model;

public class ServerAuthenticationModel implements Model {

    private final ServerType serverType;
    private final String urlLabelText;
    private final String useDefaultCheckboxText;
    private final String sourceInstructionsText;
    private final String tokenInstructionsText;
    private final String configureSourceLinkText;
    private final String urlInstructionsText;
    private final String defaultServerUrl;
    /**
     * Passed in apart from defaultServerUrl. Nothing here derives one from the other, so the
     * caller must keep them consistent.
     */
    private final boolean hasDefaultUrl;

    /**
     * Null until setAppliedModel is called.
     */
    private AuthenticationModel appliedModel;

    /**
     * The argument order differs from the field order: hasDefaultUrl comes second, and
     * defaultServerUrl comes last.
     */
    public ServerAuthenticationModel(
        ServerType serverType,
        boolean hasDefaultUrl,
        String urlLabelText,
        String useDefaultCheckboxText,
        String sourceInstructionsText,
        String tokenInstructionsText,
        String configureSourceLinkText,
        String urlInstructionsText,
        String defaultServerUrl) {
       this.serverType = serverType;
       this.hasDefaultUrl = hasDefaultUrl;
       this.urlLabelText = urlLabelText;
       this.useDefaultCheckboxText = useDefaultCheckboxText;
       this.sourceInstructionsText = sourceInstructionsText;
       this.tokenInstructionsText = tokenInstructionsText;
       this.configureSourceLinkText = configureSourceLinkText;
       this.urlInstructionsText = urlInstructionsText;
       this.defaultServerUrl = defaultServerUrl;
    }

    public String getUrlLabelText()  {
        return this.urlLabelText;
    }

    /**
     * Returns useDefaultCheckboxText, whose getter name differs from the field name.
     */
    public String getDefaultUrlCheckBoxText() {
        return this.useDefaultCheckboxText;
    }

    /**
     * Returns sourceInstructionsText under a different name.
     */
    public String getConfigureSourcesDescription() {
        return this.sourceInstructionsText;
    }

    public String getTokenGenerationInstructionsText() {
        return this.tokenInstructionsText;
    }

    /**
     * Returns configureSourceLinkText.
     */
    public String getConfigureSourcesLinkText() {
        return this.configureSourceLinkText;
    }

    public String getUrlInstructionsText() {
        return this.urlInstructionsText;
    }

    public ServerType getServerType() {
        return this.serverType;
    }

    public String getDefaultServerUrl() {
        return this.defaultServerUrl;
    }

    public void setAppliedModel(AuthenticationModel model) {
        appliedModel = model;
    }

    public AuthenticationModel getAppliedModel() {
        return appliedModel;
    }

    public boolean hasDefaultUrl() {
        return this.hasDefaultUrl;
    }
}
