package com.crashlytics.tools.android.onboard;

/**
 * An optional feature of a kit that the user may pick while onboarding it.
 */
public class Feature
{
    private final String _image;
    private final String _title;
    private final String _description;

    public Feature(String image, String title, String description)
    {
        _image = image;
        _title = title;
        _description = description;
    }

    public String getImage()
    {
        return _image;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }
}
