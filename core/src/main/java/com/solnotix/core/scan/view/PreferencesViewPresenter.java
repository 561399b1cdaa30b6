/*
 * Preferences page presenter that delegates credential handling to an AuthenticationViewPresenter,
 * which initialize builds over the same view and model. apply, reset, the validity check, proxy
 * disconnection and authentication results all go through that delegate, so they need initialize
 * to have run first. reset restores the delegate's previous state, or an empty model when none
 * exists.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.google.common.util.concurrent.ListenableFuture;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PreferencesViewPresenter extends AbstractViewPresenter<AuthenticationView, AuthenticationModel> {
    private AuthenticationViewPresenter authenticationViewPresenter;

    public PreferencesViewPresenter(@NotNull ServiceProvider serviceProvider, @NotNull AuthenticationView view, @NotNull AuthenticationModel model) {
        super(serviceProvider, view, model);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Calls get() directly because the constructor requires a non-null view and model.
        // Listeners are bound before existing credentials are requested.
        authenticationViewPresenter = new AuthenticationViewPresenter(getServiceProvider(), getView().get(), getModel().get());
        authenticationViewPresenter.bindListeners();
        authenticationViewPresenter.requestExistingCredentials();
    }

    @Override
    protected void initView(AuthenticationModel model) {
        super.initView(model);
    }

    public void apply() {
        // Passes null to handleCredentialsChange; what null means is decided by the delegate.
        authenticationViewPresenter.handleCredentialsChange(null);
    }

    /**
     * Reverts the view to the last state the delegate recorded, or to a blank model when it has
     * none.
     */
    public void reset() {
        if (authenticationViewPresenter.getPreviousState() != null) {
            getView().ifPresent(view -> {
                view.setModel(authenticationViewPresenter.getPreviousState());
            });
        }
        else {
            getView().ifPresent(view -> {
                view.setModel(new AuthenticationModel());
            });
        }
    }

    /**
     * With no previous state, the config counts as changed. Otherwise only the user name and
     * server URL are compared, so a password-only change with the same user and URL returns false.
     */
    private boolean isConfigChanged() {
        if (authenticationViewPresenter.getPreviousState() == null) {
            return true;
        }
        return getModel().map((AuthenticationModel model) -> {
            if (!model.getUserName().equals(authenticationViewPresenter.getPreviousState().getUserName())
                    || !model.getServerUrl().equals(authenticationViewPresenter.getPreviousState().getServerUrl())) {
                return true;
            }
            else {
                return false;
            }
        }).orElse(false);
    }

    /**
     * Requires a non-empty user name, a non-empty password array and a changed config; returns
     * false when no model is present.
     */
    public boolean isConfigValidAndModified() {
        return getModel().map(model -> {
            return !StringUtils.isEmpty(model.getUserName())
                    && model.getPassword() != null
                    && model.getPassword().length > 0
                    && isConfigChanged();
        }).orElse(false);

    }

    public void disconnectProxyListener() {
        authenticationViewPresenter.disconnectProxyChangeListener();
    }

    public ListenableFuture<Void> handleAuthenticationResultAsync(String errorMessage, boolean isApplySelected, LicensedToolsConfig.Type toolType) {
        return authenticationViewPresenter.handleAuthenticationResultAsync(errorMessage, isApplySelected, toolType);
    }

    /**
     * Each call returns a new accessor that exposes the model, or null when none is present.
     */
    public TestAccessor getTestAccessor() {
        return new TestAccessor();
    }

    public class TestAccessor {
        private TestAccessor() {
        }

        public AuthenticationModel getModel() {
            return PreferencesViewPresenter.this.getModel().orElse(null);
        }
    }
}
