/*
 * Shows the beta distributions for an app inside a card panel and forwards user actions to a
 * BetaController, which reports back through the BetaListener methods. The constructor routes the
 * DistributionsPanel callbacks (file drop, drop failure, release selection and upload click) to
 * the controller, together with the App most recently given by the constructor or paneShown. addTo
 * adds the pane as the DISTRIBUTIONS card and pauses and resumes the panel's animations around
 * card fades. Incoming release summaries are grouped by display version, sorted newest build first
 * within and across groups, and flattened into header rows followed by distribution rows.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.ErrorPanelContainer;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.PreventInteractionsPane;
import com.crashlytics.swing.ota.DistributionsPanel;
import com.crashlytics.swing.ota.DistributionsPanelListener;
import com.crashlytics.swing.ota.DistributionsTableDistributionItem;
import com.crashlytics.swing.ota.DistributionsTableItem;
import com.crashlytics.swing.ota.DistributionsTableVersionHeaderItem;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.util.FunctionalUtil;
import com.google.common.base.Optional;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BetaPane implements AppPane, BetaController.BetaListener {
  /**
   * Card name under which the container is added, and the name the fade listener compares against
   * in both callbacks.
   */
  public static final String DISTRIBUTIONS = "DISTRIBUTIONS";

  /**
   * The DistributionsPanel for drag/drop upload target and APK listing
   */
  private DistributionsPanel _distributionsPanel;

  /**
   * Wraps the DistributionsPanel so that error text can be shown over it.
   */
  private ErrorPanelContainer _distributionsErrorPanelContainer;

  /**
   * Blocks user interaction while a drop is being handled.
   */
  private final Component _preventInteractionsPane = new PreventInteractionsPane();

  /**
   * For forwarding page events for processing
   */
  private final BetaController _betaController;
  /**
   * Replaced on every paneShown, so a later drop is attributed to the app on screen at that time
   * rather than the one passed to the constructor.
   */
  private App _app;

  public BetaPane(BetaController betaController, App app) {
    _app = app;
    _betaController = betaController;
    _distributionsPanel = new DistributionsPanel();
    _distributionsPanel.addDistributionsPanelListener(new DistributionsPanelListener() {

        @Override
        public void distributionDropSuccess(File distributionFile) {
          // Reads the _app field when the drop happens instead of capturing the constructor
          // argument, so it follows paneShown updates.
          _betaController.onApkSelected(_app, distributionFile);
        }

        @Override
        public void distributionDropFailure(String message) {
          _betaController.onError(Optional.of(message));
        }

        @Override
        public void releaseSummarySelected(ReleaseSummary releaseSummary) {
          _betaController.onReleaseSummarySelected(releaseSummary);
        }

        @Override
        public void uploadApkUploadClicked() {
          _betaController.onApkUploading();
        }
      });

    // The wrapper, not the bare panel, is what getContainer hands to the card panel and what
    // dispose acts on.
    _distributionsErrorPanelContainer = new ErrorPanelContainer(_distributionsPanel);
  }

  public void addTo(IssuesPage page, FadingCardPanel issueCardContainer) {
    issueCardContainer.add(getContainer(), DISTRIBUTIONS);

    issueCardContainer.addFadingCardLayoutListener(new FadingCardPanel.FadingCardLayoutListener() {

        @Override
        public void animationStarting(String currentName, String pendingName) {
          // Animations stay paused while a fade is bringing the distributions card in, and resume
          // only once the fade completes with that card current.
          if(DISTRIBUTIONS.equals(pendingName)) {
            _distributionsPanel.pauseAnimations();
          }
        }

        @Override
        public void animationComplete(String prevName, String currentName) {
          if(DISTRIBUTIONS.equals(currentName)) {
            _distributionsPanel.resumeAnimations();
          }
        }
      });

  }

  public Component getContainer() {
    return _distributionsErrorPanelContainer;
  }

  @Override
  public void dispose() {
    _distributionsErrorPanelContainer.dispose();
  }

  @Override
  public void paneShown(App app) {
    _app = app;
    _betaController.onBetaPaneShown(this, app);
  }

  @Override
  public void paneHidden() { _betaController.onBetaPaneHidden(); }

  @Override
  public void setHandlingDropUiState(boolean handlingDrop) {
    _distributionsPanel.displayDropHandlingState(handlingDrop);
    // The blocking component is not added to any container in this class; the controller receives
    // it along with the flag and decides where it goes.
    _preventInteractionsPane.setVisible(handlingDrop);

    _betaController.onHandlingDropUiStateChanged(_preventInteractionsPane, handlingDrop);
  }

  @Override
  public void showApkError(Throwable t) {
    DeveloperTools.logE("Failed to display a file chooser for APK upload", t);
    _distributionsErrorPanelContainer.showErrorText(TextResource.IssuesPage_noApkUpload);
  }

  @Override
  public void distributionsUpdated(Iterable<ReleaseSummary> releaseSummaries) {
    // A null argument clears the table by setting an empty list rather than leaving the old rows.
    _distributionsPanel.setObjects(releaseSummaries == null ? new ArrayList<DistributionsTableItem>()
                                   : collectDistributionsTableItems(releaseSummaries));
  }

  @Override
  public void showError(Optional<String> message) {
    // An absent message shows nothing; a present one appears after a 500 ms delay.
    if (message.isPresent()) {
      _distributionsErrorPanelContainer.showErrorTextDelayed(message.get(), 500, TimeUnit.MILLISECONDS);
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  //                                                                          //
  //                       Distributions table population.                    //
  //                                                                          //
  //////////////////////////////////////////////////////////////////////////////

  private static Comparator<ReleaseSummary> buildVersionSort = new Comparator<ReleaseSummary>() {
      @Override
      public int compare(ReleaseSummary rs1, ReleaseSummary rs2) {
        // Descending by build version: with rs1 at 12 and rs2 at 15 the result is 3, which is
        // positive, so rs2 sorts first.
        return rs2.buildVersionAsInt - rs1.buildVersionAsInt;
      }
    };

  private static Comparator<Map.Entry<String, List<ReleaseSummary>>> containedBuildVersionSort =
    new Comparator<Map.Entry<String, List<ReleaseSummary>>>() {

        @Override
        public int compare(Map.Entry<String, List<ReleaseSummary>> e1, Map.Entry<String, List<ReleaseSummary>> e2) {
          // Each group's members are sorted by descending build version, so the
          // first member holds the group's highest build version.
          return e2.getValue().get(0).buildVersionAsInt - e1.getValue().get(0).buildVersionAsInt;
        }
    };

  private static FunctionalUtil.Grouper<ReleaseSummary, String> releaseSummaryDisplayNameGrouper = new FunctionalUtil.Grouper<ReleaseSummary, String>() {
      // Groups by the displayVersion string, so several builds that share a display version fall
      // under one header.
      @Override public String group(ReleaseSummary element) { return element.displayVersion; }
    };

  private static List<DistributionsTableItem> collectDistributionsTableItems(Iterable<ReleaseSummary> releaseSummaries) {
    Map<String, List<ReleaseSummary>> releaseSummariesByDisplayName
      = FunctionalUtil.groupBy(releaseSummaryDisplayNameGrouper, releaseSummaries);
    // Must run before the entry sort, because containedBuildVersionSort reads element 0 of each
    // group as its newest build.
    releaseSummariesByDisplayName = FunctionalUtil.sortValues(buildVersionSort, releaseSummariesByDisplayName);
    // Entries are copied into a list because the map's entry set cannot be sorted in place.
    List<Map.Entry<String, List<ReleaseSummary>>> entries
      = new ArrayList<Map.Entry<String,List<ReleaseSummary>>>(releaseSummariesByDisplayName.entrySet());
    Collections.sort(entries, containedBuildVersionSort);

    // Example: builds "1.0"/10, "1.1"/12 and "1.0"/11 give groups "1.0":[11,10] and "1.1":[12],
    // ordered 1.1 then 1.0, so the rows are header 1.1, 12, header 1.0, 11, 10.
    return flattenToDistributionsTableRows(entries);
  }

  private static List<DistributionsTableItem> flattenToDistributionsTableRows(List<Map.Entry<String, List<ReleaseSummary>>> sortedItems) {
    List<DistributionsTableItem> rows = new ArrayList<DistributionsTableItem>();
    for (Map.Entry<String, List<ReleaseSummary>> entry : sortedItems) {
      // Each group contributes one header row, followed by one row per summary in the group's
      // sorted order.
      rows.add(new DistributionsTableVersionHeaderItem(entry.getKey()));
      for (ReleaseSummary releaseSummary : entry.getValue()) {
        rows.add(new DistributionsTableDistributionItem(releaseSummary));
      }
    }
    return rows;
  }
}
