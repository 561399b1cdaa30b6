/*
 * Tracks whether any product is ready to scan; the setter reports through XOR whether the flag
 * changed, so false then true returns true.
 */
package com.solnotix.core.models.view;

/**
 * Model for the Product Trabs view.
 */
public class ProductsTabModel implements Model {

    private boolean anyProductReadyToScan;
    
    {
        anyProductReadyToScan = false;
    }

    public boolean setAnyProductReadyToScan(boolean anyProductReadyToScan) {
        boolean changed = this.anyProductReadyToScan ^ anyProductReadyToScan;
        this.anyProductReadyToScan = anyProductReadyToScan;
        return changed;
    }

    public boolean isAnyProductReadyToScan() {
        return anyProductReadyToScan;
    }
}
