/*
 * Builds a one-column, read-only, scrollable table of apps grouped under organization name header
 * rows, and reports the chosen app to a listener. createTable groups the apps by organization and
 * flattens each group into a header row followed by its app rows. It then asks the icon service
 * for each app icon, and each result replaces that app's cell with a copy carrying the icon.
 * AppOrgRenderer draws header rows and app rows with two separate renderers, and row heights come
 * from each rendered component's preferred height.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.swing.AppSelectionListener;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.StickyScrollViewport.StickyTable.RowElement;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.SwingCallback;
import com.crashlytics.util.FunctionalUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * AppOrgTable shows a list of App details under an Organization Name header.
 */
public class AppOrgTable extends JTable {
  private static final int DEFAULT_ROW_HEIGHT = 50;
  private static final Font PROJECT_NAME_FONT = UiConstants.PROJECT_NAME_FONT;
  private static final Font PROJECT_PATH_FONT = UiConstants.PROJECT_PATH_FONT;
  private static final int ICON_PADDING = 8;
  private static final int ICON_SIZE = 34;

  /**
   * The returned scroll pane wraps the table and never shows a horizontal scrollbar. Icon loading
   * starts before the method returns and finishes later through callbacks.
   */
  public static JScrollPane createTable(final List<App> apps,
      final AppSelectionListener listener, final DataService iconService) {
    // The order of this map's entries sets the order of the rows. asyncUpdateAppIcons walks this
    // same map instance again to find each app's row index.
    final Map<String, List<App>> appsByOrgName = FunctionalUtil.groupBy(new FunctionalUtil.Grouper<App, String>() {
        @Override
        public String group(App element) {
          return element.getOrganization().getName();
        }
      }, apps);

    List<RowElement> appsByOrgList = new LinkedList<RowElement>();
    for (Map.Entry<String, List<App>> itemsByEntry : appsByOrgName.entrySet()) {
      appsByOrgList.add(new OrgElement(itemsByEntry.getKey()));
      for (App app : itemsByEntry.getValue()) {
        appsByOrgList.add(new AppElement(app));
      }
    }

    String[] columnNames = new String[] {
        "Application"
    };
    Object[][] dataTable = new Object[appsByOrgList.size()][1];
    for (int i = 0; i < appsByOrgList.size(); i++) {
      dataTable[i] = new Object[1];
      dataTable[i][0] = appsByOrgList.get(i);
    }

    final JTable appTable = new AppOrgTable(dataTable, columnNames, new AppOrgRenderer());
    CustomScrollPane tableScroll = new CustomScrollPane(appTable);
    tableScroll.setOpaque(false);
    tableScroll.getViewport().setOpaque(false);
    tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    appTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Skips events fired while the selection is still changing, and the -1 row reported when
        // the selection is cleared.
        if (!e.getValueIsAdjusting() && appTable.getSelectedRow() >= 0) {
          RowElement rowElement = (RowElement) appTable.getValueAt(
              appTable.getSelectedRow(),
              0);
          // Header rows can still be selected, but selecting one is not reported to the listener.
          if (!rowElement.isHeaderRow()) {
            listener.onAppSelected(((AppElement) rowElement).getApp());
          }
        }
      }
    });
    asyncUpdateAppIcons(iconService, appsByOrgName, appTable);
    return tableScroll;
  }

  private static void asyncUpdateAppIcons(final DataService iconService,
      final Map<String, List<App>> appsByOrgName, final JTable appTable) {
    // Rebuilds row indices in the same order that createTable laid out the rows: each organization
    // adds one row for its header, then one per app. For example, with org A having two apps and
    // org B one, the counter gives apps in A rows 1 and 2 and the app in B row 4. It skips 0 and
    // 3, which are the headers.
    int row = 0;
    for (Map.Entry<String, List<App>> itemsByEntry : appsByOrgName.entrySet()) {
      row += 1;
      for (final App app : itemsByEntry.getValue()) {
        // Copied into a final local so each callback keeps its own row index while the shared
        // counter keeps increasing.
        final int currentRow = row;
        if (app.getIconUrl().isPresent()) {
          SwingCallback<Image> appIconCallback = SwingCallback.from(new Callback<Image>() {
              @Override
              public void call(Image icon) {
                Image scaledIcon = icon;
                // If no image arrives, the cell gets an empty ImageIcon rather than a null icon.
                if (icon != null) {
                  scaledIcon = icon.getScaledInstance(ICON_SIZE, ICON_SIZE,
                      Image.SCALE_SMOOTH);
                }
                // Writes a new AppElement into the model instead of changing the existing one,
                // because AppElement's fields are final.
                appTable.getModel().setValueAt(new AppElement(app,
                    scaledIcon != null ? new ImageIcon(scaledIcon) : new ImageIcon()), currentRow, 0);
              }
            });
            iconService.getIcon(app.getIconUrl().get(), appIconCallback);
        }
        // Counts every app, including those with no icon URL, so the rows that follow stay
        // aligned.
        row += 1;
      }
    }
  }

  public AppOrgTable(Object[][] data, Object[] columnNames, TableCellRenderer renderer) {
    super();
    setDefaultRenderer(Object.class, renderer);
    
    // Makes every cell read-only so that clicks select rows instead of starting an edit.
    setModel(new DefaultTableModel(data, columnNames) {
      @Override
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    });
    setEnabled(true);
    setRowSelectionAllowed(true);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setColumnSelectionAllowed(false);
    setOpaque(false);
    setIntercellSpacing(new Dimension(0, 0));
    setShowGrid(false);
    setShowHorizontalLines(true);
    setGridColor(UiConstants.APP_TABLE_GRID_COLOR);
    setTableHeader(null);
    setPreferredRowHeights();
  }

  /**
   * Returns the tallest preferred height among the rendered components in the row. If that comes
   * to 0, it falls back to the table's default row height.
   */
  public int getPreferredRowHeight(int row) {
    int pref = 0;
    for (int column = 0; column < getColumnCount(); column++) {
      TableCellRenderer renderer = getCellRenderer(row, column);
      Component comp = prepareRenderer(renderer, row, column);
      pref = Math.max(pref, comp.getPreferredSize().height);
    }

    return pref > 0 ? pref : getRowHeight();
  }
  
  public void setPreferredRowHeight(int row) {
    setRowHeight(row, getPreferredRowHeight(row));
  }
  
  /**
   * Runs once from the constructor, measuring each row from the values held at that time.
   */
  public void setPreferredRowHeights() {
    for (int row = 0; row < getRowCount(); row++) {
      setPreferredRowHeight(row);
    }
  }

  /**
   * Row value for an organization header. isHeaderRow returning true makes the renderer and the
   * selection listener treat it as a header.
   */
  public static class OrgElement implements RowElement {
    private final String _org;

    public OrgElement(String org) {
      _org = org;
    }

    @Override
    public String toString() {
      return _org;
    }

    public String getOrg() {
      return _org;
    }

    public boolean isHeaderRow() {
      return true;
    }
  }

  /**
   * Row value for a single app. The one-argument constructor gives an empty icon, which is used
   * until the icon service returns an image.
   */
  public static class AppElement implements RowElement {
    private final App _app;
    private final Icon _icon;

    public AppElement(App app) {
      _app = app;
      _icon = new ImageIcon();
    }
    
    public AppElement(App app, Icon i) {
      _app = app;
      _icon = i;
    }

    @Override
    public String toString() {
      return _app.getName();
    }

    public App getApp() {
      return _app;
    }

    public boolean isHeaderRow() {
      return false;
    }

    public Icon getAppIcon() {
      return _icon;
    }
  }

  private static class AppOrgRenderer  implements TableCellRenderer {
    private final AppRenderer _appRenderer;
    private final OrgRenderer _orgRenderer;
    
    private AppOrgRenderer() {
      _appRenderer = new AppRenderer();
      _orgRenderer = new OrgRenderer();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column) {
      // A null cell value gets no component.
      if (value != null) {
        RowElement item = (RowElement) value;
        if (item.isHeaderRow()) {
          return _orgRenderer.getComponent(row, ((OrgElement) value).getOrg());
        }
        return _appRenderer.getComponent((AppElement) item, isSelected);
      }

      return null;
    }
  }

  private static class OrgRenderer {
    public JComponent getComponent(int row, String orgName) {
      // Only the first header gets a 1-pixel top line. Every header gets a 1-pixel bottom line,
      // which separates it from the row below.
      int topBorderSize = row == 0 ? 1 : 0;
      JLabel text = UiUtils.createPlaintextLabel(orgName);
      text.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      text.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18)); // top, left, bottom, right

      JPanel orgPanel = new JPanel(new BorderLayout());
      orgPanel.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
      orgPanel.setBorder(BorderFactory.createMatteBorder(topBorderSize, 0, 1, 0, UiConstants.APP_TABLE_GRID_COLOR));
      orgPanel.add(text, BorderLayout.CENTER);

      return orgPanel;
    }
  }

  /**
   * One shared panel is reused for every app cell, so getComponent must reset every text, icon and
   * color property on each call. Otherwise values from the last row drawn would show in this one.
   */
  private static class AppRenderer {

    private JLabel _appName;
    private JLabel _appId;
    private JLabel _appIcon = new JLabel();

    private JPanel _appPanel;

    public AppRenderer() {
      // Reserves a fixed-width column for the 34-pixel icon plus 8 pixels of padding. It also asks
      // for a 50-pixel height, which feeds the preferred row height.
      _appIcon.setPreferredSize(new Dimension(ICON_SIZE + ICON_PADDING, DEFAULT_ROW_HEIGHT));

      _appName = UiUtils.createPlaintextLabel("");
      _appName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      _appName.setFont(PROJECT_NAME_FONT);
      _appId = UiUtils.createPlaintextLabel("");
      _appId.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
      _appId.setFont(PROJECT_PATH_FONT);

      JPanel appInfoPanel = LayoutUtil.createTransparentPanel();
      appInfoPanel.setLayout(new MigLayout("", "[grow]", "[]4[]"));
      appInfoPanel.add(_appName);
      appInfoPanel.add(_appId);

      _appPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
      _appPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 0));

      _appPanel.add(_appIcon, BorderLayout.WEST);
      _appPanel.add(appInfoPanel, BorderLayout.CENTER);
    }

    public JComponent getComponent(AppElement appEl, boolean isSelected) {
      App app = appEl.getApp();

      _appName.setText(app.getName());
      _appId.setText(app.getBundleIdForDisplay());
      _appIcon.setIcon(appEl.getAppIcon());

      // An unselected row is made non-opaque, so its background color is not painted and the table
      // shows through.
      _appPanel.setBackground(isSelected ? Color.BLUE : UiConstants.COLOR_BACKGROUND);
      _appPanel.setOpaque(isSelected ? true : false);
      return _appPanel;
    }
  }
}
