package com.solnotix.core.utils;

public class CommandLineUtils {
    /**
     * Null gives "". When '=' appears after the first character, only the value after the first
     * '=' is checked and quoted, e.g. key=a b becomes key="a b".
     */
    public static String quoteAndEscapeToFormSingleCommandLineArgumentWord(String string) {
        if(string == null) {
            return "";
        }
        String valueToCheck = string;
        int indexOfEqualSign = string.indexOf('=');
        // An '=' at index 0 is treated as part of the value, not as a separator.
        if(indexOfEqualSign > 0) {
            valueToCheck = string.substring(indexOfEqualSign + 1);
        }
        //If it's already quoted, leave it alone
        if(valueToCheck.startsWith("\"") && valueToCheck.endsWith("\"") && valueToCheck.length() > 1) {
            return string;
        }
        //If it doesn't contain any problematic characters, leave it alone.
        if(!valueToCheck.contains(" ") && !valueToCheck.contains("?") && !valueToCheck.contains("*") && !valueToCheck.contains("\"")) {
            return string;
        }
        //Do escaping and quoting only on the part after the equal sign, if present
        //Keep the part before the equal sign unchanged.
        if(indexOfEqualSign > 0) {
            String beforeEqualsSign = string.substring(0, indexOfEqualSign + 1);
            return beforeEqualsSign + '\"' + escapeSubstringForSingleSubargumentOfACommandLineArgument(valueToCheck) + '\"';
        } else {
            //If no equal sign, quote and escape the whole string
            return '\"' + escapeSubstringForSingleSubargumentOfACommandLineArgument(valueToCheck) + '\"';
        }
    }

    //Replace each double quote with \" so the value can be wrapped in another pair of double quotes.
    private static String escapeSubstringForSingleSubargumentOfACommandLineArgument(String s) {
        s = s.replace("\"", "\\\"");
        return s;
    }
}
