package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

/**
 * Vertical list with one ExpandableComponent per model item, plus an optional footer. Model
 * changes and animations run in order on one worker thread, and all component changes run on the
 * Event Dispatch Thread.
 */
public class ExpandableList<T> extends JPanel implements Scrollable {

  private ExpandableComponentListener _expandoCompListener =
    new ExpandableComponentListener() {
      @Override
      public void expansionChangeRequested(final ExpandableComponent expandoComp,
        final boolean expanded) {
        enqueueAnimation(expandoComp, expanded);
      }
    };

  private final ExpandableListModelListener<T> _modelListener =
    new ExpandableListModelListener<T>() {
      @Override
      public void itemsChanged() {
        enqueueUiRefresh();
      }

      @Override
      public void itemAdded(final T item, final int index) {
        enqueueUiAddition(item, index);
      }
    };
  
  /**
   * A single thread runs queued work strictly in submission order. A refresh queued behind an
   * animation therefore waits until that animation finishes or times out.
   */
  private final ExecutorService _executor = createExecutor();
  private final ExpandableListModel<T> _model;
  private final ExpandableListComponentBuilder<T> _compBuilder;

  private boolean _showingFooterRow = false;
  private JComponent _footerRowComponent;

  public ExpandableList(final ExpandableListModel<T> model,
    final ExpandableListComponentBuilder<T> compBuilder) {
    super();
    _model = model;
    _model.addExpandableListModelListener(_modelListener);
    _compBuilder = compBuilder;

    setOpaque(false);
    setLayout(MigBoxLayout.createYAxisLayout());
    refreshComponents();
  }

  /**
   * Creates a single-thread executor whose thread ends once it has been idle for a while, so an
   * unused list holds no thread.
   */
  private static ExecutorService createExecutor() {
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  @Override
  public ExpandableComponent getComponent(final int index) {
    // Every child is an ExpandableComponent, which is why the footer is wrapped before being
    // added.
    return (ExpandableComponent)super.getComponent(index);
  }

  /**
   * Refreshes all the components in this list. Clears the existing list first.
   * Must be run on the Event Dispatch Thread.
   */
  private void refreshComponents() {
    // remove all existing components
    int componentCount = getComponentCount();
    // Removes from the end backwards so the remaining indices stay valid. Each child loses this
    // list's listener and is disposed before removal.
    for (int i = componentCount - 1; i >= 0; i--) {
      final ExpandableComponent expandoComp = getComponent(i);
      expandoComp.removeExpandableComponentListener(_expandoCompListener);
      expandoComp.dispose();
      remove(i);
    }

    // add a component for each item in the model
    final int itemCount = _model.getSize();
    for (int i = 0; i < itemCount; i++) {
      final ExpandableComponent expandoComp = _compBuilder.buildComponentFor(_model.itemAt(i), i,
        _model.isExpandable(i));
      expandoComp.addExpandableComponentListener(_expandoCompListener);
      add(expandoComp, MigBoxLayout.FLEXIBLE);
    }

    // add the footer row if necessary
    JComponent footerRowComponent = getFooterRowComponent();
    // The footer is added only when it is enabled and a component is set. It always comes after
    // the item rows.
    if (isShowingFooterRow() && footerRowComponent != null) {
      add(wrapInExpandableComponent(footerRowComponent), MigBoxLayout.FLEXIBLE);
    }

    // redo the layout
    revalidate();
  }

  /**
   * Wraps the given component in an {@link ExpandableComponent} of no height.
   * This allows it to be added to the list without visual distraction.
   * 
   * @param footerRowComponent component to wrap
   * @return the wrapped ExpandableComponent
   */
  private ExpandableComponent wrapInExpandableComponent(final JComponent footerRowComponent) {
    // This wrapper has zero expansion height and no expansion component. Its children come from
    // the instance initializer.
    return new ExpandableComponent() {
      {
        setLayout(new BorderLayout(0, 0));
        add(footerRowComponent, BorderLayout.CENTER);
      }

      @Override
      protected int getExpansionPreferredHeight() {
        return 0;
      }

      @Override
      protected JComponent getExpansionComponent() {
        return null;
      }
    };
  }

  private void addComponent(final T item, final int index) {
    final ExpandableComponent expandoComp = _compBuilder.buildComponentFor(item, index,
      _model.isExpandable(index));
    expandoComp.addExpandableComponentListener(_expandoCompListener);
    // Inserted at the model index, so the footer row stays after the items.
    add(expandoComp, MigBoxLayout.FLEXIBLE, index);

    // redo the layout
    revalidate();
  }

  private void enqueueAnimation(final ExpandableComponent expandoComp, final boolean expanded) {
    _executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          // this animates the expansion and blocks until the animation is
          // complete so subsequent animations do not overlap
          final CountDownLatch latch = new CountDownLatch(1);
          final TimingTarget target = new TimingTargetAdapter() {
            @Override
            public void timingEvent(final Animator source, final double fraction) {
              expandoComp.setExpansionRatio(fraction);
            }

            @Override
            public void end(final Animator source) {
              latch.countDown();
            }
          };
          // expanded is the state from before the toggle. An expanded component therefore runs
          // backward, collapsing from ratio 1 to 0, and a collapsed one runs forward.
          final Animator.Direction direction = (expanded) ? Animator.Direction.BACKWARD :
            Animator.Direction.FORWARD;
          final Animator animator =
            new Animator.Builder().addTarget(target).setStartDirection(direction)
              .setDuration(300L, TimeUnit.MILLISECONDS)
              .setInterpolator(new AccelerationInterpolator(0.85d, 0.149d)).build();
          animator.start();
          // Waits at most 1 s for the 300 ms animation, so a missing end() cannot stall later
          // queued work indefinitely.
          latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    });
  }
  
  private void enqueueUiRefresh() {
    _executor.submit(new Runnable() {
      @Override
      public void run() {
        // The worker thread only sequences the work. The component changes themselves are handed
        // to the Event Dispatch Thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            refreshComponents();
          }
        });
      }
    });
  }

  private void enqueueUiAddition(final T item, final int index) {
    _executor.submit(new Runnable() {
      @Override
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            addComponent(item, index);
          }
        });
      }
    });
  }

  /**
   * Returns the preferred size of the viewport for a view component.
   * 
   * @return the getPreferredSize
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * Components that display logical rows or columns should compute the
   * scroll increment that will completely expose one new row or
   * column, depending on the value of orientation.
   * 
   * @param rectangle where the view component is currently displayed
   * @param orientation either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL
   * @param direction less than zero to scroll up/left, greater than zero for down/right
   * @return the "unit" increment
   */
  @Override
  public int getScrollableUnitIncrement(final Rectangle rectangle, final int orientation,
    final int direction) {
    // Scrolls 10 px per unit in either orientation.
    return 10;
  }

  /**
   * Components that display logical rows or columns should compute the
   * scroll increment that will completely expose one block
   * of rows or columns, depending on the value of orientation.
   * 
   * @param visibleRect view area visible within the viewport
   * @param orientation  either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL
   * @param direction less than zero to scroll up/left, greater than zero for down/right
   * @return "block" increment
   */
  @Override
  public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation,
    final int direction) {
    int baseIncrement = (orientation == SwingConstants.VERTICAL) ? visibleRect.height :
      visibleRect.width;
    // One unit less than the visible extent keeps a strip of overlap. For example, a visible
    // height of 300 scrolls by 290.
    return baseIncrement - getScrollableUnitIncrement(visibleRect, orientation, direction);
  }

  /**
   * Return true if a viewport should always force the width of this
   * Scrollable to match the width of the viewport.
   * 
   * @return always returns true
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
    // The list is sized to the viewport width, so it scrolls vertically only.
    return true;
  }

  /**
   * Return true if a viewport should always force the height of this Scrollable
   * to match the height of the viewport.
   * 
   * @return always returns false
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   * Whether this list is showing the footer row.
   * 
   * @return whether this list is showing the footer row
   */
  public boolean isShowingFooterRow() {
    return _showingFooterRow;
  }

  /**
   * Sets whether this list is showing the footer row.
   * 
   * @param showFooterRow whether this list is showing the footer row
   */
  public void setShowingFooterRow(final boolean showFooterRow) {
    // Refreshes only when the flag actually changes.
    if (_showingFooterRow != showFooterRow) {
      _showingFooterRow = showFooterRow;
      enqueueUiRefresh();
    }
  }

  public JComponent getFooterRowComponent() {
    return _footerRowComponent;
  }

  public void setFooterRowComponent(final JComponent component) {
    // Compared by identity. A rebuild is queued only if the footer is currently shown.
    if (_footerRowComponent != component) {
      _footerRowComponent = component;
      if (isShowingFooterRow()) {
        enqueueUiRefresh();
      }
    }
  }
}
