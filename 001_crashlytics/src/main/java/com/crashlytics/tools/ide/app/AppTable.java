package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Single-column table in which each row is one object of type T. Subclasses lay out each row's
 * panel in configureRow.
 */
public abstract class AppTable<T> extends JTable {

  protected static final Color GRID_COLOR = UiUtils.alphaColor(Color.DARK_GRAY, 200);
  
  private static final Color SELECTED_CELL_BG_COLOR = new Color(31, 64, 197);
  
  protected static final int DEFAULT_ROW_HEIGHT = 47;
  protected static final int DEFAULT_ROW_WIDTH  = 284;
  
  public static final BufferedImage IMG_TABLE_BG = Resources.createImage(
      "resources/Backgrounds/background.window.center.dark.png");
  
  private List<T> _objects;
  private Comparator<T> _comparator;
  /**
   * Starts as awaiting data, so the empty-state background is not painted before the first
   * setObjects.
   */
  private boolean _awaitingData = true;

  public AppTable() {
    this(null);
  }
  
  public AppTable(Comparator<T> comparator) {
    _objects = new ArrayList<T>();
    _comparator = comparator;

    setModel(_tableModel);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setRowHeight(DEFAULT_ROW_HEIGHT);
    setDefaultRenderer(getTableClass(), new CellRenderer());
    setBackground(UiUtils.COLOR_BACKGROUND);
    setGridColor(GRID_COLOR);
    setSelectionBackground(SELECTED_CELL_BG_COLOR);
    setFillsViewportHeight(true);
    // Not opaque, so the background image painted in paintComponent shows
    // through
    setOpaque(false);
  }
  
  public T getSelected() {
    int row = getSelectedRow();
    // Row indices map straight to _objects, since rows are neither filtered nor re-sorted by the
    // table. No selection (-1) yields null.
    return (row < 0) ? null : _objects.get(row);
  }
  
  public void setSelected(T toSelect) {
    // Matching uses equals and selects the first equal object. Null or an unknown object clears
    // the selection.
    int idx = (toSelect == null) ? -1 : _objects.indexOf(toSelect);
    if (idx < 0) {
      clearSelection();
    } else {
      setRowSelectionInterval(idx, idx);
    }
  }
  
  private final AbstractTableModel _tableModel = new AbstractTableModel() {
    public int getColumnCount() {
      return 1;
    }
    
    public int getRowCount() {
      return _objects.size();
    }
    
    public Object getValueAt(int row, int col) {
      return _objects.get(row);
    }
    
    @SuppressWarnings("unchecked")
    public Class<T> getColumnClass(int columnIndex) {
      return getTableClass();
    }
  };
  
  protected void setComparator(Comparator<T> comparator) {
    _comparator = comparator;
    // Re-applies the new comparator by passing the current list back through setObjects.
    setObjects(_objects);
  }
  
  public void setObjects(Collection<? extends T> objects) {
    internalSetObjects(objects, false);
  }
  
  public void setAwaitingData() {
    internalSetObjects(Collections.<T>emptyList(), true);
  }
  
  private void internalSetObjects(Collection<? extends T> objects, boolean awaitingData) {
    // A null collection is rejected. The list is a copy, so sorting never changes the caller's
    // collection.
    if (objects == null) {
      throw new IllegalArgumentException("objects must not be null");
    }
    
    _awaitingData = awaitingData;
    _objects = new ArrayList<T>(objects);
    if (_comparator != null && !_objects.isEmpty()) {
      Collections.sort(_objects, _comparator);
    }
    // The data-changed event resets the table's row heights, so the per-row heights must be set
    // after it.
    _tableModel.fireTableDataChanged();

    // Now that we're ready for data, set the heights of the rows
    int objCount = _objects.size();
    for (int i = 0; i < objCount; ++i) {
      setRowHeight(i, getRowHeight(_objects.get(i)));
    }
  }
  
  public boolean isAwaitingData() {
    return _awaitingData;
  }
  
  /**
   * A table is empty if it has no data and has not been set to "awaiting" data.
   */
  public boolean isDataEmpty() {
    return !isAwaitingData() && getRowCount() == 0;
  }

  protected abstract Class<T> getTableClass();
  
  protected abstract void configureRow(JPanel row, T obj);
  
  /**
   * Get the table row height for the specified {@code obj}.  If this method
   * does not fit your needs, you can just call setRowHeight() for each row to
   * set a custom row height.
   * 
   * @return height to use for {@code obj}
   */
  protected int getRowHeight(T obj) {
    return DEFAULT_ROW_HEIGHT;
  }
  
  /**
   * After the row has painted its content, allow some extras to be added with this method.
   * <p>
   * User is responsible for clipping the painting.
   * </p>
   * @param g2 {@link Graphics} to use.
   * @param obj the item shown in the row.
   */
  protected void paintRow(Graphics g2, T obj) {
  };

  @Override
  protected void paintComponent(Graphics g) {
    // Paint the default background first.
    g.drawImage(IMG_TABLE_BG, 0, 0, getWidth(), getHeight(), null);
    
    // Next paint the actual table
    super.paintComponent(g);
    
    // Awaiting data takes precedence, so the empty-state background is only painted once real
    // data, even an empty list, has been set.
    if (isAwaitingData()) {
      paintAwaitingDataBackground(g);
    } else if (isDataEmpty()) {
      paintEmptyDataBackground(g);
    }
  }
  
  protected void paintAwaitingDataBackground(Graphics g) {
    // default implementation does nothing
  }
  
  protected void paintEmptyDataBackground(Graphics g) {
    // default implementation does nothing
  }

  /**
   * @return ScrollPane that is containing table.
   */
  public JScrollPane addToScrollPane() {
    JScrollPane scrollPane = new CustomScrollPane(this);
    // Removes the column header, so only the rows show inside the scroll pane.
    setTableHeader(null);
    setFillsViewportHeight(true);
    return scrollPane;
  }

  public class CellRenderer implements TableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
      @SuppressWarnings("unchecked")
      T item = (T) value;
      // A new panel is built on every render call. A null value gives an empty panel without
      // calling configureRow.
      final RowPanel panel = new RowPanel(item);
      if (isSelected) {
        // Selected rows are opaque in the selection colour. Other rows stay transparent so the
        // table's background image shows through.
        panel.setBackground(table.getSelectionBackground());
        panel.setOpaque(true);
      } else {
        panel.setBackground(UiUtils.COLOR_BACKGROUND);
        panel.setOpaque(false);
      }

      return panel;
    }
  }
  
  private class RowPanel extends JPanel {
    final T _item;
        
    public RowPanel(T item) {
      _item = item;
      setLayout(null);
      if (_item != null) {
        // Let the subclass set up the panel
        configureRow(this, _item);
      }
    }
    
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (_item != null) {
        // Let the subclass paint whatever it wants after the content has been painted.
        paintRow(g, _item);
      }
    }
  };
}
