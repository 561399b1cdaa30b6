/*
 * Keeps the in-memory install state of three local tools (Coverity, Black Duck, Sigma) as one
 * InstalledToolInfo each, and publishes changes as ToolStateEvents. Updates come through two
 * routes. The per-tool boolean setters rebuild a record and fire one event per call.
 * setLocalToolsAvailable compares full records and batches every changed tool into one event.
 * Queries read the current records, and both the constructor and resetAsync restore the empty
 * defaults without firing any event.
 */
package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.tools.InstalledToolInfo;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEventFilter;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A service that manages local tool's availability state.
 */
public class ToolStateService extends ProviderBase implements PlugInStateProvider {

    
    /**
     * resetToolInfo runs here so that every field holds a default record before the first query,
     * because the getters call isInstalled on the fields directly.
     */
    public ToolStateService(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
        resetToolInfo();
    }
    
    /**
     * Determines if at IDE side, coverity tools are installed.
     */
    public boolean isLocalCoverityToolsAvailable() {
        return coverityInfo.isInstalled();
    }
    
    /**
     * Determines if at IDE side, blackduck tools are installed.
     */
    public boolean isLocalBlackDuckToolsAvailable() {
        return blackDuckInfo.isInstalled();
    }
    
    /**
     * Maps a tool type to its current record. Any type other than the three handled here yields
     * null, unlike isToolInstalled, which yields false.
     */
    public InstalledToolInfo getToolInfo(LicensedToolsConfig.Type tool) {
        if(tool == LicensedToolsConfig.Type.Coverity) {
            return coverityInfo;
        }
        else if(tool == LicensedToolsConfig.Type.Blackduck) {
            return blackDuckInfo;
        }
        else if(tool == LicensedToolsConfig.Type.Sigma) {
            return sigmaInfo;
        }
        else {
            return null;
        }
    }
    
    public boolean isLocalSigmaToolsAvailable() {
        return sigmaInfo.isInstalled();
    }
    
    @Deprecated
    public void setLocalCoverityToolsAvailable(boolean available){
        // XOR is true only when the requested availability differs from the current one. For
        // example, not installed now with available=true gives true, so the event fires only on a
        // flip.
        boolean changed = isLocalCoverityToolsAvailable() ^ available;
        String version = available ? "installedVersion": "";
        // The record is replaced even when nothing changed. It keeps the type, suggested version,
        // install path and active flag, and sets the version to the literal "installedVersion" or
        // to an empty string.
        coverityInfo = new InstalledToolInfo(coverityInfo.getToolType(), version, coverityInfo.getSuggestedVersion(), coverityInfo.getInstallPath(), coverityInfo.isActive());
        
        if (changed) {
            Map<ToolStateEventFilter, InstalledToolInfo> changedToolInfos = new HashMap<>(1);
            changedToolInfos.put(ToolStateEventFilter.COVERITY, coverityInfo);
            notifyToolStateChanged(changedToolInfos);
        }
    }

    @Deprecated
    public void setLocalBlackDuckToolsAvailable(boolean available){
        boolean changed = isLocalBlackDuckToolsAvailable() ^ available;
        String version = available ? "installedVersion": "";
        blackDuckInfo = new InstalledToolInfo(blackDuckInfo.getToolType(), version, blackDuckInfo.getSuggestedVersion(), blackDuckInfo.getInstallPath(), blackDuckInfo.isActive());
        
        if (changed) {
            Map<ToolStateEventFilter, InstalledToolInfo> changedToolInfos = new HashMap<>(1);
            changedToolInfos.put(ToolStateEventFilter.BLACK_DUCK, blackDuckInfo);
            notifyToolStateChanged(changedToolInfos);
        }
    }
    
    @Deprecated
    public void setLocalSigmaToolsAvailable(boolean available){
        boolean changed = isLocalSigmaToolsAvailable() ^ available;
        String version = available ? "installedVersion": "";
        sigmaInfo = new InstalledToolInfo(sigmaInfo.getToolType(), version, sigmaInfo.getSuggestedVersion(), sigmaInfo.getInstallPath(), sigmaInfo.isActive());
        
        if (changed) {
            Map<ToolStateEventFilter, InstalledToolInfo> changedToolInfos = new HashMap<>(1);
            changedToolInfos.put(ToolStateEventFilter.SIGMA, sigmaInfo);
            notifyToolStateChanged(changedToolInfos);
        }
    }
    
    /**
     * Sets tool install state so the application can interpret the state and show corresponding
     * UI information.
     * 
     * @param toolsInfo
     */
    public void setLocalToolsAvailable(@NotNull Map<LicensedToolsConfig.Type, InstalledToolInfo> toolsInfo) {
        // Absent keys are skipped, so a partial map leaves the other tools untouched. Changed
        // tools are collected here so that listeners get one event covering all of them.
        Map<ToolStateEventFilter, InstalledToolInfo> changedToolsInfo = new HashMap<>(3);

        InstalledToolInfo coverityInfo = toolsInfo.get(LicensedToolsConfig.Type.Coverity);
        // The null check comes first so that the private overload, which both compares and stores,
        // runs only for supplied entries.
        if(coverityInfo != null && setLocalCoverityToolsAvailable(coverityInfo)) {
            changedToolsInfo.put(ToolStateEventFilter.COVERITY,coverityInfo);
        }
        
        InstalledToolInfo blackDuckInfo = toolsInfo.get(LicensedToolsConfig.Type.Blackduck);
        if(blackDuckInfo != null && setLocalBlackDuckToolsAvailable(blackDuckInfo)) {
            changedToolsInfo.put(ToolStateEventFilter.BLACK_DUCK,blackDuckInfo);
        }
        
        InstalledToolInfo sigmaInfo = toolsInfo.get(LicensedToolsConfig.Type.Sigma);
        if(sigmaInfo != null && setLocalSigmaToolsAvailable(sigmaInfo)) {
            changedToolsInfo.put(ToolStateEventFilter.SIGMA,sigmaInfo);
        }
        
        // No event is sent when every supplied record matched the stored one.
        if(!changedToolsInfo.isEmpty()) {
            notifyToolStateChanged(changedToolsInfo);
        }
    }
    
    /**
     * Stores the new record only if checkIfChanged finds a difference, and reports whether it did.
     * The caller uses that result to decide what goes into the event.
     */
    private boolean setLocalCoverityToolsAvailable(InstalledToolInfo toolInfo) {
        boolean changed = checkIfChanged(coverityInfo,toolInfo);
        if(changed) {
            this.coverityInfo = toolInfo;
            return true;
        }else {
            return false;
        }
    }

    private boolean setLocalBlackDuckToolsAvailable(InstalledToolInfo toolInfo) {
        boolean changed = checkIfChanged(blackDuckInfo,toolInfo);
        if(changed) {
            this.blackDuckInfo = toolInfo;
            return true;
        }else {
            return false;
        }
    }
    
    private boolean setLocalSigmaToolsAvailable(InstalledToolInfo toolInfo) {
        boolean changed = checkIfChanged(sigmaInfo,toolInfo);
        if(changed) {
            this.sigmaInfo = toolInfo;
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Determines if any of the tools are installed.
     */
    public boolean isAnyLocalToolAvailable() {
        if(isLocalCoverityToolsAvailable() || isLocalBlackDuckToolsAvailable() || isLocalSigmaToolsAvailable()) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Two records count as equal only when all six compared properties match. A difference in any
     * one of them, such as only the install path, makes this return true.
     */
    private boolean checkIfChanged(InstalledToolInfo oldInfo, InstalledToolInfo newInfo) {
        if(oldInfo.getSuggestedVersion().equals(newInfo.getSuggestedVersion()) &&
                oldInfo.hasSuggestedVersion() == newInfo.hasSuggestedVersion() &&
                oldInfo.getVersion().equals(newInfo.getVersion()) &&
                oldInfo.isInstalled() == newInfo.isInstalled() &&
                oldInfo.isActive() == newInfo.isActive() &&
                oldInfo.getInstallPath().equals(newInfo.getInstallPath())) {
            return false;
        }else {
            return true;
        }
    }
    
    private void notifyToolStateChanged(Map<ToolStateEventFilter, InstalledToolInfo> changedToolInfos) {
        getServiceProvider().getService(EntitlementService.class);
        PluginEventService eventService = getServiceProvider().getService(PluginEventService.class);
        // Listeners are notified asynchronously. The map's key set tells the event service which
        // tool filters the event concerns.
        eventService.notifyPluginEventListenersAsync(new ToolStateEvent(changedToolInfos), changedToolInfos.keySet());
    }
    

    @Override
    @NotNull
    public ListenableFuture<Void> resetAsync() {
        // Restores the defaults synchronously and returns an already completed future. No change
        // event is sent, even for tools that were installed before.
        resetToolInfo();
        return MoreFutures.immediateNull();
    }

    /**
     * These records are replaced wholesale on every update rather than mutated. They are never
     * null after construction, because the constructor and resetAsync both assign all three and
     * every setter assigns a non-null record.
     */
    private InstalledToolInfo coverityInfo;
    private InstalledToolInfo blackDuckInfo;
    private InstalledToolInfo sigmaInfo;

    public boolean isToolInstalled(LicensedToolsConfig.Type tool) {
        switch(tool) {
            case Coverity:
                return isLocalCoverityToolsAvailable();
            case Blackduck:
                return isLocalBlackDuckToolsAvailable();
            case Sigma:
                return isLocalSigmaToolsAvailable();
        }
        // Reached for any enum constant without a case above, so such tools report not installed.
        return false;
    }

    
    private  void resetToolInfo() {
        // Default records have an empty version, suggested version and install path, and are
        // inactive.
        coverityInfo = new InstalledToolInfo(LicensedToolsConfig.Type.Coverity,"","","",false);
        blackDuckInfo = new InstalledToolInfo(LicensedToolsConfig.Type.Blackduck,"","","",false);
        sigmaInfo = new InstalledToolInfo(LicensedToolsConfig.Type.Sigma,"","","",false);
    }
}
