package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.PropertySetter;

/**
 * Custom JLabel that supports alpha transitions.
 */
public class AlphaJLabel extends JLabel {
  private static final long serialVersionUID = 1539409202545855600L;

  /** The time it takes to fade in or out. */
  private static final int FADE_DURATION_MS = 500;

  /** The animator driving the alpha property. */
  private final Animator _animator;

  /** The current alpha of the label. */
  private float _alpha = 1.f;
  /**
   * This stays true until the first fadeIn, so calling fadeOut on a label that never faded in does
   * not run the animator backwards.
   */
  private boolean _alreadyHidden = true;

  public AlphaJLabel(String label, int alignment, boolean useWorkaround) {
    super(label, alignment);
    float maxAlpha = useWorkaround ? 0.999f : 1.f;
    // The animator drives setAlpha and getAlpha through the property name "alpha", so renaming
    // them breaks the fade. It runs from 0 to maxAlpha in 500 ms.
    _animator = new Animator.Builder().addTarget(PropertySetter.getTarget(this, "alpha", new Float[] {0.f, maxAlpha}))
        .setDuration(FADE_DURATION_MS, TimeUnit.MILLISECONDS).build();
    // The label starts invisible and appears only through fadeIn.
    setAlpha(0.f);
  }

  /**
   * Draws component with the specified alpha.
   * @param g Graphics settings for the component being painted.
   */
  @Override
  protected void paintComponent(Graphics g) {
    // Painting uses a copy so the composite does not leak into the caller's Graphics. The copy is
    // disposed afterwards.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _alpha));
    super.paintComponent(g2);
    g2.dispose();
  }

  /**
   * Sets the alpha of the component and repaints the component.
   * @param alpha The alpha to set the component to.
   */
  public void setAlpha(float alpha) {
    _alpha = alpha;
    repaint();
  }

  public float getAlpha() {
    return _alpha;
  }

  /**
   * Causes the label to fade in after a delay.
   * @param delay The delay in milliseconds after which the label should be faded in.
   */
  public void fadeIn(int delay) {
    // Each call creates a new Timer. The delayed fadeIn runs on that timer's thread, not the Swing
    // event thread.
    final Timer timer = new Timer(true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        fadeIn();
      }
    }, delay);
  }

  /**
   * Causes the label to fade in.
   */
  public void fadeIn() {
    if (_animator.isRunning()) {
      // This causes the animation to complete immediately and start again.
      _animator.restart();
    } else {
      _animator.start();
    }
    _alreadyHidden = false;
  }

  public void fadeOut() {
    if (!_alreadyHidden) {
      // If the running animation cannot be reversed in place, it is restarted backwards.
      if (!_animator.reverseNow()) {
        _animator.restartReverse();
      }
    }

    _alreadyHidden = true;
  }
}
