/*
 * Builds an app chooser: a header row with an app count and a new-app button, above a scrollable
 * app table. User actions are forwarded to the AppSelectorPanelListener given at construction. The
 * button calls onNewAppRequested, and a selection in the table calls onAppSelected. Components are
 * created before they are laid out, because layoutComponents places the fields that initComponents
 * assigns.
 */
package com.crashlytics.swing;

import com.crashlytics.api.App;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.ide.app.AppOrgTable;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AppSelectorPanel extends JPanel {
  private static final ImageIcon CONTROL_PLUS = Resources.createIcon("resources/controls/control.button.plus.normal.png");
  
  private JScrollPane _appSelectionTableScroll;
  private JButton _newAppButton;
  private JLabel _appsCountLabel;
  private final AppSelectorPanelListener _listener;
  
  public AppSelectorPanel(List<App> apps, DataService dataService, AppSelectorPanelListener listener) {
    _listener = listener;
    // The apps are copied into a new list before the count and table are built from them.
    initComponents(new LinkedList<App>(apps), dataService);
    layoutComponents();
  }
  
  private void initComponents(List<App> apps, DataService dataService) {
    int appsCount = apps.size();
    // The count text is set once here from the list's size and is not updated by this class
    // afterwards.
    _appsCountLabel = new JLabel(appsCount + UiUtils.pluralize(appsCount, " app", " apps"));
    _appsCountLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    
    _newAppButton = new UndecoratedButton(TextResource.IssuesPage_newApp, CONTROL_PLUS);
    _newAppButton.setFont(UiConstants.FONT_DEFAULT);
    _newAppButton.setForeground(UiConstants.BUTTON_NORMAL_COLOR);
    _newAppButton.getModel().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        _listener.onNewAppRequested();
      }
    });
    
    // AppOrgTable builds the scroll pane and table. Its selection callback is simply relayed to
    // the panel's listener.
    _appSelectionTableScroll = AppOrgTable.createTable(apps, new AppSelectionListener() {
      @Override
      public void onAppSelected(App app) {
        _listener.onAppSelected(app);
      }
    }, dataService);
  }
  
  private void layoutComponents() {
    JPanel topPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    // 10 px of vertical and 18 px of horizontal padding around the header row.
    topPanel.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
    topPanel.add(_appsCountLabel, BorderLayout.WEST);
    topPanel.add(_newAppButton, BorderLayout.EAST);
    
    setOpaque(false);
    setLayout(new BorderLayout());
    add(topPanel, BorderLayout.NORTH);
    add(_appSelectionTableScroll, BorderLayout.CENTER);
  }
  
  /**
   * Implemented by the panel's owner to react to app selections and new-app requests.
   */
  public static interface AppSelectorPanelListener {
    public void onAppSelected(App app);
    public void onNewAppRequested();
  }
}
