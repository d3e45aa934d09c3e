/*
 * Layers an ErrorPanel on the palette layer above a wrapped component on the default layer.
 * ErrorPanelContainerLayout's show ratio controls how far the panel has slid in. Public show,
 * toggle and set calls become tasks on a single-thread executor. Each toggle starts an Animator on
 * this container's own Swing timing source, and the task waits on a latch until that animation
 * ends, so queued requests run one at a time in submission order. Text is always set on the Swing
 * event thread. After dispose, the executor is shut down, so later requests are rejected by
 * ExecutorService. paint also draws a fading three-line shadow along the bottom edge.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * A container that glides down an error display panel when error text is available, showing users
 * what went wrong in the app.
 */
public class ErrorPanelContainer extends JLayeredPane {

  /**
   * One thread, so animations queued by the public methods never overlap.
   */
  private final ExecutorService _animationExecutor = Executors.newSingleThreadExecutor();
  private final ErrorPanel _errorPanel = new ErrorPanel(this);
  private final TimingSource _timingSource;
  private ErrorPanelContainerLayout _errorPanelContainerLayout;

  public ErrorPanelContainer(JComponent wrappedComponent) {
    // The wrapped component is required and is checked up front.
    if (wrappedComponent == null) {
      throw new NullPointerException("wrappedComponent must not be null");
    }
    if (wrappedComponent instanceof JScrollPane) {
      ((JScrollPane) wrappedComponent).getViewport().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent changeEvent) {
          repaint();
        }

      });
    }

    // This source belongs to this container alone and is released in dispose.
    _timingSource = new SwingTimerTimingSource();
    _timingSource.init();

    _errorPanelContainerLayout = new ErrorPanelContainerLayout();
    setLayout(_errorPanelContainerLayout);
    // The palette layer sits above the default layer, so the sliding panel covers the wrapped
    // component.
    add(wrappedComponent, JLayeredPane.DEFAULT_LAYER);
    add(_errorPanel, JLayeredPane.PALETTE_LAYER);
  }

  public void dispose() {
    _timingSource.dispose();
    _animationExecutor.shutdown();
  }

  public void showErrorText(String text) {
    // Zero delay.
    showErrorTextDelayed(text, 0, TimeUnit.MILLISECONDS);
  }

  public void showErrorTextDelayed(final String text, final long delay, final TimeUnit timeUnit) {
    // Visibility is read on the animation thread, after any animations already queued have run.
    _animationExecutor.submit(new Runnable() {
      @Override
      public void run() {
        long showDelay = delay;
        if (isErrorPanelVisible()) {
          // Hide the visible panel first; the new text is shown right after without a further delay.
          startToggleAnimation(delay, timeUnit);
          // Example: panel visible with a 2 s delay gives a 2 s wait, a 600 ms hide, the text
          // change, then an immediate show; panel hidden gives the text change, then a show after
          // 2 s.
          showDelay = 0;
        }
        // Set between the hide and show animations, so the text changes while the panel is hidden.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            _errorPanel.setText(text);
          }

        });
        startToggleAnimation(showDelay, timeUnit);
      }

    });
  }

  /**
   * Changes the text without moving the panel; queuing it keeps it behind animations already
   * submitted.
   */
  public void setErrorText(final String text) {
    _animationExecutor.submit(new Runnable() {
      @Override
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            _errorPanel.setText(text);
          }

        });
      }

    });
  }

  public void toggleErrorPanelVisible() {
    toggleErrorPanelVisibleDelayed(0, TimeUnit.MILLISECONDS);
  }

  /**
   * The direction is decided when the task runs, not when this is called, so two quick calls show
   * and then hide.
   */
  public void toggleErrorPanelVisibleDelayed(final long delay, final TimeUnit timeUnit) {
    _animationExecutor.submit(new Runnable() {
      @Override
      public void run() {
        startToggleAnimation(delay, timeUnit);
      }

    });
  }

  private void startToggleAnimation(final long delay, final TimeUnit timeUnit) {
    // Released by the Animator's end callback; the executor thread waits on it below.
    final CountDownLatch latch = new CountDownLatch(1);
    final Animator.Builder animatorBuilder = new Animator.Builder(_timingSource).addTarget(
        new TimingTargetAdapter() {
          @Override
          public void timingEvent(Animator animator, double fraction) {
            // Fraction 0 is fully hidden and 1 fully shown; revalidate re-runs the layout so the
            // panel moves.
            _errorPanelContainerLayout.setErrorPanelShowRatio(fraction);
            revalidate();
            repaint();
          }

          @Override
          public void end(Animator animator) {
            latch.countDown();
          }

        }).setStartDelay(delay, timeUnit).setDuration(600, TimeUnit.MILLISECONDS)
        .setInterpolator(new AnticipateOvershootInterpolator());
    if (isErrorPanelVisible()) {
      // A visible panel is animated backward from 1 to 0, so it hides.
      animatorBuilder.setStartDirection(Animator.Direction.BACKWARD);
    }
    animatorBuilder.build().start();
    // Block the animation thread until this animation ends so queued toggles run in order.
    try {
      latch.await();
    } catch (InterruptedException e) {
      // If the wait is interrupted, the task returns without waiting for the animation to end.
      DeveloperTools.logE("Interrupted while waiting for error panel animation", e);
    }
  }

  public boolean isErrorPanelVisible() {
    // Any nonzero ratio counts as visible, including a panel that is only partly shown.
    return _errorPanelContainerLayout.getErrorPanelShowRatio() != 0.0;
  }

  @Override
  public void paint(Graphics graphics) {
    super.paint(graphics);
    // The shadow is painted after the children so it lies on top of them; the last pixel column
    // and row are passed.
    paintShadow(graphics, getWidth() - 1, getHeight() - 1);
  }

  /**
   * Three 1-pixel black lines, at 0.4, 0.3 and 0.2 alpha from the bottom row upward, make a shadow
   * that fades.
   */
  private void paintShadow(Graphics g, int width, int height) {
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setColor(Color.BLACK);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
    g2d.drawLine(0, height, width, height);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
    g2d.drawLine(0, height - 1, width, height - 1);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
    g2d.drawLine(0, height - 2, width, height - 2);
    g2d.dispose();
  }
}
