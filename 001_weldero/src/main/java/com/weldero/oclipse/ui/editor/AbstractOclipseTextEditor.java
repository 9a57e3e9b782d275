/*
 * Supplies the shared behaviour of OScript text editors on top of the Eclipse TextEditor:
 * occurrence marking in a background job, generation of documentation comments, Xlate lookup and
 * string externalization, warnings for untranslated strings, formatting, code folding, bracket and
 * keyword navigation, and breakpoint actions on the ruler. Most features read the protected ast
 * field, which subclasses fill through updateAST and which stays null until a parse has run, so
 * many methods return early on a null AST. Annotations of different features share the viewer's
 * annotation models and are told apart by their type strings. Preference and language listeners
 * funnel into reloadSourceViewer, and createPartControl and configureSourceViewerDecorationSupport
 * must run before the folding and bracket methods can use annotationModel and fMatcher.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.cside.diag.ProfilingManager;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.breakpoints.OclipseEditorToggleBreakpointsTarget;
import com.weldero.oclipse.model.language.IOScriptLanguageInitializationListener;
import com.weldero.oclipse.ui.dialogs.EditXlateDialog;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsCandidate;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsCandidateString;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsCandidateXlate;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsDialogString;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsDialogXlate;
import com.weldero.oclipse.ui.dialogs.FindXlateDialog;
import com.weldero.oclipse.ui.dialogs.NewXlateDialog;
import com.weldero.oclipse.ui.editor.actions.GotoMatchingBracketAction;
import com.weldero.oclipse.ui.editor.actions.GotoMatchingKeywordAction;
import com.weldero.oclipse.ui.editor.actions.RulerEnableDisableBreakpointAction;
import com.weldero.oclipse.ui.editor.actions.ToggleCommentAction;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.ui.editor.document.OScriptDocumentSetupParticipant;
import com.weldero.oclipse.ui.preferences.PreferenceInitializer;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.LoopBase;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.DefinitionFinder;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.UsageFinder;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.ui.actions.ToggleBreakpointAction;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ICharacterPairMatcher;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * Common code for text editors for OScript files.
 */
public abstract class AbstractOclipseTextEditor extends TextEditor implements IPropertyChangeListener,
        IEclipsePreferences.IPreferenceChangeListener, IOScriptLanguageInitializationListener,
        IBreakpointManagerListener, OclipseEditorToggleBreakpointsTarget.IBreakpointLineValidator {
    /**
     * Bridges selection events from the viewer's selection provider to the editor's abstract
     * selectionChanged method, which subclasses implement.
     */
    protected class OScriptEditorSelectionChangedListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // Calls the outer editor's method, not this listener's own selectionChanged.
            AbstractOclipseTextEditor.this.selectionChanged();
        }

        public void install(ISelectionProvider selectionProvider) {
            if (selectionProvider == null) {
                return;
            }
            // Post selection events are preferred when the provider offers them; otherwise the
            // listener falls back to plain selection events.
            if (selectionProvider instanceof IPostSelectionProvider) {
                IPostSelectionProvider provider = (IPostSelectionProvider) selectionProvider;
                provider.addPostSelectionChangedListener(this);
            } else {
                selectionProvider.addSelectionChangedListener(this);
            }
        }

        /**
         * Must be called with the same provider as install, and removes the listener through the
         * same branch that added it, so the right listener list is cleared.
         */
        public void uninstall(ISelectionProvider selectionProvider) {
            if (selectionProvider == null) {
                return;
            }
            if (selectionProvider instanceof IPostSelectionProvider) {
                IPostSelectionProvider provider = (IPostSelectionProvider) selectionProvider;
                provider.removePostSelectionChangedListener(this);
            } else {
                selectionProvider.removeSelectionChangedListener(this);
            }
        }
    }

    /**
     * Background job that marks occurrences of the AST element under the given selection in the
     * source viewer's annotation model, choosing a marking strategy from the element's kind and
     * its parent.
     */
    protected class OccurrenceFinderJob extends Job {
        /**
         * Only the selection's offset is used; the selection length plays no part in choosing the
         * element.
         */
        private final TextSelection fSelection;
        private ISourceViewer sourceViewer;

        public OccurrenceFinderJob(TextSelection selection) {
            super("OScriptOccurrenceFinderJob");
            fSelection = selection;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Without a parsed AST nothing can be resolved, so the job cancels and leaves existing
            // markers untouched.
            if (ast == null) {
                return Status.CANCEL_STATUS;
            }

            // The preference is read on each run, so switching occurrence marking off takes effect
            // at the next selection change by clearing the markers.
            boolean markOccurrences = OclipsePlugin.getDefault().getPreferenceStore()
                    .getBoolean("oscript.pref.markoccurrences");

            sourceViewer = getSourceViewer();
            if (sourceViewer != null) {
                // The element under the start of the selection decides which marking strategy runs
                // below.
                ASTBase selectedElement = ast.getElementAtOffset(fSelection.getOffset());
                IAnnotationModel annotationModel = sourceViewer.getAnnotationModel();

                if (!markOccurrences) {
                    clearOccurrences(annotationModel);
                } else {
                    if (selectedElement instanceof ExprBase) {
                        ASTBase parent = selectedElement.getParent();
                        // A string literal under a unary operator is treated as a global
                        // reference; markGlobal then cancels unless the operator name begins with
                        // "$".
                        if (parent instanceof UnaryOp && selectedElement instanceof StringLiteral) {
                            return markGlobal(annotationModel, (StringLiteral) selectedElement, (UnaryOp) parent);
                        } else if (parent instanceof Call && selectedElement instanceof Id
                                && ((Call) parent).getReceiver() == selectedElement) {
                            // Reached only when the Id is the callee of the call, not an argument,
                            // so the name is marked as a called function.
                            return markIntrinsicFunction(annotationModel, (Id) selectedElement);
                        } else {
                            return markExpressionOccurrences(annotationModel, (ExprBase) selectedElement);
                        }
                    } else if (selectedElement instanceof Function) {
                        // The selection offset is passed on so markFunctionOccurrence can tell
                        // whether the caret sits on the function's return type.
                        return markFunctionOccurrence(annotationModel, (Function) selectedElement,
                                fSelection.getOffset());
                    } else if (selectedElement instanceof Return) {
                        // Climbs the parent chain to the nearest enclosing Function, stopping with
                        // null at the root if there is none.
                        ASTBase parent = selectedElement.getParent();
                        while (!(parent instanceof Function)) {
                            parent = parent.getParent();
                            if (parent == null) {
                                break;
                            }
                        }
                        // Passing the start index of the type token makes markFunctionOccurrence
                        // take its return-type branch, so a click on a return behaves like a click
                        // on the declared type and marks all returns; untyped functions fall
                        // through without clearing old markers.
                        if (parent instanceof Function && ((Function) parent).getType() instanceof Id) {
                            return markFunctionOccurrence(annotationModel, (Function) parent, ((Function) parent)
                                    .getType().getContext().getStart().getStartIndex());
                        }
                    } else if (selectedElement instanceof StmtBase) {
                        return markStmtOccurrence(annotationModel, (StmtBase) selectedElement);
                    }
                }
            }
            // Reached when no strategy applied, for example when the selected element is neither
            // an expression, function nor statement, in which case old markers remain.
            return Status.OK_STATUS;
        }

        /**
         * Removes both the read and the write occurrence annotation types, leaving folding,
         * breakpoint and other annotations in the model alone.
         */
        private void clearOccurrences(IAnnotationModel annotationModel) {
            // Clear out the old markers
            Iterator<?> it = annotationModel.getAnnotationIterator();
            while (it.hasNext()) {
                Annotation anno = (Annotation) it.next();
                // These two type strings must match the ones used when adding occurrence
                // annotations below, otherwise stale markers would survive a clear.
                if (anno.getType().equals("com.weldero.cside.oscriptOccurrenceMarker")
                        || anno.getType().equals("com.weldero.cside.oscriptOccurrenceMarkerWrite")) {
                    annotationModel.removeAnnotation(anno);
                }
            }
        }

        /**
         * Marks each Id whose direct parent is a Call and whose name equals the selected name
         * ignoring case, across the whole AST.
         */
        private IStatus markIntrinsicFunction(final IAnnotationModel annotationModel, final Id element) {
            if (ast != null) {
                clearOccurrences(annotationModel);

                ast.accept(new ASTVisitor() {
                    @Override
                    public void visit(Id node) {
                        Token t = node.getContext().getStart();
                        ASTBase parent = node.getParent();
                        // Name comparison ignores case, so a selected Length would also mark
                        // length and LENGTH.
                        if (parent instanceof Call && element.getName().equalsIgnoreCase(node.getName())) {
                            // ANTLR token stop indices are inclusive, so the length is stop minus
                            // start plus one; a token spanning 10 to 15 gives Position(10, 6).
                            annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarker",
                                    false, node.getName()), new Position(t.getStartIndex(), t.getStopIndex()
                                    - t.getStartIndex() + 1));

                        }
                        // Calling the base visit keeps the traversal descending into the Id's
                        // children.
                        super.visit(node);
                    }
                });
            }
            return Status.OK_STATUS;
        }

        /**
         * Either marks the function's return type as a write plus all its return statements, or
         * marks the first and last token of the function, depending on where the offset falls.
         */
        private IStatus markFunctionOccurrence(IAnnotationModel annotationModel, Function function, int offset) {
            // Clear old markers
            clearOccurrences(annotationModel);

            Token start = function.getContext().getStart();
            Token stop = function.getContext().getStop();
            // The type token is null for functions without an Id type, which forces the begin and
            // end marking branch.
            Token type = function.getType() instanceof Id ? function.getType().getContext().getStart() : null;
            // An unnamed function gets an empty name, so the hover texts read "Begin Function "
            // and "End Function " with nothing appended.
            String functionName = function.getName() != null ? function.getName().getName() : "";

            // The offset must lie within the type token, both ends inclusive; for a type token at
            // 20 to 26, offsets 20 through 26 take this branch.
            if (type != null && type.getStartIndex() <= offset && type.getStopIndex() >= offset) {

                // Mark write
                annotationModel.addAnnotation(
                        new Annotation("com.weldero.cside.oscriptOccurrenceMarkerWrite", false, type.getText()),
                        new Position(type.getStartIndex(), type.getStopIndex() - type.getStartIndex() + 1));

                // Mark returns
                function.accept(new ASTVisitor() {
                    // Each Return statement in the function gets a read marker on its first token,
                    // labelled "return".
                    @Override
                    public void visit(Return node) {
                        Token t = node.getContext().getStart();
                        annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarker",
                                false, "return"), new Position(t.getStartIndex(), t.getStopIndex() - t.getStartIndex()
                                + 1));
                    }
                });

            } else {
                // Mark Function Start
                annotationModel
                        .addAnnotation(
                                new Annotation("com.weldero.cside.oscriptOccurrenceMarker", false, new StringBuilder(
                                        "Begin Function ").append(functionName).toString()), new Position(
                                        start.getStartIndex(), start.getStopIndex() - start.getStartIndex() + 1));

                // Mark Function End
                annotationModel
                        .addAnnotation(
                                new Annotation("com.weldero.cside.oscriptOccurrenceMarker", false, new StringBuilder(
                                        "End Function ").append(functionName).toString()), new Position(
                                        stop.getStartIndex(), stop.getStopIndex() - stop.getStartIndex() + 1));

            }

            return Status.OK_STATUS;
        }

        /**
         * Marks the first token of the statement and the last significant token before its stop
         * token, skipping tokens on channel 2 and whitespace tokens. The search only looks at tokens
         * strictly between start and stop. If there are none, or only skipped ones, nothing is
         * marked, but the old markers are still cleared.
         */
        private IStatus markStmtOccurrence(IAnnotationModel annotationModel, StmtBase stmt) {
            clearOccurrences(annotationModel);

            Token start = stmt.getContext().getStart();
            Token stop = stmt.getContext().getStop();

            // Walk back from the stop token to the last token that is neither on channel 2 nor whitespace
            Token lastSignificant = null;
            // Token indices of the statement's start and stop tokens refer to this token stream,
            // so it has to be the stream of the same AST that produced the statement.
            CommonTokenStream tokens = getAST().getTokenStream();
            // The loop excludes both the stop token and the start token; for start index 4 and
            // stop index 9 it examines tokens 8 down to 5.
            for (int i = stop.getTokenIndex() - 1; i > start.getTokenIndex(); i--) {
                Token t = tokens.get(i);
                if (t.getChannel() == 2 || t.getType() == OScriptLexer.WS) {
                    continue;
                }
                lastSignificant = t;
                break;
            }

            if (lastSignificant != null) {
                // Mark start
                annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarker", false,
                        "stmt"), new Position(start.getStartIndex(), start.getStopIndex() - start.getStartIndex() + 1));

                // Mark end
                annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarker", false,
                        "stmt"),
                        new Position(lastSignificant.getStartIndex(), lastSignificant.getStopIndex() - lastSignificant.getStartIndex() + 1));
            }

            return Status.OK_STATUS;
        }

        /**
         * Marks all uses of a global named by a string literal after a unary operator whose name
         * begins with "$", comparing names ignoring case.
         */
        private IStatus markGlobal(final IAnnotationModel annotationModel, final StringLiteral element,
                final UnaryOp parent) {
            // Other unary operators cancel before clearing, so the previous markers stay visible.
            if (parent.getOpName().startsWith("$")) {
                clearOccurrences(annotationModel);
                // The literal's value is the global's name that other occurrences are compared
                // against.
                final String global = element.getValue();

                // Find all like globals
                if (ast != null) {
                    ast.accept(new ASTVisitor() {
                        @Override
                        public void visit(UnaryOp node) {
                            // Only occurrences written with exactly the same operator name count
                            // as the same global.
                            if (node.getOpName().equals(parent.getOpName())) {
                                ExprBase val = node.getValue();
                                if (val instanceof StringLiteral
                                        && ((StringLiteral) val).getValue().equalsIgnoreCase(global)) {
                                    // The marker spans from the operator's first character to the
                                    // literal's last character, covering the whole global
                                    // reference.
                                    int start = node.getContext().getStart().getStartIndex();
                                    int stop = val.getContext().getStop().getStopIndex();
                                    annotationModel.addAnnotation(new Annotation(
                                            "com.weldero.cside.oscriptOccurrenceMarker", false, global),
                                            new Position(start, stop - start + 1));
                                }
                            }
                            super.visit(node);
                        }
                    });
                }
            } else {
                // Canceled status signals that the selection was not a global reference.
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }

        /**
         * Resolves the expression to its definition and marks each use of that definition, using
         * write markers for assignments and read markers otherwise.
         */
        private IStatus markExpressionOccurrences(IAnnotationModel annotationModel, ExprBase selectedElement) {
            DefinitionFinder defnFinder = new DefinitionFinder();
            // The definition is looked up from the selected expression, so selecting any use of a
            // variable marks the same set as selecting its declaration.
            ASTBase definition = defnFinder.findDefinition(selectedElement);

            // Expressions without a resolvable definition cancel before clearing, so previous
            // markers remain.
            if (definition == null) {
                return Status.CANCEL_STATUS;
            }

            // Clear old markers
            clearOccurrences(annotationModel);

            UsageFinder useFinder = new UsageFinder();

            // The name is only known when the definition is an Id and is passed to both the finder
            // and the hover texts.
            String name = null;
            if (definition instanceof Id) {
                name = ((Id) definition).getName();
            }

            // The uses are looked up from the definition node, not from the selected expression.
            List<ExprBase> uses = useFinder.findUses(definition, name);
            for (Iterator<ExprBase> it = uses.iterator(); it.hasNext();) {
                ExprBase use = it.next();
                // Location end indices are inclusive here as well, hence the plus one in the
                // length.
                Position pos = new Position(use.getLocation().getStartIdx(), use.getLocation().getEndIdx()
                        - use.getLocation().getStartIdx() + 1);
                // The usage finder decides whether a use assigns to the variable, which selects
                // the write annotation type.
                if (useFinder.isWrite(use)) {
                    annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarkerWrite",
                            false, MessageFormat.format(OScriptEditorMessages.Occurrences_write__0__, name)), pos);
                } else {
                    annotationModel.addAnnotation(new Annotation("com.weldero.cside.oscriptOccurrenceMarker", false,
                            MessageFormat.format(OScriptEditorMessages.Occurrences_read__0__, name)), pos);
                }

            }

            return Status.OK_STATUS;
        }
    }

    /**
     * Builds a documentation comment block for one ObjectDefn, Script or Function node and inserts
     * it into the document just before that node; the visit overrides do not call super.visit, so
     * child nodes are not commented by this visitor.
     */
    protected class GenerateDocumentationCommentVisitor extends ASTVisitor {

        /**
         * Document that is both read for indentation and line delimiters and edited by the
         * insertions.
         */
        private final IDocument fDocument;

        public GenerateDocumentationCommentVisitor(IDocument document) {
            fDocument = document;
        }

        /**
         * A script comment holds the script's name line when the name is an Id, and is otherwise
         * just the opening and closing lines.
         */
        private String generateScriptComment(String indent, Script element) {
            String del = TextUtilities.getDefaultLineDelimiter(fDocument);
            StringBuilder sb = new StringBuilder();

            sb.append(getStartLine(del));

            if (element.getName() instanceof Id) {
                sb.append(getTextLine(indent, del, element.getName().getName()));
            }

            sb.append(getStopLine(indent, del));
            return sb.toString();
        }

        /**
         * The object comment uses no indent and names the object by its fully qualified name.
         */
        private String generateObjectComment(ObjectDefn element) {
            String del = TextUtilities.getDefaultLineDelimiter(fDocument);
            StringBuilder sb = new StringBuilder();

            sb.append(getStartLine(del));
            sb.append(" * ");
            sb.append(element.getFullyQualifiedName());
            sb.append(del);

            sb.append(getStopLine("", del));
            return sb.toString();
        }

        private String generateFunctionComment(String indent, Function element) {
            String del = TextUtilities.getDefaultLineDelimiter(fDocument);
            StringBuilder sb = new StringBuilder();

            sb.append(getStartLine(del));

            if (element.getName() instanceof Id) {
                sb.append(getTextLine(indent, del, element.getName().getName()));
            }

            // The blank separator line before the parameters appears only when the function
            // declares arguments.
            if (element.getArguments().size() > 0) {
                sb.append(getBlankLine(indent, del));
            }

            // Null argument entries are skipped; an argument with a non-Id name still gets its
            // "@param {Type} " prefix line without a name.
            for (Function.ArgDecl arg : element.getArguments()) {
                if (arg != null) {
                    sb.append(indent);
                    sb.append(" * @param {");

                    // Arguments without an Id type are documented with the type Dynamic.
                    if (arg.getType() instanceof Id) {
                        sb.append(arg.getType().getName());
                    } else {
                        sb.append("Dynamic");
                    }

                    sb.append("} ");

                    if (arg.getName() instanceof Id) {
                        sb.append(arg.getName().getName());
                    }

                    sb.append(del);
                }
            }

            // Both branches add a blank line and a return line; only the documented type differs,
            // defaulting to Dynamic.
            if (element.getType() instanceof Id) {
                sb.append(getBlankLine(indent, del));
                sb.append(getTextLine(indent, del, String.format("@return {%s}", element.getType().getName())));
            } else {
                sb.append(getBlankLine(indent, del));
                sb.append(getTextLine(indent, del, "@return {Dynamic}"));
            }

            sb.append(getStopLine(indent, del));

            return sb.toString();
        }

        private String getStartLine(String lineDelimiter) {
            return String.format("/**%s", lineDelimiter);
        }

        private String getStopLine(String indent, String lineDelimiter) {
            return String.format("%s */%s%s", indent, lineDelimiter, indent);
        }

        private String getBlankLine(String indent, String lineDelimiter) {
            return String.format("%s *%s", indent, lineDelimiter);
        }

        private String getTextLine(String indent, String lineDelimiter, String text) {
            return String.format("%s * %s%s", indent, text, lineDelimiter);
        }

        /**
         * Inserts without replacing anything; a bad offset silently skips the insertion.
         */
        private void insertElementComment(int offset, String comment) {
            try {
                fDocument.replace(offset, 0, comment);
            } catch (BadLocationException e) {
                // ignored
            }
        }

        /**
         * The leading whitespace is the part of the line before the first occurrence of the
         * trimmed text; for a blank line the trimmed text is empty, indexOf returns zero and the
         * indent is empty.
         */
        private String getLineIndent(IRegion line) throws BadLocationException {
            // We're only interested on the leading whitespace, so use
            // string trimming
            String l = fDocument.get(line.getOffset(), line.getLength());
            String t = l.trim();

            return l.substring(0, l.indexOf(t));
        }

        @Override
        public void visit(ObjectDefn node) {
            String comment = generateObjectComment(node);
            ParserRuleContext ctx = node.getContext();
            // The comment is placed before the first ObjectDeclContext child of the node's parse
            // context; if no such child exists nothing is inserted.
            for (ParseTree t : ctx.children) {
                if (t instanceof OScriptParser.ObjectDeclContext) {
                    insertElementComment(((OScriptParser.ObjectDeclContext) t).getStart().getStartIndex(), comment);
                    break;
                }
            }
        }

        @Override
        public void visit(Script node) {
            try {
                ParserRuleContext ctx = node.getContext();
                // Only scripts parsed as a ScriptFeatureContext get a comment; other script
                // contexts are ignored.
                if (ctx instanceof OScriptParser.ScriptFeatureContext) {
                    IRegion lineRegion = fDocument.getLineInformationOfOffset(node.getLocation().getStartIdx());
                    String indent = getLineIndent(lineRegion);
                    String comment = generateScriptComment(indent, node);

                    // Insert before the enclosing FeatureContext, if there is one
                    int offset = node.getLocation().getStartIdx();
                    // The enclosing FeatureContext starts earlier than the script itself, so
                    // inserting at its start keeps the comment above any text that belongs to the
                    // feature.
                    ParserRuleContext parentCtx = ctx.getParent();
                    if (parentCtx instanceof OScriptParser.FeatureContext) {
                        offset = parentCtx.getStart().getStartIndex();
                    }

                    insertElementComment(offset, comment);
                }
            } catch (BadLocationException e) {
                // ignored
            }
        }

        @Override
        public void visit(Function node) {
            try {
                ParserRuleContext ctx = node.getContext();
                // Only function definitions get a comment; functions parsed from other contexts
                // are skipped.
                if (ctx instanceof OScriptParser.FunctionDefContext) {
                    IRegion lineRegion = fDocument.getLineInformationOfOffset(node.getLocation().getStartIdx());
                    String indent = getLineIndent(lineRegion);
                    String comment = generateFunctionComment(indent, node);

                    // Insert before the enclosing FeatureContext, if there is one
                    int offset = node.getLocation().getStartIdx();
                    ParserRuleContext parentCtx = ctx.getParent();
                    // As for scripts, the enclosing feature's start is used so the comment lands
                    // above the whole feature declaration.
                    if (parentCtx instanceof OScriptParser.FeatureContext) {
                        offset = parentCtx.getStart().getStartIndex();
                    }

                    insertElementComment(offset, comment);
                }
            } catch (BadLocationException e) {
                // ignored
            }
        }
    }

    /**
     * Handles the Xlate command: finds an Xlate or string literal at the selection, runs the
     * matching dialog and replaces the found text with the dialog's result, or opens the
     * externalize dialog when neither is found.
     */
    protected class XlateHandler {

        /**
         * Set by getSelectionForXlate and read right after in execute, so execute must compute the
         * selection before deciding which dialog to run.
         */
        private boolean selectionIsXlate;

        public void execute() {
            try {

                // Returns the Xlate or string partition under the selection as a new text
                // selection, or null when there is neither.
                TextSelection selection = getSelectionForXlate();
                if (selection != null) {
                    String xlate = null;
                    // An existing Xlate opens the edit dialog, while a plain string opens the find
                    // dialog to choose an Xlate for it.
                    if (selectionIsXlate) {
                        xlate = runEditXlateDialog(selection.getText());
                    } else {
                        xlate = runFindXlateDialog(selection.getText());
                    }

                    if (xlate != null) {
                        // The replacement is only written when the editor input may be modified;
                        // otherwise the failure is logged and the document is left as is.
                        if (validateEditorInputState()) {

                            // Insert the translated value 
                            ISourceViewer sourceViewer = getSourceViewer();
                            if (sourceViewer != null) {
                                IDocument doc = sourceViewer.getDocument();
                                doc.replace(selection.getOffset(), selection.getLength(), xlate);
                            }
                        } else {
                            OclipsePlugin.logError(OScriptEditorMessages.XlateError_validateFailed);
                        }
                    }
                } else { // no Xlate or String in line
                    // With no Xlate or string at the cursor, the whole document is scanned and
                    // offered in the externalize strings dialogs instead.
                    runExternalizeStringsDialog();
                }
            } catch (BadLocationException | BadPartitioningException e) {
                OclipsePlugin.logError(OScriptEditorMessages.XlateError_failed, e);
            }
        }

        /**
         * Returns the Xlate chosen in the find dialog, or null when the file is outside a project,
         * Xlating is not possible or the dialog ends without a replacement.
         */
        private String runFindXlateDialog(String xlateTargetToken) {

            IProject project = getProject();
            if (project != null) {

                XlatePropertyFileManager xlatePropertyFileManager = XlatePropertyFileManager.getInstance();

                if (xlatePropertyFileManager.okToXlate()) {
                    // The first and last characters of the token are removed before the dialog
                    // sees it; a string token "Hello" with its quotes becomes Hello.
                    FindXlateDialog dialog = new FindXlateDialog(getSite().getShell(), 
                            xlateTargetToken.substring(1, xlateTargetToken.length() - 1));
                    dialog.open();

                    if (dialog.getReturnCode() == FindXlateDialog.RETURN_CODE_REPLACE) {
                        return dialog.getXlateReplacement();
                    }
                }
            } else { // the file is not in a project
                OclipsePlugin.showInfoDialog(OScriptEditorMessages.XlateError_title,
                        OScriptEditorMessages.XlateError_notInProject);
            }

            return null;
        }

        /**
         * Runs the edit dialog on the Xlate key without its surrounding brackets; [Obj.Key] is
         * passed as Obj.Key.
         */
        private String runEditXlateDialog(String xlateTargetToken) {

            IProject project = getProject();
            if (project != null) {

                XlatePropertyFileManager xlatePropertyFileManager = XlatePropertyFileManager.getInstance();

                // The length check guards the substring call below, which needs at least the two
                // bracket characters.
                if (xlatePropertyFileManager.okToXlate() && xlateTargetToken.length() >= 2) {
                    EditXlateDialog dialog = new EditXlateDialog(getSite().getShell(), 
                            xlateTargetToken.substring(1, xlateTargetToken.length() - 1));
                    // When the dialog finds no property files, the user is asked how to proceed
                    // instead of the dialog being opened.
                    if (dialog.noPropertyFilesFound) { //no property files present, handle properly 
                        return handleNoXlatesFoundForEdit(xlateTargetToken);
                    } else if (xlateTargetToken.length() >= 2) {
                        dialog.open();
                    }
                }
            } else { // the file is not in a project
                OclipsePlugin.showInfoDialog(OScriptEditorMessages.XlateError_title,
                        OScriptEditorMessages.XlateError_notInProject);
            }

            return null;
        }

        /**
         * Offers three buttons with Cancel as default: index 1 opens a dialog to create a new
         * Xlate, index 2 opens the preference page, and any other result returns null.
         */
        private String handleNoXlatesFoundForEdit(String xlateTargetToken) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageDialog prompt = new MessageDialog(shell, OScriptEditorMessages.XlateError_notFoundTitle, null,
                    OScriptEditorMessages.XlateError_notFoundBody, MessageDialog.QUESTION,
                    new String[] { "Cancel", "New Xlate", "Change preference" }, 0); 
            int result = prompt.open();
            // The new Xlate dialog gets the token without its first and last characters, and only
            // its replacement result is returned.
            if (result == 1) { // new xlate
                NewXlateDialog newDialog = new NewXlateDialog(shell, 
                        xlateTargetToken.substring(1, xlateTargetToken.length() - 1));
                if (newDialog.open() == FindXlateDialog.RETURN_CODE_REPLACE) {
                    return newDialog.getXlateReplacement();
                }
            } else if (result == 2) { // change preference
                // The preference dialog is restricted to this one page, which is also the page it
                // opens on.
                String PREF_PAGE_ID = "com.weldero.oclipse.ui.preferences.OScriptPreferencePage";
                PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(shell,
                        PREF_PAGE_ID, new String[] { PREF_PAGE_ID }, null);
                pref.open();
            }

            return null;
        }

        /**
         * Looks first for an Xlate token on the caret's line and then for a string partition in
         * the selection, recording in selectionIsXlate which one was found.
         */
        private TextSelection getSelectionForXlate() throws BadLocationException, BadPartitioningException {
            // Reset first so a previous run's result cannot leak into this one when nothing is
            // found.
            selectionIsXlate = false;

            ISourceViewer sourceViewer = getSourceViewer();
            if (sourceViewer instanceof SourceViewer) {
                IDocument doc = sourceViewer.getDocument();
                ISelection sel = getSelectionProvider().getSelection();
                if (sel instanceof TextSelection) {
                    // Xlates take priority over strings, so an Xlate inside the selection is
                    // chosen even when the selection also touches a string.
                    TextSelection xlateSel = setTargetDataIfXlate(doc, (TextSelection) sel);
                    if (xlateSel != null) {
                        selectionIsXlate = true;
                        return xlateSel;
                    } else {
                        TextSelection textSel = setTargetDataIfString(doc, (TextSelection) sel);
                        if (textSel != null) {
                            selectionIsXlate = false;
                            return textSel;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns the whole first double or single quoted string partition touched by the
         * selection, or null when the selection touches none.
         */
        private TextSelection setTargetDataIfString(IDocument document, TextSelection textSelection) throws BadLocationException,
                BadPartitioningException {

            // since the selection could span partitions, iterate through the partitions of the document touched by the selection and get the
            // first string partition
            ITypedRegion[] docPartitions = TextUtilities.computePartitioning(document, getConfiguredDocumentPartitioning(), textSelection.getOffset(),
                    textSelection.getLength(), false);
            // The regions returned for the range cover only the selected part of the document, so
            // a string partly inside the selection shows up clipped here.
            for (ITypedRegion typedRegion : docPartitions) {
                if ("__oscript_double_quote_string".equals(typedRegion.getType()) 
                        || "__oscript_single_quote_string".equals(typedRegion.getType())) {
                    // found a string in which to xlate
                    typedRegion = ((IDocumentExtension3) document).getPartition("__oscript_partitioning",
                            typedRegion.getOffset(), false);

                    // The region here is the full partition refetched at the clipped region's
                    // offset, so the selection spans the whole string literal including its
                    // quotes.
                    return new TextSelection(document, typedRegion.getOffset(), typedRegion.getLength());
                }
            }
            return null;
        }

        /**
         * Scans the caret's line with the editor's source scanner rules and returns the first
         * token containing the caret whose text has the form [Word.Word].
         */
        private TextSelection setTargetDataIfXlate(IDocument document, TextSelection textSelection) throws BadLocationException {

            // scan the current line for an Xlate token [..] that contains the selection offset
            IRegion line = document.getLineInformationOfOffset(textSelection.getOffset());
            RuleBasedScanner scanner = new RuleBasedScanner();
            OScriptSourceViewerConfiguration c = new OScriptSourceViewerConfiguration();
            // Using the same rules as syntax colouring makes an Xlate come back as one scanner
            // token when those rules produce it as one.
            scanner.setRules(c.createSourceScannerRules());
            scanner.setRange(document, line.getOffset(), line.getLength());
            int selectionOffset = textSelection.getOffset();

            // The scan is limited to the line's range, so the loop ends at the line's end with an
            // EOF token and returns null.
            while (true) {
                if (scanner.nextToken().isEOF()) {
                    return null;
                }

                int tokenOffset = scanner.getTokenOffset();
                int tokenLength = scanner.getTokenLength();
                String token = document.get(tokenOffset, tokenLength);
                // The caret may also sit just after the closing bracket, since the token's end
                // offset is included; for a token at 40 with length 13, offsets 40 to 53 match.
                if (selectionOffset >= tokenOffset && selectionOffset <= (tokenOffset + tokenLength)
                        && token.matches("\\[\\w[\\w\\d_]*\\.\\w[\\w\\d_]*\\]")) {
                    return new TextSelection(document, scanner.getTokenOffset(), scanner.getTokenLength());
                }
            }
        }
    }

    /**
     * Matches NON-NLS markers in comments, such as $NON-NLS-1$, whose number names the string on
     * the same line that may stay untranslated.
     */
    private static final Pattern exceptionPattern = Pattern.compile("\\$NON-NLS-[0-9]+\\$"); //$NON-NLS-1$
    /**
     * Matches strings that are empty or hold only whitespace between quotes, which are not offered
     * or flagged for translation.
     */
    private static final Pattern emptyQuotePattern = Pattern.compile("['\"]\\s*['\"]"); //$NON-NLS-1$

    /**
     * Type of the warning annotations added for untranslated strings; deleteAllNlsAnnotations and
     * scanForNlsInfractions find their own annotations by it.
     */
    private static final String ANNOTATION_TYPE = "com.weldero.cside.xlateConversionAnnotation";
    private static final String ANNOTATION_MSG = "String %s could potentially be converted to Xlate"; //$NON-NLS-1$

    /**
     * Static, so the checking preference is shared by all editors of this class and set by
     * getNonNlsPref.
     */
    private static boolean checkForNonNlsStrings = false;
    /**
     * Filled by scanForXlateCandidates with the Id after the package keyword and passed to new
     * Xlate candidates, so it is only current after a scan.
     */
    private String OSpaceName = ""; // name of the Object definition surrounding the strings being xlated

    protected static final String THEMEID_KEY = "themeid"; //$NON-NLS-1$

    /** Preference key for matching brackets */
    public static final String EDITOR_MATCHING_BRACKETS = "matchingBrackets";
    /** Preference key for matching brackets color */
    public static final String EDITOR_MATCHING_BRACKETS_COLOR = "matchingBracketsColor";

    /** Our source viewer configuration */
    protected OScriptSourceViewerConfiguration fSourceViewerConfiguration;

    protected IPreferenceStore fPreferenceStore;

    /** Actions */
    protected ToggleBreakpointAction fRulerToggleBreakpointAction;
    protected RulerEnableDisableBreakpointAction fRulerEnableDisableBreakpointAction;

    protected GotoMatchingBracketAction fGotoMatchingBracketAction;
    protected GotoMatchingKeywordAction fGotoMatchingKeywordAction;

    /**
     * The projection support for the Source code folding.
     */
    protected ProjectionSupport projectionSupport;
    /**
     * Projection model for folding, set in createPartControl only when the viewer is a
     * ProjectionViewer and null otherwise.
     */
    protected ProjectionAnnotationModel annotationModel;

    /* Provides "matching bracket" support */
    protected ICharacterPairMatcher fMatcher;

    /** The AST for the underlying file. */
    protected OScriptAST ast;
    /**
     * Created on first use by getXlateHandler and then reused.
     */
    protected XlateHandler fXlateHandler;

    public AbstractOclipseTextEditor() {
        super();

        // No source viewer exists during construction, so this only reads the preference and skips
        // the scan.
        getNonNlsPref();
    }

    /**
     * Runs the two-step externalize flow: the first dialog reviews found strings and Xlates, then
     * either the checked strings are turned into Xlates and property entries, or the strings are
     * marked as NON-NLS.
     */
    public void runExternalizeStringsDialog() { // called when there is no xlate/string right at the cursor

        // The candidates come from the AST's token stream, so nothing happens before a parse.
        if (ast == null) {
            return;
        }

        IProject project = getProject();
        if (project != null) {
            XlatePropertyFileManager xlatePropertyFileManager = XlatePropertyFileManager.getInstance();

            if (xlatePropertyFileManager.okToXlate()) {

                // Also sets OSpaceName, which the conversions below rely on.
                List<ExternalizeStringsCandidate> candidates = scanForXlateCandidates();
                if (candidates.size() == 0) {
                    MessageDialog.openError(getSite().getShell(), "Error", "This document has no Strings or Xlates to review. ");
                } else {
                    ExternalizeStringsDialogString dialogOne = new ExternalizeStringsDialogString(getSite().getShell(), candidates);

                    int result = dialogOne.open();

                    // The Xlate step keeps every existing Xlate candidate and converts only the
                    // strings checked in the first dialog.
                    if (result == ExternalizeStringsDialogString.XLATE_ID) { // continue to the Xlate dialog
                        List<ExternalizeStringsCandidate> xlateCandidates = new ArrayList<ExternalizeStringsCandidate>();
                        for (ExternalizeStringsCandidate thisOldCandidate : candidates) {
                            if (thisOldCandidate instanceof ExternalizeStringsCandidateXlate) {
                                xlateCandidates.add((ExternalizeStringsCandidateXlate) thisOldCandidate);
                            } else {
                                if (thisOldCandidate.isChecked()) {
                                    // Each checked string becomes a new Xlate candidate carrying
                                    // the OSpace name found during the scan.
                                    ExternalizeStringsCandidateXlate toAdd = new ExternalizeStringsCandidateXlate(this, 
                                            (ExternalizeStringsCandidateString) thisOldCandidate, OSpaceName);
                                    xlateCandidates.add(toAdd);
                                }
                            }
                        }
                        ExternalizeStringsDialogXlate dialogTwo = new ExternalizeStringsDialogXlate(getSite().getShell(), xlateCandidates);
                        result = dialogTwo.open();

                        // Changes are applied only when the second dialog confirms with OK; cancel
                        // leaves document and property files as they were.
                        if (result == Window.OK) {

                            ISourceViewer sourceViewer = getSourceViewer();
                            if (sourceViewer != null) {
                                ISelection preChange = getSelectionProvider().getSelection();
                                IDocument doc = sourceViewer.getDocument();
                                String contents = doc.get();

                                // Candidates were collected line by line from the top, so
                                // reversing edits later lines before earlier ones and earlier
                                // positions stay where they were recorded.
                                Collections.reverse(xlateCandidates); // start from the bottom
                                for (ExternalizeStringsCandidate thisCandidate : xlateCandidates) {
                                    // Each candidate edits a working copy of the text and updates
                                    // its property file, and the document is set once at the end,
                                    // then the previous selection is restored.
                                    contents = thisCandidate.updateDocument(contents);
                                    ((ExternalizeStringsCandidateXlate) thisCandidate).updatePropFile();
                                }
                                doc.set(contents);
                                getSelectionProvider().setSelection(preChange);
                            }
                        }
                    } else if (result == ExternalizeStringsDialogString.IGNORE_ID) { // mark strings as non-nls

                        // The ignore path edits only string candidates; Xlate candidates are left
                        // unchanged.
                        ISourceViewer sourceViewer = getSourceViewer();
                        if (sourceViewer != null) {
                            ISelection preChange = getSelectionProvider().getSelection();
                            IDocument doc = sourceViewer.getDocument();
                            String contents = doc.get();

                            // Reversed for the same reason as in the Xlate path, so later lines
                            // are edited first.
                            Collections.reverse(candidates); // start from the bottom
                            for (ExternalizeStringsCandidate thisCandidate : candidates) {
                                if (thisCandidate instanceof ExternalizeStringsCandidateString) {
                                    contents = thisCandidate.updateDocument(contents);
                                }
                            }
                            doc.set(contents);
                            getSelectionProvider().setSelection(preChange);
                        }
                    }
                }
            }
        } else {
            // the file is not in a project
            OclipsePlugin.showInfoDialog(OScriptEditorMessages.XlateError_title,
                    OScriptEditorMessages.XlateError_notInProject);
        }
    }

    /**
     * Walks the token stream once and returns existing Xlates when they are seen and, at each line
     * end, the line's strings that carry no matching NON-NLS marker, in scan order.
     */
    private List<ExternalizeStringsCandidate> scanForXlateCandidates() {

        List<ExternalizeStringsCandidate> toReturn = new ArrayList<ExternalizeStringsCandidate>();

        // Holds the qualifying strings of the current line in order, so index i is the string
        // numbered i plus one in a NON-NLS marker.
        List<Token> stringsInThisLine = new ArrayList<Token>();
        // Keys are zero-based string indexes taken from NON-NLS markers; both collections are
        // cleared at each line end.
        Map<Integer, Integer[]> nonNlsNumbers = new HashMap<Integer, Integer[]>();
        boolean nextObjectIsTheOspaceName = false;
        // Reset per scan so a file without a package keyword ends with an empty OSpace name.
        OSpaceName = "";

        List<Token> tokens = ast.getTokenStream().getTokens();
        ListIterator<Token> iter = tokens.listIterator();
        while (iter.hasNext()) {
            Token thisToken = iter.next();

            // look for the OSpace name so we can include it in the UI of the External Strings dialog and in
            // generating the key for the property file
            if (thisToken.getType() == OScriptLexer.PACKAGE) {
                // A later package keyword sets the flag again, so the last package keyword
                // followed by an Id decides the OSpace name.
                nextObjectIsTheOspaceName = true;
            }

            // Takes the first Id after the package keyword and then stops looking until another
            // package keyword appears.
            if (thisToken.getType() == OScriptLexer.ID && nextObjectIsTheOspaceName) {
                OSpaceName = thisToken.getText(); // should be the OSpace name
                nextObjectIsTheOspaceName = false;
            }

            if (thisToken.getType() == OScriptLexer.STR) {
                String contents = thisToken.getText();
                // Strings starting with a backtick or holding only whitespace between quotes are
                // left out, so they neither count nor shift the NON-NLS numbering.
                if (contents.charAt(0) != '`' && !emptyQuotePattern.matcher(contents).matches()) {
                    stringsInThisLine.add(thisToken);
                }
            }

            // an Xlate is the token sequence [ ID . ID ]
            if (thisToken.getType() == OScriptLexer.LBRACKET) {
                // Index of the token just after the bracket, where the ID of an Xlate must start.
                int pos = iter.nextIndex();
                // Needs four more tokens after the bracket: ID, DOT, ID and RBRACKET; for
                // [Obj.Key] the candidate text is rebuilt from the two ID tokens as [Obj.Key].
                if (tokens.size() > pos + 3 && tokens.get(pos).getType() == OScriptLexer.ID 
                        && tokens.get(pos + 1).getType() == OScriptLexer.DOT && tokens.get(pos + 2).getType() == OScriptLexer.ID 
                        && tokens.get(pos + 3).getType() == OScriptLexer.RBRACKET) {
                    String xlateText = String.format("[%s.%s]", tokens.get(pos).getText(), tokens.get(pos + 2).getText()); //$NON-NLS-1$
                    toReturn.add(new ExternalizeStringsCandidateXlate(this, thisToken.getLine(), thisToken.getStartIndex(), 
                            xlateText));
                    // The four tokens of the Xlate are consumed so the inner IDs are not taken for
                    // an OSpace name and the closing bracket is not looked at again.
                    iter.next();
                    iter.next();
                    iter.next();
                    iter.next();
                }
            }

            if ((thisToken.getType() == OScriptLexer.LINE_COMMENT || thisToken.getType() == OScriptLexer.BLOCK_COMMENT || thisToken.getType() == OScriptLexer.LINE_CONT_COMMENT)
                    && (thisToken.getText().indexOf("$NON-NLS-") != -1)) { //$NON-NLS-1$
                // The NON-NLS markers of this token are read before the end-of-line check below. A
                // LINE_CONT_COMMENT token can both carry markers and end a line, and its markers must
                // apply to the strings collected before it.
                nonNlsNumbers.putAll(extractNonNlsNumbers(thisToken));
            }

            // at the end of a line, collect the strings of that line that are not marked NON-NLS
            if ((thisToken.getType() == OScriptLexer.EOL || thisToken.getType() == -1 || thisToken.getType() == OScriptLexer.NL_CONT 
                    || thisToken.getType() == OScriptLexer.LINE_CONT || thisToken.getType() == OScriptLexer.LINE_CONT_COMMENT)) {

                // With markers $NON-NLS-2$ on the line "a" + "b", the map holds key 1, so only "a"
                // becomes a candidate.
                for (int i = 0; i < stringsInThisLine.size(); i++) {
                    if (nonNlsNumbers.get(i) == null) { // the string was not marked with a NON-NLS comment

                        toReturn.add(new ExternalizeStringsCandidateString(this, stringsInThisLine.get(i).getLine(), 
                                stringsInThisLine.get(i).getStartIndex(), stringsInThisLine.get(i).getText()));
                    }
                }
                // Clearing at each line end keeps markers from one line from excusing strings on
                // the next.
                stringsInThisLine.clear();
                nonNlsNumbers.clear();
            }
        }
        return toReturn;
    }

    /**
     * Adds, updates or removes the untranslated-string warning annotations in the editor's
     * annotation model, reusing existing annotations whose positions are unchanged.
     */
    protected void scanForNlsInfractions(IDocument document) {

        // With checking off, the warnings are removed instead of recomputed.
        if (!checkForNonNlsStrings) {
            deleteAllNlsAnnotations();
        } else if (ast != null) {
            long start = new Date().getTime();

            // The model is connected for the duration of the update and disconnected on both exit
            // paths.
            AnnotationModel model = (AnnotationModel) getDocumentProvider().getAnnotationModel(getEditorInput());
            model.connect(document);

            // Index the existing annotations in the document for re-use
            Map<Position, Annotation> existingAnnotations = new HashMap<Position, Annotation>();
            // Indexing by Position works because positions with the same offset and length are
            // equal, so an unchanged string finds its old annotation.
            Iterator<?> iter = model.getAnnotationIterator();
            while (iter.hasNext()) {
                Annotation annotation = (Annotation) iter.next();
                if (annotation.getType().equals(ANNOTATION_TYPE)) {
                    Position location = model.getPosition(annotation);
                    existingAnnotations.put(location, annotation);
                }
            }

            // New annotations are collected and added together with the removals in one
            // replaceAnnotations call at the end.
            Map<Annotation, Position> annotationsToAdd = new HashMap<Annotation, Position>();
            List<Token> tokens = ast.getTokenStream().getTokens();
            ArrayList<Token> stringsInThisLine = new ArrayList<>();
            Set<Integer> nonNlsNumbers = new HashSet<>();

            for (Token thisToken : tokens) {

                if (thisToken.getType() == OScriptLexer.STR) {
                    String contents = thisToken.getText();
                    if (contents.charAt(0) != '`' && !emptyQuotePattern.matcher(contents).matches()) {
                        stringsInThisLine.add(thisToken);
                    }
                }

                if ((thisToken.getType() == OScriptLexer.LINE_COMMENT || thisToken.getType() == OScriptLexer.BLOCK_COMMENT
                        || thisToken.getType() == OScriptLexer.LINE_CONT_COMMENT)) {
                    // A $DISABLE-NON-NLS$ marker in any comment turns the check off for the whole
                    // document, removing all warnings and ending the scan at once.
                    if (thisToken.getText().indexOf("$DISABLE-NON-NLS$") != -1) {
                        model.disconnect(document);
                        deleteAllNlsAnnotations();
                        return;
                    } else if (thisToken.getText().indexOf("$NON-NLS-") != -1) {
                        // As in scanForXlateCandidates, markers are read before the line-end check
                        // so a LINE_CONT_COMMENT applies its markers to the strings before it.
                        nonNlsNumbers.addAll(extractNonNlsNumbers(thisToken).keySet());
                    }
                }

                // at the end of a line, annotate the strings of that line that are not marked NON-NLS
                if ((thisToken.getType() == OScriptLexer.EOL || thisToken.getType() == -1
                        || thisToken.getType() == OScriptLexer.NL_CONT || thisToken.getType() == OScriptLexer.LINE_CONT
                        || thisToken.getType() == OScriptLexer.LINE_CONT_COMMENT)) {

                    // Warnings use the same numbering as the externalize scan: index i is excused
                    // by marker number i plus one.
                    for (int i = 0; i < stringsInThisLine.size(); i++) {
                        if (!nonNlsNumbers.contains(Integer.valueOf(i))) { // the string was not marked with a NON-NLS comment

                            int offset = stringsInThisLine.get(i).getStartIndex();
                            int length = stringsInThisLine.get(i).getStopIndex() - offset + 1;
                            Position stringPos = new Position(offset, length);
                            // Removing the match from the map marks the annotation as still
                            // needed, so only unmatched leftovers are deleted afterwards.
                            Annotation thisAnnotation = existingAnnotations.remove(stringPos);
                            String annotationText = String.format(ANNOTATION_MSG, stringsInThisLine.get(i).getText());
                            // A new annotation is made only when no old one had this exact
                            // position; an old one keeps its identity and only has its text
                            // refreshed when the string text changed.
                            if (thisAnnotation == null) {
                                Annotation toAdd = new Annotation(ANNOTATION_TYPE, false, annotationText);
                                annotationsToAdd.put(toAdd, stringPos);
                            } else if (!thisAnnotation.getText().equals(annotationText)) {
                                // Annotations contain the message text which we want to keep up to date
                                thisAnnotation.setText(annotationText);
                            }
                        }
                    }
                    stringsInThisLine.clear();
                    nonNlsNumbers.clear();
                }
            }

            // Existing annotations that were not matched are removed

            Annotation[] annotationsToRemove = new Annotation[existingAnnotations.size()];
            int i = 0;
            for (Annotation thisAnnotation : existingAnnotations.values()) {
                annotationsToRemove[i] = thisAnnotation;
                i++;
            }
            // Leftover annotations belong to strings that moved, changed length, were removed or
            // are now marked NON-NLS.
            model.replaceAnnotations(annotationsToRemove, annotationsToAdd);
            model.disconnect(document);

            long time = new Date().getTime() - start;
            // Timing is reported only when profiling is enabled and covers the whole scan
            // including the model update.
            if (ProfilingManager.getManager().isEnabled()) {
                ProfilingManager.getManager().profile("Xlate for %s (%d tokens): %d ms", getPartName(), tokens.size(), time); //$NON-NLS-1$
            }

        }
    }

    /**
     * Removes all warning annotations of ANNOTATION_TYPE from the document's annotation model in a
     * single replace call, connecting the model for the duration.
     */
    private void deleteAllNlsAnnotations() {
        List<Annotation> toRemoveList = new ArrayList<Annotation>();
        IDocument document = getDocumentProvider().getDocument(getEditorInput());
        AnnotationModel model = (AnnotationModel) getDocumentProvider().getAnnotationModel(getEditorInput());
        model.connect(document);
        Iterator<?> iter = model.getAnnotationIterator();
        while (iter.hasNext()) {
            Annotation annotation = (Annotation) iter.next();
            if (annotation.getType().equals(ANNOTATION_TYPE)) {
                toRemoveList.add(annotation);
            }
        }
        Annotation[] toRemove = toRemoveList.toArray(new Annotation[0]);
        model.replaceAnnotations(toRemove, null);
        model.disconnect(document);
    }

    /**
     * Maps each $NON-NLS-N$ marker in a comment token to the zero-based index N minus one, with
     * the marker's absolute document offset and length.
     */
    private Map<Integer, Integer[]> extractNonNlsNumbers(Token token) {

        String toParse = token.getText();
        int stringStart = token.getStartIndex();

        Map<Integer, Integer[]> toReturn = new HashMap<Integer, Integer[]>();
        // find any "$NON-NLS" blocks and store off their zero-based numbers
        Matcher m = exceptionPattern.matcher(toParse);
        while (m.find()) { // "$NON-NLS-[N]$"
            // The first nine characters are "$NON-NLS-" and the last is "$", so $NON-NLS-12$
            // yields 12.
            Integer exception = new Integer(m.group(0).substring(9, m.group(0).length() - 1));
            // m.end() minus the match length is the match start within the comment, so a marker at
            // position 5 of a comment starting at 100 gets offset 105.
            int offset = stringStart + m.end() - m.group(0).length();
            Integer[] pos = new Integer[] { offset, m.group(0).length() };
            // A marker numbered 0 has no string to excuse and is dropped; duplicate numbers
            // overwrite the same key.
            if (exception > 0) {
                toReturn.put(--exception, pos);
            }
        }
        return toReturn;
    }

    /**
     * Returns null while no viewer or configuration is available, for example before the part
     * control is created.
     */
    public String getConfiguredDocumentPartitioning() {
        String retval = null;
        ISourceViewer viewer = getSourceViewer();
        SourceViewerConfiguration configuration = getSourceViewerConfiguration();
        if (viewer != null && configuration != null) {
            retval = configuration.getConfiguredDocumentPartitioning(viewer);
        }
        return retval;
    }

    /**
     * The handler for the toggle comment command.
     */
    protected void createToggleCommentAction() {
        // The bundle prefix Editor.ToggleComment. selects the action's label and tooltip keys in
        // the editor message bundle.
        ToggleCommentAction action = new ToggleCommentAction(OScriptEditorMessages.getBundleForConstructedKeys(), "Editor.ToggleComment.", this);
        action.setActionDefinitionId("com.weldero.oclipse.ToggleCommentCommand");
        setAction("ToggleComment", action); //$NON-NLS-1$
        // As a state dependent action it is updated when the editor's read-only state changes.
        markAsStateDependentAction("ToggleComment", true); //$NON-NLS-1$
        action.configure(getSourceViewer(), getSourceViewerConfiguration());

    }

    /**
     * Add in the configuration for matching brackets.
     */
    @Override
    protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
        super.configureSourceViewerDecorationSupport(support);

        char[] matchChars = { '(', ')', '[', ']', '{', '}' }; // which brackets to match
        // The third argument lets the matcher find a pair whether the caret is before or after a
        // bracket, and brackets are matched within the OScript partitioning.
        fMatcher =
                new DefaultCharacterPairMatcher(matchChars, "__oscript_partitioning", true);
        support.setCharacterPairMatcher(fMatcher);
        support.setMatchingCharacterPainterPreferenceKeys(EDITOR_MATCHING_BRACKETS, EDITOR_MATCHING_BRACKETS_COLOR);

        // Extend the default preferences to include information for toggling
        // matching bracket support.
        IPreferenceStore store = getPreferenceStore();
        // Defaults are only registered, so a value the user has set stays in effect; the colour is
        // an RGB triple.
        store.setDefault(EDITOR_MATCHING_BRACKETS, true);
        store.setDefault(EDITOR_MATCHING_BRACKETS_COLOR, "128,128,128");
    }

    @Override
    protected void createActions() {
        super.createActions();

        // Breakpoint actions on the vertical ruler
        fRulerToggleBreakpointAction =
                new ToggleBreakpointAction(this, getSourceViewer().getDocument(), getVerticalRuler());
        fRulerToggleBreakpointAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/brkp_obj.png"));
        // Registering the same action for the ruler double-click makes double-clicking the ruler
        // toggle a breakpoint.
        setAction("RulerDoubleClick", fRulerToggleBreakpointAction); //$NON-NLS-1$
        setAction("RulerToggleBreakpoint", fRulerToggleBreakpointAction); //$NON-NLS-1$

        fRulerEnableDisableBreakpointAction = new RulerEnableDisableBreakpointAction(this, getVerticalRuler());
        // Also used by rulerContextMenuAboutToShow, which needs this method to have run.
        setAction("RulerEnableDisableBreakpoint", fRulerEnableDisableBreakpointAction);

        // Content format action
        IAction contentFormatAction = new TextOperationAction(OScriptEditorMessages.getBundleForConstructedKeys(),
                "Editor.ContentFormat.", this, ISourceViewer.FORMAT);
        // The command id binds the format key binding to the viewer's FORMAT operation.
        contentFormatAction.setActionDefinitionId("com.weldero.oclipse.FormatCommand");
        setAction("ContentFormat", contentFormatAction);
    }

    @Override
    protected void createNavigationActions() {
        // Add in the GoToMatching bracket and keyword actions
        super.createNavigationActions();
        fGotoMatchingBracketAction = new GotoMatchingBracketAction(this);
        setAction("com.weldero.oclipse.ui.editor.goto.matching.bracket", fGotoMatchingBracketAction);
        fGotoMatchingKeywordAction = new GotoMatchingKeywordAction(this);
        setAction("com.weldero.oclipse.ui.editor.goto.matching.keyword", fGotoMatchingKeywordAction);
    }

    @Override
    protected void rulerContextMenuAboutToShow(IMenuManager menu) {
        super.rulerContextMenuAboutToShow(menu);
        // The action is refreshed before the menu shows so its state matches the clicked ruler
        // line.
        fRulerToggleBreakpointAction.update();

        // Set toggle breakpoint Icon
        CommandContributionItemParameter toggleBreakpointParameters =
                new CommandContributionItemParameter(getSite(), "toggleBreakpoint", "org.eclipse.debug.ui.commands.ToggleBreakpoint", 0);
        toggleBreakpointParameters.icon = OclipsePlugin.getImageDescriptor("icons/brkp_obj.png");
        CommandContributionItem toggleBreakpointItem = new CommandContributionItem(toggleBreakpointParameters);
        // Both breakpoint items are appended to the menu's debug group, which must exist in the
        // ruler menu.
        menu.appendToGroup("debug", toggleBreakpointItem);

        fRulerEnableDisableBreakpointAction.update();
        ActionContributionItem enableDisableBreakpointItem = new ActionContributionItem(fRulerEnableDisableBreakpointAction);
        menu.appendToGroup("debug", enableDisableBreakpointItem);
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);

        // Add in projection (code folding)
        ISourceViewer sourceViewer = getSourceViewer();
        // Folding is only set up for projection viewers; for other viewers annotationModel stays
        // null and updateFoldingStructure returns early.
        if (sourceViewer instanceof ProjectionViewer) {
            ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();

            projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
            projectionSupport.install();

            // turn projection mode on
            viewer.doOperation(ProjectionViewer.TOGGLE);
            // Fetched after projection mode is on, so the folding methods get the live projection
            // model.
            annotationModel = viewer.getProjectionAnnotationModel();
        }

        // Activate contexts
        activateContexts();
    }

    /**
     * Partitions the document for the OScript colouring and edits, also where no document setup is
     * registered for the file, as for script features, whose files have no extension.
     */
    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        super.doSetInput(input);
        new OScriptDocumentSetupParticipant().setup(getDocumentProvider().getDocument(input));
    }

    /**
     * Activate the context for an editor.
     */
    protected void activateContexts() {
        try {
            // Failures while activating the context are logged rather than propagated, so the
            // editor still opens.
            IContextService contextService = getSite().getService(IContextService.class);
            if (contextService != null) {
                contextService.activateContext("com.weldero.oclipse.ui.contexts.oclipseEditor");
            }
        } catch (RuntimeException e) {
            // log and continue
            OclipsePlugin.log(e);
        }
    }

    /**
     * Formats the entire contents of an OScript file.
     * 
     * CAVEAT: always call doSave() at the end
     */
    public void formatContents() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof ProjectionViewer) {
            IDocument document = sourceViewer.getDocument();
            // Selecting the whole document makes the FORMAT operation apply to all of it.
            sourceViewer.setSelectedRange(0, document.getLength()); // select the whole document
            ((ProjectionViewer) sourceViewer).doOperation(ISourceViewer.FORMAT);
        }
        // The save runs even when the viewer is not a projection viewer and nothing was formatted.
        doSave(getProgressMonitor());
    }

    /**
     * Formats only an element (i.e. Function) from an OScript file. If any portion of an element is selected
     * in the editor, then format only that element.
     */
    public void formatElement(ITextSelection selection) {
        // Finds the feature containing the caret; in a script it formats the function definition
        // holding the caret, else the whole script, and for other features the whole feature.
        if (ast != null) {
            ASTBase root = ast.getRootElement();
            if (root instanceof ObjectDefn) {
                Iterator featureIterator = ((ObjectDefn) root).getFeatures().iterator();
                Feature f;
                Position featureRange;
                // A caret outside all features leaves the method without formatting anything.
                do {
                    if (!featureIterator.hasNext()) {
                        return;
                    }
                    f = (Feature) featureIterator.next();
                    featureRange = getFeatureRegion(f);
                } while (!featureRange.overlapsWith(selection.getOffset(), 0));
                // Only function definitions containing the caret are candidates; with none, the
                // whole script region is formatted.
                if (f instanceof Script) {
                    Iterator functionIterator = ((Script) f).getFunctions().iterator();
                    Function scriptFunction;
                    do {
                        if (!functionIterator.hasNext()) {
                            formatRegion(featureRange.getOffset(), featureRange.getLength());
                            return;
                        }
                        scriptFunction = (Function) functionIterator.next();
                    } while (!(scriptFunction.getContext() instanceof OScriptParser.FunctionDefContext) 
                            || !scriptFunction.getLocation().contains(selection.getOffset()));
                    int start = scriptFunction.getLocation().getStartIdx();
                    int stop = scriptFunction.getLocation().getEndIdx();
                    // The length is end minus start without adding one, so the region ends just
                    // before the function's last character.
                    formatRegion(start, stop - start);
                    return;
                } else {
                    formatRegion(featureRange.getOffset(), featureRange.getLength());
                    return;
                }
            }
        }
    }

    /**
     * Formats the contents of an arbitrary region of an OScript file.
     */
    public void formatRegion(int offset, int length) {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof ProjectionViewer) {
            // FORMAT acts on the selection, so setting the selected range first limits formatting
            // to the given region.
            sourceViewer.setSelectedRange(offset, length);
            ((ProjectionViewer) sourceViewer).doOperation(ISourceViewer.FORMAT);
        }
    }

    /**
     * Formats the contents of the text selection in an OScript file.
     */
    public void formatSelection() {
        // Formats whatever is currently selected, without changing the selection.
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof ProjectionViewer) {
            ((ProjectionViewer) sourceViewer).doOperation(ISourceViewer.FORMAT);
        }
    }

    /**
     * Corrects the indentation of lines in an OScript file.
     */
    public void correctIndentation() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof OScriptSourceViewer) {
            try {
                // Formatter preferences are overridden only for this one format run; the finally
                // block resets them to null so later formats use the normal settings again.
                Map<Object, Object> prefs = new HashMap<Object, Object>();
                prefs.put("com.weldero.cside.pref.format.useNewFormatter", "true");
                prefs.put("com.weldero.cside.pref.format.insertSpaceAfterComma", "false");
                prefs.put("com.weldero.cside.pref.format.insertSpaceAtParentheses", "false");
                prefs.put("com.weldero.cside.pref.format.insertSpaceAtBraces", "false");
                prefs.put("com.weldero.cside.pref.format.insertSpaceAtBinaryOps", "false");
                prefs.put("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp", "false");
                prefs.put("com.weldero.cside.pref.format.replaceLineDelimiters", "false");
                prefs.put("com.weldero.cside.pref.format.removeTrainlingWhitespace", "false");
                prefs.put("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts", "false");
                prefs.put("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl", "false");
                prefs.put("com.weldero.cside.pref.format.makeKeywordsLowerCase", "false");
                prefs.put("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton", "false");
                prefs.put("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase", "false");
                prefs.put("com.weldero.cside.pref.format.insertAsterisks", "false");
                // A target line length of Integer.MAX_VALUE means no line counts as too long for
                // this run.
                prefs.put("com.weldero.cside.pref.format.targetLineLength", String.valueOf(Integer.MAX_VALUE));
                ((OScriptSourceViewer) sourceViewer).setFormatterPreferences(prefs);
                ((ProjectionViewer) sourceViewer).doOperation(ISourceViewer.FORMAT);
            } finally {
                ((OScriptSourceViewer) sourceViewer).setFormatterPreferences(null);
            }
        }
    }

    /**
     * Clear all folding structure
     */
    public void clearFoldingStructure() {
        // Relies on annotationModel having been set by createPartControl.
        annotationModel.removeAllAnnotations();
    }

    /**
     * Update the folding structures, depending on what ranges have changed between what's annotated and the
     * old structure ranges.
     */
    public void updateFoldingStructure(List<Position> positions) {

        // Both guards leave folding unchanged when projection is unavailable.
        if (annotationModel == null) {
            return;
        }
        if (annotationModel.getAnnotationIterator() == null) {
            return;
        }

        Iterator<?> annoIter = annotationModel.getAnnotationIterator();
        Iterator<Position> posIter = positions.iterator();
        Position annoPos = null;
        Position pos = null;
        Annotation anno = null;

        // The positions list passed in is modified below: matched positions are removed and the
        // remainder is added as new folds, so callers must pass a list that supports removal and
        // sorted by offset.
        final ArrayList<Annotation> oldAnnotations = new ArrayList<Annotation>();
        while (annoIter.hasNext()) {
            oldAnnotations.add((Annotation) annoIter.next());
        }

        // Sort the annotations by position: start, then length
        Collections.sort(oldAnnotations, new Comparator<Annotation>() {
            // Orders by offset and then by length, matching the ascending offsets the merge below
            // expects of the positions.
            public int compare(Annotation a1, Annotation a2) {
                final Position o1 = annotationModel.getPosition(a1);
                final Position o2 = annotationModel.getPosition(a2);

                if (o1.offset != o2.offset) {
                    return o1.offset - o2.offset;
                }

                return o1.length - o2.length;
            }
        });

        annoIter = oldAnnotations.iterator();

        // Merges the two sorted sequences by offset only; example: old folds at 10 and 50 with new
        // positions 10, 30 and 50 keep both old folds and add only a fold at 30.
        while (true) {
            if (annoPos == null) {
                if (!annoIter.hasNext()) {
                    break;
                }
                anno = (Annotation) annoIter.next();
                annoPos = annotationModel.getPosition(anno);
            }

            if (pos == null) {
                if (!posIter.hasNext()) {
                    break;
                }
                pos = posIter.next();
            }

            // A new position before the current old fold has no match; it stays in the positions
            // list and is added later.
            if (pos.offset < annoPos.offset) {
                pos = null; // new annotation
                continue;
            }

            // An old fold before the current position has no match; it stays in oldAnnotations and
            // is deleted later.
            if (annoPos.offset < pos.offset) {
                annoPos = null; // deleted annotation
                continue;
            }

            // Positions match
            pos = null;
            annoPos = null;

            // Folds at the same offset are kept as they are, even if their lengths differ.
            annoIter.remove();
            posIter.remove();
        }
        // Remaining annotations in oldAnnotations have to be deleted, add remaining positions

        HashMap<Annotation, Position> annotations = new HashMap<Annotation, Position>();
        ProjectionAnnotation fa;
        // Each remaining position gets a new projection annotation in its default expanded state.
        for (Position position : positions) {
            fa = new ProjectionAnnotation();
            annotations.put(fa, position);
        }

        // Deletions and additions go through one call, so the model is updated in a single change.
        annotationModel.modifyAnnotations(oldAnnotations.toArray(new Annotation[0]), annotations, null);
    }

    /**
     * Runs the continuation with the AST for an OScript file.
     * 
     * CAVEAT: Synchronized
     */
    public synchronized void runWithAST(ParserTools.ParseFileContinuation cont) throws IOException {
        // The AST is built on demand from the whole document, so the continuation can run before
        // any edit has triggered a parse.
        if (ast == null) { // build the AST if there is none yet
            ISourceViewer sv = getSourceViewer();
            if (sv != null) {
                IDocument doc = sv.getDocument();
                updateAST(doc, new Region(0, doc.getLength()));
            } else {
                HLogger.getLogger().debug("Cannot get source viewer for AST update.");
            }
        }

        // The continuation runs only when a parse produced an AST with a root element; otherwise
        // it is silently skipped.
        if (ast instanceof OScriptAST && ast.getRootElement() instanceof ASTBase) {
            cont.run(
                    ast.getRootElement(),
                    ast.getTokenStream());
        }
    }

    /**
     * Update the AST for the given document and changed region.
     */
    public abstract void updateAST(IDocument document, IRegion changed);

    /**
     * After clearing, runWithAST rebuilds the AST on its next call while other features treat a
     * null AST as not yet parsed.
     */
    public void clearAST() {
        ast = null;
    }

    public OScriptAST getAST() {
        return ast;
    }

    /**
     * Uses the text selection's offset when there is one and otherwise falls back to the caret
     * position.
     */
    public ASTBase getSelectedElement(ISelectionProvider selectionProvider) {
        if (selectionProvider == null || ast == null) {
            return null;
        }

        if (selectionProvider.getSelection() instanceof TextSelection) {
            TextSelection text = (TextSelection) selectionProvider.getSelection();
            return ast.getElementAtOffset(text.getOffset());
        } else {
            // The caret offset can be null when no viewer or text widget exists.
            Integer caretOffset = getCaretOffset();
            if (caretOffset != null)
                return ast.getElementAtOffset(caretOffset);
        }
        return null;
    }

    /**
     * Moves the caret between the opening and closing keyword of the element under the caret, for
     * loops, ifs, switches, functions, scripts and object definitions.
     */
    public void gotoMatchingKeyword() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof OScriptSourceViewer) {
            IDocument document = sourceViewer.getDocument();
            Assert.isNotNull(document);
            int offset = sourceViewer.getSelectedRange().x;

            ASTBase selectedElement = getAST().getElementAtOffset(offset); // possibly the
                                                                           // ObjectDefn, if not in
                                                                           // a feature
            Token startToken = selectedElement.getContext().getStart(); // "if"
            Token stopToken = selectedElement.getContext().getStop(); // "end if"
            // Other element kinds, such as plain statements, leave the caret where it is.
            if (selectedElement instanceof LoopBase || selectedElement instanceof If
                    || selectedElement instanceof Switch || selectedElement instanceof Function
                    || selectedElement instanceof Script || selectedElement instanceof ObjectDefn) {

                // for loops, ifs and switches the matching token is the one before the stop token
                if (selectedElement instanceof LoopBase || selectedElement instanceof If
                        || selectedElement instanceof Switch) {
                    stopToken = getAST().getTokenStream().get(stopToken.getTokenIndex() - 1);
                }

                // jump from the start to the end
                if (offset >= startToken.getStartIndex() && offset <= startToken.getStopIndex()) {
                    // Jumping from the start keyword places the caret at the start of the matching
                    // closing token and scrolls it into view.
                    sourceViewer.setSelectedRange(stopToken.getStartIndex(), 0);
                    sourceViewer.revealRange(stopToken.getStartIndex(), 0);
                }
                // jump from the end to the start
                if (offset >= stopToken.getStartIndex() && offset <= stopToken.getStopIndex()) {
                    sourceViewer.setSelectedRange(startToken.getStartIndex(), 0);
                    sourceViewer.revealRange(startToken.getStartIndex(), 0);
                }
            }
        }
    }

    public void gotoMatchingBracket() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof OScriptSourceViewer) {
            IDocument document = sourceViewer.getDocument();
            Assert.isNotNull(document);
            Assert.isNotNull(fMatcher);
            int offset = sourceViewer.getSelectedRange().x;
            // Uses the matcher created in configureSourceViewerDecorationSupport, which the
            // assertion above requires to exist.
            IRegion matchRegion = fMatcher.match(document, offset);
            if (matchRegion != null) {
                // With a LEFT anchor the caret moves just past the end of the matched region; with
                // a RIGHT anchor it moves to the region's start.
                if (fMatcher.getAnchor() == ICharacterPairMatcher.LEFT) {
                    sourceViewer.setSelectedRange(matchRegion.getOffset() + matchRegion.getLength(), 0);
                } else if (fMatcher.getAnchor() == ICharacterPairMatcher.RIGHT) {
                    sourceViewer.setSelectedRange(matchRegion.getOffset(), 0);
                }
            }
        }
    }

    /**
     * Generate documentation comment for all ObjectDefn, Script and Function element.
     * 
     * CAVEAT: This method is reverse order (i.e. from the end of the script), so that
     * it inserts the comment correctly in the source.
     */
    public void generateElementComments() {
        // Collects the object definition, its functions, its scripts and their functions, then
        // comments them in descending start order.
        if (ast != null) {
            ISourceViewer sourceViewer = getSourceViewer();
            IDocument document = sourceViewer.getDocument();

            List<ASTBase> elements = new ArrayList<ASTBase>();
            ASTBase root = ast.getRootElement();
            // Only files rooted in an object definition are commented; other roots leave the
            // document unchanged.
            if (root instanceof ObjectDefn) {
                elements.add(root);
                for (Feature f : ((ObjectDefn) root).getFeatures()) {
                    if (f instanceof Function) {
                        elements.add(f);
                    }
                    if (f instanceof Script) {
                        elements.add(f);
                        for (Function scriptFunction : ((Script) f).getFunctions()) {
                            elements.add(scriptFunction);
                        }
                    }
                }

                // Sorting by descending start inserts later comments first, so earlier elements
                // keep their offsets; inserting at offset 100 first would shift an element at 400
                // past its recorded location.
                Collections.sort(elements, new Comparator<ASTBase>() {
                    public int compare(ASTBase first, ASTBase second) {
                        return second.getLocation().getStartIdx() - first.getLocation().getStartIdx();
                    }
                });

                // Visit all elements in the list (reverse order)
                elements.forEach(element -> element.accept(new GenerateDocumentationCommentVisitor(document)));
            }
        }
    }

    /**
     * Comments the single element at the caret: a function definition inside a script, else the
     * script or other feature, and the object itself when the caret is in no feature.
     */
    public void generateElementComment(ITextSelection selection) {
        if (ast != null) {
            ISourceViewer sourceViewer = getSourceViewer();
            if (sourceViewer != null) {
                IDocument document = sourceViewer.getDocument();

                ASTBase root = ast.getRootElement();
                if (root instanceof ObjectDefn) {
                    Iterator featureIterator = ((ObjectDefn) root).getFeatures().iterator();
                    Feature f;
                    Position featureRange;
                    // Features are tested in order and the first whose region contains the caret
                    // is used.
                    do {
                        if (!featureIterator.hasNext()) {
                            root.accept(new GenerateDocumentationCommentVisitor(document));
                            return;
                        }
                        f = (Feature) featureIterator.next();
                        featureRange = getFeatureRegion(f);
                    } while (!featureRange.overlapsWith(selection.getOffset(), 0));

                    // Inside a script, only a function definition containing the caret gets the
                    // comment; otherwise the script does.
                    if (f instanceof Script) {
                        Iterator functionIterator = ((Script) f).getFunctions().iterator();
                        Function scriptFunction;
                        do {
                            if (!functionIterator.hasNext()) {
                                f.accept(new GenerateDocumentationCommentVisitor(document));
                                return;
                            }
                            scriptFunction = (Function) functionIterator.next();
                        } while (!(scriptFunction.getContext() instanceof OScriptParser.FunctionDefContext) 
                                || !scriptFunction.getLocation().contains(selection.getOffset()));
                        scriptFunction.accept(new GenerateDocumentationCommentVisitor(document));
                        return;
                    } else {
                        f.accept(new GenerateDocumentationCommentVisitor(document));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Region of a feature including its enclosing feature declaration; the start moves back to the
     * FeatureContext start when there is one, and the length is end minus start without adding
     * one.
     */
    private Position getFeatureRegion(Feature f) {
        int start = f.getLocation().getStartIdx();
        int stop = f.getLocation().getEndIdx();
        ParserRuleContext ctx = f.getContext();
        ParserRuleContext parentCtx = ctx.getParent();
        if (parentCtx instanceof OScriptParser.FeatureContext) {
            start = parentCtx.getStart().getStartIndex();
        }
        // Example: a feature from 120 to 180 whose FeatureContext starts at 100 gives
        // Position(100, 80).
        return new Position(start, stop - start);
    }

    /**
     * Lazily creates the handler so one instance, with its selectionIsXlate flag, serves all Xlate
     * commands of this editor.
     */
    public XlateHandler getXlateHandler() {
        if (fXlateHandler == null) {
            fXlateHandler = new XlateHandler();
        }
        return fXlateHandler;
    }

    public void xlateSelection() {
        getXlateHandler().execute();
    }

    protected abstract IProject getProject();

    /**
     * Update the code folding editor preference.
     */
    protected abstract void updateCodeFolding();

    /**
     * Update the occurrence marking editor preference.
     */
    protected abstract void updateOccurrenceMarking();

    /**
     * Returns the caret offset.
     * 
     * @return offset or null, if not determinable
     */
    private Integer getCaretOffset() {
        // Returns the caret as a document offset, or null when the viewer or widget is missing.
        final ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null) {
            return null;
        }

        final StyledText styledText = sourceViewer.getTextWidget();
        if (styledText == null) {
            return null;
        }

        int caret = 0;
        // With folding the widget offset differs from the document offset, so the viewer converts
        // it; otherwise the visible region's start is added, and a caret at widget offset 15 with
        // a region starting at 200 becomes 215.
        if (sourceViewer instanceof ITextViewerExtension5) {
            final ITextViewerExtension5 extension = (ITextViewerExtension5) sourceViewer;
            caret = extension.widgetOffset2ModelOffset(styledText.getCaretOffset());
        } else {
            final int offset = sourceViewer.getVisibleRegion().getOffset();
            caret = offset + styledText.getCaretOffset();
        }

        return caret;
    }

    /**
     * The selection changed event.
     */
    public abstract void selectionChanged();

    /**
     * Reapplies colouring, tab width and formatter from the configuration on the display thread
     * via asyncExec, so callers on other threads can request it.
     */
    private void reloadSourceViewer() {
        Display.getDefault().asyncExec(() -> {
            ISourceViewer sourceViewer = getSourceViewer();
            if (sourceViewer instanceof OScriptSourceViewer) {
                // Reinstall the presentation reconciler, if there is one
                IPresentationReconciler pr =
                    fSourceViewerConfiguration.getPresentationReconciler(getSourceViewer());
                if (pr != null) {
                    pr.install(getSourceViewer());
                }
                int tabs = fSourceViewerConfiguration.getTabWidth(sourceViewer);
                sourceViewer.getTextWidget().setTabs(tabs);

                ((OScriptSourceViewer) sourceViewer).reloadFormatter(fSourceViewerConfiguration);
            }
        });
    }

    /**
     * Re-colours and reloads the formatter once the OScript language is initialized.
     */
    @Override
    public void onOScriptLanguageInitialized() {
        reloadSourceViewer();
    }

    /**
     * Preference changes to colours, styles, tab width or formatter choice reload the viewer,
     * while folding and occurrence marking changes are passed to the subclass hooks.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Reload the source viewer when the color, style, tab width or formatter changes
        if (event.getProperty().startsWith("com.weldero.cside.preferences.editor.syntax.color")
                || event.getProperty().startsWith("com.weldero.cside.preferences.editor.syntax.style")
                || event.getProperty().equals("com.weldero.cside.pref.format.tabWidth")
                || event.getProperty().equals("com.weldero.cside.pref.format.useNewFormatter")) {
            reloadSourceViewer();
        }

        // Changed code folding preference
        if (event.getProperty().equals("oscript.pref.codefolding")) {
            updateCodeFolding();
        }

        // Changed occurrence marking preference
        if (event.getProperty().equals("oscript.pref.markoccurrences")) {
            updateOccurrenceMarking();
        }
    }

    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // Theme changes reinitialise the default colours, and changes to the NON-NLS check rerun
        // the check.
        if (event.getKey().equals(THEMEID_KEY)) {
            handleThemePrefChange(event);
        } else if (event.getKey().equals("oscript.pref.xlate.checkNonNlsStrings")) {
            getNonNlsPref();
        }
    }

    private void handleThemePrefChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // reinitialize the default preferences for the new theme
        String newTheme = (String) event.getNewValue();
        String oldTheme = (String) event.getOldValue();
        // Nothing happens when either theme value is null or the theme did not actually change.
        if (newTheme != null && oldTheme != null && !newTheme.equals(oldTheme)) {
            PreferenceInitializer initializer = new PreferenceInitializer();
            initializer.initializeDefaultPreferences(newTheme);
            reloadSourceViewer();
        }
    }

    /**
     * Reads the NON-NLS check preference into the shared static flag and, when an OScript viewer
     * exists, rescans the document so warnings appear or disappear at once.
     */
    private void getNonNlsPref() {
        checkForNonNlsStrings = Platform.getPreferencesService().getBoolean(
                "com.weldero.cside", "oscript.pref.xlate.checkNonNlsStrings",
                false, null);
        // When no OScript viewer exists yet, as during construction, only the flag is updated.
        ISourceViewer sv = getSourceViewer();
        if (sv instanceof OScriptSourceViewer) {
            IDocument doc = sv.getDocument();
            scanForNlsInfractions(doc);
        }
    }

    /**
     * Lets the marker annotation model write the current annotation positions back to their
     * markers, logging an error when no viewer exists.
     */
    @Override
    public void updateMarkerPositions() throws CoreException {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer != null) {
            IAnnotationModel model = sourceViewer.getAnnotationModel();
            if (model instanceof AbstractMarkerAnnotationModel) {
                ((AbstractMarkerAnnotationModel) model).updateMarkers(sourceViewer.getDocument());
            }
        } else {
            HLogger.getLogger().error("Cannot update marker positions. The source viewer is null.");
        }
    }

    /**
     * When breakpoints are globally enabled or skipped, the marker annotations are reset so the
     * ruler reflects the new state.
     */
    @Override
    public void breakpointManagerEnablementChanged(boolean enabled) {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer != null) {
            IAnnotationModel annotationModel = sourceViewer.getAnnotationModel();
            if (annotationModel instanceof AbstractMarkerAnnotationModel) {
                ((AbstractMarkerAnnotationModel) annotationModel).resetMarkers();
            }
        } else {
            HLogger.getLogger().error("Cannot handle breakpoint markers for 'skip all breakpoints'. The source viewer is null.");
        }
    }

}
