/*
 * Named mode whose component view is told when it is hovered or selected.
 */
package com.crashlytics.swing;

import com.crashlytics.util.HasName;

import javax.swing.JComponent;

public interface ToggleMode extends HasName {
	public void setHover(boolean isHover);
	public void setSelected(boolean isSelected);
	public JComponent getView();
}
