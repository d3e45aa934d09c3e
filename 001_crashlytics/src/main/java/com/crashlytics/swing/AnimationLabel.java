/*
 * Plays a looping frame animation inside a label. The factory loads frames 1 to N as images. A
 * timing-framework Animator then loops forever over N times the frame length, and on each timing
 * event it stores the fraction and repaints. paintComponent turns that fraction into a frame index
 * and stretches that image over the whole label. The animator starts in the constructor, and
 * dispose stops it.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;

public class AnimationLabel extends JLabel {
  private final List<BufferedImage> _icons;
  private final Animator _animator;
  private double _timingStep;
  
  public static AnimationLabel createAnimationLabel(AnimationDefinition definition) {
    List<BufferedImage> icons = new LinkedList<BufferedImage>();
    // Frames are numbered from 1, matching the file names built by getPath.
    for (int i = 1, len = definition.getFrames(); i <= len; ++i) {
      icons.add(Resources.createImage(definition.getPath(i)));
    }
    
    return new AnimationLabel(icons, definition.getFrameLength(), definition.getFrames());
  }
  
  private AnimationLabel(List<BufferedImage> icons, long frameLength, int numFrames) {
    _icons = icons;
    
    // Example: 12 frames of 50 ms make one 600 ms loop.
    long duration = (numFrames * frameLength);
    TimingTargetAdapter target = new TimingTargetAdapter() {
      @Override
      public void timingEvent(Animator source, double fraction) {
        setStep(fraction);
        repaint();
      }
    };
    _animator = new Animator.Builder().setDuration(duration, TimeUnit.MILLISECONDS).setRepeatCount(Animator.INFINITE).setRepeatBehavior(
         Animator.RepeatBehavior.LOOP).addTarget(target).build();
    
    _animator.start();
  }
  
  public void setStep(double fraction) {
    _timingStep = fraction;
  }
  
  public void dispose() {
    _animator.stop();
  }
  
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Example: with 10 frames, fraction 0.37 selects index 3, while a fraction of exactly 1.0
    // would give index 10.
    int position = (int) Math.floor(_timingStep * (double) _icons.size());
    if (position < _icons.size()) {  // handle 1.0 boundary
      g.drawImage(_icons.get(position), 0, 0, getWidth(), getHeight(), null);
    }
  }
}
