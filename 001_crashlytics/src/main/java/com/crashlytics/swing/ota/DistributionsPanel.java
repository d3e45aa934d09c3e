/*
 * A panel that stacks a scrollable table of release rows above a background area and positions
 * both by hand. It accepts a single dropped file by drag-and-drop, and it relays drops, upload
 * clicks and row selections to registered listeners. The background is the panel's first child,
 * and the scroll pane joins it only while the table has items. setObjects swaps the scroll pane in
 * or out, switches the background's size mode and re-runs layoutComponents. layoutComponents also
 * runs whenever the panel is shown or resized.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.UiUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DistributionsPanel extends JPanel {
    /**
     * Height reserved for the background below the table. For example, a 300-pixel panel whose
     * table prefers 400 pixels gives the table 232 pixels and the background 68.
     */
    public static final int BG_MINIMUM_HEIGHT = 68;

    private final DistributionsTable _table;
    private final JScrollPane _tableScrollPane;
    private final DistributionsBg _distBg;
    /**
     * A copy-on-write list lets the fire methods iterate while a listener adds or removes itself
     * during a callback, without a ConcurrentModificationException.
     */
    private final List<DistributionsPanelListener> _listeners = new CopyOnWriteArrayList<>();
    private final DropTargetListener _dropTargetListener = new DropTargetAdapter() {
        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            // Only drags that carry a file list are accepted, as a copy, and the background is
            // told so it can show its hover state. Any other kind of drag is rejected.
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
                _distBg.dragEntered();
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            _distBg.dragExited();
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            // A drop without a file list is ignored entirely. Exactly one file succeeds. An empty
            // list and a list of two or more files both produce the "Only one file" message.
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY);

                try {
                    boolean success = false;
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);

                    if (files != null) {
                        if (files.size() == 1) {
                            success = true;
                            fireDistributionDropSuccess(files.get(0));
                        } else {
                            fireDistributionDropFailure("Only one file may be dropped at once.");
                        }

                    } else {
                        fireDistributionDropFailure("Drop was not a file.");
                    }

                    // Tells the drag source whether the drop was taken; the success event has
                    // already gone out by this point.
                    dtde.dropComplete(success);

                } catch (Exception e) {
                    dtde.dropComplete(false);
                    fireDistributionDropFailure(e.getMessage());
                }
            }
        }
    };

    public DistributionsPanel() {
        // With no layout manager, positions and sizes come only from layoutComponents, so it must
        // run after every size or content change.
        setLayout(null);

        _table = new DistributionsTable();
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Intermediate events during a mouse drag are skipped so a choice is handled once.
                // Non-distribution rows, such as version headers, and a null selection fail the
                // instanceof check.
                if (!event.getValueIsAdjusting()) {
                    final DistributionsTableItem item = _table.getSelected();
                    if (item instanceof DistributionsTableDistributionItem) {
                        handleDistributionSelected((DistributionsTableDistributionItem) item);
                    }
                }
            }
        });
        // The scroll pane is created here but not added; setObjects adds it once the table has
        // items.
        _tableScrollPane = _table.addToScrollPane();

        _distBg = new DistributionsBg();
        _distBg.addUploadActionListener(e -> {
            for (DistributionsPanelListener listener : _listeners) {
                listener.uploadApkUploadClicked();
            }
        });
        add(_distBg);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                layoutComponents();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                layoutComponents();
            }
        });
        // This first layout runs while the panel has zero size; the real sizes come from the
        // componentShown and componentResized callbacks.
        layoutComponents();

        new DropTarget(this, _dropTargetListener);
    }

    public void addDistributionsPanelListener(DistributionsPanelListener listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeDistributionsPanelListener(DistributionsPanelListener listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    public void displayDropHandlingState(boolean display) {
        if (display) {
            _distBg.dropHandlingStarted();
        } else {
            _distBg.dropHandlingEnded();
        }
    }

    public void pauseAnimations() {
        _distBg.pauseAnimations();
    }

    public void resumeAnimations() {
        _distBg.resumeAnimations();
    }

    /**
     * The child count serves as the flag: one child means only the background is present, more
     * than one means the scroll pane is present too. Empty input selects FULL_SIZE and removes the
     * table.
     */
    public void setObjects(List<DistributionsTableItem> distributionsTableItems) {
        final boolean tableEmpty = distributionsTableItems.isEmpty();

        _distBg.setRenderingMode(tableEmpty ? DistributionsBgMode.FULL_SIZE : DistributionsBgMode.REDUCED_SIZE);
        if (tableEmpty && getComponents().length > 1) {
            remove(_tableScrollPane);
        } else if (!tableEmpty && getComponents().length == 1) {
            add(_tableScrollPane);
        }

        // The table is updated before layout because layoutComponents reads its preferred height
        // and row count.
        _table.setObjects(distributionsTableItems);
        layoutComponents();
    }

    protected void fireDistributionDropSuccess(File distributionFile) {
        for (DistributionsPanelListener listener : _listeners) {
            listener.distributionDropSuccess(distributionFile);
        }
    }

    protected void fireDistributionDropFailure(String message) {
        for (DistributionsPanelListener listener : _listeners) {
            listener.distributionDropFailure(message);
        }
    }

    protected void fireReleaseSummarySelected(ReleaseSummary releaseSummary) {
        for (DistributionsPanelListener listener : _listeners) {
            listener.releaseSummarySelected(releaseSummary);
        }
    }

    private void layoutComponents() {
        final int tableHeight = Math.min(_table.getPreferredSize().height, getHeight() - BG_MINIMUM_HEIGHT);

        // With no rows the background starts at the top; otherwise it starts directly under the
        // table.
        final int bgY = (_table.getRowCount() == 0 ? 0 : tableHeight);

        _tableScrollPane.setLocation(0, 0);
        _tableScrollPane.setSize(getWidth(), tableHeight);
        _distBg.setLocation(0, bgY);
        _distBg.setSize(getWidth(), (getHeight() - tableHeight));
    }

    private void handleDistributionSelected(final DistributionsTableDistributionItem item) {
        // Clear the selection and notify listeners after a short delay.
        UiUtils.delayAsyncExec(100, new Runnable() {
            @Override
            public void run() {
                _table.clearSelection();
                fireReleaseSummarySelected(item.getReleaseSummary());
            }
        });
    }
}
