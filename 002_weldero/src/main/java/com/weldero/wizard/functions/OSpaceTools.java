/*
 * Provides the script functions a wizard uses to work with OScript package names, object files and
 * user prompts. A package name is a string split on "::". The first segment names an ospace, which
 * the SExprEnvironment resolves to a directory or module, and the later segments become
 * subdirectories. The private helpers packageToPath and objNameToFileName are shared, so
 * obj-name-to-file builds paths in the same form that package-to-path and escape-for-filename
 * return. The prompt functions pass their string arguments to the environment and return its
 * answer, and register() constructs one instance of each function class.
 */
package com.weldero.wizard.functions;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.oscript.parser.utils.ParserUtils;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SInteger;
import com.weldero.wizard.SNil;
import com.weldero.wizard.SString;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CommonTokenStream;

public class OSpaceTools {

    /**
     * Resolves the first "::" segment through env.getPathForOSpace and appends each later segment
     * after a '/'; "Foo::Bar::Baz" becomes getPathForOSpace("Foo") + "/Bar/Baz". String.split
     * drops trailing empty strings, so a trailing "::" adds nothing, while "Foo::::Bar" yields an
     * empty middle piece and a double slash.
     */
    private static String packageToPath(String packageName, SExprEnvironment env) {
        String[] bits = packageName.split("::");

        StringBuilder sb = new StringBuilder(env.getPathForOSpace(bits[0]));
        // subList(1, ...) skips the ospace segment already resolved above; for a one-segment name
        // the loop body never runs.
        for (String bit : Arrays.asList(bits).subList(1, bits.length)) {
            sb.append('/');
            sb.append(bit);
        }

        return sb.toString();
    }

    /**
     * package-to-path converts a string argument with packageToPath; any other value is returned
     * unchanged rather than rejected, so nil passes through as nil.
     */
    public static class PackageToPath extends SFunction {
        public PackageToPath() {
            super("package-to-path");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr arg = args.get(0);
            if (arg instanceof SString) {
                return new SString(packageToPath(((SString) arg).getValue(), env));
            }

            return arg;
        }
    }

    /**
     * well-formed-package is true only for a string in which every "::" segment is an identifier
     * of letters, digits and underscores that does not start with a digit; non-strings give false.
     */
    public static class WellFormedPackage extends SFunction {
        public WellFormedPackage() {
            super("well-formed-package");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr arg = args.get(0);
            if (arg instanceof SString) {
                String packageName = ((SString) arg).getValue();
                String[] bits = packageName.split("::");

                // Needed because split drops trailing empty segments: "Foo::" would split to just
                // ["Foo"] and pass the loop. Leading or doubled separators need no extra check,
                // since "::Foo" and "Foo::::Bar" produce an empty segment that fails the pattern,
                // as does the empty string itself.
                if (packageName.endsWith("::")) {
                    return SBoolean.getFalse();
                }
                else {
                    boolean good = true;
                    for (String bit : bits) {
                        // String.matches requires the whole segment to fit the pattern, so "Foo1"
                        // passes while "1Foo" or "Foo-Bar" fails.
                        if (!bit.matches("[a-zA-Z_][a-zA-Z0-9_]*$")) {
                            good = false;
                        }
                    }
                    return SBoolean.get(good);
                }
            }

            return SBoolean.getFalse();
        }
    }

    /**
     * ospace-exists looks only at the first "::" segment and treats an empty path from
     * env.getPathForOSpace as an unknown ospace; later segments are not checked, so
     * "Known::Anything" is true whenever "Known" resolves.
     */
    public static class OSpaceExists extends SFunction {
        public OSpaceExists() {
            super("ospace-exists");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr arg = args.get(0);
            if (arg instanceof SString) {
                String packageName = ((SString) arg).getValue();
                String[] bits = packageName.split("::");

                String path = env.getPathForOSpace(bits[0]);
                return SBoolean.get(!path.isEmpty());
            }

            return SBoolean.getFalse();
        }
    }

    /**
     * object-exists? hands the whole string to env.getObjectExists; a non-string argument gives
     * false without consulting the environment.
     */
    public static class ObjectExists extends SFunction {
        public ObjectExists() {
            super("object-exists?");

            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr first = args.get(0);
            if (first instanceof SString) {
                return SBoolean.get(env.getObjectExists(((SString) args.get(0)).getValue()));
            }

            return SBoolean.getFalse();
        }
    }

    // Strips characters that are not allowed in file names and adds the .os extension
    private static String objNameToFileName(String name) {
        // Example: "My:Obj?" becomes "MyObj.os". The listed characters are removed, not replaced,
        // so two names that differ only in them map to the same file name.
        return name.replaceAll("[" + ":/*?<>|#" + "]", "") + ".os";
    }

    /**
     * escape-for-filename exposes objNameToFileName to scripts, so its result already carries the
     * .os extension; non-string input yields nil.
     */
    public static class EscapeForFileName extends SFunction {
        public EscapeForFileName() {
            super("escape-for-filename");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr first = args.get(0);
            if (first instanceof SString) {
                String name = ((SString) args.get(0)).getValue();

                return new SString(objNameToFileName(name));
            }

            return SNil.get();
        }
    }

    /**
     * hash-quote returns a name unchanged when it can stand as a bare identifier, and otherwise
     * wraps it as #'name'#; "my name" fails the identifier pattern and becomes "#'my name'#".
     */
    public static class HashQuote extends SFunction {
        public HashQuote() {
            super("hash-quote");
            maxArgs = 1;
            minArgs = 1;
        }

        /**
         * matcher(...).matches() requires the whole name to fit, not just a prefix.
         */
        final Pattern validId = Pattern.compile("[a-zA-Z_][a-zA-Z_0-9]*");

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr first = args.get(0);
            if (first instanceof SString) {
                String name = ((SString) args.get(0)).getValue();

                if (validId.matcher(name).matches()) {
                    boolean valid = true;

                    // Keywords are compared case-insensitively, so a name equal to an entry of
                    // ParserUtils.KEYWORDS in any letter case is still quoted.
                    for (String keyWord : ParserUtils.KEYWORDS) {
                        if (name.equalsIgnoreCase(keyWord)) {
                            valid = false;
                            break;
                        }
                    }

                    if (valid) {
                        // Returns the argument object itself, not a new SString.
                        return first;
                    }
                }

                return new SString("#'" + name + "'#");
            }

            return SNil.get();
        }
    }

    /**
     * obj-name-to-file builds packageToPath(package) + "/" + objNameToFileName(object); a second
     * string argument supplies the object name, otherwise it is taken from the end of the first
     * argument.
     */
    public static class ObjNameToFile extends SFunction {
        public ObjNameToFile() {
            super("obj-name-to-file");
            minArgs = 1;
            maxArgs = 2;
        }

        /**
         * One or more identifier-plus-"::" prefixes followed by the remainder; the last group
         * (group 2) captures the text after the final such prefix.
         */
        private Pattern packageMatcher = Pattern.compile("([a-zA-Z_][a-zA-Z_0-9]*::)+(.*)");

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            SExpr first = args.get(0);
            if (!(first instanceof SString)) {
                throw new InvalidArgException(this, 0, "SString", first.getClass().getSimpleName());
            }

            String packageName = ((SString) args.get(0)).getValue();

            String objName;
            if (args.size() > 1 && args.get(1) instanceof SString) {
                objName = ((SString) args.get(1)).getValue();
            }
            else {
                // Trace: "A::B::C" alone matches with group 2 = "C", and because the whole string
                // still goes to packageToPath the result is getPathForOSpace("A") + "/B/C/C.os". A
                // name with no "::" does not match and gives nil, and a non-string second argument
                // also lands in this branch.
                Matcher matcher = packageMatcher.matcher(packageName);
                if (matcher.matches()) {
                    objName = matcher.group(matcher.groupCount());
                }
                else {
                    return SNil.get();
                }
            }

            return new SString(packageToPath(packageName, env) + "/" + objNameToFileName(objName));
        }
    }

    /**
     * Mutable holder that lets the anonymous parse continuation, which can capture only
     * effectively final locals, hand its result back to call().
     */
    private static class Flag {
        public boolean value;

        public Flag(boolean init) {
            value = init;
        }
    }

    /**
     * obj-has-feature parses an object's source and reports whether one of its features has the
     * given name, compared case-insensitively.
     */
    public static class ObjHasFeature extends SFunction {
        public ObjHasFeature() {
            super("obj-has-feature");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            if (!(args.get(1) instanceof SString)) {
                throw new InvalidArgException(this, 2, "SString", args.get(1));
            }

            String objPath = ((SString) args.get(0)).getValue();
            final String featureName = ((SString) args.get(1)).getValue();

            // A name containing "::" is looked up as an object through env.getSource; any other
            // value is read as a file through env.getSourceFile.
            String source = objPath.contains("::") ? env.getSource(objPath) : env.getSourceFile(objPath);

            final Flag hasFeature = new Flag(false);

            try {
                ParserTools.parseFileThen(source, ParserTools.parseFile, new ParserTools.ParseFileContinuation() {
                    @Override
                    public void run(ASTBase ast, CommonTokenStream tokStream) {
                        // The parsed root is cast to ObjectDefn, so the source must define an
                        // object at its top level.
                        ObjectDefn objDef = (ObjectDefn) ast;

                        for (Feature feature : objDef.getFeatures()) {
                            // getName().getName() gives the feature's identifier text; the loop
                            // stops at the first match.
                            if (feature.getName().getName().equalsIgnoreCase(featureName)) {
                                hasFeature.value = true;
                                break;
                            }
                        }
                    }
                });
            }
            catch (IOException e) {
                // Read failures reach the script as an EvalException wrapping the IOException.
                throw new EvalException(e);
            }

            // Read after parseFileThen returns; if the continuation never set the flag, the result
            // stays false.
            return SBoolean.get(hasFeature.value);
        }
    }

    /**
     * module-for-package maps the ospace (the first "::" segment) to a module through
     * env.getModuleForOSpace and returns nil when the environment gives null.
     */
    public static class ModuleForPackage extends SFunction {
        public ModuleForPackage() {
            super("module-for-package");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            String packageName = ((SString) args.get(0)).getValue();
            // The limit of 2 stops splitting after the first separator; only bits[0] is used, and
            // a name without "::" is itself the ospace name.
            String[] bits = packageName.split("::", 2);

            String ospaceName = bits[0];

            String path = env.getModuleForOSpace(ospaceName);
            if (path == null) return SNil.get();

            return new SString(path);
        }
    }

    /**
     * ospace-for-package is a string operation with no environment lookup: "A::B::C" gives "A",
     * and "A" gives "A".
     */
    public static class OSpaceForPackage extends SFunction {
        public OSpaceForPackage() {
            super("ospace-for-package");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            String packageName = ((SString) args.get(0)).getValue();
            String[] bits = packageName.split("::", 2);

            String ospaceName = bits[0];

            return new SString(ospaceName);
        }
    }

    /**
     * file-exists passes the string to env.getFileExists; a non-string argument raises
     * InvalidArgException for position 1.
     */
    public static class FileExists extends SFunction {
        public FileExists() {
            super("file-exists");
            maxArgs = 1;
            minArgs = 1;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            return SBoolean.get(env.getFileExists(((SString) args.get(0)).getValue()));
        }
    }

    /**
     * alert passes both strings to env.showAlert in argument order and always returns nil, so its
     * result carries no information.
     */
    public static class Alert extends SFunction {
        public Alert() {
            super("alert");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            if (!(args.get(1) instanceof SString)) {
                throw new InvalidArgException(this, 2, "SString", args.get(1));
            }

            env.showAlert(((SString) args.get(0)).getValue(), ((SString) args.get(1)).getValue());

            return SNil.get();
        }
    }

    /**
     * ok-cancel returns the boolean answer from env.showOKCancel, called with the two strings in
     * argument order.
     */
    public static class OKCancel extends SFunction {
        public OKCancel() {
            super("ok-cancel");
            maxArgs = 2;
            minArgs = 2;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            if (!(args.get(0) instanceof SString)) {
                throw new InvalidArgException(this, 1, "SString", args.get(0));
            }

            if (!(args.get(1) instanceof SString)) {
                throw new InvalidArgException(this, 2, "SString", args.get(1));
            }

            boolean result = env.showOKCancel(((SString) args.get(0)).getValue(), ((SString) args.get(1)).getValue());

            return SBoolean.get(result);
        }
    }

    /**
     * dialog takes two strings followed by option strings, with no upper limit on arguments, and
     * returns the integer result of env.showDialog.
     */
    public static class Dialog extends SFunction {
        public Dialog() {
            super("dialog");
            minArgs = 3;
        }

        @Override
        protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
            checkArgCount(args);

            int i = 0;
            // Every argument is checked before any is read; i is incremented first, so the
            // reported position is 1-based like the fixed positions used by the other functions
            // here.
            for (SExpr arg : args) {
                i++;

                if (!(arg instanceof SString)) {
                    throw new InvalidArgException(this, i, "SString", arg);
                }
            }

            String title = ((SString) args.get(0)).getValue();
            String message = ((SString) args.get(1)).getValue();

            // Options are all arguments after the first two; ("T", "M", "Yes", "No") gives ["Yes",
            // "No"].
            String[] options = new String[args.size() - 2];

            i = 0;
            for (SExpr arg : args.subList(2, args.size())) {
                options[i++] = ((SString) arg).getValue();
            }

            int result = env.showDialog(title, message, options);

            return new SInteger(result);
        }
    }

    /**
     * Constructs one instance of each of the fourteen SFunction subclasses above and keeps no
     * reference to them.
     */
    public static void register() {
        new PackageToPath();
        new WellFormedPackage();
        new OSpaceExists();
        new ObjectExists();
        new EscapeForFileName();
        new HashQuote();
        new ObjNameToFile();
        new ObjHasFeature();
        new ModuleForPackage();
        new OSpaceForPackage();
        new FileExists();
        new Alert();
        new OKCancel();
        new Dialog();
    }
}
