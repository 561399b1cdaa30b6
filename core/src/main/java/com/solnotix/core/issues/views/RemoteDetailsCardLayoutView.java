package com.solnotix.core.issues.views;

import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.View;

/**
 * This view controls a CardLayout to show or hide remote issue details, depending on if the user is logged in to their organization.
 */
public interface RemoteDetailsCardLayoutView extends View<Model> {

    /**
     * Show remote issue details and hide the revert to OSS panel
     */
    void showDetails();

    /**
     * Show the revert to OSS panel and hide remote issue details
     *
     * @param label the label to show under the revert to OSS button
     * @param action an action to perform to close remote details, once the user switches to OSS
     * @param actionTwo an action to perform to fire refresh events, once the user switches to OSS
     */
    void showError(String label, Runnable action, Runnable actionTwo);
}
