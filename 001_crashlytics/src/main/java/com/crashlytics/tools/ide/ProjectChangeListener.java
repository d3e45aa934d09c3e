package com.crashlytics.tools.ide;

/**
 * Listener to IDE project changes
 */
public interface ProjectChangeListener {
    
   /**
    * Project change notification
    */
   void projectsChanged();
}
