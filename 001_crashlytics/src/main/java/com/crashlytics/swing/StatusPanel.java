/*
 * Runs a status bar that slides open and shut by changing its height and vertical position.
 * setStatus and hideAfter queue show and hide animations on a single-thread executor. Each queued
 * task waits on a latch until its animation ends, so animations run one at a time in the order
 * they were submitted. _visibilityState skips a toggle to the state the bar is already in. dispose
 * queues the release of the timing source and the executor shutdown behind any pending animations.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

public class StatusPanel {

    private final static int HORIZONTAL_GAP = 5;
    private final static int VERTICAL_GAP = 1;

    private final JPanel _statusPane;
    private final JLabel _statusText;
    private final ExecutorService _animationExecutor;
    private final TimingSource _timingSource;
    /**
     * This is the panel's y coordinate from the constructor bounds; each animation frame measures
     * from it, so the bar grows upward from this line.
     */
    private int _startY;

    private enum Visibility {
        SHOW, HIDE
    }
    /**
     * Starts as HIDE to match the zero-height bounds that the constructor sets.
     */
    private Visibility _visibilityState = Visibility.HIDE;

    public StatusPanel(Rectangle panelSize) {
        _animationExecutor = Executors.newSingleThreadExecutor();
        _timingSource = new SwingTimerTimingSource();
        _timingSource.init();

        _statusPane = new JPanel() {
            @Override
            public void paintComponent(Graphics graphics) {
                // Passing size minus one makes width and height the last pixel column and row.
                paintStatusBox(graphics, getWidth() - 1, getHeight() - 1);
            }

            private void paintStatusBox(Graphics g, int width, int height) {
                // Paint the shadow
                Graphics2D g2d = (Graphics2D) g.create();
                // The three shadow lines fade from alpha 0.6 at the bottom row to 0.2 two rows up.
                g2d.setColor(Color.BLACK);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                g2d.drawLine(0, height, width, height);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                g2d.drawLine(0, height-1, width, height-1);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                g2d.drawLine(0, height-2, width, height-2);

                // Paint the component itself
                g2d.setColor(UiConstants.STATUS_PANEL_COLOR);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2d.fillRect(0, 0, width, height);
                g2d.dispose();
            }
        };

        _statusText = new JLabel();
        _statusText.setHorizontalAlignment(SwingConstants.RIGHT);
        _statusText.setForeground(UiConstants.STATUS_PANEL_TEXT_COLOR);

        _statusPane.setOpaque(true);
        FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, HORIZONTAL_GAP, VERTICAL_GAP);
        _statusPane.setLayout(flowLayout);
        _statusPane.add(_statusText);
        _statusPane.setBounds(panelSize);

        _statusPane.setPreferredSize(new Dimension(panelSize.width, panelSize.height));
        _startY = _statusPane.getY();
        updatePanelBounds(0);
    }

    public void dispose() {
        // Shutdown is submitted as a task, so animations already queued finish before the timing
        // source is disposed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                _statusText.setText("");
                if (!_animationExecutor.isShutdown()) {

                    _animationExecutor.submit(new Runnable() {
                        @Override
                        public void run() {

                            _timingSource.dispose();
                            _animationExecutor.shutdown();
                        }
                    });
                }
            }
        });
    }

    public JComponent getView() {
        return _statusPane;
    }

    public void setStatus(final String status) {
        // The text changes at once, outside the queue; only the slide-in waits its turn.
        _statusText.setText(status);
        if (!_animationExecutor.isShutdown()) {
            _animationExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    toggleStatusBar(Visibility.SHOW, 0, TimeUnit.MILLISECONDS);
                }
            });
        }
    }

    public void hideAfter(final long delay, final TimeUnit timeUnit) {
        // Captures the text at call time so that the text is cleared after hiding only if no newer
        // status replaced it in the meantime.
        final String shownText = _statusText.getText();
        if (!_animationExecutor.isShutdown()) {
            _animationExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    toggleStatusBar(Visibility.HIDE, delay, timeUnit);
                    if (shownText.equals(_statusText.getText())) {
                        _statusText.setText("");
                    }
                }
            });
        }
    }

    private void toggleStatusBar(final Visibility animationMode, long delay, TimeUnit timeUnit) {
        // A repeated show or hide returns at once without animating or blocking.
        if (animationMode.equals(_visibilityState)) {
            return;
        }

        // The executor thread blocks here until end() counts the latch down, which holds back the
        // next queued toggle until this one finishes. The state is updated only in end(), so it
        // changes only after the animation completes.
        final CountDownLatch latch = new CountDownLatch(1);
        Animator animator = new Animator.Builder(_timingSource)
                .addTarget(new TimingTargetAdapter() {
                    @Override
                    public void timingEvent(Animator animator, double animationFraction) {
                        updatePanelBounds(animationFraction);
                        _statusPane.repaint();
                    }

                    @Override
                    public void end(Animator animator) {
                        _visibilityState = animationMode;
                        latch.countDown();
                    }
                })
                .setStartDelay(delay, timeUnit)
                .setDuration(300, TimeUnit.MILLISECONDS)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setStartDirection(
                        animationMode.equals(Visibility.SHOW)
                                ? Animator.Direction.FORWARD
                                : Animator.Direction.BACKWARD
                ).build();
        // SHOW runs forward from fraction 0 to 1 and opens the bar; HIDE runs backward from 1 to 0
        // and closes it, after the optional start delay.
        animator.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Interrupted while waiting for error panel animation", e);
        }
    }

    private void updatePanelBounds(double animationFraction) {
        // Height is the preferred height times the fraction, and the top moves up by the same
        // amount. For example, with preferred height 20, _startY 100 and fraction 0.5, y becomes
        // 90 and height 10; at fraction 0 the bar has zero height.
        _statusPane.setLocation(_statusPane.getX(), _startY - (int) (_statusPane.getPreferredSize().getHeight() * animationFraction));
        _statusPane.setSize((int) _statusPane.getPreferredSize().getWidth(), (int) (_statusPane.getPreferredSize().getHeight() * animationFraction));
    }
}
