/*
 * Shows a list of IDE projects, one row per project, ordered so projects without a Crashlytics API
 * key come first and keyed ones last, each group sorted by name. setObjects clears the two
 * per-project caches, orders the list by the API key it looks up, then hands the list to the base
 * table. configureRow later reads the same caches to build each row: a scaled launcher icon, a
 * badge and grayed text for keyed projects, the name, and the id if there is one. When there are
 * no rows, a centered placeholder image is painted instead.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProjectSelectionTable extends AppTable<IdeProject> {
  private static final BufferedImage IMG_NO_ANDROID_PROJECTS = Resources.createImage("resources/images/image.no-android-projects.png");
  private static final BufferedImage IMG_NO_ANDROID_MODULES = Resources.createImage("resources/images/image.no-android-modules.png");
  private final static ImageIcon IMG_CRASHLYTICS_ENABLED = Resources.createIcon("resources/controls/crashlytics.enabled.indicator.png");

  private static final int ICON_PADDING = 8;
  private static final int ICON_SIZE = 27;

  /**
   * Chosen once in the constructor: the modules image when the IDE uses IntelliJ naming, otherwise
   * the projects image.
   */
  private BufferedImage _imgEmptyProjectTable = IMG_NO_ANDROID_PROJECTS;

  /**
   * Both caches are keyed by project and emptied at the start of each setObjects call, so icons
   * and keys are fetched again for every new list.
   */
  private final Map<IdeProject, Image> _cachedProjIcons = new HashMap<IdeProject, Image>();
  private final Map<IdeProject, String> _cachedProjApiKeys = new HashMap<IdeProject, String>();
  private final AndroidIde _ide;

  public ProjectSelectionTable(final AndroidIde ide) {
    _ide = ide;

    if (_ide.usesIntellijNaming()) {
      _imgEmptyProjectTable = IMG_NO_ANDROID_MODULES;
    }

    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiConstants.APP_TABLE_GRID_COLOR));
  }

  @Override
  public void setObjects(Collection<? extends IdeProject> projects) {
    // Clearing first makes the ordering below use fresh API keys rather than ones cached for an
    // earlier list.
    _cachedProjIcons.clear();
    _cachedProjApiKeys.clear();

    ArrayList<IdeProject> projectsWithCrashlytics = new ArrayList<IdeProject>();
    ArrayList<IdeProject> projectsWithoutCrashlytics = new ArrayList<IdeProject>();

    // A null or empty key counts as "no Crashlytics"; configureRow uses the same test to decide on
    // graying and the badge.
    for (IdeProject ideProject : projects) {
      String apiKey = getCachedApiKey(ideProject);
      if (apiKey == null || apiKey.isEmpty()) {
        projectsWithoutCrashlytics.add(ideProject);
      } else {
        projectsWithCrashlytics.add(ideProject);
      }
    }

    Collections.sort(projectsWithoutCrashlytics, IdeProject.NAME_COMPARATOR);
    Collections.sort(projectsWithCrashlytics, IdeProject.NAME_COMPARATOR);

    // Unkeyed projects come first: for B (keyed), C and A (unkeyed) the final order is A, C, B.
    projectsWithoutCrashlytics.addAll(projectsWithCrashlytics);

    super.setObjects(projectsWithoutCrashlytics);
  }

  @Override
  protected void paintEmptyDataBackground(final Graphics g) {
    // Centers the image horizontally at a fixed top offset of 122; with a 500-pixel-wide table and
    // a 200-pixel image, x is 250 - 100 = 150.
    g.drawImage(_imgEmptyProjectTable, getWidth() / 2 - _imgEmptyProjectTable.getWidth() / 2, 122, null);
  }

  /**
   * Reads the icon file at most once per list and scales it to 27x27. Nothing is stored when the
   * project has no icon file or loading throws, so later calls for that project try again and
   * return null.
   */
  private Image getCachedIcon(IdeProject proj) {
    if (!_cachedProjIcons.containsKey(proj)) {
      try {
        // loads and scales the image, stores it.
        File imageFile = proj.getIcon();
        if (imageFile != null) {
          BufferedImage origImage = ImageIO.read(imageFile);
          Image scaledImg = origImage.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH);
          _cachedProjIcons.put(proj, scaledImg);
        }
      } catch (Exception e) {
        DeveloperTools.logW("Logging caught exception: Could not load launcher icon for: " + proj.getName(), e);
        return null; // It's non-fatal that we can't load an img, just use a null icon
      }
    }
    return _cachedProjIcons.get(proj);
  }

  private String getCachedApiKey(final IdeProject proj) {
    // Uses containsKey rather than a null check so that a null key returned by the IDE is cached
    // too and not requested again.
    if (!_cachedProjApiKeys.containsKey(proj)) {
      String apiKey = _ide.getApiKey(proj);
      _cachedProjApiKeys.put(proj, apiKey);
    }
    return _cachedProjApiKeys.get(proj);
  }

  @Override
  protected Class<IdeProject> getTableClass() {
    return IdeProject.class;
  }

  @Override
  protected void configureRow(final JPanel rowPanel, final IdeProject proj) {
    Color projNameColor = UiConstants.COLOR_TEXT_PRIMARY;
    Color projIdColor = UiConstants.COLOR_TEXT_SECONDARY;
    // 27 + 2 * 8 = 43, a square cell with 8 pixels of padding around the 27-pixel icon.
    int iconPanelSize = ICON_SIZE + 2 * ICON_PADDING;

    String apiKey = getCachedApiKey(proj);

    JPanel iconPanel = LayoutUtil.createTransparentPanel();
    iconPanel.setPreferredSize(new Dimension(iconPanelSize, iconPanelSize));

    // Keyed rows get the disabled text color for both labels and the enabled badge.
    if (apiKey != null && apiKey.length() > 0) {
      // Gray out the text in this row if Crashlytics is enabled
      projNameColor = UiConstants.COLOR_TEXT_DISABLED;
      projIdColor = UiConstants.COLOR_TEXT_DISABLED;

      // Add the Crashlytics enabled badge
      JLabel imageLabel = new JLabel(IMG_CRASHLYTICS_ENABLED);
      // The badge is added before the icon label; in Swing's z-order earlier children paint on
      // top, so where the two overlap the badge shows above the icon.
      imageLabel.setBounds(new Rectangle(3, 18, 24, 24));
      iconPanel.add(imageLabel);
    }

    // add the icon image
    Image icon = getCachedIcon(proj);
    // A project whose icon is missing or failed to load still keeps the 43-pixel cell, so row text
    // stays aligned.
    if (icon != null) {
      JLabel imageLabel = new JLabel(new ImageIcon(icon));
      imageLabel.setBounds(new Rectangle(0, 0, iconPanelSize, iconPanelSize));
      iconPanel.add(imageLabel);
    }

    JPanel leftPanel = LayoutUtil.createTransparentPanel();
    leftPanel.setLayout(MigBoxLayout.createXAxisLayout());
    leftPanel.add(Box.createHorizontalStrut(10), MigBoxLayout.FIX_X);
    leftPanel.add(iconPanel, MigBoxLayout.FIX_X);

    JLabel projName = new JLabel(proj.getName());
    projName.setForeground(projNameColor);
    projName.setFont(UiConstants.PROJECT_NAME_FONT);

    // Build vertical info panel
    JPanel appInfoPanel = LayoutUtil.createTransparentPanel();
    appInfoPanel.setLayout(MigBoxLayout.createYAxisLayout());
    appInfoPanel.add(projName, MigBoxLayout.FIX_Y);

    // The second, smaller line only appears when the project has an id.
    if (proj.getId() != null) {
      JLabel projId = new JLabel(proj.getId());
      projId.setForeground(projIdColor);
      projId.setFont(UiConstants.PROJECT_PATH_FONT);
      appInfoPanel.add(projId, MigBoxLayout.FIX_Y);
    }

    // Build the row overall
    rowPanel.setLayout(new BorderLayout(10, 0));
    // The fixed-width icon column goes WEST and the name/id stack takes the remaining CENTER
    // width, with a 10-pixel gap between them.
    rowPanel.add(leftPanel, BorderLayout.WEST);
    rowPanel.add(appInfoPanel, BorderLayout.CENTER);
  }
}
