package com.crashlytics.tools.android.onboard;

/**
 * The class a kit is started through, by its fully qualified name.
 */
public class KitClass
{
    private final String _fullyQualifiedName;

    public KitClass(String fullyQualifiedName)
    {
        _fullyQualifiedName = fullyQualifiedName;
    }

    public String getFullyQualifiedName()
    {
        return _fullyQualifiedName;
    }

    /**
     * The simple name, e.g. "Crashlytics" for "com.crashlytics.android.Crashlytics".
     */
    public String getClassName()
    {
        return _fullyQualifiedName.substring(_fullyQualifiedName.lastIndexOf('.') + 1);
    }
}
