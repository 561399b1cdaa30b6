/*
 * Drives one product tile and reacts to entitlement events; updateTile does nothing unless
 * overridden.
 */
package com.solnotix.core.models.view;

import com.solnotix.core.services.events.types.product.EntitlementStateEvent;

public interface TilePresenter {

  ProductTileView getTile();

  void handleEntitlementEvent(EntitlementStateEvent entitlementStateEvent);

  default void updateTile() {

  }
}
