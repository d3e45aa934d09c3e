/*
 * Scans the source once in the constructor and chooses each token by its first character. Line
 * ends are tested before other white space, so each '\n' becomes a NEWLINE token, which the parser
 * uses to split statements. A '\r' counts as white space, so "\r\n" yields one NEWLINE. Tokens are
 * stored in source order with offsets into the source.
 */
package com.crashlytics.tools.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a Gradle build script into tokens with their offsets: words, string literals, braces,
 * line ends and single other characters. Comments and white space are skipped.
 */
public class GradleTokenizer
{
    public enum Type
    {
        WORD,
        STRING,
        OPEN,
        CLOSE,
        NEWLINE,
        OTHER
    }

    public static class Token
    {
        public final Type type;
        /** The token's text; for a string literal, its content without quotes. */
        public final String text;
        /** Offset of the token's first character, quotes included. */
        public final int start;
        /** Offset just past the token, quotes included. */
        public final int end;

        Token(Type type, String text, int start, int end)
        {
            this.type = type;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString()
        {
            return type + "(" + text + ")@" + start;
        }
    }

    private final String _source;
    private final List<Token> _tokens = new ArrayList<Token>();

    public GradleTokenizer(String source)
    {
        _source = source;
        tokenize();
    }

    public String getSource()
    {
        return _source;
    }

    public List<Token> getTokens()
    {
        // A read-only view, so the parser cannot alter the token list.
        return Collections.unmodifiableList(_tokens);
    }

    private void tokenize()
    {
        int i = 0;
        int length = _source.length();
        while (i < length)
        {
            char c = _source.charAt(i);
            if (c == '\n')
            {
                _tokens.add(new Token(Type.NEWLINE, "\n", i, i + 1));
                i++;
            }
            else if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (_source.startsWith("//", i))
            {
                // Stops at the '\n' without consuming it, so the line end still yields its NEWLINE
                // token.
                int end = _source.indexOf('\n', i);
                i = end < 0 ? length : end;
            }
            else if (_source.startsWith("/*", i))
            {
                // An unclosed block comment runs to the end of the source. Line ends inside a
                // block comment yield no NEWLINE, so code on either side of it joins into one
                // line.
                int end = _source.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            }
            else if (c == '\'' || c == '"')
            {
                int j = i + 1;
                // A string ends at its own quote or at a line end, and a backslash skips the next
                // character, so an escaped quote does not end it. The text keeps the backslash,
                // since it is a plain substring.
                while (j < length && _source.charAt(j) != c && _source.charAt(j) != '\n')
                {
                    j += _source.charAt(j) == '\\' ? 2 : 1;
                }
                // A backslash as the last character can push j one past length, which min
                // corrects. For "'ab", end is 3, the text is "ab" and the token ends at 3.
                int end = Math.min(j, length);
                _tokens.add(new Token(Type.STRING, _source.substring(i + 1, end), i, Math.min(end + 1, length)));
                // For a string cut off by a line end, this also steps over the '\n', so no NEWLINE
                // token follows it.
                i = end + 1;
            }
            else if (c == '{' || c == '}')
            {
                _tokens.add(new Token(c == '{' ? Type.OPEN : Type.CLOSE, String.valueOf(c), i, i + 1));
                i++;
            }
            else if (isWordCharacter(c))
            {
                int j = i;
                while (j < length && isWordCharacter(_source.charAt(j)))
                {
                    j++;
                }
                _tokens.add(new Token(Type.WORD, _source.substring(i, j), i, j));
                i = j;
            }
            else
            {
                _tokens.add(new Token(Type.OTHER, String.valueOf(c), i, i + 1));
                i++;
            }
        }
    }

    private static boolean isWordCharacter(char c)
    {
        // The dot counts, so "com.android.tools.build" or "1.5.0" is a single word, while ':' and
        // '-' become OTHER tokens.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }
}
