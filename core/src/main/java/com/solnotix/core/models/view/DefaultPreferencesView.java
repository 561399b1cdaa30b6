package com.solnotix.core.models.view;

/**
 * Bound to the base Model type; no preference model exists.
 */
public interface DefaultPreferencesView extends View<Model> {

	//DefaultPreferencesView declares no methods of its own;
	//it serves only as a marker interface.
}
