/*
 * Runs a background check against the web API for a pending kit install intent and deletes the
 * intent on the back end as soon as it is found. Then, on the Swing thread, it posts a sticky
 * notification, and clicking its link passes the matching kit to the install handler. Each
 * instance is started once with execute().
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.api.InstallIntent;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.intellij.core.IntelliJIDE;
import com.google.common.base.Optional;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;

import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;

public class DisplayKitInstallNotificationWorker extends SwingWorker<Optional<InstallIntent>, String> {

    public static final String NOTIFICATION_ID = "Fabric";

    private final IntelliJIDE _ide;
    private final Project _project;
    private final CrashlyticsBridgeImpl.InstallKitHandler _installKitHandler;

    public DisplayKitInstallNotificationWorker( IntelliJIDE ide, Project project, final CrashlyticsBridgeImpl.InstallKitHandler installKitHandler)
    {
        _ide = ide;
        _project = project;
        _installKitHandler = installKitHandler;
    }

    @Override
    protected Optional<InstallIntent> doInBackground() throws Exception {
        DeveloperTools.logD("Checking for web install intent...");
        // The intent is deleted right after it is read and before any kit lookup, so it is
        // consumed even when no matching kit exists or the notification cannot be shown.
        final Optional<InstallIntent> intent = DeveloperTools.getWebApi().getInstallIntent();
        if ( intent.isPresent() ) {
            DeveloperTools.logD( "Found a web install intent! Clearing it on the back-end..." );
            DeveloperTools.getWebApi().deleteInstallIntent();
        }

        return intent;
    }

    @Override
    protected void done() {
        try {
            // get() rethrows a background failure wrapped in an ExecutionException; that exception
            // reaches the catch below and is logged only as a warning.
            final Optional<InstallIntent> optionalIntent = get();
            if ( !optionalIntent.isPresent() ) {
                DeveloperTools.logD("Did not find a web install intent.");
                return;
            }

            final InstallIntent intent = optionalIntent.get();
            DeveloperTools.logD("Fabric Kit selected. " + intent);

            // The kit is looked up by the intent's bundle identifier; an unknown identifier drops
            // the intent without showing anything.
            final Optional<Kit> optionalKit = _ide.getKitProvider().getKit(intent.bundleIdentifier);
            if (!optionalKit.isPresent()) { /* could not get kit from intent, suppress intent */
                DeveloperTools.logD("Crashlytics could not find the requested kit:" + intent.bundleIdentifier);
                return;
            }

            final Kit kit = optionalKit.get();
            final NotificationListener notificationListener = new NotificationListener() {
                @Override
                public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                    // The notification is expired once the kit has been handed over, so its link
                    // cannot be clicked a second time.
                    _installKitHandler.installKit(kit);
                    notification.expire();
                }
            };
            // FabricAlertContent is used as a format string, with the kit's pretty name filled
            // into its placeholder.
            final Notification notification = new Notification(NOTIFICATION_ID,
                    TextResource.FabricAlertTitle,
                    String.format(TextResource.FabricAlertContent, kit.getPrettyName()),
                    NotificationType.INFORMATION,
                    notificationListener);

            Notifications.Bus.register(NOTIFICATION_ID, NotificationDisplayType.STICKY_BALLOON);
            Notifications.Bus.notify(notification, _project);
        } catch (Exception e ) {
            DeveloperTools.logW("Crashlytics could not get kit showKitDetail intent", e);
        }
    }
}
