/*
 * Turns issue file paths and license states into display strings from the messages bundle. Both
 * filename-label methods share one helper, which fills the pattern's {0} with the parent directory
 * name and {1} with the file name. The two license methods map each LicenseState to a status line
 * and a details line.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.services.CheckLicenseResponse;

import java.io.File;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public enum MessageUtils {
    ;

    /**
     * abbreviate returns text that already fits unchanged. Longer text is cut and ends with "...",
     * with a total length equal to length. A length below 4 throws IllegalArgumentException.
     */
    public static String shortenText(String text, int length) {
        return StringUtils.abbreviate(text, length);
    }

    /**
     * Returns label text with the filename of an issue and the name of its parent directory
     *
     * @param filepath the path of the issue's file
     * @param includeColon whether to use the pattern of the IssueDetails "Filename:" label
     */
    public static String getSASTIssueFileNameText(String filepath, boolean includeColon) {
        String pattern = (includeColon) ?
                Messages.getMessage("IssueDetailsComponentFilenameLabelPattern") :
                Messages.getMessage("DependencyTreeFilenameLabelPattern");

        return getIssueFileNameLabelText(filepath, pattern);
    }

    public static String getBlackduckIssueFileNameText(String filepath) {
        return getIssueFileNameLabelText(filepath, Messages.getMessage("DependencyTreeFilenameLabelPattern"));
    }

    private static String getIssueFileNameLabelText(String filepath, String pattern) {
        // A null or empty path returns an empty label before any File is created.
        if (StringUtils.isEmpty(filepath)) {
            return "";
        }

        String issueFileParentName = "";
        File file = new File(filepath);
        // For "src/app/Main.java" the arguments are "app" and "Main.java". A bare "Main.java" has
        // no parent, so {0} is empty.
        if (file.getParentFile() != null) {
            issueFileParentName = file.getParentFile().getName();
        }

        // getName accepts both forward slashes and backslashes as separators.
        String issueFileName = FilenameUtils.getName(filepath);
        return MessageFormat.format(pattern, issueFileParentName, issueFileName);
    }

    public static String getLicenseStatusMessage(CheckLicenseResponse.LicenseState licenseState) {
        // States without their own case, such as unrecognized ones, get the generic unknown-error
        // text. A null state throws at the switch.
        return switch (licenseState) {
            case Valid -> Messages.getMessage("LicenceStatusLicenseVerified");
            case Expired -> Messages.getMessage("LicenceStatusExpired");
            case InvalidKey -> Messages.getMessage("LicenceStatusInvalidKey");
            case InvalidFile -> Messages.getMessage("LicenceStatusInvalidFile");
            case CouldNotVerify -> Messages.getMessage("LicenceStatusCouldNotVerify");
            case EmailVerificationRequired -> Messages.getMessage("LicenceStatusEmailVerificationRequired");
            case NoLicense -> Messages.getMessage("LicenceStatusNoLicense");
            default -> Messages.getMessage("LicenceStatusUnknownError");
        };
    }

    public static String getLicenseDetailsMessage(CheckLicenseResponse.LicenseState licenseState) {
        return switch (licenseState) {
            // Valid and EmailVerificationRequired show no details. Any other unlisted state puts
            // its numeric code into the message. MessageFormat formats numbers by locale, so in
            // English 1234 would appear as "1,234".
            case EmailVerificationRequired, Valid -> "";
            case Expired -> Messages.getMessage("LicenceStatusExpiredDetails");
            case NoLicense -> Messages.getMessage("LicenceStatusNoLicenseDetails");
            default ->
                    MessageFormat.format(Messages.getMessage("LicenceStatusUnknownErrorDetails"), licenseState.getNumber());
        };
    }
}
