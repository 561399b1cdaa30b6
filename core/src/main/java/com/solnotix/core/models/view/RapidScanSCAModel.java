/*
 * Carries no state and serves as the model type parameter of RapidScanSCALocalBinaryView.
 */
package com.solnotix.core.models.view;

public class RapidScanSCAModel implements Model {
}
