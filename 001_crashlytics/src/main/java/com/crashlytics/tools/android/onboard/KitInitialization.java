/*
 * Holds, in final fields, how to start a kit: the kit class, the method to call on it and optional
 * arguments, carried alongside any FabricKitInitialization on a Kit.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;

public class KitInitialization
{
    private final KitClass _kitClass;
    private final String _method;
    private final Optional<String> _args;

    public KitInitialization(KitClass kitClass, String method, Optional<String> args)
    {
        _kitClass = kitClass;
        _method = method;
        _args = args;
    }

    public KitClass getKitClass()
    {
        return _kitClass;
    }

    public String getMethod()
    {
        return _method;
    }

    public Optional<String> getArgs()
    {
        return _args;
    }
}
