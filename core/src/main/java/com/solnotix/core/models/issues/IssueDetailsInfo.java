/*
 * Builds the label/value lines shown for an issue's details from optional detection dates,
 * identifiers, a detector name and license data. Values are collected through the nested Builder,
 * and the constructor turns them once into an ordered list of LineData, so the getter and toString
 * always see the same content. Each section is a bold label line followed by plain value lines,
 * and a section whose value is missing is left out entirely.
 */
package com.solnotix.core.models.issues;

import com.solnotix.core.models.view.BlackDuckDetailsView;
import com.solnotix.core.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IssueDetailsInfo {
    private final String firstDetected;
    private final String lastDetected;
    private final String id;
    private final String externalId;
    private final String detectedBy;
    private final List<BlackDuckDetailsView.LicenceData> licenseDataList;
    /**
     * Filled only by generateLineDataList during construction; the getter hands out this same list
     * instance.
     */
    private List<LineData> lineDataList;

    private IssueDetailsInfo(IssueDetailsInfo.Builder builder) {
        firstDetected = builder.firstDetected;
        lastDetected = builder.lastDetected;
        id = builder.id;
        detectedBy = builder.detectedBy;
        externalId = builder.externalId;
        licenseDataList = builder.licenseDataList;
        // Runs last so that every field copied from the builder is already assigned when the lines
        // are derived.
        generateLineDataList();
    }

    private void generateLineDataList() {
        this.lineDataList = new ArrayList<>();

        // A null or empty license list produces no license section. Otherwise one bold header is
        // followed by one line per license; for example, name MIT with family Permissive gives
        // "MIT (<family label> Permissive)".
        if (licenseDataList != null && !licenseDataList.isEmpty()) {
            lineDataList.add(new LineData(Messages.getMessage("BlackDuckLicences"), true));
            for (BlackDuckDetailsView.LicenceData license : licenseDataList) {
                lineDataList.add(new LineData(
                        license.getLicenceName() + " (" + Messages.getMessage("BlackDuckFamily") +
                                " " + license.getLicenceFamily() + ")",
                        false));
            }
        }

        if (firstDetected != null) {
            lineDataList.add(new LineData(Messages.getMessage("IssueDetailComponentFirstDetectedLabelText"), true));
            lineDataList.add(new LineData(firstDetected, false));
        }
        if (lastDetected != null) {
            lineDataList.add(new LineData(Messages.getMessage("IssueDetailComponentLastScannedLabelText"), true));
            lineDataList.add(new LineData(lastDetected, false));
        }
        // A non-empty external ID takes priority over the plain ID, while the plain ID is shown
        // whenever it is not null, even if it is empty. For example, externalId "" with id "42"
        // shows 42, and externalId "X1" with id "42" shows only X1.
        if (StringUtils.isNotEmpty(externalId)) {
            lineDataList.add(new LineData(Messages.getMessage("IssueDetailComponentIdLabelText"), true));
            lineDataList.add(new LineData(externalId, false));
        } else if (id != null) {
            lineDataList.add(new LineData(Messages.getMessage("IssueDetailComponentIdLabelText"), true));
            lineDataList.add(new LineData(id, false));
        }
        if (detectedBy != null) {
            lineDataList.add(new LineData(Messages.getMessage("IssueDetailComponentDetectedByLabelText"), true));
            LineData data = new LineData(detectedBy, false);
            // The detected-by value line also carries a link whose text comes from the
            // installed-version message and whose identifier is the fixed key
            // InstalledVersionText.
            data.setLink(Messages.getMessage("IssueDetailComponentInstalledVersion"), "InstalledVersionText");
            lineDataList.add(data);
        }
    }

    public String getFirstDetected() {
        return firstDetected;
    }

    public String getLastDetected() {
        return lastDetected;
    }

    public String getId() {
        return id;
    }

    public String getDetectedBy() {
        return detectedBy;
    }

    public List<LineData> getLineDataList() {
        return lineDataList;
    }

    @Override
    public String toString() {
        // Produces plain text: each line's content, then its link text when it has one, then the
        // platform line separator. Bold flags and link identifiers are dropped.
        StringBuilder contentBuilder = new StringBuilder();
        for (LineData line : lineDataList) {
            contentBuilder.append(line.getContent());
            if (line.isLink()) {
                contentBuilder.append(line.getLink());
            }
            contentBuilder.append(System.lineSeparator());
        }
        return contentBuilder.toString();
    }

    /**
     * One display line, where bold marks a label line; a link can only be attached through
     * setLink.
     */
    public static class LineData {
        final String content;
        final boolean isBold;
        private String linkIdentifier;
        private boolean isLink = false;
        private String link = null;

        public LineData(String content, boolean isBold) {
            this.content = content;
            this.isBold = isBold;
        }

        /**
         * Sets both link fields and flips isLink, which toString checks before appending the link
         * text.
         */
        public void setLink(String link, String linkIdentifier) {
            this.linkIdentifier = linkIdentifier;
            this.link = link;
            isLink = true;
        }

        public String getContent() {
            return content;
        }

        public boolean isBold() {
            return isBold;
        }

        public boolean isLink() {
            return isLink;
        }

        public String getLink() {
            return link;
        }

        public String getLinkIdentifier() {
            return linkIdentifier;
        }
    }

    public static class Builder {
        private String firstDetected = null;
        private String lastDetected = null;
        private String id = null;
        private String detectedBy = null;
        private String externalId = null;
        private List<BlackDuckDetailsView.LicenceData> licenseDataList;

        /**
         * The builder's constructor is private, so this is the only way to get one; any field left
         * unset stays null and its section is omitted.
         */
        public static IssueDetailsInfo.Builder newInstance() {
            return new IssueDetailsInfo.Builder();
        }

        private Builder() {
        }

        public IssueDetailsInfo.Builder setFirstDetected(String firstDetected) {
            this.firstDetected = firstDetected;
            return this;
        }

        public IssueDetailsInfo.Builder setLastDetected(String lastDetected) {
            this.lastDetected = lastDetected;
            return this;
        }

        public IssueDetailsInfo.Builder setId(String id) {
            this.id = id;
            return this;
        }

        public IssueDetailsInfo.Builder setExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public IssueDetailsInfo.Builder setDetectedBy(String detectedBy) {
            this.detectedBy = detectedBy;
            return this;
        }


        public IssueDetailsInfo.Builder setLicensesDataList(final List<BlackDuckDetailsView.LicenceData> licenseDataList) {
            this.licenseDataList = licenseDataList;
            return this;
        }

        public IssueDetailsInfo build() {
            return new IssueDetailsInfo(this);
        }
    }
}
