/*
 * A back-button app page that uploads files dropped onto it as OTA distributions. The drop
 * listener accepts only file lists and hands each file to uploadDistribution, which works on its
 * own thread: it creates the distribution, invites a tester, then updates the release with the
 * returned invitation id, using one random instance identifier for both the first and last calls.
 * The page turns off the launcher's hide-on-deactivate while it exists and turns it back on in
 * dispose. Next slides to a status page, while back and the header label slide to a testers page.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppData;
import com.crashlytics.api.DistributionData;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Launcher;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.json.simple.JSONObject;

/**
 * The home page for showing/uploading/working with OTA distributions associated with a single app.
 */
public class OtaDistributionsPage extends AppPage.BackButtonAppPage {

  /**
   * Loaded once per class; its pixel size also gives the header label's width and height in the
   * constructor.
   */
  private static final BufferedImage IMG_OTA_DISTRIBUTIONS = Resources.createImage(
      "resources/controls/control.button.ota.distributions.png");

  private static final int APP_Y = 28;

  /**
   * Drop listener that uploads files dropped on the page as distributions.
   */
  private final DropTargetAdapter _dropTargetListener = new DropTargetAdapter() {

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      // The drag is accepted on the Java file list flavor, the same flavor that drop() checks.
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
      } else {
        dtde.rejectDrag();
      }
    }

    @Override
    public void dragExit(DropTargetEvent dte)
    {
    }

    @Override
    public void drop(DropTargetDropEvent dtde)
    {
      // Mirrors dragEnter: drops of any other flavor fall through without any accept, reject or
      // completion call.
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        // The drop has to be accepted before the transferable's data is read.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);

        try {
          boolean success = false;

          final Transferable t = dtde.getTransferable();

          @SuppressWarnings("unchecked")
          List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

          if (files != null) {
            // Each file starts its own upload thread, so several dropped files upload in parallel
            // and this loop returns at once.
            for (final File file : files) {
              uploadDistribution(file);
            }
            success = true;
          }

          // Reports failure only when the list was null; success means the uploads were started,
          // not that they finished.
          dtde.dropComplete(success);
        } catch (UnsupportedFlavorException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  };

  private final App _app;
  private DataFlavor _macInputStreamDataFlavor;

  public OtaDistributionsPage(AppPage backPage, AppWindow shell, App app) {
    super(backPage,
        OtaDistributionsPage.class.getSimpleName(),
        EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON),
        true);

    this._app = app;
    setBackEnabled(true);

    JLabel otaDistributions = new JLabel(new ImageIcon(IMG_OTA_DISTRIBUTIONS));
    // Anchored 30 pixels left of the content width, e.g. a 400-pixel content width puts the label
    // at x = 370, 28 pixels down.
    otaDistributions.setBounds(getContentWidth() - 30, APP_Y, IMG_OTA_DISTRIBUTIONS.getWidth(),
        IMG_OTA_DISTRIBUTIONS.getHeight());
    otaDistributions.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Pressing the label acts like the back button, which this class overrides to open the
        // testers page.
        onClickBack();
      }
    });
    add(otaDistributions);

    // Enable drop support for distributions.
    @SuppressWarnings("unused")
    DropTarget dropTarget = new DropTarget(this, _dropTargetListener);

    // Disable hiding when focus is lost.
    setAllowHiding(false);
  }

  /**
   * Undoes the constructor's setAllowHiding(false), so the launcher hides on deactivate again once
   * the page is gone.
   */
  @Override
  protected void dispose() {
    // Re-enable hiding when focus is lost.
    setAllowHiding(true);
    super.dispose();
  }

  @Override
  protected PageAnimator.Type getOnClickBackAnimation() {
    return PageAnimator.Type.CROSS_FADE;
  }

  @Override
  public boolean isInterruptable() {
    return true;
  }

  /**
   * Sets whether the launcher hides itself when deactivated.
   */
  private void setAllowHiding(boolean allowHiding) {
    Launcher launcher = Launcher.getLauncher();

    // With no launcher there is nothing to configure, so the call does nothing.
    if (launcher != null) {
      launcher.setHideOnDeactivate(allowHiding, 0);
    }
  }

  private void uploadDistribution(final File distributionFile) {
    // Network calls run off the caller's thread, and any failure is only logged, never shown on
    // the page.
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          String apiKey = OtaDistributionsPage.this._app.getOrganization().getApiKey();
          String appPackageName = OtaDistributionsPage.this._app.getBundleIdForDisplay();
          // A new random identifier for each upload; the same value is passed again to
          // updateRelease.
          String instanceId = UUID.randomUUID().toString();
          String displayVersion = "1.1.1";
          String buildVersion = "3";
          DeveloperTools.logD("Instance identifier is: " + instanceId);
          AppData appData = new AppData(appPackageName, instanceId, displayVersion, buildVersion);
          DistributionData distributionData = new DistributionData(
              distributionFile, System.currentTimeMillis() / 1000);
          // The result is only logged; the invitation and release update still run when it is
          // false.
          boolean success = DeveloperTools.getWebApi().createDistribution(apiKey, appData,
              distributionData);

          DeveloperTools.logD("Distribution upload success: " + success);

          Thread.sleep(1000);

          JSONObject inviteJson = DeveloperTools.getWebApi().inviteTester(apiKey,
              appPackageName,
              "tester@mail.example",
              "Test Tester");

          DeveloperTools.logD("Invitation success: " + (inviteJson != null));

          // Concatenation turns the id into text whatever its JSON type, e.g. the number 42
          // becomes "42"; an absent key yields "null".
          String invitationId = "" + inviteJson.get("id");

          DeveloperTools.logD("Invitation ID: " + invitationId);

          Thread.sleep(1000);

          // Takes the invitation id from the previous step, so it has to run after inviteTester.
          DeveloperTools.getWebApi().updateRelease(apiKey,
              appPackageName,
              instanceId,
              displayVersion,
              buildVersion,
              invitationId);

        } catch (Exception e) {
          // An exception from any step skips the remaining steps for this file and is only logged.
          DeveloperTools.logE("Crashlytics failed to upload an app distribution.", e);
        }
      }
    }).start();
  }

  @Override
  protected void onClickNext() {
    showPage(new OtaDistributionStatusPage(this), PageAnimator.Type.SLIDE,
        PageAnimator.Direction.NORMAL);
  }

  @Override
  protected void onClickBack() {
    showPage(new OtaTestersPage(this), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
  }

}
