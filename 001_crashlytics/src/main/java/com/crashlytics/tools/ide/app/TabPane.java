/*
 * Tabbed pane with a selection indicator that slides between tabs. Each selection change restarts
 * a 100 ms accelerating animation and tells the optional listener. Every animation frame passes
 * its fraction to the custom UI and repaints. When the animation ends, and on any paint while none
 * is running, the indicator's span is reset from the selected tab's bounds. The timing source is
 * disposed when the pane leaves the component tree and initialized again when it is added.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;
import com.google.common.base.Optional;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

public class TabPane extends JTabbedPane {

  public interface SelectionListener {
    void onSelected(int index);
  }

  private final TimingSource _timingSource;
  private final Animator _animator;
  private TabPaneUI _ui;
  /**
   * Absent rather than null, so stateChanged can skip the callback without a null check.
   */
  private Optional<SelectionListener> _selectionListener = Optional.absent();

  public TabPane(String[] tabs) {
    _timingSource = new SwingTimerTimingSource();
    _timingSource.init();

    _animator = new Animator.Builder(_timingSource)
      .addTarget(new SlideAnimationTarget())
      .setStartDelay(0, TimeUnit.MILLISECONDS)
      .setDuration(100, TimeUnit.MILLISECONDS)
      .setInterpolator(new AccelerationInterpolator(0.1, 0.1))
      .build();

    setFocusable(false);
    setOpaque(false);
    setForeground(UiConstants.BUTTON_NORMAL_TEXT_COLOR);

    addChangeListener(new SlideAnimationChangeListener());

    // Tabs are added last, after the animator and change listener exist, because selecting the
    // first tab fires a change event.
    layoutComponents(tabs);
  }

  @Override
  public void paint(Graphics graphics) {
    // Indicator coordinates are taken from the current tab bounds before every paint while no
    // slide is running.
    if (!_animator.isRunning()) {
      // Skipped while sliding so the animated frames are not overwritten by the end position.
      updateSelectionCoordinates();
    }
    super.paint(graphics);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Starts the timer source again after removeNotify has disposed it, so the slide still works
    // after the pane is re-added.
    _timingSource.init();
  }

  @Override
  public void removeNotify() {
    _timingSource.dispose();
    super.removeNotify();
  }

  @Override
  public void updateUI() {
    // JTabbedPane's constructor calls updateUI, so _ui is already set when the constructor body
    // runs; each look-and-feel change also installs a fresh TabPaneUI.
    _ui = new TabPaneUI();
    _ui.setCurrentAnimationTimingValue(1.0);
    setUI(_ui);
  }

  public void setSelectionListener(SelectionListener listener) {
    _selectionListener = Optional.fromNullable(listener);
  }

  private void updateSelectionCoordinates() {
    Rectangle r = getBoundsAt(getSelectedIndex());
    // The indicator spans the tab inset by 5 pixels on each side: for a tab at x=100 with width
    // 80, that is 105 to 175.
    _ui.setX(r.x + 5, r.x + r.width - 5);
    _ui.setCurrentAnimationTimingValue(0);
  }

  private void layoutComponents(String[] tabs) {
    for (String tab : tabs) {
      add(tab, null);
    }
    setSelectedIndex(0);
    updateSelectionCoordinates();
  }

  private class SlideAnimationChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent changeEvent) {
      // restart also interrupts a slide that is still running, so quick clicks start a new slide
      // each time.
      _animator.restart();

      if (_selectionListener.isPresent()) {
        _selectionListener.get().onSelected(getSelectedIndex());
      }
    }
  }

  private class SlideAnimationTarget extends TimingTargetAdapter {
    @Override
    public void timingEvent(Animator animator, double fraction) {
      _ui.setCurrentAnimationTimingValue(fraction);
      repaint();
    }

    @Override
    public void begin(Animator animator) {
    }

    @Override
    public void end(Animator animator) {
      // Once the slide finishes, the indicator snaps to the new tab's bounds and the timing value
      // goes back to 0.
      updateSelectionCoordinates();
    }
  }
}
