/*
 * Splits one line of text into plain runs and Markdown-style [label](target) links, keeping their
 * order. The Builder collects TextData pieces, and build hands its list to the new line as it is,
 * without copying it. Calling parseText more than once appends the new pieces after the earlier
 * ones. Link pieces can be checked as URLs through UrlUtils.
 */
package com.solnotix.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownTextLine {
    /**
     * Group 1 is the label and group 2 is the target. Both are lazy, so "[a](b) [c](d)" gives two
     * links rather than one match that spans both. Empty labels and targets still match.
     */
    public static final String MARKDOWN_LINK_REGEX = "(?:\\[(.*?)]\\((.*?)\\))";
    List<TextData> line;

    private MarkdownTextLine(Builder builder) {
        // The builder's list is shared, so building twice from one builder gives lines that hold
        // the same list.
        line = builder.line;
    }

    public List<TextData> getLineDataList() {
        return line;
    }

    public static class Builder {
        List<TextData> line = new ArrayList<>();

        public static Builder newInstance() {
            return new Builder();
        }

        private Builder() {
        }

        public Builder parseText(String text) {
            Pattern pattern = Pattern.compile(MARKDOWN_LINK_REGEX);
            Matcher matcher = pattern.matcher(text);

            int prevIndex = 0;
            while (matcher.find()) {
                if (prevIndex != matcher.start()) {
                    line.add(new TextData(text.substring(prevIndex, matcher.start())));
                }

                line.add(new TextData(matcher.group(1), matcher.group(2)));

                prevIndex = matcher.end();
            }

            if (text.length() > prevIndex) {
                line.add(new TextData(text.substring(prevIndex)));
            }

            return this;
        }

        public MarkdownTextLine build() {
            return new MarkdownTextLine(this);
        }
    }

    public static class TextData {
        final String content;
        private boolean isLink = false;
        private String linkIdentifier;


        public TextData(String content) {
            this.content = content;
        }

        public TextData(String content, String linkIdentifier) {
            this.content = content;
            this.linkIdentifier = linkIdentifier;
            isLink = true;
        }

        public String getContent() {
            return content;
        }

        public boolean isLink() {
            return isLink;
        }

        public String getLinkIdentifier() {
            return linkIdentifier;
        }

        /**
         * Plain-text pieces always report false, and so does any link target that UrlUtils
         * rejects.
         */
        public boolean isValidUrl() {
            if (isLink) {
                return UrlUtils.isValidUrl(linkIdentifier);
            }
            return false;
        }
    }
}
