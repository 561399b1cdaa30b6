/*
 * Names the two kinds of content a side panel can show: a detail view or a remote filter view.
 */
package com.solnotix.core.models.view;

public enum SidePanelContentTypeEnum {
  DETAIL_VIEW,
  REMOTE_FILTER_VIEW
}
