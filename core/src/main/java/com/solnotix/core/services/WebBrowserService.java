/*
 * Opens the given URL in a web browser.
 */
package com.solnotix.core.services;

import java.net.URL;

public interface WebBrowserService {
    void browse(URL url);
}
