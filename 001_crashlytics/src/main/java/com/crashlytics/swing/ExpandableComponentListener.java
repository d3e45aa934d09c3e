/*
 * Callback that an expandable component uses to report a requested change to its expanded state.
 */
package com.crashlytics.swing;

public interface ExpandableComponentListener {

  void expansionChangeRequested(ExpandableComponent expandoComp, boolean expanded);
}
