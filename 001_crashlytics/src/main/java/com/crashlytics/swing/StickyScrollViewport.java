package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Manages a viewport inside of a JScrollPane for displaying sticky headers on
 * JTables and similar components. The sectioned pane sits on the lower layer
 * of a JLayeredPane and the current section header is shown on the layer
 * above it, following the scroll position.
 */
public class StickyScrollViewport {
    
    private JLayeredPane _layeredPane;
    private JPanel _headerPane;
    private SectionedPane _pane;

    /**
     * Creates the layered view for the given sectioned pane.
     */
    public StickyScrollViewport(SectionedPane pane) {
        _pane = pane;
        _headerPane = new JPanel();
        _layeredPane = new JLayeredPane();
        _layeredPane.setOpaque(false);
        // Layer 2 is painted above layer 1, so the header covers the top of the table.
        _layeredPane.add(pane.getViewport(), Integer.valueOf(1));
        _layeredPane.add(_headerPane, Integer.valueOf(2));
        _layeredPane.setPreferredSize(pane.getPreferredSize());
        
        // The initial header is the one for the top of the content.
        Component headerElement = pane.getHeaderPane(new Point(0, 0));
        _headerPane.setVisible(headerElement.isVisible());
        _headerPane.setLayout(new BorderLayout());
        _headerPane.add(headerElement);
        _headerPane.setOpaque(true);
        _headerPane.setPreferredSize(headerElement.getPreferredSize());
        _headerPane.setSize(headerElement.getPreferredSize());
        _headerPane.revalidate();
    }
    
    /**
     * Listen to a scroll pane for the events.
     * @param scrollPane The target.
     * @return The same scroll pane.
     */
    public JScrollPane listenToScrollPane(final JScrollPane scrollPane) {
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                Point pos = scrollPane.getViewport().getViewPosition();
                // Moves the header to the view position so it sits at the visible top of the
                // scrolled content.
                _headerPane.setLocation(pos);
                _headerPane.removeAll();
                
                Component headerElement = _pane.getHeaderPane(pos);
                // An invisible component returned by getHeaderPane hides the whole header pane.
                _headerPane.setVisible(headerElement.isVisible());
                _headerPane.add(headerElement);
                _headerPane.setOpaque(true);
                _headerPane.setPreferredSize(headerElement.getPreferredSize());
                _headerPane.setSize(headerElement.getPreferredSize());
                _headerPane.revalidate();
            }
        });
        return scrollPane;
    }
    
    /**
     * Gets the complete view.
     * @return The view.
     */
    public JComponent getView() {
        return _layeredPane;
    }

    /**
     * Gets the header pane.
     * @return The header pane shown on top of the view.
     */
    public JComponent getHeader() {
        return _headerPane;
    }
    
    /**
     * A pane divided into sections, each of which has a header.
     */
    public interface SectionedPane {

        /**
         * Gets the main viewport.
         *
         * @return The viewport.
         */
        public Component getViewport();

        /**
         * Gets the preferred size.
         *
         * @return The size.
         */
        public Dimension getPreferredSize();

        /**
         * Determines if the point is over a "Sticky" pane, which we display at
         * the top.
         *
         * @param point The point to test.
         * @return A panel that is the result of the provided renderer, only
         * visible if it should be displayed.
         */
        public Component getHeaderPane(Point point);
    }

    /**
     * Wraps a table as a sectioned pane.
     */
    public static class StickyTable implements SectionedPane {

        private JTable _tableViewport;
        private Component _cachedHeaderPane = null;
        private int _cachedRow = -1;
        private int _cachedHeight = -1;

        /**
         * Instantiates a new table pane.
         *
         * @param pane The table pane.
         */
        public StickyTable(JTable pane) {
            _tableViewport = pane;
        }

        /**
         * Gets the main viewport.
         * @return The viewport.
         */
        @Override
        public Component getViewport() {
            return _tableViewport;
        }

        /**
         * Gets the preferred size.
         * @return The size.
         */
        @Override
        public Dimension getPreferredSize() {
            return _tableViewport.getPreferredSize();
        }

        /**
         * Determines if the point is over a "Sticky" pane, which we display
         * at the top.
         * @param point The point to test.
         * @return The header component to show, or an invisible panel.
         */
        @Override
        public Component getHeaderPane(Point point) {
            // rowAtPoint gives -1 when the point is outside every row, and then no header is
            // shown.
            int row = _tableViewport.rowAtPoint(point);
            if (row == -1) {
                return makeInvisiblePanel();
            }
            
            // Examines the row below, to see whether the next header is pushing the current one
            // up.
            int nextRow = Math.min(row + 1, _tableViewport.getRowCount() - 1);
            Object valueAtRow = _tableViewport.getModel().getValueAt(nextRow, 0);
            Component viewAtRow = _tableViewport.getCellRenderer(nextRow, 0).
                    getTableCellRendererComponent(
                            _tableViewport, 
                            valueAtRow, 
                            true, 
                            false, 
                            nextRow, 
                            0
                    );
            // The renderer may hand out one shared component, so the header is rendered again.
            _cachedRow = -1;
            
            // Every value in column 0 of the model must be a RowElement, or this cast fails.
            RowElement elementAtRow = (RowElement)valueAtRow;
            // Example: point.y 100, next header's top at 115, rendered height 20. newY is then
            // 120, which falls in the next header row, so the cropped height is 115 - 100 = 15.
            int newY = viewAtRow.getPreferredSize().height + point.y;
            Point pointWithOffset = new Point(point.x, newY);
            int rowAfterOffset = _tableViewport.rowAtPoint(pointWithOffset);
            Integer croppedHeight = null;
            // the next header pushes the current one up, so crop it
            if (rowAfterOffset == row + 1 && elementAtRow.isHeaderRow()) {
                croppedHeight = _tableViewport.getCellRect(
                    rowAfterOffset,
                    0, 
                    false).y - point.y;
            }
                    
            // get the first header row at or above that point.
            row = Math.max(0, row);
            // Walks upward to the nearest header row at or above the point.
            for (int i = row; i >= 0; i--) {
                valueAtRow = _tableViewport.getModel().getValueAt(i, 0);
                elementAtRow = (RowElement) valueAtRow;
                if (elementAtRow.isHeaderRow()) {
                    
                    // if we haven't cached the value yet, do it now. This
                    // avoids repeatedly querying the same data when the
                    // header is already there.
                    if (_cachedRow != i) {
                        _cachedHeaderPane = _tableViewport.getCellRenderer(i, 0).
                                getTableCellRendererComponent(
                                _tableViewport, 
                                valueAtRow, 
                                true, 
                                false, 
                                i, 
                                0
                        );
                        
                        // The full height is kept separately because the component's preferred
                        // size is overwritten below, possibly with a cropped height.
                        _cachedHeight = _cachedHeaderPane.getPreferredSize().height;
                        _cachedRow = i;
                    }
                    
                    // now get the cached value and set its size.
                    Component retComp = _cachedHeaderPane;
                    int width = _cachedHeaderPane.getPreferredSize().width;
                    // A crop only shortens the header. Its width stays unchanged.
                    int height = croppedHeight == null ? _cachedHeight : croppedHeight;
                    
                    Dimension headerSize = new Dimension(
                        width, 
                        height
                    );
                    
                    retComp.setSize(headerSize);
                    retComp.setPreferredSize(headerSize);
                    return retComp;
                }
            }
            
            // if not found, return invisible.
            return makeInvisiblePanel();
        }
        
        public static interface RowElement {
            public boolean isHeaderRow();
        }
    }

    /**
     * Visibility is copied from the component returned here, so this panel hides the header.
     */
    private static JPanel makeInvisiblePanel() { 
        JPanel panel = new JPanel();
        panel.setVisible(false);
        return panel;
    }
}
