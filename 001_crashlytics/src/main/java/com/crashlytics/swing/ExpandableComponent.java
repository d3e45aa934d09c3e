package com.crashlytics.swing;

import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Component that can be 'expanded', or revealed using a ratio, with an instance
 * of {@link ExpandableComponentListener}.
 */
public abstract class ExpandableComponent extends JComponent {

  /**
   * Copy-on-write, so a listener may add or remove listeners while they are being notified.
   */
  private final List<ExpandableComponentListener> _listeners =
    new CopyOnWriteArrayList<ExpandableComponentListener>();

  private boolean _expanded = false;

  /**
   * Adds an {@link ExpandableComponentListener}.
   * 
   * @param listener expansion change listener
   */
  public void addExpandableComponentListener(final ExpandableComponentListener listener) {
    // Null listeners are silently ignored.
    if (listener != null) {
      _listeners.add(listener);
    }
  }

  /**
   * Removes an {@link ExpandableComponentListener}.
   * 
   * @param listener expansion change listener
   */
  public void removeExpandableComponentListener(final ExpandableComponentListener listener) {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }

  /**
   * Whether this component is expanded.
   * 
   * @return whether this component is expanded.
   */
  public boolean isExpanded() {
    return _expanded;
  }

  /**
   * Sets the expansion ratio. Must be between 0 and 1, inclusive.
   * 
   * @param ratio ratio to expand
   */
  public void setExpansionRatio(final double ratio) {
    // The expansion component is capped at ratio × preferred expansion height. For example, 120 ×
    // 0.25 gives 30 px, and ratio 0 gives 0. The ratio itself is not range-checked.
    final JComponent expansionComp = getExpansionComponent();
    final Dimension prefSize = getPreferredSize();
    expansionComp.setMaximumSize(new Dimension(prefSize.width,
      (int)(getExpansionPreferredHeight() * ratio)));
    revalidate();
    repaint();
  }

  /**
   * Returns the maximum size for the component.
   * 
   * @return the maximum size for the component
   */
  @Override
  public Dimension getMaximumSize() {
    // Maximum equals preferred, so a box layout never stretches this component past its preferred
    // size.
    return getPreferredSize();
  }

  /**
   * Returns the component which should be expanded.
   * 
   * @return the component which should be expanded
   */
  protected abstract JComponent getExpansionComponent();

  /**
   * Returns the preferred expansion height of this component.
   * 
   * @return the preferred expansion height
   */
  // TODO: To be architecturally correct, would this actually
  // be the preferred height of the expansion component?
  protected abstract int getExpansionPreferredHeight();

  /**
   * Fires an expansion change request. Inverts the expansion status.
   */
  protected final void fireExpansionChangeRequested() {
    // The state flips once if any listener is registered, and each listener receives the state from
    // before the flip. With no listeners the state does not change.
    final boolean wasExpanded = isExpanded();
    for (ExpandableComponentListener l : _listeners) {
      setExpanded(!wasExpanded);
      l.expansionChangeRequested(this, wasExpanded);
    }
  }

  private void setExpanded(final boolean expanded) {
    _expanded = expanded;
  }

  public void dispose() {
    // ignore
  }
}
