package com.crashlytics.tools.intellij;

import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * The toolbar button that shows and hides the Fabric tool window. The IDE creates it from
 * plugin.xml, so it lives on the host side and hands each call to the toggle action of the bound
 * CrashlyticsBridge; while none is bound it is unselected and disabled.
 */
public class CrashlyticsAction extends ToggleAction {

    @Override
    public boolean isSelected(AnActionEvent event) {
        ToggleAction delegate = getDelegate();
        return (delegate != null) && delegate.isSelected(event);
    }

    @Override
    public void setSelected(AnActionEvent event, boolean state) {
        ToggleAction delegate = getDelegate();
        if (delegate != null) {
            delegate.setSelected(event, state);
        }
    }

    @Override
    public void update(AnActionEvent event) {
        ToggleAction delegate = getDelegate();
        if (delegate != null) {
            delegate.update(event);
        } else {
            event.getPresentation().setEnabled(false);
        }
    }

    private static ToggleAction getDelegate() {
        CrashlyticsBridge bridge = CrashlyticsPlugin.getInstance().getCrashlyticsBridge();
        return (bridge != null) ? bridge.getCrashlyticsActionDelegate() : null;
    }
}
