/*
 * Keeps, per event class, a list of listeners, each paired with the filter set it registered with,
 * and delivers events to them on a background thread. The per-class lists are created once in the
 * constructor and shared by add, remove and notify. An event reaches a listener only when the
 * event's filter set and the listener's filter set share at least one element.
 */
package com.solnotix.core.services.events;

import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.events.types.PluginEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.local.LocalFilterViewEvent;
import com.solnotix.core.services.events.types.product.EntitlementStateEvent;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEvent;
import com.solnotix.core.services.events.types.remote.TeamViewStateEvent;
import com.solnotix.core.services.events.types.scanConfig.ScanConfigStateEvent;
import com.solnotix.core.services.events.types.source.SourceStateEvent;
import com.solnotix.core.services.events.types.tabs.TabSelectedEvent;
import com.solnotix.core.services.events.types.toolstate.ToolStateEvent;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class AbstractPluginEventService implements PluginEventService {
  protected static final CSLogger logger = Logger.getLogger(AbstractPluginEventService.class.getName());

  private final Map<Class<? extends PluginEvent>, List<ImmutablePair<? extends PluginEventListener<? extends PluginEvent, ? extends PluginEventFilter>, Set<? extends PluginEventFilter>>>> listenersMap = new ConcurrentHashMap<>();

  /**
   * Only these ten classes get a list. Adding or removing a listener whose getEventType() names
   * another class finds null and fails with a NullPointerException, and so does raising an event
   * of another exact runtime class.
   */
  public AbstractPluginEventService() {
    listenersMap.put(ToolStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(LicenseStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(EntitlementStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(AuthenticationStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(SourceStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(TeamViewStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(TabSelectedEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(RemoteFilterViewEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(LocalFilterViewEvent.class, Collections.synchronizedList(new ArrayList<>()));
    listenersMap.put(ScanConfigStateEvent.class, Collections.synchronizedList(new ArrayList<>()));
  }

  @Override
  public <T extends PluginEventFilter> void addPluginEventListener(
          PluginEventListener<? extends PluginEvent, T> listener,
          Set<T> filter) {
    // There is no duplicate check: the same listener added twice is stored twice and notified
    // twice for each matching event.
    listenersMap.get(listener.getEventType()).add(
            ImmutablePair.of(listener, filter));
  }

  @Override
  public void removePluginEventListener(
          PluginEventListener<? extends PluginEvent, ? extends PluginEventFilter> listener) {

    var listenersList = listenersMap.get(listener.getEventType());

    synchronized (listenersList) {
      // Identity comparison removes every pair holding this exact instance, but leaves an equal
      // yet distinct listener object registered.
      listenersList.removeIf(setImmutablePair ->
          // We only need to check for equality of the left element
          // because the type is forced as same for right when adding to the list.
          setImmutablePair.left == listener);
    }
  }

  @Override
  public <T extends PluginEvent> void notifyPluginEventListenersAsync(T event, Set<? extends PluginEventFilter> filter) {
    // Returns at once; lookup, matching and delivery run later on the background thread, in
    // registration order.
    Threading.runOnBackgroundThreadAsync(ignored -> {
      //noinspection unchecked
      var listenersList = listenersMap.get(event.getClass());

      ArrayList<ImmutablePair<? extends PluginEventListener<? extends PluginEvent, ? extends PluginEventFilter>, Set<? extends PluginEventFilter>>> copy;
      // Copy under the list's lock, then notify outside it. Listeners added or removed meanwhile,
      // even from inside notify, don't disturb the loop and only affect later events.
      synchronized (listenersList) {
        copy = new ArrayList<>(listenersList);
      }

      for (var filteredListener : copy) {
        try {
          var listenerFilter = filteredListener.right;

          // One shared element is enough. A listener registered with TEAM_VIEW_SERVERS gets an
          // event raised with {COVERITY} but not one raised with {BLACK_DUCK}, and an empty set on
          // either side never matches.
          Optional<? extends PluginEventFilter> match = listenerFilter.stream().filter(filter::contains).findAny();

          if (match.isPresent()) {
            // The list was found by the event's class and filled under each listener's
            // getEventType(), so the cast inside notifyGeneric succeeds.
            filteredListener.left.notifyGeneric(event);
          }
        } catch (Exception e) {
          // Catching per listener lets delivery continue to the rest after one listener throws.
          logger.error("Exception thrown while attempting to notify plugin event listeners of event " + event, e);
        }
      }

      return MoreFutures.immediateNull();
    });
  }
}
