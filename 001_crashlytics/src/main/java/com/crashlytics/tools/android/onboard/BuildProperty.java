/*
 * Describes one named build setting a kit can expose, with its value, description, a PATH or
 * TOGGLE type and whether it can be configured. Identity rests on the name alone, so sets built by
 * of keep one property per name.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class BuildProperty
{
    /**
     * Returns the shared immutable empty set, so callers must not add to it.
     */
    public static Set<BuildProperty> none()
    {
        return Collections.emptySet();
    }

    /**
     * Keeps argument order; a later property whose name was already seen is dropped, since
     * equality compares names only.
     */
    public static Set<BuildProperty> of(BuildProperty... buildProperties)
    {
        return Sets.newLinkedHashSet(Arrays.asList(buildProperties));
    }

    public final String name;
    public final String value;
    public final String description;
    public final Type type;
    public final boolean isConfigurable;

    public BuildProperty(BuildProperty other)
    {
        this(other.name, other.value, other.description, other.type, other.isConfigurable);
    }

    public BuildProperty(String name, String value, String description, Type type, boolean isConfigurable)
    {
        this.name = name;
        this.value = value;
        this.description = description;
        this.type = type;
        this.isConfigurable = isConfigurable;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        BuildProperty that = (BuildProperty)o;

        return name.equals(that.name);

    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    public enum Type
    {
        PATH,
        TOGGLE
    }
}
