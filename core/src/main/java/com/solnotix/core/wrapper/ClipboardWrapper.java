/*
 * Declares one operation that receives text to copy to a clipboard.
 */
package com.solnotix.core.wrapper;

public interface ClipboardWrapper {
    void copyToClipboard(String text);
}
