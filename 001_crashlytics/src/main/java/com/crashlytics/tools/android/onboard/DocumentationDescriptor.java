package com.crashlytics.tools.android.onboard;

/**
 * Documentation shown after a kit is configured: a title, a body and a link to read more.
 */
public class DocumentationDescriptor
{
    public final String title;
    public final String body;
    public final String link;
    public final String linkTitle;

    public DocumentationDescriptor(String title, String body, String link, String linkTitle)
    {
        this.title = title;
        this.body = body;
        this.link = link;
        this.linkTitle = linkTitle;
    }
}
