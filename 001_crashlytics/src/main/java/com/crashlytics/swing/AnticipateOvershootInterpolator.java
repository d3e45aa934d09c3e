/*
 * Maps an animation fraction onto a curve that first dips below 0 and then overshoots past 1
 * before ending at 1, with the tension fixed at 3.
 */
package com.crashlytics.swing;

import org.jdesktop.core.animation.timing.Interpolator;

public class AnticipateOvershootInterpolator implements Interpolator {
  private final double _tension;
  
  public AnticipateOvershootInterpolator() {
    _tension = 3.0;
  }
  
  @Override
  public double interpolate(double fraction) {
    // Example: fraction 0.25 gives 0.5 * easeIn(0.5) = 0.5 * 0.25 * (2 - 3) = -0.125, the backward
    // dip. Fraction 0.5 yields 0.5 from either branch.
    if (fraction < 0.5) {
      return 0.5 * easeIn(fraction * 2, _tension);
    }
    else {
      // The second half mirrors the first around (0.5, 0.5). Fraction 0.75 gives 0.5 *
      // (easeOut(-0.5) + 2) = 1.125, and fraction 1 gives exactly 1.
      return .5 * (easeOut(fraction * 2 - 2, _tension) + 2);
    }
  }

  private static double easeIn(double time, double tension) {
    return time * time * ((tension + 1) * time - tension);
  }
  
  private static double easeOut(double time, double tension) {
    return time * time * ((tension + 1) * time + tension);
  }
}
