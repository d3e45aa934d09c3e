package com.crashlytics.swing;

import com.crashlytics.tools.utils.IdenticalPair;
import com.crashlytics.tools.utils.Pair;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * A card layout that cross-fades between cards when switching views.
 * The parent container must be an {@link OverpaintableJPanel}.
 */
public class FadingCardLayout extends CardLayout {

  private static final long serialVersionUID = -945640129449648350L;

  /**
   * Milliseconds. The fade starts 40 ms after show() and runs 400 ms, so a switch takes about 440
   * ms.
   */
  private static final int CROSS_FADE_DURATION = 400;
  private static final int CROSS_FADE_START_DELAY = 40;


  /**
   * Maps card names to components so show() can find the incoming card by name.
   */
  private HashMap<String, Component> _children = new HashMap<String, Component>();
  /**
   * The card that is visible, or that is being faded out of.
   */
  private Pair<String, Component> _currentChild;
  /**
   * The card being faded to; swapped with _currentChild when a running fade is reversed.
   */
  private Pair<String, Component> _pendingChild;

  private FadeController _currentController;

  /**
   * Adds the new component, tracking across panels.
   */
  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    // Only String constraints are accepted, so null or any other object throws.
    if (constraints instanceof String) {
      // CardLayout shows the first added card, so it starts as the current one here too.
      if (_currentChild == null) {
        // If this is the first thing we're adding, set it as the current card.
        _currentChild = new Pair<String, Component>((String) constraints, comp);
      }
      _children.put((String) constraints, comp);
      super.addLayoutComponent(comp, constraints);
    } else {
      throw new IllegalArgumentException("FadingCardLayout requires a name for each card.");
    }
  }

  /**
   * Removes the component, tracking across panels.
   */
  @Override
  public void removeLayoutComponent(Component comp) {
    // Remove the current component, if exists.
    if (_currentChild != null && _currentChild.snd == comp) {
      _currentChild = null;
    }
    // Remove the old mapping.
    _children.values().removeAll(Collections.singleton(comp));
    // Every name mapped to this component is removed, not just one.
    super.removeLayoutComponent(comp);
  }

  /**
   * Switches out to the relevant component, using a fade style effect.
   */
  @Override
  public void show(final Container parent, final String name) {
    // The fade is drawn through the parent's image override, so only an OverpaintableJPanel parent
    // works.
    if (!(parent instanceof OverpaintableJPanel)) {
      throw new IllegalArgumentException(
          "First argument of FadingCardLayout#show(Container, name)" +
          " must be" +
          "of type OverpaintableJPanel.");
    }
    if (!_children.containsKey(name)) {
      return;
    }

    // Short-circuit order matters: reverseNow is only tried on a live controller, and it reverses
    // the running fade in place when it returns true.
    boolean newFadeControllerNeeded =
        _currentController == null
        || _currentController.isDisabled()
        || _currentChild == null
        || !name.equals(_currentChild.fst)
        || !(_currentController.reverseAnimation());

    if (newFadeControllerNeeded) {
      if (_currentController != null) {
        if (!_currentController.isDisabled()) {
          // The abandoned fade never reports its end, so the card it showed becomes the current one.
          onAnimationFinished();
        }
        // A disabled controller ignores later animator callbacks, so the old fade stops touching
        // the parent and its buffers.
        _currentController.disconnectController();
      }
      if (_currentChild == null
          || _currentChild.snd.getWidth() <= 0
          || _currentChild.snd.getHeight() <= 0) {
        // Nothing to capture, so switch without a fade.
        ((OverpaintableJPanel) parent).clearImageOverride();
        super.show(parent, name);
        _currentChild = new Pair<String, Component>(name, _children.get(name));
        return;
      }
      // The capture size comes from the current card; BufferedImage throws if the width or height
      // is zero or less.
      int width = _currentChild.snd.getWidth();
      int height = _currentChild.snd.getHeight();

      final OverpaintableJPanel overpaintableParent =
          (OverpaintableJPanel) parent;
      // The first image holds the old card and the second the new card; result is the composited
      // frame.
      final IdenticalPair<BufferedImage> captures =
          new IdenticalPair<BufferedImage>(
              new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB),
              new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
      final BufferedImage result =
          new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

      final Graphics2D resultGraphics = result.createGraphics();
      IdenticalPair<Graphics2D> captureGraphics =
          new IdenticalPair<Graphics2D>(
              captures.fst.createGraphics(),
              captures.snd.createGraphics());
      Animator animator =
          new Animator.Builder()
              .setStartDelay(CROSS_FADE_START_DELAY, TimeUnit.MILLISECONDS)
              .setDuration(CROSS_FADE_DURATION, TimeUnit.MILLISECONDS)
              .build();

      // The old card is painted before super.show hides it, because paintAll draws nothing for a
      // component that is not showing. The override is set right after, so the first repaint shows
      // the captured old frame.
      _pendingChild = new Pair<String, Component>(name, _children.get(name));
      // Capture the current first panel as a frame for the animation.
      _currentChild.snd.paintAll(captureGraphics.fst);

      // Flip all the currently relevant values.
      super.show(parent, name);

      // Override the current parent behavior until the animation is done.
      overpaintableParent.updateImageOverrideAndRepaint(captures.fst);

      // The old frame is complete. The second graphics stays open until the first timing event
      // paints the new card.
      captureGraphics.fst.dispose();

      // The controller starts the animator itself.
      _currentController = new FadeController(
          overpaintableParent,
          _pendingChild.snd,
          captures,
          result,
          resultGraphics,
          captureGraphics,
          animator,
          width,
          height);
    } else {
      // If the click will essentially reverse the existing animation,
      // just do that and swap the pending/current components to allow
      // the animation to reverse and play itself out.
      Pair<String, Component> temp = _currentChild;
      // The fade now runs back to the earlier card. super.show switches the real card at once.
      _currentChild = _pendingChild;
      _pendingChild = temp;
      super.show(parent, name);
    }

  }

  /**
   * Notification that the animation between pages is done.
   */
  public void onAnimationFinished() {
    // Called when a fade ends. After a reversal, the swapped pending card is the one left visible.
    _currentChild = _pendingChild;
  }

  /**
   * Controls the fade effect generated from switching between "cards" in a
   * CardLayout card panel.
   */
  private class FadeController implements TimingTarget {

    /**
     * Once true, every callback returns at once. It is never reset, so show() builds a new
     * controller rather than reusing this one.
     */
    private boolean _disabled = false;
    private final OverpaintableJPanel _parent;
    private final Component _pendingChild;
    private final Animator _animator;
    private final IdenticalPair<BufferedImage> _captures;
    private IdenticalPair<Graphics2D> _captureGraphics;
    private final BufferedImage _buffer;
    private final Graphics2D _bufferGraphics;
    private final int _width;
    private final int _height;

    public FadeController(
        OverpaintableJPanel parent,
        Component pendingChild,
        IdenticalPair<BufferedImage> captures,
        BufferedImage result,
        Graphics2D resultGraphics,
        IdenticalPair<Graphics2D> captureGraphics,
        Animator animator,
        int width,
        int height) {
      this._parent = parent;
      this._pendingChild = pendingChild;
      this._captures = captures;
      this._buffer = result;
      this._bufferGraphics = resultGraphics;
      this._captureGraphics = captureGraphics;
      this._animator = animator;
      this._width = width;
      this._height = height;

      _animator.addTarget(this);
      _animator.start();
    }

    @Override
    public void begin(Animator source) {
      if (_disabled) {
        return;
      }
    }

    @Override
    public void end(Animator source) {
      if (_disabled) {
        return;
      }
      // End the override.

      _parent.clearImageOverride();
      // The buffer is no longer shown, so its graphics can be released.
      _bufferGraphics.dispose();

      // Notify the "pager" that we're done animating the page.
      onAnimationFinished();

      // This makes late callbacks do nothing and makes the next show() start a fresh fade.
      disconnectController();
    }

    @Override
    public void repeat(Animator source) {
      if (_disabled) {
        return;
      }
    }

    @Override
    public void reverse(Animator source) {
      if (_disabled) {
        return;
      }
    }

    @Override
    public void timingEvent(Animator source, double fraction) {
      if (_disabled) {
        return;
      }
      // On the first frame, capture the new panel.
      if (_captureGraphics != null) {
        _pendingChild.paintAll(_bufferGraphics);
        _pendingChild.paintAll(_bufferGraphics);
        _pendingChild.paintAll(_captureGraphics.snd);

        _captureGraphics.snd.dispose();
        // Null marks the new card as captured, so later frames reuse the second image.
        _captureGraphics = null;
      }

      // Clear contents then paint the new panel.
      _bufferGraphics.clearRect(0, 0, _width, _height);
      // SRC at full alpha overwrites the buffer with the new card, fully opaque.
      _bufferGraphics.setComposite(
          AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
      _bufferGraphics.drawImage(_captures.snd, 0, 0, null);

      // Now, paint the old panel fading out on top.
      _bufferGraphics.setComposite(
          AlphaComposite.getInstance(
              AlphaComposite.SRC_OVER,
              1.0f - ((float) fraction)));
      // The old frame's alpha is 1 - fraction, so at fraction 0.25 it is drawn at 0.75 over the
      // new card. When reversed, the fraction runs back and the old card returns.
      _bufferGraphics.drawImage(_captures.fst, 0, 0, null);
      // Now, repaint the buffer.
      _parent.updateImageOverrideAndRepaint(_buffer);
    }

    /**
     * Disconnect the page controller.
     */
    public void disconnectController() {
      _disabled = true;
    }

    /**
     * Returns true if the animation is disabled.
     */
    public boolean isDisabled() {
      return _disabled;
    }

    /**
     * Reverse the fade animation if it's the one in progress.
     * @return true if animation was reversed and in progress prior to reversal.
     */
    public boolean reverseAnimation() {
      // A false result makes show() start a new fade instead.
      return this._animator.reverseNow();
    }
  }

}
