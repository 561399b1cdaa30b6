/*
 * Editor operations: opening files, optionally at a line and with focus, closing them, and showing
 * or hiding issue markers. Opening comes as a blocking call returning success and as an async
 * variant returning a future of the same flag. Markers can be shown or hidden for one path, a
 * collection of paths, or a list of code events in one file.
 */
package com.solnotix.core.services;

import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.resources.Resource;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collection;
import java.util.List;

public interface EditorService {
    /**
     * Overloaded with and without a line number; each form has a matching async variant.
     */
    boolean openTextEditor(String filePath, int line, boolean putFocus);

    ListenableFuture<Boolean> openTextEditorAsync(String filePath, int line, boolean putFocus);

    boolean openTextEditor(String filePath, boolean putFocus);

    ListenableFuture<Boolean> openTextEditorAsync(String filePath, boolean putFocus);

    ListenableFuture<Void> closeEditorAsync(String filePath);

    ListenableFuture<Void> showMarkersAsync(String filePath);

    ListenableFuture<Void> showMarkersAsync(Collection<String> filePaths);

    ListenableFuture<Void> hideMarkersAsync(String filePath);

    ListenableFuture<Void> hideMarkersAsync(Collection<String> filePaths);

    String getCurrentEditorFile();

    Resource getCurrentEditorFileResource();
    
    /**
     * Limits marker changes to the given code events within a single file.
     */
    ListenableFuture<Void> hideMarkersAsync(List<CodeEvent> codeEvents, String filePath);
    
    ListenableFuture<Void> showMarkersAsync(List<CodeEvent> codeEvents, String filePath);
    
    void reloadCurrentEditorFile();
    	
	/**
	 * Returns a boxed Boolean rather than a primitive.
	 */
	Boolean isProjectOpen();
}
