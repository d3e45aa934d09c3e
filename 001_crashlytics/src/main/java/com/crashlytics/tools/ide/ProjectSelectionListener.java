package com.crashlytics.tools.ide;

/**
 * Listen to IDE project selections.
 *
 */
public interface ProjectSelectionListener {
    
   /**
    * New IdeProject selected
    */
   void selectionChanged( IdeProject project );

}
