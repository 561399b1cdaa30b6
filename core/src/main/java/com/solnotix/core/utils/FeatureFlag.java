package com.solnotix.core.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicMarkableReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flag's id is read first as a system property, then as an environment variable, and only then
 * falls back to defaultValue. A value set to an empty string counts as set.
 */
public final class FeatureFlag {

    /**
     * If the given system property or environment value is set to this then the feature is disabled
     */
    private static final ImmutableSet<String> DISABLING_VALUES = ImmutableSet.of("0", "false");

    private final String id;
    private final ImmutableSet<FeatureOption> options;
    private final String defaultValue;
    private final FeatureFlag implicitDisablingFeature;

    /**
     * @param id the unique id of the feature, eg: MY_FEATURE
     */
    public FeatureFlag(@NotNull String id) {
        this(id, ImmutableSet.of(), null);
    }

    /**
     * @param id      the unique id of the feature, eg: MY_FEATURE
     * @param options feature options
     */
    public FeatureFlag(@NotNull String id, @NotNull ImmutableSet<FeatureOption> options) {
        this(id, options, null);
    }

    /**
     * @param id           the unique id of the feature, eg: MY_FEATURE
     * @param options      feature options
     * @param defaultValue the default value of the feature, only for features with the {@link FeatureOption#HAS_VALUE}
     *                     option, may be null
     */
    public FeatureFlag(@NotNull String id, @NotNull ImmutableSet<FeatureOption> options, String defaultValue) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(options);
        Preconditions.checkArgument(!id.isEmpty(), "id cannot be empty");
        // A default is allowed only with HAS_VALUE, so a flag without HAS_VALUE always gets null
        // from getRawValue while unset.
        Preconditions.checkArgument(defaultValue == null || options.contains(FeatureOption.HAS_VALUE),
                "Only features with the HAS_VALUE option can specify a default value");
        this.id = id;
        this.options = options;
        this.defaultValue = defaultValue;
        // The "-" flag is built without options. It never recurses further, and its lookup is
        // cached on first use even when this flag is DYNAMIC.
        if (!id.startsWith("-")) {
            // setting "-" followed by the id disables the feature
            implicitDisablingFeature = new FeatureFlag("-" + id);
        } else {
            implicitDisablingFeature = null;
        }
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getDefaultValue() {
        return defaultValue;
    }

    @Nullable
    public String getValue() {
        if (!getOptions().contains(FeatureOption.HAS_VALUE)) {
            return null;
        }
        // Only null is replaced here; an empty property or variable yields an empty string, not
        // the default.
        return StringUtils.defaultString(getRawValue(), getDefaultValue());
    }

    @NotNull
    public ImmutableSet<FeatureOption> getOptions() {
        return options;
    }

    public boolean isEnabled() {
        // A set "-" flag overrides everything, including ENABLED_BY_DEFAULT and any value.
        if (implicitDisablingFeature != null && implicitDisablingFeature.isEnabled()) {
            return false;
        }
        String rawValue = getRawValue();
        // For HAS_VALUE any value counts, even "0" or "false". Because getRawValue already falls
        // back to the default, a flag with a default value is always enabled unless disabled with
        // "-".
        if (getOptions().contains(FeatureOption.HAS_VALUE)) {
            if (rawValue == null && !getOptions().contains(FeatureOption.ENABLED_BY_DEFAULT)) {
                return false;
            } else {
                return true;
            }
        } else {
            // Values are trimmed and lowercased, so " FALSE " disables while "no" enables.
            if (rawValue == null) {
                // If no value specified then it's enabled or disabled as per FeatureOption.ENABLED_BY_DEFAULT
                // because whether a feature is enabled is by default defined by the developer
                return getOptions().contains(FeatureOption.ENABLED_BY_DEFAULT);
            } else {
                // A value has been specified, return true if it doesn't have one of the below values
                return !DISABLING_VALUES.contains(rawValue.trim().toLowerCase());
            }
        }
    }

    /**
     * Variable lookups are cached after the first one unless the {@link FeatureOption#DYNAMIC} option is specified
     */
    private final AtomicMarkableReference<String> rawValue = new AtomicMarkableReference<>(null, false);

    @Nullable
    private String getRawValue() {
        // A marked cache returns its reference even when that is null, so a flag cached as unset
        // stays unset for the life of this object.
        if (rawValue.isMarked()) {
            return rawValue.getReference();
        } else {
            // system property takes precedence over environment variable
            try {
                // A SecurityException on either lookup is treated like an absent value.
                String property = System.getProperty(getId());
                if (property != null) {
                    return cacheAndReturnRawValue(property);
                }
            } catch (SecurityException ignored) {
            }
            try {
                String property = System.getenv(getId());
                if (property != null) {
                    return cacheAndReturnRawValue(property);
                }
            } catch (SecurityException ignored) {
            }
        }
        // This is reached when neither source is set; the default, possibly null, is cached as
        // well.
        return cacheAndReturnRawValue(getDefaultValue());
    }

    private String cacheAndReturnRawValue(String value) {
        if (options.contains(FeatureOption.DYNAMIC)) {
            return value;
        }
        // Only the first call can replace the initial unmarked null. Later or racing calls fail
        // the compare, and all of them return whichever value won.
        rawValue.compareAndSet(null, value, false, true);
        return rawValue.getReference();
    }

}
