package com.solnotix.core.utils.validators;

import java.util.function.Supplier;

/**
 * Common base for validators that check a value obtained from a supplier.
 */
public abstract class ValidatorWithSupplierBase<T> {

    private final Supplier<T> supplier;

    /**
     * The supplier is read on each isValid call, so validation sees the current value, not the
     * value at construction.
     */
    public ValidatorWithSupplierBase(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /**
     * Derived classes are responsible for implementing their standalone validation function that makes use of the
     * supplied value function.
     *
     * @return ValidationInfo object containing a boolean and optional message text.
     */
    abstract ValidationInfo isValid();

    /**
     * A helper function that exposes the mechanism by which to easily use this as a supplier of ValidationInfo objects.
     * @return A ValidationInfo producing function
     */
    public Supplier<ValidationInfo> getValidationInfoSupplier() {
        // Bound to this instance. Each get() runs the validation again.
        return this::isValid;
    }

    protected T getValue() {
        return supplier.get();
    }

}
