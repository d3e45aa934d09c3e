/*
 * Builds a tree of blocks from the tokens of a GradleTokenizer in one pass during construction, so
 * the tree is complete before getRoot is first called. A stack of open blocks tracks the nesting.
 * Words, strings and other tokens gather into a pending line. A line end files that line as a
 * statement of the innermost block, an opening brace turns it into the new block's name, and a
 * closing brace first files it and then ends the block. findString and getText use offsets into
 * the same source as the tokens.
 */
package com.crashlytics.tools.utils;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the block structure of a Gradle build script: each "name { ... }" block with its nested
 * blocks and the statements (one per line) made directly inside it. The whole file is the root
 * block.
 */
public class GradleParser
{
    /**
     * The tokens of one line inside a block, without the line end.
     */
    public static class Statement
    {
        public final List<GradleTokenizer.Token> tokens;

        Statement(List<GradleTokenizer.Token> tokens)
        {
            this.tokens = tokens;
        }

        public String firstWord()
        {
            // Never empty here, because endStatement only builds statements from non-empty lines;
            // a line that starts with a string, such as 'x' + y, gives "".
            GradleTokenizer.Token first = tokens.get(0);
            return first.type == GradleTokenizer.Type.WORD ? first.text : "";
        }

        public int getStart()
        {
            return tokens.get(0).start;
        }

        public int getEnd()
        {
            // Together with getStart this spans the whole statement, quotes of string tokens
            // included.
            return tokens.get(tokens.size() - 1).end;
        }

        public Optional<GradleTokenizer.Token> firstString()
        {
            for (GradleTokenizer.Token token : tokens)
            {
                if (token.type == GradleTokenizer.Type.STRING)
                {
                    return Optional.of(token);
                }
            }
            return Optional.absent();
        }
    }

    public static class Block
    {
        /** The first word before the brace, e.g. "repositories" or "compile" for compile('...') {. */
        public final String name;
        /** Offset of the opening brace; -1 for the root. */
        public final int start;
        /** Offset of the closing brace; the file length for the root or an unclosed block. */
        private int _end;
        private final List<Block> _children = new ArrayList<Block>();
        private final List<Statement> _statements = new ArrayList<Statement>();

        Block(String name, int start, int end)
        {
            this.name = name;
            this.start = start;
            _end = end;
        }

        public int getEnd()
        {
            return _end;
        }

        public List<Block> getChildren()
        {
            return _children;
        }

        public List<Statement> getStatements()
        {
            return _statements;
        }

        /**
         * Looks only at direct children and returns the first match, so a second "repositories"
         * block in the same parent is never returned.
         */
        public Optional<Block> getChild(String childName)
        {
            for (Block child : _children)
            {
                if (child.name.equals(childName))
                {
                    return Optional.of(child);
                }
            }
            return Optional.absent();
        }
    }

    private final GradleTokenizer _tokenizer;
    private final Block _root;

    public GradleParser(GradleTokenizer tokenizer)
    {
        _tokenizer = tokenizer;
        // The root spans from -1 to the source length, so getText on the root returns substring(0,
        // length), the whole source.
        _root = new Block("", -1, tokenizer.getSource().length());
        // Parsing happens in the constructor, so callers never see a half-built tree.
        parse();
    }

    public Block getRoot()
    {
        return _root;
    }

    public String getSource()
    {
        return _tokenizer.getSource();
    }

    /**
     * The first string literal between the block's braces (nested blocks included) that contains
     * the given text.
     */
    public Optional<GradleTokenizer.Token> findString(Block block, String contained)
    {
        for (GradleTokenizer.Token token : _tokenizer.getTokens())
        {
            // start > block.start leaves out the opening brace itself; for the root, start is -1,
            // so every token in the file qualifies. Tokens are scanned in source order, so the
            // earliest match wins.
            if (token.start > block.start && token.end <= block.getEnd()
                && token.type == GradleTokenizer.Type.STRING && token.text.contains(contained))
            {
                return Optional.of(token);
            }
        }
        return Optional.absent();
    }

    /**
     * The text between the block's braces.
     */
    public String getText(Block block)
    {
        // For an unclosed block the end is the source length, so the text runs to the end of the
        // file.
        return getSource().substring(block.start + 1, block.getEnd());
    }

    private void parse()
    {
        List<Block> stack = new ArrayList<Block>();
        stack.add(_root);
        List<GradleTokenizer.Token> line = new ArrayList<GradleTokenizer.Token>();
        for (GradleTokenizer.Token token : _tokenizer.getTokens())
        {
            // Looked up for each token, because OPEN and CLOSE change the top of the stack.
            Block current = stack.get(stack.size() - 1);
            switch (token.type)
            {
                case NEWLINE:
                    endStatement(current, line);
                    break;
                case OPEN:
                    // The name is the first word of the pending line: "compile('a:b:1') {" gives
                    // "compile" because the string token is skipped, and a bare "{" gives "".
                    String name = "";
                    for (GradleTokenizer.Token header : line)
                    {
                        if (header.type == GradleTokenizer.Type.WORD)
                        {
                            name = header.text;
                            break;
                        }
                    }
                    // The header line is used up as the name and is not filed as a statement.
                    line.clear();
                    Block block = new Block(name, token.start, getSource().length());
                    current._children.add(block);
                    stack.add(block);
                    break;
                case CLOSE:
                    // Files text that shares a line with the closing brace, as in "jcenter() }",
                    // in the block being closed.
                    endStatement(current, line);
                    // A surplus closing brace with only the root left is ignored, so the root is
                    // never popped and keeps the source length as its end.
                    if (stack.size() > 1)
                    {
                        current._end = token.start;
                        stack.remove(stack.size() - 1);
                    }
                    break;
                default:
                    line.add(token);
            }
        }
        // Files a final line that has no line end; if blocks are still open, it goes to the
        // innermost one.
        endStatement(stack.get(stack.size() - 1), line);
    }

    private static void endStatement(Block block, List<GradleTokenizer.Token> line)
    {
        if (!line.isEmpty())
        {
            // Copied because the pending list is reused and cleared right after.
            block._statements.add(new Statement(new ArrayList<GradleTokenizer.Token>(line)));
            line.clear();
        }
    }
}
