/*
 * Paints an animated drop-area background for APK files in three modes, each an enum constant that
 * keeps its own animation state. The panel passed in drives each mode: init resets state and adds
 * the upload button, render paints with the current values, and the drag and drop hooks start
 * animations. destroy removes the button and stops every animator. Each drag hook starts a 500 ms
 * fade whose fraction becomes an opacity that hides or shows the idle decorations and the panel's
 * components. When the fade ends, a looping animator takes over, and pauseAnimations and
 * resumeAnimations act on whichever animator getAnimator picks. Every animator runs on one shared
 * Swing timer source.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * Each constant is a single instance, so its fields hold one set of animation state that every
 * user of that mode shares. That is why init resets the values each time.
 */
public enum DistributionsBgMode {
    /**
     * Paints nothing and has no animator, so pauseAnimations and resumeAnimations do nothing here,
     * and the inherited hooks are empty.
     */
    INITIAL {
        protected void render(Graphics g, int compWidth, int compHeight) {
        }
        protected Animator getAnimator() {
            return null;
        }
    },
    /**
     * Full decorations: background, pulsing drag gradient, droid image, APK image with a marching
     * dashed curve, and two lines of instructions.
     */
    FULL_SIZE {
        // The looping animation that runs when no fade is active: the idle dash march, the drag
        // pulse or the drop pulse.
        private Animator _staticAnimator;
        // The running fade, or null once its end callback has handed over to a looping animator.
        private Animator _transitionAnimator;
        // Chooses what getAnimator returns, so pausing hits the fade while one runs.
        private boolean _transitioning = false;
        // Grows without reset while the idle loop runs; it is the dash offset of the curve's
        // stroke.
        private float _dashedLinePhase;
        // 1 means idle (decorations and components fully shown), 0 means fully in the drag look;
        // fades move it between the two.
        private float _transitionOpacity;
        // Latest value from the drag or drop pulse; paintDragGradient uses it to slide the
        // gradient stops.
        private double _animationFraction;

        // The values are reset first, because the constant keeps whatever an earlier activation
        // left behind. The idle dash loop starts at once.
        protected void init(final DistributionsBg panel) {
            _animationFraction = 0.0;
            _dashedLinePhase = 0.0f;
            _transitionOpacity = 1.0f;
            panel.addUploadButton();
            _staticAnimator = buildNoDragAnimator(panel);
            _staticAnimator.start();
        }
        // Order matters: each call paints over the ones before it, so the gradient tints the
        // background but not the decorations or text.
        protected void render(Graphics g, int compWidth, int compHeight) {
            paintBg(g, compWidth, compHeight);
            paintDragGradient(g, compWidth, compHeight, _animationFraction, _transitionOpacity);
            paintDroidDecoration(g, compWidth, compHeight);
            paintApkFileDecoration(g, compWidth, compHeight, _dashedLinePhase, _transitionOpacity);
            paintInstructionsText(g, compWidth, compHeight, _transitionOpacity);
        }
        protected Animator getAnimator() {
            return _transitioning ? _transitionAnimator : _staticAnimator;
        }

        // Starts a fade from opacity 1 down to 0. If a fade is already running, it is turned
        // around instead of stacking a second one.
        protected void dragEntered(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            if (_transitionAnimator != null) {
                // The running fade keeps its field and its progress; only its direction flips, so
                // the opacity heads the other way from where it is now.
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {
                    // The upload button goes away as soon as the drag fade starts.
                    public void begin(Animator source) {
                        panel.removeUploadButton();
                    }

                    // After reverseNow, FORWARD means heading back to the idle look, so the button
                    // returns; BACKWARD means heading to the drag look, so it is removed.
                    public void reverse(Animator source) {
                        if (Animator.Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };
                // With a BACKWARD start the fraction runs from 1 to 0, so the opacity falls from 1
                // to 0 over 500 ms.
                Animator animator = new Animator.Builder(TIMING_SOURCE).
                        setStartDirection(Animator.Direction.BACKWARD).
                        addTarget(target).
                        setDuration(500, TimeUnit.MILLISECONDS).build();
                startTransitionAnimation(animator);
            }
        }
        // This mirrors dragEntered: it reverses a running fade, or else starts a forward fade from
        // opacity 0 up to 1 that adds the button at its start.
        protected void dragExited(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {
                    public void begin(Animator source) {
                        panel.addUploadButton();
                    }

                    public void reverse(Animator source) {
                        if (Animator.Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };
                // With no start direction set, it runs FORWARD, so the fraction and opacity go
                // from 0 to 1.
                Animator animator = new Animator.Builder(TIMING_SOURCE).
                        addTarget(target).
                        setDuration(500, TimeUnit.MILLISECONDS).build();
                startTransitionAnimation(animator);
            }
        }
        // Only the looping animator is swapped for the faster drop pulse; any fade still running
        // and the current opacity are left as they are.
        protected void dropHandlingStarted(DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            _staticAnimator = buildDropHandlingAnimator(panel);
            _staticAnimator.start();
        }
        // Fades back to the idle look from opacity 0 to 1 and adds the button. Unlike the drag
        // hooks, it always builds a new fade rather than reversing one.
        protected void dropHandlingCompleted(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            TimingTarget target = new TimingTargetAdapter() {
                public void begin(Animator source) {
                    panel.addUploadButton();
                }

                public void timingEvent(Animator source, double fraction) {
                    applyTransitionFraction(panel, fraction);
                }

                public void end(Animator source) {
                    endTransitionAnimation(panel, source);
                }
            };
            Animator animator = new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build();
            startTransitionAnimation(animator);
        }

        // The field is set before start, so the end callback's identity check in
        // endTransitionAnimation matches this fade and no earlier one.
        private void startTransitionAnimation(Animator animator) {
            _transitionAnimator = animator;
            _transitioning = true;
            _transitionAnimator.start();
        }
        // One fraction drives both the opacity of the painted decorations and that of the panel's
        // components, so they fade together.
        private void applyTransitionFraction(DistributionsBg panel, double fraction) {
            _transitionOpacity = (float)fraction;
            panel.setComponentOpacity(_transitionOpacity);
            panel.repaint();
        }
        // The direction the fade finished in decides what loops next.
        private void endTransitionAnimation(DistributionsBg panel, Animator source) {
            // A fade that destroy stopped ends after it, and starts no loop.
            if (source != _transitionAnimator) {
                return;
            }
            _transitioning = false;
            _transitionAnimator = null;
            // A fade that finishes FORWARD (opacity 1) goes back to the dash march. One that
            // finishes BACKWARD (opacity 0) starts the drag pulse.
            _staticAnimator = buildStaticAnimator(panel, source.getCurrentDirection());
            _staticAnimator.start();
        }
        // FORWARD gives the idle dash loop; any other direction gives the drag pulse.
        private Animator buildStaticAnimator(final DistributionsBg panel, Animator.Direction transitionEndDirection) {
            return Animator.Direction.FORWARD.equals(transitionEndDirection) ? buildNoDragAnimator(panel) : buildDragAnimator(panel);
        }
        // Endless 700 ms pulse that stores each fraction for the gradient and repaints.
        private Animator buildDragAnimator(final DistributionsBg panel) {
            TimingTarget target = new TimingTargetAdapter() {
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };
            // REVERSE repeat makes the fraction run 0 to 1, then 1 to 0, and so on. The
            // interpolator spends 85% of each cycle speeding up and 14.9% slowing down.
            return new Animator.Builder(TIMING_SOURCE).
                    setRepeatCount(Animator.INFINITE).
                    addTarget(target).
                    setRepeatBehavior(Animator.RepeatBehavior.REVERSE).
                    setDuration(700, TimeUnit.MILLISECONDS).
                    setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }
        // Same pulse as buildDragAnimator but with a 300 ms cycle, so it throbs faster while a
        // drop is handled.
        private Animator buildDropHandlingAnimator(final DistributionsBg panel) {
            TimingTarget target = new TimingTargetAdapter() {
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };
            return new Animator.Builder(TIMING_SOURCE).
                    setRepeatCount(Animator.INFINITE).
                    addTarget(target).
                    setRepeatBehavior(Animator.RepeatBehavior.REVERSE).
                    setDuration(300, TimeUnit.MILLISECONDS).
                    setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }
        // Idle loop that ignores the fraction and only moves the dash offset on every timing
        // event.
        private Animator buildNoDragAnimator(final DistributionsBg panel) {
            TimingTarget target = new TimingTargetAdapter() {
                public void timingEvent(Animator source, double fraction) {
                    // The step is per tick, not per elapsed time. With a dash pattern of 5 on and
                    // 10 off, 60 ticks move the dashes one full 15-unit period.
                    _dashedLinePhase += 0.25f;
                    panel.repaint();
                }
            };
            // The one-second length only sets how often a cycle restarts; the repeat is endless.
            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setDuration(1, TimeUnit.SECONDS).build();
        }

        // The button goes first, then both animators are stopped and cleared. Clearing
        // _transitionAnimator makes the stopped fade's later end callback fail the identity check.
        protected void destroy(final DistributionsBg panel) {
            panel.removeUploadButton();
            if (_staticAnimator != null) {
                _staticAnimator.stop();
                _staticAnimator = null;
            }
            if (_transitionAnimator != null) {
                _transitionAnimator.stop();
                _transitionAnimator = null;
            }
        }

    },
    /**
     * Reduced look: only the background and drag gradient. No idle loop runs, so getAnimator can
     * return null.
     */
    REDUCED_SIZE {
        private Animator _staticAnimator;
        private Animator _transitionAnimator;
        private boolean _transitioning = false;
        private float _transitionOpacity;
        private double _animationFraction;

        // Unlike FULL_SIZE, no animator is started; _staticAnimator stays as destroy or an earlier
        // fade left it.
        protected void init(final DistributionsBg panel) {
            _animationFraction = 0.0;
            _transitionOpacity = 1.0f;
            panel.addUploadButton();
        }
        // With no decorations, the fade shows only as the gradient's alpha and the panel's
        // component opacity.
        protected void render(Graphics g, int compWidth, int compHeight) {
            paintBg(g, compWidth, compHeight);
            paintDragGradient(g, compWidth, compHeight, _animationFraction, _transitionOpacity);
        }
        protected Animator getAnimator() {
            return _transitioning ? _transitionAnimator : _staticAnimator;
        }
        // Both animators are stopped and nulled, so a fade's late end callback finds no match and
        // starts no loop.
        protected void destroy(final DistributionsBg panel) {
            panel.removeUploadButton();
            if (_transitionAnimator != null) {
                _transitionAnimator.stop();
                _transitionAnimator = null;
            }
            if (_staticAnimator != null) {
                _staticAnimator.stop();
                _staticAnimator = null;
            }
        }

        // Same fade logic as in FULL_SIZE: it reverses a running fade, or else fades opacity from
        // 1 to 0 with the button removed at its start.
        protected void dragEntered(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {
                    public void begin(Animator source) {
                        panel.removeUploadButton();
                    }

                    public void reverse(Animator source) {
                        if (Animator.Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };
                Animator animator = new Animator.Builder(TIMING_SOURCE).
                        setStartDirection(Animator.Direction.BACKWARD).
                        addTarget(target).
                        setDuration(500, TimeUnit.MILLISECONDS).build();
                startTransitionAnimation(animator);
            }
        }
        // Reverses a running fade, or else fades opacity from 0 to 1 with the button added at its
        // start.
        protected void dragExited(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {
                    public void begin(Animator source) {
                        panel.addUploadButton();
                    }

                    public void reverse(Animator source) {
                        if (Animator.Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };
                Animator animator = new Animator.Builder(TIMING_SOURCE).
                        addTarget(target).
                        setDuration(500, TimeUnit.MILLISECONDS).build();
                startTransitionAnimation(animator);
            }
        }
        // Swaps in the 300 ms drop pulse; a running fade is left untouched.
        protected void dropHandlingStarted(DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            _staticAnimator = buildDropHandlingAnimator(panel);
            _staticAnimator.start();
        }
        // Always starts a new forward fade back to opacity 1 and adds the button at its start.
        protected void dropHandlingCompleted(final DistributionsBg panel) {
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }
            TimingTarget target = new TimingTargetAdapter() {
                public void begin(Animator source) {
                    panel.addUploadButton();
                }

                public void timingEvent(Animator source, double fraction) {
                    applyTransitionFraction(panel, fraction);
                }

                public void end(Animator source) {
                    endTransitionAnimation(panel, source);
                }
            };
            Animator animator = new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build();
            startTransitionAnimation(animator);
        }

        // The field is assigned before start so the end callback can tell this fade apart from a
        // replaced one.
        private void startTransitionAnimation(Animator animationAnimator) {
            _transitionAnimator = animationAnimator;
            _transitioning = true;
            _transitionAnimator.start();
        }
        // One fraction sets both the gradient's alpha input and the panel's component opacity.
        private void applyTransitionFraction(DistributionsBg panel, double fraction) {
            _transitionOpacity = (float)fraction;
            panel.setComponentOpacity(_transitionOpacity);
            panel.repaint();
        }
        // Same hand-over as FULL_SIZE, except that a FORWARD finish yields no loop at all.
        private void endTransitionAnimation(DistributionsBg panel, Animator source) {
            // A fade that destroy stopped ends after it, and starts no loop.
            if (source != _transitionAnimator) {
                return;
            }
            _transitioning = false;
            _transitionAnimator = null;
            _staticAnimator = buildStaticAnimator(panel, source.getCurrentDirection());
            // buildStaticAnimator returns null after a FORWARD finish, so start is only called
            // when a pulse was built.
            if (_staticAnimator != null) {
                _staticAnimator.start();
            }
        }
        // 300 ms endless reversing pulse that feeds _animationFraction for the gradient.
        private Animator buildDropHandlingAnimator(final DistributionsBg panel) {
            TimingTarget target = new TimingTargetAdapter() {
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };
            return new Animator.Builder(TIMING_SOURCE).
                    setRepeatCount(Animator.INFINITE).
                    addTarget(target).
                    setRepeatBehavior(Animator.RepeatBehavior.REVERSE).
                    setDuration(300, TimeUnit.MILLISECONDS).
                    setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }
        // FORWARD yields null because this mode has no idle animation; BACKWARD yields the drag
        // pulse.
        private Animator buildStaticAnimator(final DistributionsBg panel, Animator.Direction transitionEndDirection) {
            return Animator.Direction.FORWARD.equals(transitionEndDirection) ? null : buildDragAnimator(panel);
        }
        // 700 ms endless reversing pulse with the same easing as in FULL_SIZE.
        private Animator buildDragAnimator(final DistributionsBg panel) {
            TimingTarget target = new TimingTargetAdapter() {
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };
            return new Animator.Builder(TIMING_SOURCE).
                    setRepeatCount(Animator.INFINITE).
                    addTarget(target).
                    setRepeatBehavior(Animator.RepeatBehavior.REVERSE).
                    setDuration(700, TimeUnit.MILLISECONDS).
                    setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }
    };

    /**
     * Loaded once, when the class initializes, and shared by every mode's paint calls.
     */
    private static final BufferedImage BG_IMAGE = Resources.createImage("resources/Backgrounds/background.dropzone.png");
    private static final BufferedImage BG_DROID_DECORATION = Resources.createImage("resources/Backgrounds/background.droid-guy.png");
    private static final BufferedImage BG_APK_FILE_DECORATION = Resources.createImage("resources/Backgrounds/background.apk.png");
    private static final BufferedImage BG_APK_ARROW_DECORATION = Resources.createImage("resources/Backgrounds/background.apk.arrow.png");
    private static final String INSTRUCTIONS_LINE_1 = "Drag an APK file into this window";
    private static final String INSTRUCTIONS_LINE_2 = "to create a beta distribution";
    /**
     * One timing source drives every animator in every mode.
     */
    private static final TimingSource TIMING_SOURCE;
    static {
        // This block runs after the enum constants are built. That is fine because the constants
        // only read TIMING_SOURCE inside methods called later.
        TIMING_SOURCE = new SwingTimerTimingSource();
        TIMING_SOURCE.init();
    }

    /**
     * Acts only on the animator getAnimator picks now, which is the fade while one runs and
     * otherwise the looping animator. INITIAL has none.
     */
    public void pauseAnimations() {
        if (getAnimator() != null) {
            getAnimator().pause();
        }
    }
    public void resumeAnimations() {
        if (getAnimator() != null) {
            getAnimator().resume();
        }
    }

    /* Methods to implement per mode. */
    protected abstract Animator getAnimator();
    /**
     * Default for modes that keep no state.
     */
    protected void init(final DistributionsBg panel) {
    }
    /**
     * Called with the component's size; each mode decides which parts to paint.
     */
    protected abstract void render(Graphics g, int compWidth, int compHeight);
    /**
     * Default for modes that hold no animators or buttons.
     */
    protected void destroy(final DistributionsBg panel) {
    }

    /* Drag and Drop animation hooks. */
    protected void dragEntered(final DistributionsBg panel) {
    }
    protected void dragExited(final DistributionsBg panel) {
    }
    protected void dropHandlingStarted(DistributionsBg panel) {
    }
    protected void dropHandlingCompleted(final DistributionsBg panel) {
    }

    /* Paint methods for specific component parts. */
    protected void paintBg(Graphics g, int compWidth, int compHeight) {
        // The background image is centered and drawn at its own size, without scaling.
        Point p = UiUtils.pointForCenteringWithin(compWidth, compHeight, BG_IMAGE.getWidth(), BG_IMAGE.getHeight());
        g.drawImage(BG_IMAGE, p.x, p.y, null);
    }
    protected void paintDragGradient(Graphics g, int compWidth, int compHeight, double cycle, float transitionOpacity) {
        // Integer division comes before the float cast, so an odd width of 801 gives a center x of
        // 400.
        Point2D.Float center = new Point2D.Float((float)(compWidth/2), (float)(compHeight/2));
        float radius = 150;
        // Stops at {0.6c, 0.6+0.4c}: c=0 gives {0, 0.6} and c=1 gives {0.6, 1.0}. Their gap of
        // 0.6−0.2c stays positive for c in 0..1, so the stops keep increasing.
        float[] fractions = {
                scaleBetween(0.0, 0.6, cycle), scaleBetween(0.6, 1.0, cycle)
        };
        Color[] colors = {
                UiConstants.DISTRIBUTION_PRIMARY_DRAG_GRADIENT, UiConstants.DISTRIBUTION_SECONDARY_DRAG_GRADIENT
        };
        RadialGradientPaint gradient = new RadialGradientPaint(center, radius, fractions, colors);
        Graphics2D g2d = (Graphics2D)g.create();
        // The alpha rises as the opacity falls and is capped at 0.35. Opacity 1 gives 0
        // (invisible), opacity 0.8 gives 0.2, and opacity 0 gives 0.35.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f - transitionOpacity, 0.35f)));
        g2d.setPaint(gradient);
        // The whole component is filled; beyond the 150-pixel radius the paint keeps the outer
        // color.
        g2d.fillRect(0, 0, compWidth, compHeight);
        g2d.dispose();
    }
    protected void paintDroidDecoration(Graphics g, int compWidth, int compHeight) {
        int imageWidth = BG_DROID_DECORATION.getWidth();
        int imageHeight = BG_DROID_DECORATION.getHeight();
        // Centered the same way as the background image.
        Point p = UiUtils.pointForCenteringWithin(compWidth, compHeight, imageWidth, imageHeight);
        g.drawImage(BG_DROID_DECORATION, p.x, p.y, null);
    }
    protected void paintApkFileDecoration(Graphics g, int compWidth, int compHeight, float dashedLinePhase, float transitionOpacity) {
        Graphics2D g2d = (Graphics2D)g.create();
        // Alpha follows the opacity but is capped at 0.6, so the APK art is at most partly opaque
        // and vanishes as a drag fade reaches 0.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(transitionOpacity, 0.6f)));
        int compCenterX = compWidth/2;
        int compCenterY = compHeight/2;
        // Offsets are from the component's center to each image's top-left corner, so this art is
        // placed above and to the right of center.
        g2d.drawImage(BG_APK_FILE_DECORATION, compCenterX + 60, compCenterY - 180, null);
        g2d.drawImage(BG_APK_ARROW_DECORATION, compCenterX, compCenterY - 120, null);
        g2d.setPaint(Color.WHITE);
        // A 3-pixel round-capped stroke with dashes 5 on and 10 off; the phase argument shifts the
        // dashes so they appear to march.
        g2d.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.5f, new float[] {5, 10}, dashedLinePhase));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Path2D.Float path = new Path2D.Float();
        // The curve runs from near the arrow's position up to the APK image's top-left corner.
        path.moveTo(compCenterX + 10, compCenterY - 120);
        path.curveTo(compCenterX + 20, compCenterY - 134, compCenterX + 45, compCenterY - 149, compCenterX + 60, compCenterY - 149);
        g2d.draw(path);
        g2d.dispose();
    }
    protected void paintInstructionsText(Graphics g, int compWidth, int compHeight, float transitionOpacity) {
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The text uses the raw opacity with no cap, so it fully fades out during a drag.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transitionOpacity));
        g2d.setColor(Color.WHITE);
        g2d.setFont(UiConstants.DISTRIBUTION_INSTRUCTION_FONT);
        int compCenterY = compHeight/2;
        drawCenteredTextAt(g2d, compCenterY + 100, compWidth, INSTRUCTIONS_LINE_1);
        drawCenteredTextAt(g2d, compCenterY + 120, compWidth, INSTRUCTIONS_LINE_2);
        g2d.dispose();
    }
    /**
     * Three 1-pixel black lines at rows 0, 1 and 2, with alpha 0.6, 0.4 and 0.2, give a shadow
     * that fades downward.
     */
    protected void paintTopShadow(Graphics g, int compWidth, int compHeight) {
        Graphics2D g2d = (Graphics2D)g.create();
        g2d.setColor(Color.BLACK);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2d.drawLine(0, 0, compWidth, 0);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2d.drawLine(0, 1, compWidth, 1);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.drawLine(0, 2, compWidth, 2);
        g2d.dispose();
    }

    /* Internal helper method. */
    private float scaleBetween(double min, double max, double scale) {
        // Linear interpolation: min 0.6, max 1.0 and scale 0.5 give 0.4·0.5+0.6 = 0.8.
        return (float)((max-min)*scale + min);
    }
    private void drawCenteredTextAt(Graphics g, int yLoc, int compWidth, String text) {
        // The width comes from the graphics' current font, so callers must set the font first, as
        // paintInstructionsText does.
        int stringWidth = g.getFontMetrics().stringWidth(text);
        int stringX = UiUtils.centerWithin(compWidth, stringWidth);
        g.drawString(text, stringX, yLoc);
    }
}
