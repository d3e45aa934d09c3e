package com.crashlytics.tools.android.onboard;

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

}
