/*
 * Declares access to an environment map and a Properties set.
 */
package com.solnotix.core.wrapper;

import java.util.Map;
import java.util.Properties;

public interface SystemWrapper {
    Map<String, String> getEnv();
    Properties getProperties();
}
