/*
 * Turns Progress reports from any thread into updates of a status panel and a thin progress bar,
 * which show while work runs and hide when it reaches 100 percent. The factory places both at
 * footer positions relative to the app height. getProgressBar and getStatusBar hand out the views
 * so the caller can add them to a container.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;

import java.awt.Rectangle;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Glues together a status panel and progress bar, and acts as a Callback&lt;Progress&gt;.
 *
 */
public class ProgressUpdater implements Callback<Progress> {

  private final StatusPanel _statusPanel;
  private final JProgressBar _progressBar;

  public static ProgressUpdater createAppFooterProgressUpdater(final int statusPanelWidth) {
    Rectangle statusPanelRectangle = new Rectangle(0, UiConstants.APP_HEIGHT + 15, statusPanelWidth, 20);
    // The 5-pixel bar spans APP_HEIGHT - 10 to APP_HEIGHT - 5, which leaves a 20-pixel gap above
    // the status panel starting at APP_HEIGHT + 15.
    Rectangle progressBarRectangle = new Rectangle(0, UiConstants.APP_HEIGHT + 15 - 20 - 5, statusPanelWidth, 5);

    StatusPanel statusPanel = new StatusPanel(statusPanelRectangle);
    JProgressBar progressBar = new JProgressBar() {
      {
        setBounds(progressBarRectangle);
        setVisible(false);
      }

      @Override
      public void updateUI() {
        setUI(new SimpleProgressBarUi());
      }
    };

    return new ProgressUpdater(statusPanel, progressBar);
  }

  /**
   * For callers that need a Callback<Progress> but show nothing; every report is discarded.
   */
  public static Callback<Progress> createEmptyProgressCallback() {
    return new Callback<Progress>() {
      @Override
      public void call(Progress element) {
      }
    };
  }

  public ProgressUpdater(StatusPanel statusPanel, JProgressBar progressBar) {
    _statusPanel = statusPanel;
    _progressBar = progressBar;
  }

  @Override
  public void call(final Progress progress) {
    // Always run this on the swing event thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _statusPanel.setStatus(progress.message);
        _progressBar.setVisible(true);
        _progressBar.setValue(progress.percent);
        // Only exactly 100 ends the run: the panel is asked to hide after 300 milliseconds, so the
        // last message stays briefly, and the bar hides at once.
        if (progress.percent == 100) {
          _statusPanel.setStatus(progress.message);
          _statusPanel.hideAfter(300, TimeUnit.MILLISECONDS);
          _progressBar.setVisible(false);
        }
      }
    });
  }

  public JComponent getProgressBar() {
    return _progressBar;
  }

  public JComponent getStatusBar() {
    return _statusPanel.getView();
  }

  public void hide() {
    _progressBar.setVisible(false);
    _statusPanel.hideAfter(0, TimeUnit.MILLISECONDS);
  }

  public void dispose() {
    _statusPanel.dispose();
  }
}
