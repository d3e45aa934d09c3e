/*
 * Builds a row of toggle views, one per ToggleMode, that acts like a radio group with hover
 * feedback. The constructor places each mode's view left to right in a null-layout panel, keys the
 * modes by name, attaches press and hover mouse listeners, then applies the initial selection. A
 * press on an unselected view updates the shared _selected name, marks only the matching mode as
 * selected, and notifies registered ToggleListeners. getView exposes the panel for embedding, and
 * main shows a demo on a dark frame.
 */
package com.crashlytics.swing;

import com.crashlytics.util.FunctionalUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class HoverableToggle
{
  /**
   * Horizontal gap in pixels left after every view, including the last one.
   */
  private final static int SPACING = 4;
  private final Map<String, ToggleMode> _togglesByName;
  private final JPanel _toggleContainer;
  private final Dimension _size;
  private final LinkedList<ToggleListener> _listeners = new LinkedList<ToggleListener>();
  /**
   * Name of the current selection; both select and the press handler write it.
   */
  private String _selected;

  public HoverableToggle(Collection<ToggleMode> toggles, String selected)
  {
    _toggleContainer = new JPanel();
    _toggleContainer.setLayout(null);

    int posX = 0;
    int maxY = 0;

    for (ToggleMode mode : toggles)
    {
      maxY = Math.max(maxY, mode.getView().getHeight());
    }

    // Views are placed by absolute position because the layout is null, so each one needs its size
    // set beforehand. For example, widths 50 and 70 give x positions 0 and 54 and a final posX of
    // 128.
    for (ToggleMode mode : toggles)
    {
      JComponent view = mode.getView();
      _toggleContainer.add(view);
      view.setLocation(posX, 0);
      posX += view.getWidth() + SPACING;

      maxY = Math.max(maxY, maxY - view.getHeight());
    }
    // The width includes the trailing SPACING, and the height is the tallest view's height.
    _size = new Dimension(posX, maxY);
    _toggleContainer.setSize(_size);
    _togglesByName = FunctionalUtil.zipByName(toggles);
    addSelectEvents(toggles);
    addHoverEvents(toggles);
    // Runs after the map is built, because select iterates it; it does not notify listeners.
    select(selected);
  }

  public String getSelected()
  {
    return _selected;
  }

  public void addToggleListener(ToggleListener listener)
  {
    _listeners.add(listener);
  }

  /**
   * Calls listeners in the order they were added.
   */
  public void onToggle()
  {
    for (ToggleListener listener : _listeners)
    {
      listener.onToggle();
    }
  }

  private void addSelectEvents(Collection<ToggleMode> toggles)
  {
    for (final ToggleMode mode :  toggles)
    {
      JComponent view = mode.getView();
      view.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent e)
        {
          String name = mode.getName();
          // Pressing the already-selected view does nothing, so listeners fire only on an actual
          // change.
          if (!name.equals(_selected))
          {
            _selected = name;
            select(mode.getName());
            onToggle();
          }
        }
      });
    }
  }

  private void addHoverEvents(Collection<ToggleMode> toggles)
  {
    for (final ToggleMode mode : toggles)
    {
      JComponent view = mode.getView();
      view.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseEntered(MouseEvent event)
        {
          mode.setHover(true);
        }

        @Override
        public void mouseExited(MouseEvent event)
        {
          mode.setHover(false);
        }
      });
    }
  }

  /**
   * Every mode whose key differs from toggleName is deselected, so an unknown or null name leaves
   * none selected while _selected still records it.
   */
  public void select(String toggleName)
  {
    _selected = toggleName;
    for (Map.Entry<String, ToggleMode> toggleByName : _togglesByName.entrySet())
    {
      toggleByName.getValue().setSelected(toggleByName.getKey().equals(toggleName));
    }
  }

  /**
   * Demo with two modes, "CRASHES" first selected, on a dark gray content pane.
   */
  public static void main(String[] args)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        JLabel typeLabel = new JLabel("Type:");
        typeLabel.setSize(typeLabel.getPreferredSize());
        final HoverableToggle button =
                new HoverableToggle(IndentedToggle.create(Arrays.asList("CRASHES", "NON-FATALS")), "CRASHES");

        JComponent buttonView = button.getView();
        buttonView.setSize(buttonView.getPreferredSize());
        buttonView.setVisible(true);
        buttonView.setOpaque(false);

        JFrame frame = new JFrame();
        frame.setLayout(null);
        frame.setSize(320, 240);
        frame.setContentPane(new JPanel()
        {
          @Override
          public void paintComponent(Graphics g)
          {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor(Color.darkGray);
            g2d.fillRect(0, 0, getWidth(), getHeight());
          }
        });

        frame.getContentPane().add(button.getView());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        buttonView.setLocation(43, 43);
        buttonView.setSize(button.getView().getPreferredSize());
      }
    });
  }

  /**
   * Returns the container panel, whose size the constructor already set.
   */
  public JComponent getView()
  {
    return _toggleContainer;
  }

  public interface ToggleListener
  {
    void onToggle();
  }
}
