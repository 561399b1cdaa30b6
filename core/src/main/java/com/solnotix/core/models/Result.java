/*
 * Carries either a value or an error message as one immutable record.
 */
package com.solnotix.core.models;

import org.apache.commons.lang3.StringUtils;

public record Result<T>(String errorMessage, T value) {
    public Result(T value) {
        this("", value);
    }

    public Result(String errorMessage) {
        this(errorMessage, null);
    }

    /**
     * A null or blank message means no error, so the value-only constructor's empty string counts
     * as success.
     */
    public boolean hasError() {
        return StringUtils.isNotBlank(errorMessage);
    }
}
