/*
 * Builds the context-menu entries for the code events at a location. `createContextMenu` takes one
 * path for exactly one event and another for any other count, and it reads the current issue and
 * event selection from services fetched through `serviceProvider` each time. Entries are
 * `ContextMenuBase` subclasses: disabled text labels, separators, and non-static inner actions.
 * Those actions share the factory's `serviceProvider`, so they can only be built through a factory
 * instance. Their `performAction` calls selection, view or dialog services, and some `isEnabled`
 * checks query live selection state when called. Building a single-event menu also starts an
 * asynchronous event selection as a side effect.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.services.analysis.Event;
import com.solnotix.core.models.issues.CodeEvent;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.scan.EventSelectionService;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueSelectionService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ViewService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.utils.MessageUtils;
import com.solnotix.core.utils.Messages;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The context menu factory is responsible for creating
 * all the context menus.
 */
public class ContextMenuFactory {

	/**
	 * Services are fetched on every use rather than cached, so each check or action sees the state
	 * at the moment it runs, not at construction.
	 */
	private final ServiceProvider serviceProvider;
	/**
	 * Length passed to `MessageUtils.shortenText` wherever an issue type's display text goes into
	 * a menu label.
	 */
	private static final int shortenedEventLength = 20;

	public ContextMenuFactory(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * `StringUtils.equals` is null-safe: two nulls compare equal and one null compares unequal. So
	 * an issue with a null ID counts as selected when its tab has no selected ID.
	 */
	private boolean isSelectedIssue(Issue issue) {
		IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
		return StringUtils.equals(issue.getIssueId(), issueSelectionService.getSelectedIssueId(issue.getTab()));
	}

	/**
	 * Exactly one event gives the single-event menu. Any other count, including zero, gives the
	 * combined menu. For an empty collection neither selection is found, and the result is just
	 * the `NoSelectionsText` label followed by one separator.
	 */
	public List<ContextMenuBase> createContextMenu(Collection<CodeEvent> events) {
		if (events.size() == 1) {
			CodeEvent event = Iterables.get(events, 0);
			boolean isSelectedIssue = isSelectedIssue(event.getIssue());
			return createSingleEventContextMenu(event, isSelectedIssue);
		} else {
			List<ContextMenuBase> contextMenuBaseList = new ArrayList<>();
			// Both lookups only return elements of `events`, so a selection made elsewhere in the
			// file does not appear here.
			CodeEvent selectedIssue = getSelectedIssue(events);
			CodeEvent selectedEvent = getSelectedSupportingEvent(events);

			if (selectedEvent == null && selectedIssue == null) {
				contextMenuBaseList.add(new CommonTextContextMenuItem(
						Messages.getMessage("NoSelectionsText")));
			}

			// The event label shows the selected supporting event's flat order. The issue label
			// adds the selected main event's start line.
			if (selectedEvent != null) {
				contextMenuBaseList.add(new CommonTextContextMenuItem(
						MessageFormat.format(Messages.getMessage("SelectedEvent_EventText"),
								selectedEvent.getFlatEventOrder())));
				if (selectedIssue != null) {
					contextMenuBaseList.add(new CommonTextContextMenuItem(
							MessageFormat.format(Messages.getMessage("SelectedEvent_IssueText"), MessageUtils.shortenText(
									selectedIssue.getIssue().getTypeDisplayText(), shortenedEventLength), selectedIssue.getStartLineNumber())));
				}
			} else if (selectedIssue != null) {
				// Reached only when an issue is selected but no supporting event in this group is,
				// so only the short issue description is shown.
				contextMenuBaseList.add(new CommonTextContextMenuItem(
						MessageFormat.format(Messages.getMessage("SelectedIssueDescriptiveText"), MessageUtils.shortenText(
								selectedIssue.getIssue().getTypeDisplayText(), shortenedEventLength))));
			}

			// Dismissing is offered only for the selected issue, and only while it is not yet
			// dismissed.
			if (selectedIssue != null && !selectedIssue.getIssue().isDismissed()) {
				contextMenuBaseList.add(new CommonSeparator());
				contextMenuBaseList.add(new CommonDismissIssue(selectedIssue));
			}

			contextMenuBaseList.add(new CommonSeparator());

			// Splits the remaining events by kind and drops the ones already shown as selected.
			// Example: main A (selected), supporting B (selected) and supporting C give only a
			// select-event entry for C.
			List<CodeEvent> supportingEvents = new ArrayList<>();
			List<CodeEvent> mainEvents = new ArrayList<>();
			for (CodeEvent event : events) {
				if (event.isMainEvent()) {
					if (!event.equals(selectedIssue)) {
						mainEvents.add(event);
					}
				} else {
					if (!event.equals(selectedEvent)) {
						supportingEvents.add(event);
					}
				}
			}

			// Supporting-event entries come before select-issue entries, each group in the
			// collection's iteration order.
			supportingEvents.forEach(supportingEvent -> contextMenuBaseList.add(new CommonSelectEventAction(supportingEvent)));

			mainEvents.forEach(mainEvent -> contextMenuBaseList.add(new CommonSelectIssueAction(mainEvent)));

			// The navigation block is anchored on the selected supporting event if there is one,
			// otherwise on the selected issue. It is omitted when nothing is selected.
			if (selectedEvent != null) {
				addSelectedIssueContextMenuItems(contextMenuBaseList, selectedEvent);
			} else if (selectedIssue != null) {
				addSelectedIssueContextMenuItems(contextMenuBaseList, selectedIssue);
			}

			return contextMenuBaseList;
		}
	}

	/**
	 * Appends three groups separated by separators: issue navigation, event navigation, and
	 * open-in-issues-list. Whether each entry is usable is decided later by its own `isEnabled`.
	 */
	private void addSelectedIssueContextMenuItems(Collection<ContextMenuBase> contextMenuBaseList, CodeEvent event) {
		contextMenuBaseList.add(new CommonSeparator());

		contextMenuBaseList.add(new CommonPreviousIssueAction(event));
		contextMenuBaseList.add(new CommonNextIssueAction(event));

		contextMenuBaseList.add(new CommonSeparator());

		CommonPreviousEventAction previousEventAction = new CommonPreviousEventAction(event);
		CommonNextEventAction nextEventAction = new CommonNextEventAction(event);
		contextMenuBaseList.add(previousEventAction);
		contextMenuBaseList.add(nextEventAction);
		contextMenuBaseList.add(new CommonSeparator());
		contextMenuBaseList.add(new CommonOpenInIssuesListAction(event));
	}

	/**
	 * Returns the matching element from `events` rather than the service's own instance, so
	 * callers compare against and act on the collection's object.
	 */
	private CodeEvent getSelectedSupportingEvent(Collection<CodeEvent> events) {
		EventSelectionService eventSelectionService = serviceProvider.getService(EventSelectionService.class);

		CodeEvent selectedEvent = eventSelectionService.getSelectedEvent();
		// With no event selected anywhere, returns without scanning.
		if (selectedEvent == null) {
			return null;
		}

		for (CodeEvent event : events) {
			// Only a supporting event counts; main events are skipped.
			if (event.equals(selectedEvent) && event.getEventType() !=
					Event.Type.MainEvent) {
				return event;
			}
		}

		return null;
	}

	/**
	 * Returns the first main event whose issue is selected in its own tab. The selection service
	 * is fetched again for each event checked.
	 */
	private CodeEvent getSelectedIssue(Collection<CodeEvent> events) {
		for (CodeEvent event : events) {
			if (isSelectedIssue(event.getIssue()) && event.isMainEvent()) {
				return event;
			}
		}

		return null;
	}

	/**
	 * Starts the selection on a background thread and returns at once. The resulting future is not
	 * kept, so menu building never waits for the selection to finish.
	 */
	private void selectEventInContributingDetailsView(CodeEvent event) {
		Threading.runOnBackgroundThreadAsync(
				result -> {
					EventSelectionService eventSelectionService = serviceProvider.getService(EventSelectionService.class);
					eventSelectionService.selectEventAsync(event, false);
					return MoreFutures.immediateNull();
				}
		);
	}

	/**
	 * `isSelected` says whether the event's issue is the selected issue in its tab. It controls
	 * the selected-issue label and the dismiss entry for main events, and whether event navigation
	 * is offered for any event.
	 */
	private List<ContextMenuBase> createSingleEventContextMenu(CodeEvent event, boolean isSelected) {
		List<ContextMenuBase> actionList = new ArrayList<>();
		if (event.isMainEvent()) {
			// Issue navigation entries are created up front but appended only after the selected
			// or unselected branch, so they always follow the label or select entry.
			CommonPreviousIssueAction previousIssueAction = new CommonPreviousIssueAction(event);
			CommonNextIssueAction nextIssueAction = new CommonNextIssueAction(event);
			if (isSelected) {
				// Opening the menu on the selected issue's main event also makes it the selected
				// event, so event navigation starts from it.
				selectEventInContributingDetailsView(event);
				actionList.add(new CommonTextContextMenuItem(
						MessageFormat.format(Messages.getMessage("SelectedIssueDescriptiveText"), MessageUtils.shortenText(
								event.getIssue().getTypeDisplayText(), shortenedEventLength))));
				if (!event.getIssue().isDismissed()) {
					actionList.add(new CommonSeparator());
					actionList.add(new CommonDismissIssue(event));
				}
			} else {
				actionList.add(new CommonSelectIssueAction(event));
			}

			actionList.add(new CommonSeparator());
			actionList.add(previousIssueAction);
			actionList.add(nextIssueAction);
		} else {
			// A supporting event is selected whenever its menu is built, even if its issue is not
			// the selected one. Its issue label uses the issue's line number rather than a start
			// line.
			selectEventInContributingDetailsView(event);
			actionList.add(new CommonTextContextMenuItem(MessageFormat
					.format(Messages.getMessage("SelectedEvent_EventText"),
							event.getFlatEventOrder())));
			actionList.add(new CommonTextContextMenuItem(
					MessageFormat.format(Messages.getMessage("SelectedEvent_IssueText"), MessageUtils.shortenText(
							event.getIssue().getTypeDisplayText(), shortenedEventLength),
							event.getIssue().getIssueLineNumber())));
		}

		actionList.add(new CommonSeparator());

		// Event navigation appears only for an event whose issue is selected.
		if (isSelected) {
			CommonPreviousEventAction previousEventAction = new CommonPreviousEventAction(event);
			CommonNextEventAction nextEventAction = new CommonNextEventAction(event);
			actionList.add(previousEventAction);
			actionList.add(nextEventAction);
			actionList.add(new CommonSeparator());
		}

		actionList.add(new CommonOpenInIssuesListAction(event));
		return actionList;
	}

	/**
	 * Icon kinds an entry may carry. The factory's entries set at most one each.
	 */
	public enum ContextMenuImages {
		PREVIOUS_ISSUE_ICON,
		NEXT_ISSUE_ICON,
		PREVIOUS_EVENT_ICON,
		NEXT_EVENT_ICON,
		BLACKDUCK_BRAND_ICON,
		SELECT_ISSUE_ICON,
		PATH_EVENT_ICON,
		EVENT_ICON,
		DISMISSED_EVENT_ICON,
		DISMISS_ICON
	}

	/**
	 * Base entry: the label is fixed at construction and the icon is optional, set by subclasses
	 * through `setImageType`. By default an entry is enabled and is not a separator.
	 */
	public static abstract class ContextMenuBase {
		private final String message;
		private ContextMenuImages imageType;

		public ContextMenuBase(String message) {
			this.message = message;
			this.imageType = null;
		}

		public boolean isSeparator() {
			return false;
		}

		public String getMessage() {
			return message;
		}

		public boolean isEnabled() {
			return true;
		}

		public abstract void performAction();

		protected void setImageType(ContextMenuImages imageTypeEnum) {
			imageType = imageTypeEnum;
		}

		/**
		 * Empty for entries that never set an icon, such as text labels and separators.
		 */
		public Optional<ContextMenuImages> getImageType() {
			return Optional.ofNullable(imageType);
		}
	}

	/**
	 * Informational label: always disabled, and its action does nothing.
	 */
	public static class CommonTextContextMenuItem extends ContextMenuBase {

		public CommonTextContextMenuItem(String text) {
			super(text);
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public void performAction() {
		}
	}

	/**
	 * Separator carries an empty label, and callers are expected to check `isSeparator` instead of
	 * the text.
	 */
	public static class CommonSeparator extends ContextMenuBase {

		public CommonSeparator() {
			super("");
		}

		@Override
		public boolean isSeparator() {
			return true;
		}

		@Override
		public void performAction() {
		}
	}

	/**
	 * Shows the dismiss icon for an already dismissed issue and the select icon otherwise.
	 * Clicking selects the issue in the issue's own tab.
	 */
	public class CommonSelectIssueAction extends ContextMenuBase {

		private final CodeEvent event;

		public CommonSelectIssueAction(@NotNull CodeEvent event) {
			super(MessageFormat.format(Messages.getMessage("SelectIssueText"), MessageUtils.shortenText(
					event.getIssue().getTypeDisplayText(), shortenedEventLength)));
			this.event = event;
			if (event.getIssue().isDismissed()) {
				this.setImageType(ContextMenuImages.DISMISS_ICON);
			} else {
				this.setImageType(ContextMenuImages.SELECT_ISSUE_ICON);
			}
		}

		@Override
		public void performAction() {
			IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			issueSelectionService.selectIssueAsync(event.getIssue(), false, event.getIssue().getTab());
		}
	}

	public class CommonSelectEventAction extends ContextMenuBase {

		private final CodeEvent event;

		/**
		 * The label combines the event's flat order with its issue's line number, not a line of
		 * the event itself.
		 */
		public CommonSelectEventAction(@NotNull CodeEvent event) {
			super(MessageFormat.format(Messages.getMessage("SelectEventText"),
					event.getFlatEventOrder(),
					event.getIssue().getIssueLineNumber()));
			this.event = event;
			setEventTypeImage(event.getEventType());
		}

		private void setEventTypeImage(Event.Type eventType) {
			// `Event` entries get a dismissed or a normal event icon depending on the issue.
			// `PathEvent` gets the path icon. Any other type, such as a main event, leaves no
			// icon.
			switch (eventType) {
				case Event:
					if (event.getIssue().isDismissed()) {
						this.setImageType(ContextMenuImages.DISMISSED_EVENT_ICON);
					} else {
						this.setImageType(ContextMenuImages.EVENT_ICON);
					}
					break;
				case PathEvent:
					this.setImageType(ContextMenuImages.PATH_EVENT_ICON);
					break;
				default:
					break;
			}
		}

		@Override
		public void performAction() {
			EventSelectionService eventSelectionService = serviceProvider.getService(EventSelectionService.class);
			eventSelectionService.selectEventAsync(event, false);
		}
	}

	public class CommonPreviousIssueAction extends ContextMenuBase {
		private final CodeEvent event;

		public CommonPreviousIssueAction(@NotNull CodeEvent event) {
			super(Messages.getMessage("PreviousIssueMarkerText"));
			this.event = event;
			this.setImageType(ContextMenuImages.PREVIOUS_ISSUE_ICON);
		}

		@Override
		public void performAction() {
			IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			// Navigation is delegated to the service, with this entry's event as the starting
			// point.
			issueSelectionService.selectPreviousIssue(event);
		}

		//Enabled only when this event's issue is selected and there is more than one issue.
		@Override
		public boolean isEnabled() {
			final IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			// Checked each time it is called, so the entry's state follows later selection
			// changes. The count is of all issues the coordinator holds, not just those in this
			// menu.
			if (StringUtils.equals(this.event.getIssue().getIssueId(), issueSelectionService.getSelectedIssueId(this.event.getIssue().getTab()))
				&& serviceProvider.getService(IssueCoordinator.class).getAllIssues().size() > 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	public class CommonPreviousEventAction extends ContextMenuBase {

		private final CodeEvent event;

		public CommonPreviousEventAction(@NotNull CodeEvent event) {
			super(Messages.getMessage("PreviousEventMarkerText"));
			this.event = event;
			this.setImageType(ContextMenuImages.PREVIOUS_EVENT_ICON);
		}

		@Override
		public void performAction() {
			EventSelectionService eventSelectionService = serviceProvider.getService(EventSelectionService.class);
			// Selecting this event first matters because `selectPreviousEventAsync` takes no
			// argument. Chaining it on the future makes "previous" relative to this event rather
			// than to whatever was selected before. The chained future is not kept.
			ListenableFuture<Void> selectEvent = eventSelectionService.selectEventAsync(event, true);
			MoreFutures.transformAsync(selectEvent,
					given0 -> eventSelectionService.selectPreviousEventAsync());
		}

		@Override
		public boolean isEnabled() {
			// Depends only on the event's own position, not on what is currently selected.
			return event.hasPreviousEvent();
		}
	}

	public class CommonOpenInIssuesListAction extends ContextMenuBase {

		private final CodeEvent event;

		public CommonOpenInIssuesListAction(@NotNull CodeEvent event) {
			super(Messages.getMessage("OpenInIssuesListMarkerText"));
			this.event = event;
			this.setImageType(ContextMenuImages.BLACKDUCK_BRAND_ICON);
		}

		@Override
		public void performAction() {
			// The issues view for the issue's tab is opened first, then the issue is selected in
			// that tab.
			serviceProvider.getService(ViewService.class).openIssuesView(event.getIssue().getTab());
			IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			issueSelectionService.selectIssueAsync(event.getIssue(), true, event.getIssue().getTab());
		}
	}

	public class CommonNextIssueAction extends ContextMenuBase {
		private final CodeEvent event;

		public CommonNextIssueAction(@NotNull CodeEvent event) {
			super(Messages.getMessage("NextIssueMarkerText"));
			this.setImageType(ContextMenuImages.NEXT_ISSUE_ICON);
			this.event = event;
		}

		@Override
		public void performAction() {
			IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			// Same pattern as the previous-issue entry: the service moves forward from this
			// entry's event.
			issueSelectionService.selectNextIssue(event);
		}

		//Enabled only when this event's issue is selected and there is more than one issue.
		@Override
		public boolean isEnabled() {
			final IssueSelectionService issueSelectionService = serviceProvider.getService(IssueSelectionService.class);
			// Same test as the previous-issue entry: this event's issue must be selected and the
			// coordinator must hold more than one issue.
			if (StringUtils.equals(this.event.getIssue().getIssueId(), issueSelectionService.getSelectedIssueId(this.event.getIssue().getTab()))
				&& serviceProvider.getService(IssueCoordinator.class).getAllIssues().size() > 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	public class CommonNextEventAction extends ContextMenuBase {

		private final CodeEvent event;

		public CommonNextEventAction(@NotNull CodeEvent event) {
			super(Messages.getMessage("NextEventMarkerText"));
			this.event = event;
			this.setImageType(ContextMenuImages.NEXT_EVENT_ICON);
		}

		@Override
		public void performAction() {
			EventSelectionService eventSelectionService = serviceProvider.getService(EventSelectionService.class);
			// The same select-then-move chaining as the previous-event entry, so "next" is taken
			// relative to this event.
			ListenableFuture<Void> selectEvent = eventSelectionService.selectEventAsync(event, true);
			MoreFutures.transformAsync(selectEvent,
					given0 -> eventSelectionService.selectNextEventAsync());
		}

		@Override
		public boolean isEnabled() {
			// Depends only on the event's own position, not on what is currently selected.
			return event.hasNextEvent();
		}
	}

	public class CommonDismissIssue extends ContextMenuBase {
		private final CodeEvent event;

		public CommonDismissIssue(@NotNull CodeEvent event) {
			super(Messages.getMessage("DismissContextMenuText"));
			this.event = event;
			this.setImageType(ContextMenuImages.DISMISS_ICON);
		}

		@Override
		public void performAction() {
			Issue issue = event.getIssue();
			// The dialog service takes over from here. This entry only opens the dismiss dialog
			// for the issue.
			serviceProvider.getService(DialogService.class).showDismissDialog(issue);
		}
	}
}
