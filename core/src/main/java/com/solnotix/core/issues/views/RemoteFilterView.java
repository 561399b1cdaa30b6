/*
 * Declares the filter panel for remote issues: the presenter pushes the server name, saved
 * filters, users and errors into it, and registers callbacks that the panel calls when filters
 * change or its buttons are pressed.
 */
package com.solnotix.core.issues.views;

import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.models.view.View;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.JPanel;

public interface RemoteFilterView extends View<RemoteFilterModel> {

    void setServerName(String serverName);

    void setFilterList(List<NamedFilter> filterList);

    void setUserList(final String currentUsername, final Instant userListFetchedTime, final List<UserInfo> userList);

    /**
     * Shows an error for all components
     */
    void setError(String error);

    /**
     * This methods highlights specific user error
     * @param user index of the user
     * @param error to display
     */
    void setUserError(int user, String error);

    void setCloseButtonAction(Runnable action);

    void setApplyButtonAction(Runnable action);

    /**
     * The owner callback receives an owner string together with an Instant, the same type as the
     * user list fetch time passed to setUserList.
     */
    void setOwnerFilterAction(BiConsumer<String, Instant> ownerFilterConsumer);

    void setTextFilterAction(BiConsumer<String, String> textFilterConsumer);

    /**
     * Both multi-select callbacks receive a string and a map of string keys to booleans; one is
     * registered for the filter values and the other for their modifiers.
     */
    void setMultiSelectFilterAction(BiConsumer<String, Map<String, Boolean>> multiSelectFilterAction);

    void setMultiSelectModifierAction(BiConsumer<String, Map<String, Boolean>> multiSelectModifierAction);

    List<NamedFilter> getFilterList();

    void setCurrentUser(UserInfo userInfo);

    void showLoadingMessage();

    void showFiltersNotSupportedMessage(String fieldName);

    JPanel getTitlePanel();

}
