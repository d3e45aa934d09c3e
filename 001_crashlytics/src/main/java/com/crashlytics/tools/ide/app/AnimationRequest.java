/*
 * An immutable set of options that tells AnimationPanel which component to switch to and how the
 * switch is animated. It is built only through the nested Builder, which starts with defaults: a
 * forward, slide transition of 300 ms with no start delay and an acceleration interpolator. The
 * timing fields go to an Animator through applyTo, while AnimationPanel reads toComponent,
 * startDirection and animation itself.
 */
package com.crashlytics.tools.ide.app;

import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.Interpolator;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

/**
 * Request to {@link AnimationPanel} to animate to the given component
 * with the given animation parameters.
 */
public class AnimationRequest {
  
  public final JComponent toComponent;
  /**
   * AnimationPanel also reads this field: BACKWARD swaps the order of the two snapshots before the
   * animation is rendered.
   */
  public final Animator.Direction startDirection;
  public final TransitionAnimation animation;
  public final long startDelayDuration;
  public final TimeUnit startDelayUnit;
  public final long duration;
  public final TimeUnit durationUnit;
  public final Interpolator interpolator;
  
  private AnimationRequest(Builder builder) {
    toComponent = builder._toComponent;
    startDirection = builder._startDirection;
    animation = builder._animation;
    startDelayDuration = builder._startDelayDuration;
    startDelayUnit = builder._startDelayUnit;
    duration = builder._duration;
    durationUnit = builder._durationUnit;
    interpolator = builder._interpolator;
  }
  
  /**
   * Sets the direction, delay, duration and interpolator on the given builder and returns that
   * same builder, so the caller can still add timing targets and call build. The target component
   * and transition are not passed to the Animator.
   */
  public Animator.Builder applyTo(Animator.Builder animatorBuilder) {
    return animatorBuilder
        .setStartDirection(startDirection)
        .setStartDelay(startDelayDuration, startDelayUnit)
        .setDuration(duration, durationUnit)
        .setInterpolator(interpolator);
  }
  
  public static class Builder {
    
    private JComponent _toComponent;
    private Animator.Direction _startDirection = Animator.Direction.FORWARD;
    private TransitionAnimation _animation = SlideTransitionAnimation.getInstance();
    private long _startDelayDuration = 0L;
    private TimeUnit _startDelayUnit = TimeUnit.MILLISECONDS;
    private long _duration = 300L;
    private TimeUnit _durationUnit = TimeUnit.MILLISECONDS;
    private Interpolator _interpolator = new AccelerationInterpolator(0.3, 0.69);
    
    public Builder(JComponent toComponent) {
      _toComponent = toComponent;
    }
  
    /**
     * Derives the direction and the transition from page animation settings, overwriting any
     * earlier startDirection or animation calls on this builder.
     */
    public Builder pageAnimator(AppPage.AnimationType type,
        AppPage.AnimationDirection direction) {
      // Only NORMAL maps to FORWARD. Any other direction, including null, maps to BACKWARD,
      // because NORMAL.equals(null) is false.
      _startDirection = AppPage.AnimationDirection.NORMAL.equals(direction) ?
          Animator.Direction.FORWARD : Animator.Direction.BACKWARD;
      
      // A null type throws NullPointerException here. Any type other than the two slide types, now
      // or added later, falls through to the cross-fade transition.
      switch (type) {
        case SLIDE:
          _animation = SlideTransitionAnimation.getInstance();
          break;
        case SLIDE_VERTICAL:
          _animation = VerticalSlideTransitionAnimation.getInstance();
          break;
        default:
          _animation = CrossFadeTransitionAnimation.getInstance();
      }
      
      return this;
    }
  
    public Builder startDirection(Animator.Direction startDirection) {
      _startDirection = startDirection;
      return this;
    }
  
    public Builder animation(TransitionAnimation animation) {
      _animation = animation;
      return this;
    }
    
    public Builder startDelay(long duration, TimeUnit timeUnit) {
      _startDelayDuration = duration;
      _startDelayUnit = timeUnit;
      return this;
    }
  
    public Builder duration(long duration, TimeUnit timeUnit) {
      _duration = duration;
      _durationUnit = timeUnit;
      return this;
    }
    
    public Builder interpolator(Interpolator interpolator) {
      _interpolator = interpolator;
      return this;
    }
    
    /**
     * Copies the current builder values into a new request, so the builder can be changed and
     * built again without affecting earlier requests.
     */
    public AnimationRequest build() {
      return new AnimationRequest(this);
    }
  }
}
