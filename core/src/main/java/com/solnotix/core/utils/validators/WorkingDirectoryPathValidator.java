package com.solnotix.core.utils.validators;

/**
 * The working directory validator interface provides a service to evaluate whether a given path string is a valid
 * directory for SolnoTix to use. This is determined by creating a directory at the path location and checking that
 * the controller can be extracted and run there.
 */
public interface WorkingDirectoryPathValidator {

    /**
     * Determines if the given path string has appropriate permissions to install the controller.
     *
     * @param workingDirectoryPath A string location for a directory
     * @return A ValidationInfo object containing a boolean indicating the validity and an explanatory message
     */
    WorkingDirectoryValidationInfo isValidPath(String workingDirectoryPath);


}
