package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

/**
 * Operations for onboarding a project: computing code changes, committing them and updating the
 * build system.
 */
public interface Onboarder {

  public static final String CRASHLYTICS_PACKAGE = "com.crashlytics.android";
  public static final String CRASHLYTICS_FULLY_QUALIFIED = "com.crashlytics.android.Crashlytics";
  /**
   * Exact XML text of the internet permission element.
   */
  public static final String INTERNET_PERMISSION_XML = "<uses-permission android:name=\"android.permission.INTERNET\"/>";
  /**
   * Format with the API key as the only argument to get the manifest meta-data element.
   */
  public static final String METADATA_ELEMENT_FORMAT = "<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>";
  
  public List<CodeChange> getCodeChanges() throws OnboardException;
  public void commitCodeChanges(List<CodeChange> changes) throws OnboardException;

  public void updateBuildSystem() throws OnboardException;
  
  /**
   * Get a list of actionable recommendations that project owner can make 
   * in order to complete proper onboarding.
   * 
   * @return A list of actionable recommendations. If an empty list is 
   * returned, then no actionable recommendations exist.
   */
  public List<CodeChange> getCodeChangeDirections() throws OnboardException;

  /**
   * Changes to the IDE or the project's workspace that go with the code changes; none unless an
   * onboarder has some.
   */
  public default List<WorkspaceChange> getWorkspaceChanges() {
    return Collections.emptyList();
  }

  /**
   * True when there is no onboarder, or when none of its code changes has anything to apply. An
   * onboarder that cannot compute its changes does not count as empty.
   */
  public static boolean allEmpty(Optional<Onboarder> onboarder) {
    if (!onboarder.isPresent()) {
      return true;
    }
    try {
      for (CodeChange change : onboarder.get().getCodeChanges()) {
        if (!change.isEmpty()) {
          return false;
        }
      }
      return true;
    } catch (OnboardException e) {
      return false;
    }
  }

}
