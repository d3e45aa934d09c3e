package com.crashlytics.tools.ide.app;

import com.google.common.collect.Lists;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;

/**
 * Handles showing and animating another component over top of the currently
 * displayed component. Uses {@link TransitionAnimation}s for the actual
 * animation that occurs.
 */
public class AnimationPanel extends JPanel {
  
  /**
   * Listener with nothing overridden, for callers of performTransition that don't need animation
   * events.
   */
  public static final AnimationListener NULL_LISTENER = new AnimationAdapter() {};
  
  private static final String OVERLAY = "overlay";
  private static final String COMPONENT = "component";
  
  private final CardLayout _cardLayout = new CardLayout();
  private final ImageComponent _overlayComponent;
  
  private Animator _animator;
  
  private JComponent _displayedComponent;
  
  public AnimationPanel(final JComponent component) {
    setOpaque(false);
    setLayout(_cardLayout);
    // Same scale as the snapshots taken in performTransition, which are rendered at twice the
    // component size on retina displays.
    _overlayComponent = new ImageComponent(null, Resources.hasRetinaDisplay() ? 2.0 : 1.0);
    add(component, COMPONENT);
    add(_overlayComponent, OVERLAY);
    _displayedComponent = component;
  }
  
  public JComponent getDisplayedComponent() {
    return _displayedComponent;
  }
  
  /**
   * Set the {@link TransitionAnimation} to animate between the current component
   * and the given {@code component}. Performed asynchronously if possible.
   *
   * @param request {@link AnimationRequest} used to describe the transition between
   * the current and new component and set the correct duration and parameters.
   * Also specifies the new component to be animated to.
   * @param listener {@link AnimationListener} used to track animation events.
   */
  public void performTransition(final AnimationRequest request, final AnimationListener listener) {
    // Only one animator runs at a time; a new transition stops any that is still running.
    if (_animator != null) {
      _animator.stop();
    }
    
    final JComponent exitingComponent = getDisplayedComponent();
    
    final boolean retina = Resources.hasRetinaDisplay();
    // On retina the buffer is twice the component size in each direction, e.g. a 400x300 component
    // gives an 800x600 buffer.
    final int animationWidth = retina ? exitingComponent.getWidth() * 2 : exitingComponent.getWidth();
    final int animationHeight = retina ? exitingComponent.getHeight() * 2 : exitingComponent.getHeight();
    final double animationScale = retina ? 2.0 : 1.0;
    _displayedComponent = request.toComponent;
    // The incoming component takes the COMPONENT card name; the exiting one is removed on both
    // paths below, so only one component card is left.
    add(request.toComponent, COMPONENT);
    
    // A zero-size component can't be snapshotted into a BufferedImage, so swap without animating.
    // Both listener calls are still made, and deferred as on the animated path.
    if (animationWidth == 0 || animationHeight == 0) {
      remove(exitingComponent);
      _cardLayout.show(this, COMPONENT);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          listener.onAnimationStarted();
          listener.onAnimationEnded();
        }
      });
      return;
    }
    
    final BufferedImage compositeImage = createBuffer(animationWidth, animationHeight);
    final Graphics2D compositeGraphics = (Graphics2D)compositeImage.getGraphics();
    
    // Index 0 holds the exiting snapshot and index 1 the incoming one, until the reverse below.
    final List<BufferedImage> componentImages = Lists.newArrayListWithCapacity(2);
    // create required images and clean up
    componentImages.add(0, snapshotComponent(exitingComponent, animationScale, animationWidth, animationHeight));
    remove(exitingComponent);
    _overlayComponent.setImage(componentImages.get(0));
    // Cover the panel with the exiting snapshot at once, so the incoming component isn't seen
    // before the first frame.
    _cardLayout.show(this, OVERLAY);
    
    revalidate();
    repaint();
    
    // snapshot the incoming component asynchronously
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        componentImages.add(1,
            snapshotComponent(request.toComponent, animationScale, animationWidth, animationHeight));
        
        // For a BACKWARD start the pair is swapped, and begin() below starts at progress 1.0, so
        // image order and progress reverse together.
        if (Animator.Direction.BACKWARD.equals(request.startDirection)) {
          Collections.reverse(componentImages);
        }
        
        startAnimator(request, new TimingTargetAdapter() {
          @Override
          public void begin(Animator source) {
            // Draw the first frame before the overlay is shown, so the previous overlay image is
            // never displayed with the new one.
            final double progress = Animator.Direction.FORWARD.equals(source.getCurrentDirection()) ? 0.0 : 1.0;
            request.animation.render(componentImages.get(0), componentImages.get(1),
                compositeImage, compositeGraphics,
                animationWidth, animationHeight, progress);
            _overlayComponent.setImage(compositeImage);
            _cardLayout.show(AnimationPanel.this, OVERLAY);
            listener.onAnimationStarted();
          }
          
          @Override
          public void timingEvent(Animator source, double fraction) {
            // The ARGB buffer is cleared to transparent each frame, or pixels from the last frame
            // would remain. The old composite is restored so render draws normally.
            final Composite oldComposite = compositeGraphics.getComposite();
            compositeGraphics.setComposite(AlphaComposite.Clear);
            compositeGraphics.fillRect(0, 0, compositeImage.getWidth(), compositeImage.getHeight());
            compositeGraphics.setComposite(oldComposite);
            request.animation.render(componentImages.get(0), componentImages.get(1),
                compositeImage, compositeGraphics,
                animationWidth, animationHeight, fraction);
            repaint();
          }
          
          @Override
          public void end(Animator source) {
            // Cleared so a later transition doesn't stop an animator that has already finished.
            _animator = null;
            _cardLayout.show(AnimationPanel.this, COMPONENT);
            repaint();
            listener.onAnimationEnded();
          }
        });
      }
    });
  }
  
  private void startAnimator(AnimationRequest request, TimingTarget animationTarget) {
    _animator = request.applyTo(new Animator.Builder())
      .addTarget(animationTarget)
      .build();
    _animator.start();
  }
  
  /**
   * Create an image of a component and return it as a new image.
   *
   * @param component Component to snapshot.
   * @param scale Scale to render the image at.
   * @param width Width of the image to snapshot to, after scaling.
   * @param height Height of the image to snapshot to, after scaling.
   * @return Snapshot {@link BufferedImage} of given component.
   */
  private BufferedImage snapshotComponent(JComponent component, double scale, int width, int height) {
    final BufferedImage outBuffer = createBuffer(width, height);
    // Works on a copy of the graphics, so the scale and dispose don't touch the image's own
    // graphics.
    final Graphics2D g2d = (Graphics2D)outBuffer.getGraphics().create();
    final AffineTransform oldXform = g2d.getTransform();
    // The component paints at its own size and the scale stretches it to fill a retina-sized
    // buffer.
    g2d.scale(scale, scale);
    component.paint(g2d);
    g2d.setTransform(oldXform);
    g2d.dispose();
    return outBuffer;
  }
  
  private BufferedImage createBuffer(int width, int height) {
    return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
  }
}
