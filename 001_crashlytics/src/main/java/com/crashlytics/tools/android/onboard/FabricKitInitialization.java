/*
 * Holds, in final fields, a kit class and optional start arguments; a Kit can carry one alongside
 * an optional KitInitialization, which also names a method.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;

public class FabricKitInitialization
{
    private final KitClass _kitClass;
    private final Optional<String> _args;

    public FabricKitInitialization(KitClass kitClass, Optional<String> args)
    {
        _kitClass = kitClass;
        _args = args;
    }

    public KitClass getKitClass()
    {
        return _kitClass;
    }

    public Optional<String> getArgs()
    {
        return _args;
    }
}
