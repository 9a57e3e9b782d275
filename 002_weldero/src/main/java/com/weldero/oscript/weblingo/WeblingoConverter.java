/*
 * Converts WebLingo source into OScript text, one source line at a time. Both public convert
 * methods turn their input into a stream of trimmed lines and pass it to the private convert. That
 * method resets the per-run state, emits blank lines for the leading preamble and opens an
 * implicit function when needed. It then sends each line to processLine, which passes ";;"
 * directives to handleDirective and HTML lines to renderHTML. The mode stack, the webscript and
 * script flags, the literal counter and the line number are instance fields shared by these steps,
 * so one instance runs one conversion at a time; messages reach the optional reporter through log.
 */
package com.weldero.oscript.weblingo;

import com.weldero.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

// Converts WebLingo source into OScript.
//
// Backtick mode:
//   Lines outside any language block are treated as HTML. Text between backticks
//   is an expression; a leading %X selects the expansion type X (default H):
//      <p>The date is: `%Dnow`</p>
//   Each HTML line turns into a write of the literal with its expressions:
//      Web.Write(_f, _l[n], {now})
//
//   Languages can be switched with blocks:
//      ;;html{
//      hello
//      ;;oscript{
//      x = 42
//      ;;}
//      ;;}
//
//   Or for a single line with the % and ; indicators:
//      ;x = 42    // ; indicates switch to oscript for that line
//      %goodbye   // % indicates switch to html for that line
//
// Script Mode:
//     Code lives in a ;;webscript function closed by ;;end:
//
//     ;;webscript test()
//     %<p>This is html</p>
//     ;x = 42
//     ;;end
//
//   A file that does not start with ;;webscript gets an implicit
//   ;;webscript _Implicit, which is closed at the end of the file.
//

public class WeblingoConverter implements IWeblingoConverter
{
    /**
     * Severity codes passed as the first argument to IErrorReporter.log.
     */
    public static final int WARNING = 0;
    public static final int ERROR = 1;

    /**
     * Group 1 is an angle-bracketed file spec, group 2 a bare word function name, group 3 the
     * optional text inside parentheses. For example "call <x>(a)" gives group 1 "x" and group 3
     * "a", and "call foo(1,2)" gives group 2 "foo" and group 3 "1,2".
     */
    private static Pattern CALL_DIRECTIVE_PATTERN = Pattern.compile("call\\s*(?:<(.*?)>|(\\w+))\\s*(?:\\((.*)\\))?");

    private IErrorReporter errorLogger = null;
    /**
     * True while the synthesized "_Implicit" function is open; it lets an explicit ;;webscript or
     * the end of the file close that function silently.
     */
    private boolean implicitWebscript = false;
    private boolean inWebscript = false;
    private boolean inJavascript = false;
    /**
     * Recomputed for every line inside a script element; when set, the line is replaced by a blank
     * output line.
     */
    private boolean jsLineComment = false;
    private boolean inJsComment = false;
    private boolean inPreamble = true;
    /**
     * Numbers the _l[n] literal references, so the first rendered HTML line of each conversion
     * gets index 1.
     */
    private int literalCount = 0;
    private int lineNumber = 0;
    /**
     * Holds open ;;html{ and ;;oscript{ blocks; when it is empty, lines default to HTML.
     */
    private Stack<ParseMode> modeStack = new Stack<ParseMode>();

    private enum ParseMode
    {
        HTML, OSCRIPT
    };

    private static class WeblingoConversionOptions
    {
        private boolean checkWeblingoEscaping = false;
        private boolean enableOptimization = false;
        private boolean enableFilenameComments = false;
        private boolean showLiteralText = false;
        private File otHomePath = null;
    };

    private WeblingoConversionOptions _options = new WeblingoConversionOptions();
    /**
     * Set when the implicit header line is inserted. From that point each output line sits one
     * place after its source line.
     */
    private boolean _hasLineNumberOffset = false;
    /**
     * Ends the generated parameter list with a variadic marker and binds _l and _f to the literals
     * and output of the _t object.
     */
    static final String FUNC_DECL_POSTAMBLE = "...);List _l=_t.fLiterals;Dynamic _f=_t.fOutput;";

    /**
     * Keeps the builder's options object itself, so changes made to the builder after build() also
     * reach this converter.
     */
    private WeblingoConverter(Builder builder)
    {
        _options = builder._options;
        errorLogger = builder.errorLogger;
    }

    private WeblingoConverter()
    {

    }

    public boolean hasLineNumberOffset()
    {
        return _hasLineNumberOffset;
    }

    /**
     * Each line is trimmed here, which also strips a trailing "\r" from CRLF text.
     */
    public String convert(String source, File filename) throws IOException
    {
        try (Stream<String> sourceStream = Arrays.stream(source.split("\n")).map(String::trim))
        {
            return convert(sourceStream, filename);
        }
    }

    @Override
    public String convert(File weblingoFile) throws IOException
    {
        // Reads with the platform default charset; try-with-resources closes the file when
        // conversion ends or throws.
        try (Stream<String> stream = Files.lines(Paths.get(weblingoFile.getAbsolutePath()), Charset.defaultCharset()))
        {
            return convert(stream, weblingoFile);
        }
    }

    /**
     * Every flag and counter is reset first so that one instance can convert several inputs in
     * turn without state carried over.
     */
    private String convert(Stream<String> sourceStream, File weblingoFile) throws IOException
    {
        implicitWebscript = false;
        _hasLineNumberOffset = false;
        inWebscript = false;
        inJavascript = false;
        jsLineComment = false;
        inJsComment = false;
        inPreamble = true;
        literalCount = 0;
        lineNumber = 0;
        modeStack.clear();

        List<String> output = new ArrayList<String>();

        // Returns null only when no File was given, and then no filename comments are written.
        String filePath = getFilepath(weblingoFile);
        if (filePath != null)
        {
            // Filename comments are added only when both filename comments and optimization are
            // enabled.
            if (_options.enableFilenameComments && _options.enableOptimization && weblingoFile != null)
            {
                String fileCommentStart = String.format("<!-- File Begin: %s -->", filePath);
                output.add(fileCommentStart);
            }
        }

        // Stream through the lines, one at a time
        sourceStream.forEach(line ->
        {

            // One-based and counted for every source line, preamble included, so reported lines
            // match the source.
            lineNumber++;
            String strippedLine = line.trim();

            if (inPreamble)
            {
                // While we're in the preamble, emit a blank line for each source line
                // so that output lines match the source lines one to one
                if (strippedLine.isEmpty() || strippedLine.startsWith("//") || strippedLine.startsWith("/*|"))
                {
                    // A blank line per preamble line keeps output lines aligned with source lines.
                    output.add("");
                    return; // just trashcan the comments.
                }
                else
                {
                    inPreamble = false;
                    // The first real line decides the mode: without an explicit ;;webscript, an
                    // "_Implicit" function header is emitted before that line is processed.
                    if (!strippedLine.startsWith(";;webscript"))
                    {
                        // Implicit webscript entry
                        processLine(output, ";;webscript _Implicit", lineNumber);
                        implicitWebscript = true;
                        _hasLineNumberOffset = true;
                    }
    
                    // Now that we've decided we're done with the preamble, fall through and process it like
                    // normal source code
                    processLine(output, strippedLine, lineNumber);
                }
            }
            else
            {
                processLine(output, strippedLine, lineNumber);
            }

        });

        // Any ;;html{ or ;;oscript{ that was never closed by ;;} is reported against the last
        // line.
        if (!modeStack.isEmpty())
        {
            log(ERROR, lineNumber, 0, "End of file found within language block");
        }

        if (inWebscript)
        {
            // An implicit function is closed here; an explicit one left open is an error instead.
            if (implicitWebscript)
                output.add("end");
            else
                log(ERROR, lineNumber, 0, ";;webscript declaration is missing corresponding ;;end");
        }

        if (filePath != null)
        {
            if (_options.enableFilenameComments && _options.enableOptimization && weblingoFile != null)
            {
                String fileCommentEnd = String.format("<!-- File End: %s -->", filePath);
                output.add(fileCommentEnd);
            }
        }

        return StringUtils.join(output, "\n");
    }

    private void processLine(List<String> output, String strippedLine, int lineNo)
    {
        // Outside a script element, a "//" line becomes a blank line. Inside one, it goes on to
        // the JavaScript comment tracking below.
        if (strippedLine.startsWith("//") && !inJavascript)
        {
            output.add("");
            return;
        }

        if (strippedLine.startsWith(";;"))
        {
            handleDirective(output, strippedLine.substring(2), lineNo);

        }
        else
        {
            ParseMode currentLanguage;
            if (modeStack.isEmpty())
            {
                // Outside any language block, we're always in HTML mode
                currentLanguage = ParseMode.HTML;
            }
            else
            {
                // Otherwise, the current language is the top of the language stack
                currentLanguage = modeStack.peek();
            }

            // Look for single line marker ; or %
            if (strippedLine.startsWith(";"))
            {
                // A leading ";" forces OSCRIPT for this line only and is stripped; a leading "%"
                // forces HTML. The % line is still emitted after logging an error outside a
                // webscript.
                currentLanguage = ParseMode.OSCRIPT;
                strippedLine = strippedLine.substring(1);
            }
            else if (strippedLine.startsWith("%"))
            {
                if (!inWebscript)
                {
                    log(ERROR, lineNo, 0, "HTML can only be used within a ;;webscript");
                }
                currentLanguage = ParseMode.HTML;
                strippedLine = strippedLine.substring(1);

            }

            // Quick state tracking for Javascript, so that Javascript comments can be dropped and escaping checked
            // (Do these before processing the line, since we want the SCRIPT declarations themselves to be
            // processed)
            if (currentLanguage == ParseMode.HTML && strippedLine.toUpperCase().startsWith("<SCRIPT"))
            {
                // Both checks run on the same line, so "<script>x</script>" opens and closes the
                // script state within that line and leaves it false.
                inJavascript = true;
            }
            if (currentLanguage == ParseMode.HTML && strippedLine.toUpperCase().endsWith("/SCRIPT>"))
                inJavascript = false;

            if (inJavascript)
            {
                jsLineComment = strippedLine.startsWith("//");
                if (strippedLine.startsWith("/*"))
                    inJsComment = true;
                if (strippedLine.endsWith("*/"))
                {
                    jsLineComment = jsLineComment || inJsComment;
                    inJsComment = false;
                }
            }

            // OSCRIPT lines pass through unchanged, while HTML lines are rendered as Web.Write
            // calls unless they are JavaScript comment lines.
            if (currentLanguage == ParseMode.OSCRIPT)
                output.add(strippedLine);
            else if (!inJavascript)
                output.add(renderHTML(strippedLine));
            else if (jsLineComment || inJsComment)
                output.add("");
            else
                output.add(renderHTML(strippedLine));

        }
    }

    private void handleDirective(List<String> output, String strippedLine, int lineNo)
    {

        if (strippedLine.startsWith("html{"))
        {
            // The error is logged, but the HTML block is still pushed so that later ;;} directives
            // stay balanced.
            if (!inWebscript)
                log(ERROR, lineNo, 0, "HTML directive not available outside of a webscript.");
            output.add("");
            modeStack.push(ParseMode.HTML);
        }
        else if (strippedLine.startsWith("oscript{"))
        {
            modeStack.push(ParseMode.OSCRIPT);
            output.add("");
        }
        else if (strippedLine.startsWith("webscript"))
        {
            // An explicit ;;webscript first closes a pending implicit function by emitting "end".
            if (implicitWebscript)
            {
                // If we were in an implicit webscript, end it now before we start explicitly.
                output.add("end");
                inWebscript = false;
                implicitWebscript = false;
            }

            if (inWebscript)
            {
                log(ERROR, lineNo, 0, ";;webscript directive found without previous ;;end");
            }

            // A function may only be declared at top level, outside every language block.
            if (modeStack.size() == 0)
            {
                final int FUNCNAME = 1, ARGS = 2;
                // The name is the text before the first "(" with trailing spaces removed; the
                // argument list is optional. Because "\s+" is required, a bare "webscript" is
                // malformed. For "webscript test(a, b)" the output is "function test(Object _t,a,
                // b,...);List _l=_t.fLiterals;Dynamic _f=_t.fOutput;", and for "webscript test()"
                // it is "function test(Object _t,...);" followed by the same postamble.
                Pattern p = Pattern.compile("^webscript\\s+([^(]*?)\\s*(?:\\((.*)\\))?$");
                Matcher matcher = p.matcher(strippedLine);
                if (matcher.matches())
                {
                    String funcName = matcher.group(FUNCNAME);
                    String args = matcher.group(ARGS) != null ? matcher.group(ARGS) : "";
                    String funcDecl = "function " + funcName + "(Object _t," + args;
                    if (!args.trim().isEmpty())
                    {
                        funcDecl += ",";
                    }

                    funcDecl += FUNC_DECL_POSTAMBLE;
                    output.add(funcDecl);
                    inWebscript = true;
                }
                else
                    log(ERROR, lineNo, 0, "Malformed ;;webscript directive: ;;" + strippedLine);
            }
            else
            {
                log(ERROR, lineNo, 0, ";;webscript directive found within language block.");
            }
        }
        else if (strippedLine.startsWith("end"))
        {
            // ;;end closes only an explicit function opened at top level; against an implicit one
            // it is an error and emits nothing.
            if (modeStack.isEmpty())
            {
                if (inWebscript)
                {
                    if (implicitWebscript)
                    {
                        log(ERROR, lineNo, 0, ";;end directive found without previous explicit ;;webscript.");
                    }
                    else
                    {
                        output.add("end");
                        inWebscript = false;
                    }
                }
                else
                {
                    log(ERROR, lineNo, 0, ";;end directive found without previous ;;webscript.");
                }
            }
            else
            {
                log(ERROR, lineNo, 0, ";;end directive found within language block.");
            }
        }
        else if (strippedLine.startsWith("call"))
        {
            final int FILESPEC = 1, FUNCNAME = 2, ARGS = 3;

            Matcher matcher = CALL_DIRECTIVE_PATTERN.matcher(strippedLine);
            if (matcher.matches())
            {
                String args = matcher.group(ARGS);
                if (matcher.group(FILESPEC) != null)
                {
                    // File spec
                    output.add("$WebLingo.WebScript.RunFileWithArglist(" + matcher.group(FILESPEC) + ",_f,this,{"
                            + (args == null ? "" : args.trim())
                            + "},FALSE," + Boolean.toString(inJavascript) + ")");
                }
                else
                {
                    // Prepends _t to the arguments: "call foo(1)" becomes "foo(_t,1)" and "call
                    // foo" becomes "foo(_t)".
                    String comma = (args != null && !args.trim().isEmpty()) ? "," : "";
                    output.add(matcher.group(FUNCNAME) + "(_t" + comma + (args == null ? "" : args.trim()) + ")");
                }
            }
            else
                log(ERROR, lineNo, 0, "Malformed ;;call directive: ;;" + strippedLine);
        }
        else if (strippedLine.startsWith("}"))
        {
            if (modeStack.size() > 0)
            {
                modeStack.pop();
                output.add("");
            }
        }
        else
        {
            log(ERROR, lineNo, 0, "Unknown WebLingo directive: ;;" + strippedLine);
        }

    }

    /**
     * Splitting on backticks alternates literal and expression pieces, starting with a literal.
     * For "<p>The date is: `%Dnow`</p>" the body becomes "<p>The date is: `D</p>", the parameter
     * list becomes "now", and the result is "Web.Write(_f, _l[1],{now})" when literalCount was 0.
     * Because String.split drops trailing empty pieces, "a`" gives a single piece and is written
     * with its backtick as plain text.
     */
    private String renderHTML(String line)
    {
        if (line.isEmpty())
            return "";

        String[] bits = line.split("`");  // split the line on backticks (`)
        String paramList = null;
        String body = "";
        int offset = 0;
        if (bits.length > 1)  // We had at least one backtick
        {
            List<String> params = new LinkedList<String>();
            boolean literal = true;
            for (String bit : bits)
            {
                int bitLength = bit.length();
                if (!literal)
                {
                    String expansionType = "H";
                    // A single "%" has no type letter, so it stays an H expression with "%" as its
                    // text.
                    if (bit.startsWith("%") && bit.length() >= 2)
                    {
                        expansionType = bit.substring(1, 2);
                        bit = bit.substring(2);
                    }
                    params.add(bit);
                    body += "`" + expansionType;

                    // Warnings use the lineNumber field, which equals the line being processed
                    // because lines are handled in stream order.
                    if (expansionType.equals("H") && inJavascript && _options.checkWeblingoEscaping)
                    {
                        log(WARNING, lineNumber, offset, "Using HTML escaping inside of Javascript");
                    }
                    else if (!inJavascript && _options.checkWeblingoEscaping &&
                            (expansionType.equals("S") || expansionType.equals("D")))
                    {
                        log(WARNING, lineNumber, offset, "Using quote escaping outside of Javascript");
                    }

                }
                else
                {
                    body += bit;
                }
                literal = !literal;
                // Offset is the column where the next piece starts, counting one for its backtick:
                // a 16-character first literal puts the expression at offset 17.
                offset += bitLength + 1;
            } // for

            paramList = StringUtils.join(params, ",");
        }
        else
        {
            // No backticks
            body = line;
        }

        String retVal;
        // With showLiteralText the body is inlined as a quoted string with quotes doubled;
        // otherwise the next _l index is used.
        if (_options.showLiteralText)
            retVal = "Web.Write(_f, \"" + body.replace("\"", "\"\"") + "\"";
        else
            retVal = "Web.Write(_f, _l[" + (++literalCount) + "]";
        if (paramList != null)
        {
            retVal += ",{" + paramList + "}";
        }
        retVal += ")";

        return retVal;
    }

    private void log(int severity, int line, int offset, String message)
    {
        // Without a reporter, warnings and errors are dropped and conversion continues.
        if (errorLogger != null)
            errorLogger.log(severity, line, offset, message);
    }

    private String getFilepath(File filename) throws IOException
    {
        if (filename != null)
        {
            // Files under the configured home give a path relative to it: home "/a/b" and file
            // "/a/b/c/x.w" give "/c/x.w". Other files give just the file name. The prefix length
            // is taken from otHomePath, which setOTHome already canonicalized.
            if ((_options.otHomePath != null) &&
                    (filename.getCanonicalFile()
                             .toString()
                             .startsWith(_options.otHomePath.getCanonicalFile()
                                                            .toString())))
                return filename.getCanonicalFile()
                               .toString()
                               .substring(_options.otHomePath.toString()
                                                             .length());
            else
                return filename.getCanonicalFile()
                               .getName();
        }

        return null;
    }

    /**
     * A static builder that allows the converter to be correctly configured
     */

    public static class Builder
    {
        /**
         * Each setter changes this options object and returns the builder for chaining; build()
         * hands this same object to the converter.
         */
        private WeblingoConversionOptions _options = new WeblingoConversionOptions();
        private IErrorReporter errorLogger;

        public WeblingoConverter build()
        {
            return new WeblingoConverter(this);
        }

        public Builder checkWeblingoEscaping()
        {
            _options.checkWeblingoEscaping = true;
            return this;
        }

        public Builder checkWeblingoEscaping(boolean enable)
        {
            _options.checkWeblingoEscaping = enable;
            return this;
        }

        public Builder setOTHome(File otHome) throws IOException
        {
            // Canonicalized once here, so the prefix test in getFilepath compares canonical paths
            // on both sides.
            _options.otHomePath = otHome.getCanonicalFile();
            return this;
        }

        public Builder enableFilenameComments()
        {
            _options.enableFilenameComments = true;
            return this;
        }

        public Builder enableFilenameComments(boolean enable)
        {
            _options.enableFilenameComments = enable;
            return this;
        }

        public Builder enableOptimization()
        {
            _options.enableOptimization = true;
            return this;
        }

        public Builder enableOptimization(boolean enable)
        {
            _options.enableOptimization = enable;
            return this;
        }

        public Builder showLiteralText()
        {
            _options.showLiteralText = true;
            return this;
        }

        public Builder showLiteralText(boolean enable)
        {
            _options.showLiteralText = enable;
            return this;
        }

        public Builder setErrorReporter(IErrorReporter logger)
        {
            this.errorLogger = logger;
            return this;
        }
    }

}
