/*
 * Declares the view side of an authentication flow over an AuthenticationModel. The setOn methods
 * register callbacks for field edits, link clicks, step changes and tab selection, while the show
 * methods switch between the initial, password and access-token steps and report status and
 * loading. Three nested holders carry proxy status labels, one tab's saved form state, and the
 * texts for the access-token step. Their fields are public and mutable, so whoever holds a
 * reference can change them.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.core.scan.view.AuthenticationViewPresenter;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public interface AuthenticationView extends View<AuthenticationModel> {
    void showStatusText(String text, boolean success, LicensedToolsConfig.Type toolType);
    void showDoneStatus(LicensedToolsConfig.Type toolType);

    void setOnUsernameChanged(Consumer<String> action);
    /**
     * Password edits arrive as a char array, the same type AuthenticationModel stores, rather than
     * as a String.
     */
    void setOnPasswordChanged(Consumer<char[]> action);
    void setOnServerUrlChanged(Consumer<String> action);

    void setOnTokenChanged(Consumer<String> action);

    void setOnToolAvailablePageButtonClicked(Consumer<LicensedToolsConfig.Type> action);
    void setOnChangeCredentialsAction(Consumer<LicensedToolsConfig.Type> action);

    void setOnPreviousButtonClicked(Runnable action);

    void setOnOpenCCAuthkeyLinkClicked(Consumer<String> onOpenCCAuthkeyLinkClicked);

    void setOnOpenPolarisSSOLinkClicked(Consumer<String> onOpenPolarisSSOLinkClicked);
    void setOnLinkClicked(Consumer<String> action);

    void setOnAuthErrorTroubleshootingLinkClicked(Consumer<String> action);

    void setOnUninitializedAuthTabSelected(Consumer<ServerType[]> action);
    void setOnAuthStepChanged(Consumer<AuthenticationViewPresenter.AuthStep> action);


    void showInitialStep();
    void showPasswordStep();
    /**
     * Takes a state marked NotNull, whose server type and texts describe the access-token step to
     * show.
     */
    void showAccessTokenStep(@NotNull SSOStepState ssoStepState);
    void showLoadingSpinner(boolean show);

    boolean getDoToolSetupOnSuccess();

    boolean isAuthStatusMessageShown();
    void setProxyStatus(String proxyStatus);

    void setExistingCredentials(Runnable action);

    void handleDoneResult(LicensedToolsConfig.Type toolType);

    void setOnAuthKeySelected(Consumer<String> action);
    void enableAuthKeyAuthentication(List<AuthenticationMethodResponse.TokenGenerationInstruction> authKeyInstructions);

    /**
     * Holds separate HTTP and HTTPS proxy status texts plus two display flags.
     */
    class ProxyStatusInfo {
        public String httpProxyStatus;
        public String httpsProxyStatus;
        public boolean showCombinedLabel;
        public boolean showNoLabel;

        /**
         * Copies one status into both the HTTP and HTTPS fields; showCombinedLabel is not set here
         * and keeps its default, false.
         */
        public ProxyStatusInfo(String proxyStatus, boolean showNoLabel) {
            this.httpProxyStatus = proxyStatus;
            this.httpsProxyStatus = proxyStatus;
            this.showNoLabel = showNoLabel;
        }

        /**
         * Sets each field from its own argument; note that the argument order puts
         * showCombinedLabel before showNoLabel.
         */
        public ProxyStatusInfo(String httpProxyStatus, String httpsProxyStatus, boolean showCombinedLabel, boolean showNoLabel) {
            this.httpProxyStatus = httpProxyStatus;
            this.httpsProxyStatus = httpsProxyStatus;
            this.showNoLabel = showNoLabel;
            this.showCombinedLabel = showCombinedLabel;
        }
    }

    /**
     * Snapshot of one tab's user name, server URL, auth step and access-token state. The two
     * status fields are boxed and start null, so they can be told apart from an empty message or a
     * false result.
     */
    class SavedTabState {
        public String username;
        public String serverUrl;
        public SSOStepState ssoState;
        public AuthenticationViewPresenter.AuthStep storedAuthStep;

        public String statusMessage = null;
        public Boolean statusSuccess = null;

        public SavedTabState(String username, String serverUrl, AuthenticationViewPresenter.AuthStep authStep, SSOStepState ssoStepState) {
            this.username = username;
            this.serverUrl = serverUrl;
            this.ssoState = ssoStepState;
            this.storedAuthStep = authStep;
        }
    }

    /**
     * Bundles a server type with the four texts for the access-token step; the constructor's
     * openButtonText argument fills ssoOpenServerButtonText.
     */
    class SSOStepState {
        public ServerType serverType;
        public String ssoIntroText;

        public String ssoOpenServerButtonText;
        public String ssoCreateTokenText;
        public String ssoCreateTokenLinkText;

        public SSOStepState(ServerType serverType, String ssoIntroText, String openButtonText, String createTokenText, String createTokenLinkText) {
            this.serverType = serverType;
            this.ssoIntroText = ssoIntroText;
            this.ssoOpenServerButtonText = openButtonText;
            this.ssoCreateTokenText = createTokenText;
            this.ssoCreateTokenLinkText = createTokenLinkText;
        }
    }
}
