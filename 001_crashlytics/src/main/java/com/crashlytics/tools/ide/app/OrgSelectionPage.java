/*
 * Lets the user pick an organization from a table and passes the choice to a listener when Next is
 * clicked. Organizations are fetched from the web API on a background thread at construction,
 * using the cache, and again on every show with the cache cleared. The table is refilled on the
 * event thread only when the number of organizations has changed, and the first row is then
 * selected. Each successful fetch also starts an SDK refresh on its own thread, and an
 * authentication failure sends the user to the login page.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrgSelectionPage extends BackButtonAppPage
{
    public static final String ID = "OrgSelection";
    private final OrgSelectionTable _table;
    private final OrgSelectionPageUiListener _uiListener;

    /**
     * Receives this page, its transition handler and the chosen organization.
     */
    public interface OrgSelectionPageUiListener
    {
        public void onOrgSelected(AppPage currentAppPage, PageTransitionHandler pageHandler,
                                  Organization selectedOrg);
    }

    public OrgSelectionPage(AppPage backPage, OrgSelectionPageUiListener orgSelectionPageUiListener)
    {
        super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
        _uiListener = orgSelectionPageUiListener;

        _table = new OrgSelectionTable();

        // Keeps Next enabled only while a row is selected.
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent evt)
            {
                setNextEnabled(_table.getSelected() != null);
            }
        });

        JLabel title = LayoutUtil.createTitleLabel(TextResource.OrgSelectionPage_title);
        JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.of(getNextButton()));

        // Add layout components
        setLayout(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(_table.addToScrollPane(), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // The first load may use cached organizations.
        asyncLoadOrgs(false);
    }

    @Override
    public void onShow()
    {
        // Reloads bypassing the cache so new organizations appear on return to the page.
        asyncLoadOrgs(true);
        super.onShow();
    }

    private void asyncLoadOrgs(final boolean clearCache)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null result leaves the table unchanged; no error is shown.
                    final List<Organization> orgs = DeveloperTools.getWebApi().getOrgs(clearCache);
                    if (orgs == null) {
                        return;
                    }

                    // Starts whenever organizations load, even when the table is not refilled.
                    asyncRefreshSdks();
                    // Only update table if the number of orgs has changed
                    if (_table.getRowCount() != orgs.size())
                    {
                        // The table is touched only on the event thread, from invokeLater.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Disable next button while the table is updated
                                setNextEnabled(false);

                                // With three organizations the first is selected and Next enabled;
                                // with none, nothing is selected and Next stays disabled.
                                _table.setObjects(orgs);
                                if (!orgs.isEmpty())
                                {
                                    _table.setSelected(orgs.get(0));
                                }

                                // Re-enable only while a row is selected
                                setNextEnabled(_table.getSelected() != null);
                            }
                        });
                    }
                }
                catch (IOException e)
                {
                    DeveloperTools.logW("Unable to refresh orgs", e);
                }
                catch (AuthenticationException e)
                {
                    DeveloperTools.logW("Crashlytics authentication failed", e);
                    // An authentication failure replaces further loading with the login page,
                    // opened from this page.
                    showLoginPage(OrgSelectionPage.this);
                }
            }
        }, "Crashlytics Org Loader").start();
    }

    private void asyncRefreshSdks()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on its own thread so the org loader does not wait for the refresh.
                getCrashlyticsWindow().getIde().updateThenRefreshSDKs(false);
            }
        }, "Crashlytics SDK Refresher").start();
    }

    public Organization getSelectedOrg()
    {
        return _table.getSelected();
    }

    @Override
    public void onClickNext()
    {
        // Passes the current selection; Next is enabled only while one exists.
        _uiListener.onOrgSelected(this, getTransitionHandler(), getSelectedOrg());
    }

    @Override
    public boolean isInterruptable()
    {
        return false;
    }

    /**
     * Each row stacks the organization name over its app count, centered between flexible spacers.
     */
    private class OrgSelectionTable extends AppTable<Organization>
    {
        private final Font _orgNameFont = UiConstants.ORG_NAME_FONT;
        private final Font _appCountFont = UiConstants.APP_COUNT_FONT;

        @Override
        protected Class<Organization> getTableClass()
        {
            return Organization.class;
        }

        @Override
        protected void configureRow(JPanel rowPanel, Organization org)
        {
            JLabel name = UiUtils.createPlaintextLabel(org.getName());
            name.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
            name.setFont(_orgNameFont);

            int appCnt = org.getAppCount();
            // Picks the singular only for exactly one: 1 gives "1 app", 0 gives "0 apps", 5 gives
            // "5 apps".
            JLabel appCount = new JLabel(appCnt + " " + ((appCnt == 1) ? "app" : "apps"));
            appCount.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
            appCount.setFont(_appCountFont);

            // Add components
            rowPanel.setLayout(MigBoxLayout.createYAxisLayout());
            rowPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 18));
            rowPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
            rowPanel.add(name, MigBoxLayout.FIX_Y);
            rowPanel.add(Box.createVerticalStrut(2), MigBoxLayout.FIX_Y);
            rowPanel.add(appCount, MigBoxLayout.FIX_Y);
            rowPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
        }
    }
}
