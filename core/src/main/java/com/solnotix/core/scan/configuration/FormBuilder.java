/*
 * Sets out the calls a view offers for building a configuration form. The presenter opens a group
 * with startGroup, adds titles, separators and fields, closes it with endGroup, and finishes with
 * endForm. Each editable field gets a callback that receives the user's new text or selected
 * option. A source field instead gets an initial path and a supplier that returns the newly chosen
 * path.
 */
package com.solnotix.core.scan.configuration;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface FormBuilder {
    void addBoldTitle(String title);
    void addFileField(ScanConfigurationField field, Consumer<String> callbackFn);
    void addDirectoryField(ScanConfigurationField field, Consumer<String> callbackFn);
    void addSingleSelectField(ScanConfigurationField field, Consumer<ScanConfigurationValue> callbackFn);
    void addTextField(ScanConfigurationField field, Consumer<String> callbackFn);
    void addSourceField(ScanConfigurationField field, String initialPath, Supplier<String> updateFn);

    void addScopeField(ScanConfigurationField field);
    void addMultiSelectField(ScanConfigurationField field, Consumer<ScanConfigurationValue> callbackFn);
    void startGroup(String name, boolean isExpanded);
    void endGroup();
    void endForm();

    void setCheckModifiedCallback(Runnable callbackFn);
    void addHorizontalSeparator();
}
