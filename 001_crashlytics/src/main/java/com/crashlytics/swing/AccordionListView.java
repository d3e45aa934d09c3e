/*
 * Stacks collapsible panels vertically and keeps one of them selected and expanded, switching when
 * a panel is clicked. Selecting a panel flips the selected flags at once, then either snaps the
 * old and new panels to their final sizes or animates. During an animation a daemon scheduler
 * fires every 15 ms, and each tick hops to the Swing thread, advances the shared _currentMillis
 * and splits the expansion between the two panels until 150 ms is reached. While an animation
 * runs, _isSwitchingSelectedItem blocks further clicks, so only one animation advances the shared
 * clock at a time.
 */
package com.crashlytics.swing;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AccordionListView extends JPanel {
  private static final int ANIMATION_NUM_STEPS = 10;
  private static final int ANIMATION_TOTAL_MILLIS = 150;
  /**
   * 150 / 10 gives 15 ms between animation ticks.
   */
  private static final int ANIMATION_MILLIS_PER_STEP = ANIMATION_TOTAL_MILLIS / ANIMATION_NUM_STEPS;
  
  /**
   * A single daemon thread, so pending animation ticks do not keep the JVM running.
   */
  private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1,
      new ThreadFactoryBuilder().setDaemon(true).build());
  private List<CollapsiblePanel> _items = Collections.emptyList();
  
  private boolean _isSwitchingSelectedItem = false;
  /**
   * -1 means nothing is selected, which is the state before the first item is chosen.
   */
  private int _currentSelected = -1;
  private int _currentMillis = 0;
  
  public AccordionListView(List<CollapsiblePanel> items) {
    setLayout(new AccordionLayout());
    
    setItems(items);
  }
  
  /**
   * Old items lose every mouse listener they carry, not only the ones added here, before removal.
   * The incoming list is copied, so later changes to the caller's list do not shift the indices
   * captured below.
   */
  private void setItems(List<CollapsiblePanel> items) {
    if (_items != null && !_items.isEmpty()) {
      for (CollapsiblePanel item : _items) {
        for (MouseListener listener : item.getMouseListeners()) {
          item.removeMouseListener(listener);
        }
        this.remove(item);
      }
    }
    _items = new LinkedList<CollapsiblePanel>(items);
    int index = 0;
    for (CollapsiblePanel item : _items) {
      // Captured per item so each click handler selects its own position.
      final int finalIndex = index;
      add(item, MigBoxLayout.FIX_Y);
      item.addMouseListener(new MouseAdapter() {
        // A press followed by a release without leaving the panel counts as a click. Exiting in
        // between cancels it.
        boolean wasClicking;
        
        @Override
        public void mouseExited(MouseEvent arg0) {
          wasClicking = false;
        }
        
        @Override
        public void mousePressed(MouseEvent arg0) {
          wasClicking = true;
        }
        
        @Override
        public void mouseReleased(MouseEvent arg0) {
          if (wasClicking && !_isSwitchingSelectedItem) {
            setSelected(finalIndex, true);
          }
        }
      });
      ++index;
    }
    if (!items.isEmpty()) {
      // The first item starts expanded without animation. Because _currentSelected begins at -1,
      // this call is never skipped as a repeat.
      setSelected(0, false);
    }
  }
  
  /**
   * Returns early when the index is already selected. Only the expansion amounts animate; the
   * selected flags change immediately.
   */
  private void setSelected(final int selectedIndex, boolean shouldAnimate) {
    if (_currentSelected == selectedIndex) {
      return;
    }
    final int previousSelected = _currentSelected;
    _currentSelected = selectedIndex;
    
    CollapsiblePanel previous = null;
    if (previousSelected != -1) {
      previous = _items.get(previousSelected);
      previous.setSelected(false);
    }
    CollapsiblePanel newlySelected = null;
    if (selectedIndex != -1) {
      newlySelected = _items.get(selectedIndex);
      newlySelected.setSelected(true);
    }
    
    // Resets the shared clock that SwitchSelectionAnimation advances on each tick.
    _currentMillis = 0;
    if (!shouldAnimate) {
      updateAccordion(previous, newlySelected, 1);
    }
    else {
      _isSwitchingSelectedItem = true;
      _scheduler.schedule(new SwitchSelectionAnimation(previous, newlySelected), ANIMATION_MILLIS_PER_STEP, TimeUnit.MILLISECONDS);
    }
  }
  
  private class SwitchSelectionAnimation implements Runnable {
    private CollapsiblePanel _previous;
    private CollapsiblePanel _newlySelected;
    
    public SwitchSelectionAnimation(CollapsiblePanel previous, CollapsiblePanel newlySelected) {
      _previous = previous;
      _newlySelected = newlySelected;
    }
    
    @Override
    public void run() {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Example: ticks at 15, 30 … 135 ms give ratios 0.1 through 0.9. The tenth tick reaches
          // 150 ms, so the ratio is 1 and the animation ends.
          _currentMillis += ANIMATION_MILLIS_PER_STEP;
          double ratio = _currentMillis / (double) ANIMATION_TOTAL_MILLIS;
          if (ratio < 1) {
            updateAccordion(_previous, _newlySelected, ratio);
            // The next tick is scheduled only after this one has run on the event thread, so ticks
            // never overlap.
            _scheduler.schedule(SwitchSelectionAnimation.this, ANIMATION_MILLIS_PER_STEP, TimeUnit.MILLISECONDS);
          }
          else {
            // Clicks are accepted again only once the final frame is applied.
            _isSwitchingSelectedItem = false;
            updateAccordion(_previous, _newlySelected, 1);
          }
        }
      });
    }
  }
  
  /**
   * The two sizes trade off: the old panel gets 1 - ratio and the new one gets ratio. revalidate
   * then makes the layout pick up the new sizes.
   */
  private void updateAccordion(CollapsiblePanel previous, CollapsiblePanel next, double ratio) {
    if (previous != null) {
      previous.setExpandedAmount(1 - ratio);
    }
    if (next != null) {
      next.setExpandedAmount(ratio);
    }
    revalidate();
  }
}
