package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.WorkspaceChange;

import java.util.List;

/**
 * Computes an onboarder's changes inside a read action, as IntelliJ requires for reading PSI and
 * documents. Applying changes is left to the wrapped onboarder, whose code runs its own write
 * commands.
 */
public class IntelliJOnboarderReadActionWrapper implements Onboarder {

  private final Onboarder _onboarder;

  public IntelliJOnboarderReadActionWrapper(Onboarder onboarder) {
    _onboarder = onboarder;
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    return inReadAction(false);
  }

  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    return inReadAction(true);
  }

  /**
   * The wrapped onboarder's code changes, or with directions its code change directions, computed
   * inside a read action.
   */
  private List<CodeChange> inReadAction(final boolean directions) throws OnboardException {
    final ReadActionTask<List<CodeChange>, OnboardException> task =
        new ReadActionTask<List<CodeChange>, OnboardException>();
    return task.run(new Runnable() {
      @Override
      public void run() {
        try {
          task.result = directions ? _onboarder.getCodeChangeDirections() : _onboarder.getCodeChanges();
        } catch (OnboardException e) {
          task.exception = e;
        }
      }
    });
  }

  @Override
  public List<WorkspaceChange> getWorkspaceChanges() {
    return _onboarder.getWorkspaceChanges();
  }

  @Override
  public void commitCodeChanges(List<CodeChange> changes) throws OnboardException {
    _onboarder.commitCodeChanges(changes);
  }

  @Override
  public void updateBuildSystem() throws OnboardException {
    _onboarder.updateBuildSystem();
  }
}
