package com.crashlytics.tools.ide;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public interface IdeProject {
    /**
     * Compares upper-cased names using the default locale. Names differing only in case compare
     * equal, so a sorted set would keep just one of them. A null name throws.
     */
    public static final Comparator<IdeProject> NAME_COMPARATOR = new Comparator<IdeProject>() {
        @Override
        public int compare(IdeProject p1, IdeProject p2) {
            return p1.getName().toUpperCase().compareTo(p2.getName().toUpperCase());
        }
    };

    String getName();

    String getId();

    File getIcon();

    boolean isUsingMaven();

    boolean isOnboardable();

    boolean hasKit(Kit kit);

    /**
     * Gets the version of the specified kit that is currently installed in the project.
     *
     * @param kit the kit.
     * @return the installed version of the kit, or <code>Optional.absent()</code> if the kit is not present in the
     * project.
     */
    Optional<String> installedKitVersion(Kit kit);

    Optional<Map<String, String>> getBuildPropertyValues(List<String> buildProperties);

}
