package com.weldero.oscript.parser.utils;

import com.weldero.oscript.documentation.FieldDoc;
import com.weldero.oscript.documentation.TagFactory;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.util.StringUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class CommentTools
{

    /**
     * For a function inside a feature, returns the feature's first token so comments above the
     * feature line apply.
     */
    public static int getFunctionStartTokIdx(ParserRuleContext ctx)
    {
        Token tok = ctx.getStart();

        // if this function is part of a feature declaration, start from the start of that declaration
        if (ctx.getParent() instanceof OScriptParser.FeatureContext)
        {
            OScriptParser.FeatureContext featureDecl = (OScriptParser.FeatureContext)ctx.getParent();
            tok = featureDecl.getStart();
        }

        return tok.getTokenIndex();
    }

    /**
     * As the ANTLR parser saves all comments, including comment delimiters, we won't
     * actually want those. Given this comment, extract the comment contents, without
     * the block comment begin and end delimiters and without the leading "*" of
     * each line.
     *
     * @param comment the full comment text
     * @return the comment contents
     */
    public static String getContents(String comment)
    {
        // Splits on "\n" only, so a '\r' stays at the end of each line.
        List<String> lines = new LinkedList<String>(Arrays.asList(comment.split("\n")));

        // single line comments are easy
        if (lines.size() == 1)
        {
            Pattern interior = Pattern.compile("^/\\*+(.*?)\\*+/$");
            Matcher match = interior.matcher(lines.get(0));
            if (match.matches())
                return match.group(1);
            return lines.get(0);
        }

        // make sure we handle comment enclosures as their own lines
        if (lines.get(0).matches("\\s*/\\*\\W*"))
        {
            lines = lines.subList(1, lines.size());
        }
        if (!lines.isEmpty() && lines.get(lines.size() - 1).matches("\\W*\\*/\\s*"))
        {
            lines = lines.subList(0, lines.size() - 1);
        }

        // TODO: handle indentation. For now we just catch the very obvious case
        for (int i = 0; i < lines.size(); ++i)
        {
            String line = lines.get(i);
            // Removes leading whitespace and the first '*' only. Example: "   * @param x" becomes
            // " @param x".
            line = line.replaceAll("^\\s*\\*", "");
            lines.set(i, line);
        }

        return StringUtils.join(lines, "\n");
    }

    public static void parseDoc(FieldDoc doc, String comment)
    {
        List<String> lines = new LinkedList<String>(Arrays.asList(comment.split("\n")));
        String bodyText = "";

        //parser state variables
        boolean inPreamble = true;
        String workingText = "";

        for (String line : lines)
        {
            // Tags are matched after trimming and lowering case, so "@Private" counts as an access
            // tag. The original line is what gets stored.
            String normalizedLine = line.trim().toLowerCase();

            if (inPreamble)
            {
                if (normalizedLine.startsWith("@"))
                {
                    //Access modifier tags do not end the preamble
                    if (normalizedLine.startsWith("@private")
                            || normalizedLine.startsWith("@public")
                            || normalizedLine.startsWith("@protected"))
                    {
                        // Access tags in the preamble are each added at once and do not end the
                        // description.
                        doc.addTag(TagFactory.newTag(line));
                        continue;
                    }
                    else
                        inPreamble = false;
                }
                else
                {
                    //Any line in the preamble that is not a tag becomes part of
                    //the description
                    bodyText += line + "\n"; //preserve the result
                        continue;
                }
            }

            //Check if we are at an annotation that needs to be interpreted
            if (normalizedLine.startsWith("@"))
            {
                //Process what we have accumulated so far
                if (!workingText.isEmpty())
                {
                    // Each '@' line starts a new tag. Lines after it are joined onto it with no
                    // separator, so "@param x" then " the value" gives "@param x the value".
                    doc.addTag(TagFactory.newTag(workingText));
                }
                workingText = line;
                continue;
            }

            workingText += line;
        }

        //Cover the case where we never hit another annotation to process
        if (!workingText.isEmpty())
        {
            doc.addTag(TagFactory.newTag(workingText));
        }

        // Every description line keeps a trailing "\n". With no preamble lines the description is
        // "".
        doc.setDescription(bodyText);
      }

    /**
     * Walks back from idx and collects channel-2 comments in source order. Hidden-channel tokens
     * are passed over. With stopAtNewline, any default-channel token ends the scan; without it,
     * only one with non-blank text does.
     */
    public static List<Token> getPrecedingComments(CommonTokenStream tokStream, int idx, boolean stopAtNewline)
    {
        List<Token> tokens = new LinkedList<Token>();
        while (idx > 0)
        {
            --idx;
            Token tok = tokStream.get(idx);
            if (tok.getChannel() == Token.DEFAULT_CHANNEL)
            {
                if (stopAtNewline || tok.getText().trim().length() != 0)
                    break;
                continue;
            }
            // comments are on channel 2
            else if (tok.getChannel() == 2)
                tokens.add(0, tok);
        }

        return tokens;
    }
}
