/*
 * Checks how FeatureFlag turns a system property into isEnabled and getValue, and how HAS_VALUE,
 * ENABLED_BY_DEFAULT and DYNAMIC change that. It also checks which constructor arguments
 * FeatureFlag refuses. Each test sets properties whose names contain FLAG_TEST_, and clearSettings
 * removes them all afterwards so no test sees another's settings.
 */
package com.solnotix.core.utils;

import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.solnotix.core.utils.FeatureOption.DYNAMIC;
import static com.solnotix.core.utils.FeatureOption.ENABLED_BY_DEFAULT;
import static com.solnotix.core.utils.FeatureOption.HAS_VALUE;
import static org.junit.jupiter.api.Assertions.*;

/** How a feature flag turns its setting (a system property here) into enabled and value, and when it reads it again. */
class FeatureFlagTest {

    @AfterEach
    void clearSettings() {
        // Matching with contains also removes the dash-prefixed property, which a startsWith check
        // would miss.
        System.getProperties().stringPropertyNames().stream().filter(name -> name.contains("FLAG_TEST_")).forEach(System::clearProperty);
    }

    @Test
    void plainFlagIsOffOnlyWhenUnsetOrSetToADisablingValue() {
        FeatureFlag flag = new FeatureFlag("FLAG_TEST_PLAIN", ImmutableSet.of(DYNAMIC));
        assertFalse(flag.isEnabled());
        // Surrounding spaces and upper case still disable the flag, yet no enables it, so only
        // certain values switch a plain flag off.
        System.setProperty("FLAG_TEST_PLAIN", " FALSE ");
        assertFalse(flag.isEnabled());
        System.setProperty("FLAG_TEST_PLAIN", "no");
        assertTrue(flag.isEnabled());
        // A flag without HAS_VALUE reports no value even while it is enabled.
        assertNull(flag.getValue());
    }

    @Test
    void dashFlagTurnsOffAFlagThatIsOnByDefault() {
        assertTrue(new FeatureFlag("FLAG_TEST_DEFAULT_ON", ImmutableSet.of(ENABLED_BY_DEFAULT)).isEnabled());
        // A property named with a leading dash switches off a flag that is on by default. It is
        // set before the flag is built.
        System.setProperty("-FLAG_TEST_DEFAULT_OFF", "1");
        assertFalse(new FeatureFlag("FLAG_TEST_DEFAULT_OFF", ImmutableSet.of(ENABLED_BY_DEFAULT)).isEnabled());
    }

    @Test
    void valueFlagIsOnWithAnyValueOrADefault() {
        FeatureFlag noDefault = new FeatureFlag("FLAG_TEST_VALUE", ImmutableSet.of(HAS_VALUE, DYNAMIC));
        assertFalse(noDefault.isEnabled());
        assertNull(noDefault.getValue());
        // With HAS_VALUE, any setting enables the flag, even the text false, which is returned
        // verbatim.
        System.setProperty("FLAG_TEST_VALUE", "false");
        assertTrue(noDefault.isEnabled());
        assertEquals("false", noDefault.getValue());
        FeatureFlag withDefault = new FeatureFlag("FLAG_TEST_LIMIT", ImmutableSet.of(HAS_VALUE, DYNAMIC), "250");
        assertTrue(withDefault.isEnabled());
        assertEquals("250", withDefault.getValue());
        // An empty setting still overrides the default value.
        System.setProperty("FLAG_TEST_LIMIT", "");
        assertEquals("", withDefault.getValue());
    }

    @Test
    void onlyDynamicFlagsReadTheirSettingAgain() {
        FeatureFlag cached = new FeatureFlag("FLAG_TEST_CACHE", ImmutableSet.of(HAS_VALUE));
        FeatureFlag dynamic = new FeatureFlag("FLAG_TEST_CACHE", ImmutableSet.of(HAS_VALUE, DYNAMIC));
        // The non-dynamic flag keeps the value it read before the property was set. A dynamic flag
        // with the same id reads the property anew.
        assertNull(cached.getValue());
        System.setProperty("FLAG_TEST_CACHE", "2");
        assertNull(cached.getValue());
        assertEquals("2", dynamic.getValue());
    }

    @Test
    void refusesAnEmptyIdAndADefaultWithoutAValue() {
        assertThrows(IllegalArgumentException.class, () -> new FeatureFlag(""));
        assertThrows(IllegalArgumentException.class, () -> new FeatureFlag("FLAG_TEST_BAD", ImmutableSet.of(), "1"));
    }
}
