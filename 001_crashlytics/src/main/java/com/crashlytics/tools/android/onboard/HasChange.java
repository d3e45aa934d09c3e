package com.crashlytics.tools.android.onboard;

import java.util.List;

/**
 * Something that carries the priority of the change it proposes.
 */
public interface HasChange
{
    /**
     * Ordered from least to most pressing: no change, a new addition, a version update, a forced
     * upgrade from an older SDK.
     */
    public enum ChangePriority
    {
        NONE,
        NEW,
        UPDATE,
        FORCED_UPGRADE;

        /**
         * The most pressing priority in the list; NONE for an empty list.
         */
        public static ChangePriority getMax(List<? extends HasChange> changes)
        {
            ChangePriority max = NONE;
            for (HasChange change : changes)
            {
                ChangePriority priority = change.getChangePriority();
                if (priority.compareTo(max) > 0)
                {
                    max = priority;
                }
            }
            return max;
        }
    }

    ChangePriority getChangePriority();
}
