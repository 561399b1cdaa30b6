/*
 * Holds the source rows, server types and active source id for a dropdown. The fields are final,
 * but the lists are stored exactly as passed, so their contents stay shared with the caller that
 * built them.
 */
package com.solnotix.core.issues.models;

import com.solnotix.controller.ServerType;

import java.util.ArrayList;
import java.util.List;

/* **************************************************
 * Represents the source data used for dropping down
 ************************************************** */
public class SourceDataModel {

    private final List<ConfiguredSourceRow> sources;
    private final List<ServerType> servers;
    private final String activeSourceId;

    /**
     * Default state is two new empty lists and an empty id, so none of the getters returns null
     * for an object built here.
     */
    public SourceDataModel() {
        this(new ArrayList<>(), new ArrayList<>(), "");
    }

    public SourceDataModel(List<ConfiguredSourceRow> sourceRows, List<ServerType> serverInfoResponses, String sourceId) {
        this.sources = sourceRows;
        this.servers = serverInfoResponses;
        activeSourceId = sourceId;
    }

    public List<ConfiguredSourceRow> getSources() {
        return sources;
    }

    public List<ServerType> getServers() {
        return servers;
    }

    public String getActiveSourceId() {
        return activeSourceId;
    }
}
