package com.solnotix.core.issues.presenters;

import com.solnotix.core.models.exceptions.ApplyException;

/**
 * Backs a settings page: isModified drives the unsaved-change check, reset reverts the fields, and
 * apply validates and saves.
 */
public interface ServerAuthenticationPresenter {
    /** Returns true if the current state of the view differs from what is set in the model */
    boolean isModified();

    /**
     * Resets the view to display the server's information currently saved to the settings
     */
    void reset();

    /**
     * Applies the current state of the view to the model.
     * This involves some validation steps as well.
     * If valid state, then the new server information is used for further calls.
     * If invalid state, then a ApplyException is thrown with an error message to display
     */
    void apply() throws ApplyException;
}
