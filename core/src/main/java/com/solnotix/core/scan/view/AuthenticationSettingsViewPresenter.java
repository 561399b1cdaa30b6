package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The Authentication Settings Presenter
 *
 */

public class AuthenticationSettingsViewPresenter
        extends AbstractViewPresenter<AuthenticationView, AuthenticationModel> {
    private final ServerType[] initServers;
    private AuthenticationViewPresenter authenticationViewPresenter;

    /**
     * Constructor
     *
     * @param serviceProvider the service provider
     * @param view            the view for setting
     */
    public AuthenticationSettingsViewPresenter(@NotNull final ServiceProvider serviceProvider, @NotNull final AuthenticationView view) {
        // By default, the active server is requested for Coverity on Polaris and Coverity Connect.
        this(serviceProvider, view, new ServerType[] {ServerType.CoverityOnPolaris, ServerType.CoverityConnect});
    }

    /**
     * Constructor
     *
     * @param serviceProvider the service provider
     * @param view            the view for setting
     * @param initServers     the server types whose active server is requested
     */
    public AuthenticationSettingsViewPresenter(@NotNull final ServiceProvider serviceProvider, @NotNull final AuthenticationView view, final ServerType[] initServers) {
        // The settings view starts from an empty model; the active server request fills it later.
        super(serviceProvider, view, new AuthenticationModel());
        this.initServers = initServers;
        // If the superclass constructor calls initView, initServers is still null there. The
        // request is therefore made again here, after the field is set.
        authenticationViewPresenter.requestActiveServerOfTypes(initServers);
    }

    @Override
    protected void initView(AuthenticationModel model) {
        super.initView(model);
        authenticationViewPresenter = new AuthenticationViewPresenter(getServiceProvider(), getView().get(), model);

        // set listener
        authenticationViewPresenter.bindListeners();
        // The null check covers initView running before the constructor assigns initServers.
        if (initServers != null) {
            authenticationViewPresenter.requestActiveServerOfTypes(initServers);
        }
    }

    public void apply() {
        // intentionally empty
    }

    /**
     * Restores the view to the previous state, or to an empty model if there is none
     */
    public void reset() {
        // The previous state is set by the nested presenter. Without one, reset clears the view to
        // an empty model.
        if (authenticationViewPresenter.getPreviousState() != null) {
            getView().ifPresent(view -> view.setModel(authenticationViewPresenter.getPreviousState()));
        } else {
            getView().ifPresent(view -> view.setModel(new AuthenticationModel()));
        }
    }

    /**
     * This is true when there is no previous state. Otherwise, it is true only if the user name or
     * server URL differs; a password change alone does not count. It is false when there is no
     * model.
     */
    private boolean isConfigChanged() {
        boolean isConfigChanged = false;
        if (authenticationViewPresenter.getPreviousState() != null) {
            final Optional<AuthenticationModel> model = getModel();
            if (model.map(value -> !value.getUserName().equals(authenticationViewPresenter.getPreviousState().getUserName())
                    || !value.getServerUrl().equals(authenticationViewPresenter.getPreviousState().getServerUrl())).orElse(false)) {
                isConfigChanged = true;
            }
        } else {
            isConfigChanged = true;
        }
        return isConfigChanged;
    }

    /**
     * Check if both values of the model are set and that model is changed.
     *
     * @return <b>true</b> if user name and password are not empty, and the model is changed <em>or</em> <b>false</b> otherwise
     */
    public boolean isConfigValidAndModified() {
        // The password is a char array, so both null and zero length count as empty.
        return getModel().map(model ->
                !StringUtils.isEmpty(model.getUserName()) && model.getPassword() != null
                        && model.getPassword().length > 0 && isConfigChanged()).orElse(false);
    }

    /**
     * Disconnects the proxy change listener
     */
    public void disconnectProxyListener() {
        authenticationViewPresenter.disconnectProxyChangeListener();
    }

    public ListenableFuture<Void> handleAuthenticationResultAsync(String errorMessage, boolean isApplySelected, LicensedToolsConfig.Type toolType) {
        return authenticationViewPresenter.handleAuthenticationResultAsync(errorMessage, isApplySelected, toolType);
    }

    /**
     * @return TestAccessor for this presenter
     */
    public TestAccessor getTestAccessor() {
        // A new accessor is made on each call; it reads the presenter's current model.
        return new TestAccessor();
    }

    /**
     * AuthenticationSettingsViewPresenter TestAccessor
     *
     */
    public class TestAccessor {

        /**
         * Private constructor
         */
        private TestAccessor() {
        }

        /**
         * @return the underlying model
         */
        public AuthenticationModel getModel() {
            // This returns null when the presenter has no model.
            return AuthenticationSettingsViewPresenter.this.getModel().orElse(null);
        }
    }
}
