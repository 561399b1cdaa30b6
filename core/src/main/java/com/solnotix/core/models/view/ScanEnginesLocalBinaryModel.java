/*
 * Same fields and behaviour as RapidScanStaticLocalBinaryModel: a chosen executable path, its
 * original value and a modified flag, all with plain accessors.
 */
package com.solnotix.core.models.view;

public class ScanEnginesLocalBinaryModel implements Model {
    private String chosenSigmaPath;
    private String originalSigmaPath;

    /**
     * Set only by callers; changing chosenSigmaPath does not update it.
     */
    private boolean modified;

    public String getChosenSigmaPath() {
        return chosenSigmaPath;
    }

    public void setChosenSigmaPath(String chosenSigmaPath) {
        this.chosenSigmaPath = chosenSigmaPath;
    }

    public String getOriginalSigmaPath() {
        return originalSigmaPath;
    }

    public void setOriginalSigmaPath(String originalSigmaPath) {
        this.originalSigmaPath = originalSigmaPath;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
