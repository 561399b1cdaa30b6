package com.solnotix.core.utils;

/**
 * Options combine freely. A flag with none is read once, carries no value, and is off unless set
 * to something other than "0" or "false".
 */
public enum FeatureOption {

    /**
     * The feature carries a value; it is enabled when a System property or Environment variable is set, or when
     * {@link #ENABLED_BY_DEFAULT} is present
     */
    HAS_VALUE,

    /**
     * If a feature has this option then in the absence of an explicit System property or Environment variable, the feature
     * becomes {@link FeatureFlag#isEnabled()} otherwise if this option is not present then in the absence of an explicit
     * System property or Environment variable the feature is disabled ({@link FeatureFlag#isEnabled()} returns false)
     */
    ENABLED_BY_DEFAULT,

    /**
     * If present the value of the feature is read on every lookup instead of being cached
     */
    DYNAMIC,

}
