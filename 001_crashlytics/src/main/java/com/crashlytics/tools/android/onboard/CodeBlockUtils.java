package com.crashlytics.tools.android.onboard;

/**
 * Helpers for code directions written into example sources.
 */
public class CodeBlockUtils
{
    /**
     * An insertion of text on a new line after the first occurrence of anchor in code.
     */
    public static CodeChange.BlockChange injectAfter(String anchor, String code, String text)
    {
        return new CodeChange.Insertion(code.indexOf(anchor) + anchor.length(), "\n" + text);
    }

    /**
     * text preceded by depth copies of blockIndent.
     */
    public static String indentString(int depth, String blockIndent, String text)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < depth; i++)
        {
            builder.append(blockIndent);
        }
        return builder.append(text).toString();
    }
}
