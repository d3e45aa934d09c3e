// Stand-in for the IDE: the host program, doing what the IDE does for the plugin and no more.
package com.crashlytics.stubs.host;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: java -cp STUBS:PLUGIN:LIBS [-Dide.properties.file=FILE] [-Dcrashlytics.webApiUrl=URL]
 * com.crashlytics.stubs.host.Host PROJECT_FOLDER
 * <p>
 * ide.properties.file is where PropertiesComponent keeps the IDE's settings (default
 * ~/.ide-stand-in.properties); crashlytics.webApiUrl, when given, is stored there under that name
 * before the plugin starts. The plugins are those whose META-INF/plugin.xml is on the class path:
 * their application components are started, the project folder is opened, and one frame shows
 * the project's modules, the plugins' actions as toolbar buttons, the tool windows at the right
 * and a Build button that runs the before-compile and then the after-compile tasks (with Release
 * ticked, a release build that hands on the ProGuard configuration of the modules that run it).
 */
public class Host extends JFrame implements IdeFrame {
  private static final Logger LOG = Logger.getInstance("Host");
  private static final String WEB_API_URL = "crashlytics.webApiUrl";

  private final Project _project;
  private final List<ApplicationComponent> _components;
  private final Map<AbstractButton, AnAction> _actions = new LinkedHashMap<AbstractButton, AnAction>();
  private final Map<String, JToggleButton> _stripeButtons = new LinkedHashMap<String, JToggleButton>();
  private final Box _stripe = Box.createVerticalBox();
  private final JPanel _toolWindowPanel = new JPanel();
  private final JCheckBox _release = new JCheckBox("Release");
  private final JButton _build = new JButton("Build");
  private final JLabel _status = new JLabel(" ");
  private final Timer _actionUpdater = new Timer(500, e -> updateActions());

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: Host PROJECT_FOLDER");
      System.exit(2);
    }
    if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
    }
    if (System.getProperty(WEB_API_URL) != null) {
      PropertiesComponent.getInstance().setValue(WEB_API_URL, System.getProperty(WEB_API_URL));
    }
    List<IdeaPluginDescriptor> plugins = PluginManager.getPlugins();
    List<ApplicationComponent> components = new ArrayList<ApplicationComponent>();
    for (IdeaPluginDescriptor plugin : plugins) {
      LOG.info("Loading plugin " + plugin.getPluginId() + " " + plugin.getVersion() + " from " + plugin.getPath());
      for (String name : plugin.getApplicationComponents()) {
        ApplicationComponent component = (ApplicationComponent) Class.forName(name).getDeclaredConstructor().newInstance();
        try {
          component.initComponent();
          components.add(component);
        } catch (RuntimeException e) {
          // As in the IDE, a plugin that fails to start is reported and the IDE goes on.
          LOG.error("Plugin component " + name + " failed to start", e);
        }
      }
    }
    Project project = ProjectManager.getInstance().loadProject(args[0]);
    SwingUtilities.invokeAndWait(() -> {
      new Host(project, components, plugins).setVisible(true);
      ProjectManager.getInstance().openProject(project);
    });
  }

  private Host(Project project, List<ApplicationComponent> components, List<IdeaPluginDescriptor> plugins) {
    super("IDE Stand-in - " + project.getName());
    _project = project;
    _components = components;

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    for (IdeaPluginDescriptor plugin : plugins) {
      for (Map<String, String> attributes : plugin.getActions()) {
        addAction(toolBar, attributes);
      }
    }
    toolBar.addSeparator();
    _build.addActionListener(e -> build());
    toolBar.add(_build);
    toolBar.add(_release);

    List<String> modules = new ArrayList<String>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      modules.add(module.getName() + "  (" + module.getModuleFilePath() + ")");
    }
    JPanel projectPanel = new JPanel(new BorderLayout());
    projectPanel.add(new JLabel("Project " + project.getBasePath() + ", modules:"), BorderLayout.NORTH);
    projectPanel.add(new JScrollPane(new JList<String>(modules.toArray(new String[0]))), BorderLayout.CENTER);

    _toolWindowPanel.setLayout(new BoxLayout(_toolWindowPanel, BoxLayout.X_AXIS));
    JPanel right = new JPanel(new BorderLayout());
    right.add(_toolWindowPanel, BorderLayout.CENTER);
    right.add(_stripe, BorderLayout.EAST);

    add(toolBar, BorderLayout.NORTH);
    add(projectPanel, BorderLayout.CENTER);
    add(right, BorderLayout.EAST);
    add(_status, BorderLayout.SOUTH);
    setSize(1200, 800);

    ToolWindowManagerEx.getInstanceEx(project).addToolWindowManagerListener(new ToolWindowManagerAdapter() {
      @Override
      public void toolWindowRegistered(String id) {
        onSwingThread(Host.this::updateToolWindows);
      }

      @Override
      public void stateChanged() {
        onSwingThread(Host.this::updateToolWindows);
      }
    });
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    _actionUpdater.start();
  }

  private void addAction(JToolBar toolBar, Map<String, String> attributes) {
    Class<?> actionClass;
    final AnAction action;
    try {
      actionClass = Class.forName(attributes.get("class"));
      action = (AnAction) actionClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create action " + attributes.get("class"), e);
    }
    String text = attributes.containsKey("text") ? attributes.get("text") : attributes.get("id");
    final Presentation presentation = new Presentation(text);
    URL icon = attributes.containsKey("icon") ? actionClass.getResource(attributes.get("icon")) : null;
    if (icon != null) {
      presentation.setIcon(new ImageIcon(icon));
    }
    final AbstractButton button = action instanceof ToggleAction ? new JToggleButton(text) : new JButton(text);
    button.setToolTipText(attributes.get("description"));
    button.addActionListener(e -> {
      InputEvent input = EventQueue.getCurrentEvent() instanceof InputEvent ? (InputEvent) EventQueue.getCurrentEvent() : null;
      action.actionPerformed(new AnActionEvent(_project, presentation, input, button));
      updateActions();
    });
    button.putClientProperty(Presentation.class, presentation);
    _actions.put(button, action);
    toolBar.add(button);
  }

  /**
   * Lets each action update its presentation, as the IDE does for toolbar buttons.
   */
  private void updateActions() {
    for (Map.Entry<AbstractButton, AnAction> entry : _actions.entrySet()) {
      AbstractButton button = entry.getKey();
      Presentation presentation = (Presentation) button.getClientProperty(Presentation.class);
      AnActionEvent event = new AnActionEvent(_project, presentation, null, button);
      try {
        entry.getValue().update(event);
        if (entry.getValue() instanceof ToggleAction) {
          button.setSelected(((ToggleAction) entry.getValue()).isSelected(event));
        }
        button.putClientProperty(RuntimeException.class, null);
      } catch (RuntimeException e) {
        // Logged once for as long as the same failure repeats.
        if (!String.valueOf(e).equals(button.getClientProperty(RuntimeException.class))) {
          LOG.warn("Action update failed", e);
        }
        button.putClientProperty(RuntimeException.class, String.valueOf(e));
      }
      button.setEnabled(presentation.isEnabled());
      button.setIcon(presentation.getIcon());
    }
  }

  /**
   * Gives each registered tool window a stripe button, and shows the content of those visible.
   */
  private void updateToolWindows() {
    ToolWindowManagerEx manager = ToolWindowManagerEx.getInstanceEx(_project);
    _toolWindowPanel.removeAll();
    for (final String id : manager.getToolWindowIds()) {
      final ToolWindow toolWindow = manager.getToolWindow(id);
      JToggleButton button = _stripeButtons.get(id);
      if (button == null) {
        button = new JToggleButton(id);
        button.addActionListener(e -> {
          if (toolWindow.isVisible()) {
            toolWindow.hide(null);
          } else {
            toolWindow.show(null);
          }
        });
        _stripeButtons.put(id, button);
        _stripe.add(button);
      }
      button.setIcon(toolWindow.getIcon());
      button.setSelected(toolWindow.isVisible());
      if (toolWindow.isVisible()) {
        _toolWindowPanel.add(toolWindow.getContentManager().getComponent());
      }
    }
    getContentPane().revalidate();
    getContentPane().repaint();
  }

  /**
   * Runs the before-compile tasks, then the after-compile tasks, over all of the project's modules,
   * off the Swing thread; a task that returns false stops the build.
   */
  private void build() {
    _build.setEnabled(false);
    final Map<Key, Object> userData = new LinkedHashMap<Key, Object>();
    final Module[] modules = ModuleManager.getInstance(_project).getModules();
    if (_release.isSelected()) {
      userData.put(Key.create("RELEASE_BUILD_KEY"), Boolean.TRUE);
      // As the IDE's Android build does for a module that runs ProGuard: its configuration file.
      for (Module module : modules) {
        Map<String, String> options = androidFacetOptions(module);
        if ("true".equals(options.get("RUN_PROGUARD"))) {
          File moduleDir = new File(module.getModuleFilePath()).getParentFile();
          userData.put(Key.create("ANDROID_PROGUARD_CFG_PATH"), new File(moduleDir, options.get("PROGUARD_CFG_PATH")).getPath());
        }
      }
    }
    final CompileScope scope = new CompileScope() {
      @Override
      public Module[] getAffectedModules() {
        return modules;
      }

      @Override
      public Map<Key, Object> exportUserData() {
        return Collections.unmodifiableMap(userData);
      }
    };
    // This context gives tasks only the compile scope, unlike the IDE's, which also gives the
    // project, a progress indicator and compiler messages.
    final CompileContext context = () -> scope;
    final CompilerManager compiler = CompilerManager.getInstance(_project);
    new Thread(() -> {
      String result = "Build finished";
      try {
        for (CompileTask task : compiler.getBeforeTasks()) {
          if (!task.execute(context)) {
            result = "Build stopped by " + task.getClass().getName();
            return;
          }
        }
        // No compiler runs between the two task lists here, unlike the IDE, which compiles the
        // modules after the before tasks and only then runs the after tasks.
        for (CompileTask task : compiler.getAfterTasks()) {
          if (!task.execute(context)) {
            result = "Build stopped by " + task.getClass().getName();
            return;
          }
        }
      } catch (RuntimeException e) {
        LOG.error("Build failed", e);
        result = "Build failed: " + e;
      } finally {
        final String status = result + " (" + modules.length + " modules, "
            + compiler.getBeforeTasks().length + " before and " + compiler.getAfterTasks().length + " after tasks)";
        LOG.info(status);
        SwingUtilities.invokeLater(() -> {
          _status.setText(status);
          _build.setEnabled(true);
        });
      }
    }, "Build").start();
  }

  /**
   * The options of the module's Android facet, by name, as its .iml file holds them.
   */
  private static Map<String, String> androidFacetOptions(Module module) {
    Map<String, String> options = new LinkedHashMap<String, String>();
    try {
      NodeList facets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new File(module.getModuleFilePath())).getElementsByTagName("facet");
      for (int i = 0; i < facets.getLength(); i++) {
        Element facet = (Element) facets.item(i);
        if (facet.getAttribute("type").equals("android")) {
          NodeList nodes = facet.getElementsByTagName("option");
          for (int j = 0; j < nodes.getLength(); j++) {
            Element option = (Element) nodes.item(j);
            options.put(option.getAttribute("name"), option.getAttribute("value"));
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + module.getModuleFilePath(), e);
    }
    return options;
  }

  private void close() {
    if (!ProjectManager.getInstance().closeProject(_project)) {
      return;
    }
    _actionUpdater.stop();
    List<ApplicationComponent> components = new ArrayList<ApplicationComponent>(_components);
    Collections.reverse(components);
    for (ApplicationComponent component : components) {
      try {
        component.disposeComponent();
      } catch (RuntimeException e) {
        LOG.error("Disposing " + component.getComponentName() + " failed", e);
      }
    }
    dispose();
    System.exit(0);
  }

  private static void onSwingThread(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }
}
