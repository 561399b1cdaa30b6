/*
 * Marks, without adding members, the classes that the plugin event service can deliver.
 */
package com.solnotix.core.services.events;

public interface PluginEvent {

}
