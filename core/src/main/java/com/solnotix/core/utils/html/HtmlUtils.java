/*
 * Builds small HTML fragments by inserting text into fixed templates, and turns HTML into plain
 * text. The make methods return strings that can be nested, for example makeHtml(makeBody(x)), and
 * insert their arguments as given. stripHtml runs the Swing HTML parser and keeps only the text
 * runs it reports. stripHTMLWithoutBackticks decodes entities and then deletes tags with a regex,
 * but keeps tags wrapped in backticks. makeHtmlList turns Markdown-style links into anchors and
 * wraps each item in a styled list.
 */
package com.solnotix.core.utils.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The enum has no constants, only the lone semicolon, so it cannot be instantiated and only holds
 * static helpers.
 */
public enum HtmlUtils {;

    public static final String NEW_LINE = "<br>";

    public static String makeHeaderWithImage(final String headerText,
                                             final int level,
                                             final int imgHeight,
                                             final int imgWidth,
                                             final String imgSource) {

        // Integer.toString keeps the level out of the locale number formatting that MessageFormat
        // applies to int arguments. For example, level 2 with text "Scan" gives "<h2><img
        // .../>&nbsp;Scan</h2>".
        return MessageFormat.format(
                "<h{0}><img height=\"{2}\" width=\"{3}\" src=\"{4}\" />&nbsp;{1}</h{0}>",
                Integer.toString(level),
                headerText,
                imgHeight,
                imgWidth,
                imgSource);
    }

    public static String makeHtml(final String value) {
        return MessageFormat.format("<html>{0}</html>", value);
    }

    public static String makeBody(final String value) {
        return MessageFormat.format("<body>{0}</body>", value);
    }

    public static String stripHtml(final @NotNull String htmlString) {
        final HTMLEditorKit.ParserCallback parserCallback;
        ParserDelegator htmlParser = new ParserDelegator();
        Reader stringReader = new StringReader(htmlString);
        final StringBuilder stripped = new StringBuilder();

        // Only handleText is overridden, so tags and comments are dropped. Text runs are appended
        // with no separator, so "<p>a</p><p>b</p>" yields "ab".
        parserCallback = new HTMLEditorKit.ParserCallback() {
            @Override
            public void handleText(final char[] data, final int pos) {
                stripped.append(new String(data));
            }
        };

        try {
            // The true flag tells the parser to ignore any charset declaration in the markup.
            htmlParser.parse(stringReader, parserCallback, true);
        } catch (IOException e) {
            // If parsing throws IOException, the input is returned with its tags intact.
            return htmlString;
        }

        return stripped.toString();
    }

    public static String stripHTMLWithoutBackticks(final @NotNull String htmlString) {
        // Entities are decoded first, so "&lt;b&gt;" becomes "<b>" and is then removed as a tag.
        String htmlString2 = StringEscapeUtils.unescapeHtml4(htmlString);
        // Group 1 captures a tag wrapped in backticks, and replacing each match with "$1" keeps it
        // with its backticks. Bare tags leave group 1 unmatched and become empty, so "a `<br>`
        // <i>b</i>" becomes "a `<br>` b".
        final String REGEX = "(`<[^>]+>`)|<[^>]+>";
        final Pattern p = Pattern.compile(REGEX);
        final Matcher m = p.matcher(htmlString2);
        return m.replaceAll("$1");
    }

    public static String makeHtmlList(List<String> stringList) {
        // A null list gives an empty string. An empty list still gives the html and ul wrapper
        // with no items.
        if (stringList == null) {
            return "";
        }

        // Each "[text](url)" becomes an anchor before the item is wrapped in li. The lazy groups
        // make "[a](x) and [b](y)" two separate links. Elements must be non-null.
        java.util.List<String> listItems = stringList.stream()
                .map(list -> list.replaceAll("(?:\\[(.*?)]\\((.*?)\\))","<a href=\"$2\">$1</a>"))
                .map(string -> new StringBuilder()
                        .append("<li style=\"margin-left: 7px; margin-top: 5px;\">")
                        .append(string)
                        .append("</li>")
                        .toString()
                )
                .collect(Collectors.toList());

        // Items are joined with no separator, and the result already carries its own html wrapper.
        return new StringBuilder()
                .append("<html>")
                .append("<ul style=\"margin-left: 13px; margin-top: 0px;\">")
                .append(String.join("", listItems))
                .append("</ul>")
                .append("</html>")
                .toString();

    }

}
