/*
 * Switches between named child components held in a CardLayout, cross-fading from the shown card
 * to the requested one. show stops any running fade and starts an Animator with a new
 * AnimationTarget. On begin, the target snapshots the old card, switches the layout, snapshots the
 * new card, and then blends the two on each timing event into a result image. paint draws that
 * override image instead of the live children while it is set. On end, the target drops the
 * images, clears the override, notifies listeners and records the new card as shown;
 * _startChildName and _endChildName are shared by the panel and its target.
 */
package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;

/**
 * This panel switches between a set of named components with a cross-fading effect and a CardLayout.
 */
public class FadingCardPanel extends JPanel {
  
  /**
   * While non-null, paint draws only this image at the origin and skips the live children; the
   * cross-fade sets it to the snapshots and blends.
   */
  private BufferedImage _override = null;
  
  /**
   * Fade length and the delay before it begins, both in milliseconds, as passed to the Animator.
   */
  private static final int CROSS_FADE_DURATION = 400;
  private static final int CROSS_FADE_START_DELAY = 40;
  
  /**
   * An interface for objects which are interested in FadingCardPanel animations.
   */
  public interface FadingCardLayoutListener {
    
    /**
     * Called when an animation starts.
     * @param from The name of the starting component.
     * @param to The name of the ending component.
     */
    public void animationStarting(final String from, final String to);
    
    /**
     * Called when an animation completes.
     * @param from The name of the starting component.
     * @param to The name of the ending component.
     */
    public void animationComplete(final String from, final String to);
  };
  
  /**
   * Copy-on-write, so adding or removing a listener inside a notification loop does not disturb
   * that loop.
   */
  private final List<FadingCardLayoutListener> _listeners = new CopyOnWriteArrayList<FadingCardLayoutListener>();
  /**
   * Card name to component, used to find the components to snapshot; one component may be bound
   * under several names.
   */
  private final Map<String,Component> _children = new HashMap<String,Component>();
  private final CardLayout _cardLayout = new CardLayout();
  /**
   * The name of the card treated as shown; the first add sets it, and showWithoutAnimation or the
   * end of a fade replaces it. _endChildName is the target of the latest switch.
   */
  private String _startChildName;
  private String _endChildName;
  private Animator _animator;
  private AnimationTarget _animationTarget;
  
  public FadingCardPanel() {
    setLayout(_cardLayout);
    setOpaque(false);
  }
  
  public void addFadingCardLayoutListener(final FadingCardLayoutListener listener) {
    if (listener != null) {
      _listeners.add(listener);
    }
  }
  
  public void removeFadingCardLayoutListener(final FadingCardLayoutListener listener) {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }
  
  @Override
  public void add(final Component comp, final Object constraints) {
    // Only String constraints are accepted, because both CardLayout and the name map key cards by
    // name. The first named card becomes the shown name, matching the card CardLayout displays
    // first.
    if (constraints instanceof String) {
      if (_startChildName == null) {
        _startChildName = (String)constraints;
      }
      _children.put((String)constraints, comp);
      super.add(comp, constraints);
    } else {
      throw new IllegalArgumentException("FadingCardLayout requires a name for each card.");
    }
  }
  
  @Override
  public void remove(final Component comp) {
    // Removing the shown card clears the shown name, so getShownName returns null until another
    // card is shown.
    if (_startChildName != null && _children.get(_startChildName) == comp) {
      _startChildName = null;
    }
    // Keys are collected first and removed afterwards, because removing from the map while
    // iterating its entry set would throw ConcurrentModificationException; every name bound to
    // this component is dropped.
    final Set<String> keysToRemove = new HashSet<String>();
    for (final Map.Entry<String,Component> entry : _children.entrySet()) {
      if (entry.getValue() == comp) {
        keysToRemove.add(entry.getKey());
      }
    }
    for (final String key : keysToRemove) {
      _children.remove(key);
    }
    super.remove(comp);
  }
  
  @Override
  public void paint(final Graphics g) {
    if (_override != null) {
      g.drawImage(_override, 0, 0, this);
    } else {
      super.paint(g);
    }
  }
  
  public void setImageOverride(final BufferedImage override) {
    _override = override;
    repaint();
  }
  
  public void clearImageOverride() {
    setImageOverride(null);
  }
  
  public String getShownName() {
    return _startChildName;
  }
  
  /**
   * Switches the layout at once and sets both the target and the shown name, with no snapshots and
   * no listener calls.
   */
  public void showWithoutAnimation(final String name) {
    _endChildName = name;
    _cardLayout.show(this, name);
    _startChildName = _endChildName;
  }
    
  public void show(final String name) {
    if (name == null) {
      throw new IllegalArgumentException("name must not be null");
    }
    
    BufferedImage currentImage = null;
    BufferedImage pendingImage = null;
    BufferedImage resultImage = null;
    
    // If a fade is still running, its blended image is read before the animator is stopped and
    // becomes the new start image, so begin does not snapshot and the next fade starts from what
    // was on screen.
    if (_animator != null) {
      currentImage = _animationTarget.getResultImage();
      _animator.stop();
    }
    
    _endChildName = name;
    
    final Component currentChild = _children.get(_startChildName);
    final Component pendingChild = _children.get(_endChildName);
    
    // pendingImage and resultImage are null here, so begin always snapshots the target card and
    // allocates a fresh result image; the panel's size now fixes all three image sizes.
    _animationTarget = new AnimationTarget(currentChild, pendingChild, currentImage,
      pendingImage, resultImage, getWidth(), getHeight());
    // The start delay also postpones begin, so the snapshots and the layout switch happen after
    // that delay.
    _animator = new Animator.Builder().addTarget(_animationTarget)
                                      .setStartDelay(CROSS_FADE_START_DELAY, TimeUnit.MILLISECONDS)
                                      .setDuration(CROSS_FADE_DURATION, TimeUnit.MILLISECONDS)
                                      .build();
    _animator.start();
  }
  
  private void fireAnimationStarting() {
    for (FadingCardLayoutListener listener : _listeners) {
      listener.animationStarting(_startChildName, _endChildName);
    }
  }
  
  private void fireAnimationComplete() {
    for (FadingCardLayoutListener listener : _listeners) {
      listener.animationComplete(_startChildName, _endChildName);
    }
  }
  
  /**
   * Timing callbacks for one fade. getResultImage and end synchronize on the target, so reading
   * the blended image does not interleave with its release.
   */
  class AnimationTarget extends TimingTargetAdapter {
    
    private final Component _startComponent;
    private final Component _endComponent;
    private final int _width;
    private final int _height;
    
    private BufferedImage _startImage;
    private BufferedImage _endImage;
    private BufferedImage _resultImage;
    
    private Graphics2D _resultGraphics;
    
    public AnimationTarget(final Component startComponent, final Component endComponent,
                           final BufferedImage startImage, final BufferedImage endImage,
                           final BufferedImage resultImage, final int width, final int height) {
      _startComponent = startComponent;
      _endComponent = endComponent;
      _width = width;
      _height = height;
      _startImage = startImage;
      _endImage = endImage;
      _resultImage = resultImage;
    }
    
    public synchronized BufferedImage getResultImage() {
      return _resultImage;
    }
    
    @Override
    public void begin(final Animator source) {
      fireAnimationStarting();
      // The old card is captured before the layout switch below, because after the switch
      // CardLayout hides it.
      if (_startImage == null) { // an image was not provided in this instance
        _startImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D startGraphics = _startImage.createGraphics();
        _startComponent.paintAll(startGraphics);
        startGraphics.dispose();
      }
      // Switching first lets the new card be laid out before its snapshot is painted.
      _cardLayout.show(FadingCardPanel.this, _endChildName);
      // after show, the pending component has had layout updates occur
      if (_endImage == null) { // an image was not provided in this instance
        _endImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D endGraphics = _endImage.createGraphics();
        _endComponent.paintAll(endGraphics);
        endGraphics.dispose();
      }
      // A newly made result image starts out holding the new card. A supplied one is reused, and
      // only a fresh graphics context is created for it.
      if (_resultImage == null) {
        _resultImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        _resultGraphics = _resultImage.createGraphics();
        _endComponent.paintAll(_resultGraphics);
        _endComponent.paintAll(_resultGraphics);
      } else {
        _resultGraphics = _resultImage.createGraphics();
      }
      // The start snapshot covers the panel until the first timing event, so the layout switch is
      // not seen.
      setImageOverride(_startImage);
    }

    @Override
    public void timingEvent(final Animator source, final double fraction) {
      // draw the end image, then the start image fading out over it
      _resultGraphics.clearRect(0, 0, _width, _height);
      _resultGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1f));
      _resultGraphics.drawImage(_endImage, 0, 0, null);
      _resultGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
        1f - (float)fraction));
      // Worked example: at fraction 0.25 the old card is drawn at alpha 0.75 over the new one, so
      // three quarters of it shows; at 1 only the new card remains.
      _resultGraphics.drawImage(_startImage, 0, 0, null);
      setImageOverride(_resultImage);
    }
    
    @Override
    public synchronized void end(final Animator source) {
      // release the images used during the cross-fade
      if (_resultGraphics != null) {
        _resultGraphics.dispose();
      }
      _startImage = null;
      _endImage = null;
      _resultImage = null;
      clearImageOverride();
      // Listeners are called before the shown name advances, so they get the previous card as from
      // and the new card as to.
      fireAnimationComplete();
      _startChildName = _endChildName;
    }
  }
}
