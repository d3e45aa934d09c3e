/*
 * Builds an Environment wrapping the given class being changed, for expressions to act on.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

public class EnvironmentFactory
{
    public static Environment createEnvironment(ModifiableClass modifiableClass)
    {
        return new Environment(modifiableClass);
    }
}
