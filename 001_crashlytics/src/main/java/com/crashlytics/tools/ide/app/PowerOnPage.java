/*
 * Start screen with a power button. While the page is shown, a background task works out which IDE
 * projects map to server apps. The constructor starts that task once, on its own thread, and a
 * press on the button never runs it again but only reads its result. A press disables the button
 * and starts a worker thread. That thread pauses 300 ms, waits up to 5 s for the task, then posts
 * the chosen provider's transition to the Swing event thread. If the lookup failed, timed out, or
 * no user is logged in, the provider shows a login page for a retry; otherwise control passes to
 * the controller's onPluginPoweredOn.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PowerOnPage extends AppPage {
    public static final String ID = "PowerOn";

    static final ImageIcon IMG_RIBBON = Resources.createIcon("resources/images/image.ribbon-large.png");
    static final ImageIcon IMG_LOGO = Resources.createIcon("resources/images/image.logo-text.png");

    static final ImageIcon IMG_POWER_ACTIVE = Resources.createIcon("resources/controls/control.button.power.active.png");
    static final ImageIcon IMG_POWER_NORMAL = Resources.createIcon("resources/controls/control.button.power.inactive.png");
    static final ImageIcon IMG_POWER_HOVER = Resources.createIcon("resources/controls/control.button.power.hover.png");
    static final ImageIcon IMG_POWER_ON_WORDS = Resources.createIcon("resources/images/image.power.on.words.png");

    private final JButton _power;
    private static final int MAX_APP_WAIT_SECONDS = 5;
    private AndroidIde<IdeProject> _ide;
    /**
     * A FutureTask runs its callable at most once, so every power press reads the same computed
     * provider.
     */
    private FutureTask<AppPageProvider> _appFuture;
    private AppWindow _shell;

    public PowerOnPage(final AppWindow shell) {
        super(shell, ID, EnumSet.noneOf(PageConfig.class));

        setLayout(MigBoxLayout.createYAxisLayout());

        _ide = shell.getIde();
        _power = new PowerOnButton();
        // JButton's constructor already ran updateUI, so this overrides its disabled icon. A
        // disabled button keeps showing the pressed image until updateUI runs again and resets it
        // to the normal image.
        _power.setDisabledIcon(_power.getPressedIcon());
        _power.addActionListener(_powerListener);
        _shell = shell;

        _appFuture = new FutureTask<AppPageProvider>(new Callable<AppPageProvider>() {
            @Override
            public AppPageProvider call() {
                return getPageProvider(getProjectsWithApps());
            }
        });

        // The lookup starts at construction, before any press, so its result may be ready when the
        // button is clicked.
        new Thread(_appFuture).start();

        // Flexible spacers at the top and bottom take all spare height, which centres the
        // fixed-height items vertically.
        add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
        add(LayoutUtil.centerHorizontally(new JLabel(IMG_RIBBON)), MigBoxLayout.FIX_Y);
        add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
        add(LayoutUtil.centerHorizontally(new JLabel(IMG_LOGO)), MigBoxLayout.FIX_Y);
        add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
        add(LayoutUtil.centerHorizontally(new JLabel(IMG_POWER_ON_WORDS)), MigBoxLayout.FIX_Y);
        add(Box.createVerticalStrut(80), MigBoxLayout.FIX_Y);
        add(LayoutUtil.centerHorizontally(_power), MigBoxLayout.FIX_Y);
        add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    }


    /**
     * Only the presence of the list is checked; its pairs are not passed to the controller, which
     * receives two absent values.
     */
    private AppPageProvider getPageProvider(final Optional<List<Pair<IdeProject, App>>> projectsWithApps) {
        return new AppPageProvider() {
            @Override
            public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                if (!projectsWithApps.isPresent()) {
                    pageHandler.transition(getRequestFailedPage());
                } else {
                    getCrashlyticsWindow().getController().onPluginPoweredOn(pageHandler, Optional.absent(), Optional.absent());

                }
            }
        };
    }

    /**
     * Waits at most 5 seconds. A failed task, an interrupt or a timeout is only logged and then
     * treated like an absent list, which leads to the login page. After a timeout the task keeps
     * running, and a later press can still read its result.
     */
    private AppPageProvider getPageProvider() {
        try {
            return _appFuture.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            DeveloperTools.logW("Crashlytics Authentication failed", e);
        } catch (InterruptedException e) {
            DeveloperTools.logW("Crashlytics Authentication interrupted", e);
        } catch (TimeoutException e) {
            DeveloperTools.logW("Crashlytics Authentication timed out", e);
        }

        return getPageProvider(Optional.<List<Pair<IdeProject, App>>>absent());
    }

    private AppPage getRequestFailedPage() {
        // give them a page that allows them to retry
        return new LoginPage(_shell, _shell.getController().onRelogin(), Optional.absent());
    }

    private final ActionListener _powerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            pressPower();
        }
    };

    public void pressPower() {
        // Disabling the button first keeps repeated clicks from starting further switcher threads
        // while one is pending.
        _power.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pause always runs before the wait on the lookup, and an interrupt only
                    // cuts it short.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }

                // The blocking wait happens on this worker thread, so the Swing event thread stays
                // responsive for up to 5 s.
                final AppPageProvider nextPageProvider = getPageProvider();

                // The transition changes Swing components, so it is posted to the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        nextPageProvider.requestTransition(getCrashlyticsWindow(), PowerOnPage.this, getTransitionHandler(AnimationType.CROSS_FADE, AnimationDirection.NORMAL));
                    }
                });
            }
        }, "Crashlytics Page Switcher").start();
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    public Optional<List<Pair<IdeProject, App>>> getProjectsWithApps() {
        // With no logged-in user the result is absent, the same as a failure, which sends the user
        // to the login page.
        if (DeveloperTools.getWebApi().getCurrentUser() != null) {
            try {
                List<Pair<IdeProject, App>> projectsWithApps = new LinkedList<Pair<IdeProject, App>>();

                for (IdeProject ideProject : _ide.getProjects()) {
                    String apiKey = _ide.getApiKey(ideProject);

                    // Projects whose API key is null or empty are skipped without a server lookup.
                    if (apiKey != null && apiKey.length() > 0) {
                        App app = getAppForProject(ideProject);

                        // projects without a matching app are skipped
                        if (null != app) {
                            DeveloperTools.logD("Crashlytics setting initial app to " + app.getName());
                            projectsWithApps.add(new Pair<IdeProject, App>(ideProject, app));
                        }
                    }
                }

                return Optional.of(projectsWithApps);
            } catch (Exception ex) {
                DeveloperTools.logE("Crashlytics was unable to retrieve apps for projects.", ex);
            }
        }

        return Optional.absent();
    }

    /**
     * updateUI runs from JButton's constructor and on each look-and-feel change, so the icons and
     * transparent styling are reapplied every time.
     */
    static class PowerOnButton extends JButton {
        public void updateUI() {
            super.updateUI();
            setOpaque(false);
            setIcon(IMG_POWER_NORMAL);
            setPressedIcon(IMG_POWER_ACTIVE);
            setDisabledIcon(IMG_POWER_NORMAL);
            setRolloverIcon(IMG_POWER_HOVER);
            setBorder(null);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setSize(IMG_POWER_NORMAL.getIconWidth(), IMG_POWER_NORMAL.getIconHeight());
            // A background with zero alpha keeps any painted background invisible behind the icon
            // images.
            setBackground(new Color(0f, 0f, 0f, 0f));
        }
    }

    /**
     * Fetches the whole app list again on each call, so a lookup makes one request per project
     * with an API key. An IOException or an empty list gives null, while an
     * AuthenticationException reaches the caller. If this project has no match, the first app
     * matching any IDE project is returned. For example, projects A (with no app) and B (with app
     * b) both get b.
     */
    public App getAppForProject(IdeProject project) throws AuthenticationException {
        WebApi api = DeveloperTools.getWebApi();
        List<App> apps;
        try {
            apps = api.getApps(false);
        } catch (IOException e) {
            return null;
        }

        if (apps == null || apps.isEmpty()) {
            return null;
        }

        // start with the app that matches the selected project id
        if (project != null) {
            // Only the first matching app is used, in the order getMatchingApps returns them.
            List<App> matchingApps = App.getMatchingApps(project.getId(), apps);
            if (matchingApps.size() > 0) {
                return matchingApps.get(0);
            }
        }

        // if there's none, look for an app matching any of the IDE's projects
        for (IdeProject p : _ide.getProjects()) {
            List<App> matchingApps = App.getMatchingApps(p.getId(), apps);
            if (matchingApps.size() > 0) {
                return matchingApps.get(0);
            }
        }

        // no matching app
        return null;
    }
}
