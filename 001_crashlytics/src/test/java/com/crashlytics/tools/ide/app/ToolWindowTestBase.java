package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.RestfulFeatureApi;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.tools.ide.android.AndroidPluginSupport;
import com.crashlytics.tools.intellij.core.IntelliJIDE;
import com.crashlytics.tools.intellij.core.IntelliJReleaseNotesManager;
import com.intellij.openapi.project.ProjectManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

/**
 * What the tool window's tests share: the window on the IDE binding in a frame, and waiting for
 * and finding its pages and components on the Swing thread.
 */
public abstract class ToolWindowTestBase {

  static final long TIMEOUT_MS = 30000;

  JFrame _frame;
  AppWindow _appWindow;

  /**
   * The user is saved under DeveloperTools.CRASHLYTICS_DATA_ROOT, which follows user.home when
   * DeveloperTools is first loaded: point it into the build folder.
   */
  @BeforeClass
  public static void pointDataRootAtBuildFolder() {
    File home = new File("target/test-home").getAbsoluteFile();
    home.mkdirs();
    System.setProperty("user.home", home.getPath());
  }

  /**
   * The tool window on the IDE binding, as the plugin opens it. Call on the Swing thread.
   */
  void createWindow(RestfulWebApi api, String url, File pluginDir) {
    IntelliJIDE ide = new IntelliJIDE(ProjectManager.getInstance(), pluginDir, new AndroidPluginSupport(),
        new IntelliJReleaseNotesManager(pluginDir), api, api, new RestfulFeatureApi(api, url),
        new GoogleAnalyticsApi());
    _appWindow = new AppWindow(ide, ide.getReleaseNotesManager(), AppWindow.MigrationState.needsMigration(false));
    _frame = new JFrame();
    _frame.add(_appWindow.getAppPane());
    _frame.setSize(420, 700);
    _frame.setVisible(true);
    _appWindow.show();
  }

  <T extends AppPage> T waitForPage(final Class<T> type) throws Exception {
    return waitFor(type.getSimpleName(), new Callable<T>() {
      @Override
      public T call() {
        AppPage page = _appWindow.getCurrentPage();
        return type.isInstance(page) ? type.cast(page) : null;
      }
    });
  }

  /**
   * Polls the condition on the Swing thread until it gives a value other than null or false.
   */
  static <T> T waitFor(String what, Callable<T> condition) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (System.currentTimeMillis() < end) {
      T value = onEdt(condition);
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Timed out waiting for " + what);
  }

  static <T> T onEdt(final Callable<T> callable) throws Exception {
    final AtomicReference<T> result = new AtomicReference<T>();
    final AtomicReference<Exception> failure = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        try {
          result.set(callable.call());
        } catch (Exception e) {
          failure.set(e);
        }
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /**
   * The components of the type under the container; with a text, only labels and buttons showing
   * it.
   */
  static <T extends Component> List<T> find(Container container, Class<T> type, String text) {
    List<T> found = new ArrayList<T>();
    for (Component child : container.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(find((Container) child, type, text));
      }
    }
    return found;
  }

  private static String textOf(Component component) {
    if (component instanceof JLabel) {
      return ((JLabel) component).getText();
    }
    return component instanceof JButton ? ((JButton) component).getText() : null;
  }
}
