/*
 * Declares the server sign-in settings panel: setupView hands over the callbacks and labels in one
 * call, after which the presenter drives the URL, token and connection status through the
 * remaining methods.
 */
package com.solnotix.core.issues.views;

import com.solnotix.core.issues.models.ServerAuthenticationModel;
import com.solnotix.core.issues.presenters.ServerAuthenticationPresenterImpl;
import com.solnotix.core.models.view.View;

import java.util.function.Consumer;

public interface ServerAuthenticationView extends View<ServerAuthenticationModel> {

    /**
     * onDefaultUrlChecked receives the new checkbox state as a Boolean.
     */
    void setupView(
            Consumer<Boolean> onDefaultUrlChecked, Runnable onTestConnection,
            Runnable onSave, Runnable onCancelAction, String serverName, String urlLabel, String tokenLabel, String testConnectionLabel,
            String saveLabel, String cancelLabel
    );

    void setUrl(String url);

    void enableUrlTextField(boolean enable);

    void checkDefaultUrlCheckbox(boolean selected);

    void setTokenIsStored(boolean isStored);

    String getUrl();

    void updateConnectionStatus(ServerAuthenticationPresenterImpl.TestConnectionStatus status, String message);

    void updateConfigureSourceWarning(boolean shouldUpdate);

    boolean getUseDefaultUrlSetting();

    /**
     * Returns the token as a char array, which, unlike a String, the caller can overwrite after
     * use; clearToken is the matching call on the view side.
     */
    char[] getToken();

    void clearToken();

    void setFocusToTestConnectionButton();

    void setDefaultUrlCheckBoxVisible(boolean visible);

    void setProxyStatus(String proxyStatus);
}
