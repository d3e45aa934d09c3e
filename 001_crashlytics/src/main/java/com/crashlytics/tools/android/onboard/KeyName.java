package com.crashlytics.tools.android.onboard;

/**
 * Names one key of a kit account: the key set it belongs to (for example "primary"), the key's own
 * name within that set (for example "publishable") and the name shown to the user. A KitAccount
 * keeps its values as keys.get(group).get(name). Equality is group and name.
 */
public class KeyName
{
    private final String _group;
    private final String _name;
    private final String _prettyName;

    public KeyName(String group, String name, String prettyName)
    {
        _group = group;
        _name = name;
        _prettyName = prettyName;
    }

    public String getGroup()
    {
        return _group;
    }

    public String getName()
    {
        return _name;
    }

    public String getPrettyName()
    {
        return _prettyName;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(!(o instanceof KeyName))
        {
            return false;
        }
        KeyName that = (KeyName)o;
        return _group.equals(that._group) && _name.equals(that._name);
    }

    @Override
    public int hashCode()
    {
        return 31 * _group.hashCode() + _name.hashCode();
    }

    @Override
    public String toString()
    {
        return _group + "." + _name;
    }
}
