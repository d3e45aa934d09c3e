package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

/**
 * What an expression acts on: the class being changed.
 */
public class Environment
{
    private final ModifiableClass _modifiableClass;

    public Environment(ModifiableClass modifiableClass)
    {
        _modifiableClass = modifiableClass;
    }

    public ModifiableClass getModifiableClass()
    {
        return _modifiableClass;
    }
}
