/*
 * Implements the Eclipse text editor for OScript source. It keeps a parsed AST in the inherited
 * `ast` field, and updateAST rebuilds it under the document lock before refreshing folding, the
 * outline page and the NLS scan. Selection is synchronised both ways: outline clicks move the text
 * selection, and caret moves select the matching outline node and set the highlight range. Feature
 * sorting and insertion rewrite document text using token offsets from the AST. Listeners
 * registered in initializeEditor and createPartControl are removed in dispose, and workspace
 * builds and model events refresh the title icon on the UI thread.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.ast.BreakpointLineValidator;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.ui.editor.ast.ProjectionPositionFinder;
import com.weldero.oclipse.ui.view.outline.OScriptContentOutlinePage;
import com.weldero.oscript.compiler.ANTLRBasedParser;
import com.weldero.oscript.export.FeatureExporter;
import com.weldero.oscript.export.OScriptPrintWriter;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Expr;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.eclipse.core.internal.filebuffers.SynchronizableDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.osgi.framework.FrameworkUtil;

/**
 * OScript Source Editor
 *
 */
public class OScriptSourceEditor extends AbstractOclipseTextEditor implements ISelectionChangedListener,
            IResourceChangeListener, IOScriptElementListener {

    /**
     * One logger shared by every editor instance; it is used for the breakpoint-validation
     * warnings.
     */
    private static final IHLogger log = HLogger.getLogger();
    
    /**
     * Utility class for tracking where Features are located.
     * 
     * 
     */
    private class FeaturePosition {
        /**
         * The feature together with the document region it occupies; getFeaturePositions sets the
         * region to whole lines, extended back over any text since the previous feature.
         */
        private final Feature feature;
        private final int offset;
        private final int length;

        public FeaturePosition(Feature f, int o, int l) {
            feature = f;
            offset = o;
            length = l;
        }

        /**
         * Builds a new Region on each call from the two stored ints, so callers can't alter the
         * stored position.
         */
        public IRegion getPosition() {
            return new Region(offset, length);
        }

        public Feature getFeature() {
            return feature;
        }
    }
    
    /**
     * Turns the AST root into folding positions; one instance is reused on every updateCodeFolding
     * call.
     */
    private ProjectionPositionFinder fProjectionPositionFinder = new ProjectionPositionFinder();
    
    /**
     * Replaced on each updateOccurrenceMarking call that sees a text selection.
     */
    private OccurrenceFinderJob fOccurrenceFinder;
    /**
     * Installed on the selection provider in createPartControl and uninstalled in dispose; it
     * stays null if the part control was never created.
     */
    private OScriptEditorSelectionChangedListener fSelectionChangedListener;
    /**
     * Created lazily by getContentOutlinePage, so updateAST and syncOutlinePage have to tolerate
     * null until something asks for the outline.
     */
    private OScriptContentOutlinePage fOutlinePage;
    /**
     * The AST element most recently synced to the outline, or null when none is synced;
     * needSelectionUpdate compares the caret against its location.
     */
    private ASTBase fCurrentSelection;
    
    @Override
    protected void initializeEditor() {
        // The superclass setup runs first, then the editor registers as a listener with the
        // language initialiser, the preference store, two preference nodes, the workspace and the
        // OScript model, and dispose undoes each of these registrations.
        super.initializeEditor();
        OScriptLanguage.addInitializationListener(this);
        // The plugin's preference store is kept in the inherited field so dispose can detach the
        // property listener from the same store.
        fPreferenceStore = OclipsePlugin.getDefault().getPreferenceStore();
        fPreferenceStore.addPropertyChangeListener(this);

        // Plug into theme changes (actually color changes)
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName());
        // Listening on the theme engine bundle's preference node means colour and theme changes
        // reach this editor through its preference-change callback.
        prefs.addPreferenceChangeListener(this);
        
        // A second preference node is watched by its literal id, in the same way as the theme
        // node.
        prefs = InstanceScope.INSTANCE.getNode("com.weldero.cside");
        prefs.addPreferenceChangeListener(this);
        
        // Refresh the title image after builds.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
        
        // Model events reach oscriptElementChanged, which refreshes the title image when a project
        // loads or an element changes.
        OScriptModelManager.getOScriptModel().addOScriptElementListener(this);
        
        // The configuration is given a back reference to this editor before the editor installs
        // it.
        fSourceViewerConfiguration = new OScriptSourceViewerConfiguration();
        fSourceViewerConfiguration.setEditor(this);
        
        setSourceViewerConfiguration(fSourceViewerConfiguration);
    
        // This id names the context menu so contributions can target it.
        setEditorContextMenuId("com.weldero.oclipse.ui.editor.OScriptSourceEditor.EditorContext");
    }

    /**
     * Returns the outline page.
     * 
     * @return the outline page
     */
    public OScriptContentOutlinePage getContentOutlinePage() {
        // Lazy creation; the editor listens to the page, so outline clicks arrive in
        // selectionChanged(SelectionChangedEvent) and move the text selection.
        if (fOutlinePage == null) {
            fOutlinePage = new OScriptContentOutlinePage(this);
            fOutlinePage.addSelectionChangedListener(this);
        }
        return fOutlinePage;
    }

    protected void editorContextMenuAboutToShow(IMenuManager menu) {
        // The superclass builds the standard groups first, so "group.edit" exists when the format
        // action is appended to it.
        super.editorContextMenuAboutToShow(menu);
        
        // Add the format action to the edit group
        IAction action = getAction("ContentFormat");
        // getAction returns null when no action is registered under that key, in which case the
        // menu stays as the superclass built it.
        if (action != null) {
            menu.appendToGroup("group.edit", action);            
        }
    }
    
    /*
     * @see AbstractTextEditor#createPartControl
     */
    public void createPartControl(Composite parent) {
        // The selection provider exists only after the superclass has built the viewer, so the
        // listener is installed afterwards.
        super.createPartControl(parent);
        fSelectionChangedListener= new OScriptEditorSelectionChangedListener();
        fSelectionChangedListener.install(getSelectionProvider());
    }
    
    
    public IOSpaceObject getCompiledObject() {
        // Maps the editor input to its workspace resource and asks the model for the related
        // element; any element that is not an IOSpaceObject yields null, which getTitleImage
        // treats as not orphaned.
        IOScriptModel model = OScriptModelManager.getOScriptModel();
        IResource resource = ResourceUtil.getResource(getEditorInput());
        IOScriptElement element = model.getRelatedElement(resource);
        
        if (element instanceof IOSpaceObject) {
            return (IOSpaceObject) element;
        }
        return null;
    }
    
    /**
     * Utility method that guesses whether there are preprocessor directives positioned between Features, 
     * that is, positioned inside the object definition but outside the declaration of a Feature.
     * 
     * @return <code>true</code> if it is likely that the object defines preproc directives inside the body of the object,
     *         <code>false</code> if no directives are found or if it looks like the directives occur within Features.
     */
    public boolean hasPreProcDirectivesBetweenFeatures() {
        // Works on the live document text instead of the AST's tokens, so directives typed since
        // the last parse are seen; the feature boundaries, however, come from the last parse.
        try {
            // With no AST, or a root that is not an ObjectDefn, the method answers false without
            // lexing anything.
            if (ast != null) {
                ASTBase root = ast.getRootElement();
                if (root instanceof ObjectDefn) {
                    String source = getSourceViewer().getDocument().get();
                    CharStream input = CharStreams.fromReader(new StringReader(source));
                    OScriptLexer lexer = new OScriptLexer(input);
                    CommonTokenStream tokenStream = new CommonTokenStream(lexer);
                    // fill drains the lexer, so getTokens returns every token in the text,
                    // including off-channel ones, before the filter runs.
                    tokenStream.fill();
                    
                    // Token types IFDEF to PP_ENDIF are the preprocessor directives
                    List<Token> preProcTokens = tokenStream.getTokens().stream()
                            .filter(t -> t.getType() >= OScriptLexer.IFDEF && t.getType() <= OScriptLexer.PP_ENDIF)
                            .collect(Collectors.toList());
                    
                    // Features are paired in list order, so a gap is between feature i's last
                    // token and feature i+1's first token.
                    List<Feature> features = ((ObjectDefn)root).getFeatures();
                    for (Token t : preProcTokens) {
                        int offset = t.getStartIndex();
                        // Stopping at size-1 keeps i+1 in range; with fewer than two features no
                        // gap exists and the method falls through to false.
                        for (int i = 0 ; i < features.size() - 1 ; i++) {
                            Feature current = features.get(i);
                            Feature next = features.get(i+1);
                            
                            // Both bounds are strict. Example: feature i's last token starts at
                            // 100 and the next feature starts at 150, so a directive starting at
                            // 120 returns true and one at 150 does not.
                            if (offset > current.getContext().getStop().getStartIndex() &&
                                offset < next.getContext().getStart().getStartIndex()) {
                                return true;
                            } 
                        }
                    }
                    return false;
                }
            }
        } catch (IOException e) {
            // A read failure is logged and the method answers false instead of throwing.
            OclipsePlugin.logError(e.getMessage(), e);
        } 
        return false;
    }
    
    @Override
    protected void createActions() {
        super.createActions();
        
        // Content assist takes its label and tooltip from bundle keys prefixed
        // "Editor.ContentAssist." and is bound to the standard proposals command id.
        IAction action = new ContentAssistAction(OScriptEditorMessages.getBundleForConstructedKeys(), "Editor.ContentAssist.", this);
        action.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction("ContentAssistProposal", action);
        // Marked state-dependent so its enablement is recomputed when the editor's state changes.
        markAsStateDependentAction("ContentAssistProposal", true);
        
        createToggleCommentAction();
    }

    @Override
    protected void activateContexts() {
        super.activateContexts();
        // Both the source and object contexts are activated, so key bindings for either apply in
        // this editor.
        try {
            IContextService contextService = getSite().getService(IContextService.class);
            if (contextService != null) {
                contextService.activateContext("com.weldero.oclipse.ui.contexts.sourceEditor");
                contextService.activateContext("com.weldero.oclipse.ui.contexts.objectEditor");
             }
        } catch (RuntimeException e) {
            // A runtime failure is logged and not rethrown, so the editor still opens without the
            // extra contexts.
            OclipsePlugin.log(e);
        }
    }
    
    protected ISourceViewer createSourceViewer(Composite parent,  IVerticalRuler ruler,  int styles) {

        // Annotation access and the overview ruler must be assigned before the viewer is built,
        // because getOverviewRuler is passed into the viewer's constructor.
        fAnnotationAccess= getAnnotationAccess();
        fOverviewRuler= createOverviewRuler(getSharedColors());

        ISourceViewer viewer = new OScriptSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);

        // ensure source viewer decoration support has been created and configured
        getSourceViewerDecorationSupport(viewer);

        return viewer;
    }
    
    @Override
    public void dispose() {
        // Unregistration mirrors the registrations in initializeEditor and createPartControl and
        // runs before super.dispose tears down the viewer and selection provider.
        if (fSelectionChangedListener != null) {
            fSelectionChangedListener.uninstall(getSelectionProvider());
        }
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        OScriptModelManager.getOScriptModel().removeOScriptElementListener(this);
        OScriptLanguage.removeInitializationListener(this);
        InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName()).removePreferenceChangeListener(this);
        InstanceScope.INSTANCE.getNode("com.weldero.cside").removePreferenceChangeListener(this);
        // The store is checked for null, so dispose still works if initializeEditor never assigned
        // it.
        if (fPreferenceStore != null) {
            fPreferenceStore.removePropertyChangeListener(this);
        }
        super.dispose();
    }
    
    /**
     * Sorts the features of the object definition in this editor.
     */
    public void sortFeatures() {
        // Same as sortFeatures(true) minus the save; the document is left dirty.
        sortFeatures(false);
    }

    /**
     * Sorts the features of the object definition in this editor.
     * @param doSave Save the editor after the features have been sorted if <code>true</code>
     */
    public void sortFeatures(boolean doSave) {
        try {
            // Nothing happens unless the viewer is an OScriptSourceViewer; an AST must exist, and
            // validateEditorInputState must accept the input, which may refuse read-only files.
            ISourceViewer sourceViewer = getSourceViewer();
            if (sourceViewer instanceof OScriptSourceViewer) {
                if (ast != null) {
                    if (validateEditorInputState()) {
                        
                        // Offsets come from the AST as last parsed; unlike insertFeatures, no
                        // reparse happens here.
                        ASTBase root = ast.getRootElement(); // ObjectDefn
                        if (root instanceof ObjectDefn) {
                            CommonTokenStream tokens = ast.getTokenStream();
                            IDocument document = sourceViewer.getDocument();
                            List<Feature> features = ((ObjectDefn)root).getFeatures();
                            FeatureSorter writer = new FeatureSorter(document, features);
                            String sortedFeatures = writer.getSortedFeatures(tokens, (ObjectDefn)root);
                            // The whole document is replaced by the rebuilt text in a single set
                            // call.
                            document.set(sortedFeatures);
                            if (doSave) {
                                // A save happens only after the new text is in the document.
                                doSave(getProgressMonitor());
                            }
                        }
                    } else {
                        OclipsePlugin.logError(OScriptEditorMessages.SortFeatures_unableToValidateEditorState);
                    }
                } else {
                    // Without an AST there are no feature offsets, so the request is logged and
                    // ignored.
                    HLogger.getLogger().warn("No AST available - sort features cannot be executed.");
                }
            }
            
        } catch (BadLocationException e) {
            OclipsePlugin.logError("Sort Features failed." + e.getMessage(), e);
        } 
    }
    
    /**
     * Inserts the new features passed as arguments into this source editor at the appropriate locations.
     * 
     * @param newFeatures the features to insert.
     * @return a position after the insertion point, or <code>0</code> if there was nothing to insert or the insertion failed.
     */
    public int insertFeatures(Object[] newFeatures) {
        // Declared outside the try because the final return, after the catch blocks, needs it.
        int scriptInsertionPoint;
        try {
            // An empty array returns 0 before any parse or edit.
            if (newFeatures.length <= 0) {
                return 0;
            }

            ISourceViewer sourceViewer = getSourceViewer();

            if (!(sourceViewer instanceof OScriptSourceViewer)) {
                OclipsePlugin.logAndShowError(OScriptEditorMessages.OverrideFeaturesAction_notAnOScriptDocument);
                return 0;
            }

            IDocument doc = sourceViewer.getDocument();
            // The document is reparsed first, so both insertion points match its current text.
            updateAST(doc, null);
            if (ast == null) {
                OclipsePlugin.logAndShowError(OScriptEditorMessages.OverrideFeaturesAction_noASTAvailable);
                return 0;
            }

            // Both insertion points are computed before any edit; the feature insertion later uses
            // its pre-edit offset.
            int featureInsertionPoint = findFeatureInsertionPoint(doc);
            scriptInsertionPoint = findScriptInsertionPoint(doc);
            
            // Two separate buffers keep script bodies apart from other feature declarations, since
            // each kind goes to its own location.
            StringWriter scripts = new StringWriter();
            OScriptPrintWriter scriptWriter = new OScriptPrintWriter(scripts, TextUtilities.getDefaultLineDelimiter(doc));
            
            StringWriter features = new StringWriter();
            OScriptPrintWriter featureWriter = new OScriptPrintWriter(features, TextUtilities.getDefaultLineDelimiter(doc));

            boolean featureInserted = false;
            // Items that are not IFeature are skipped; if none qualify, nothing is inserted but
            // scriptInsertionPoint + 1 is still returned.
            for (Object selectedItem : newFeatures) {
                if (selectedItem instanceof IFeature) {
                    // Each exported feature gets a new parser.
                    ANTLRBasedParser antlrBasedParser = new ANTLRBasedParser();
                    if (selectedItem instanceof IScriptFeature) {
                        // scripts are our only special case.
                        FeatureExporter exporter = FeatureExporter.factory(scriptWriter, antlrBasedParser, ((IFeature)selectedItem), true);
                        exporter.printFeature();
                        // An extra line follows each script so consecutive scripts are separated
                        // by a blank line.
                        scriptWriter.println();
                    } else {
                        FeatureExporter exporter = FeatureExporter.factory(featureWriter, antlrBasedParser, ((IFeature)selectedItem), true);
                        exporter.printFeature();
                        // Only non-script features set this flag, and the flag decides which
                        // insertion point is returned.
                        featureInserted = true;
                    }
                }
            }

            // Checked after exporting but before the first document edit, so a refusal leaves the
            // document unchanged; the CoreException is caught below and reported.
            if (!validateEditorInputState()) {
                throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), OScriptEditorMessages.OverrideFeaturesAction_unableToValidateEditorState));
            }
            
            String insertedScript = scripts.toString();
            
            if (insertedScript.length() > 0) {
                int previousLineNr = Math.max(0, doc.getLineOfOffset(scriptInsertionPoint) -1);
                IRegion insertAtLine = doc.getLineInformation(previousLineNr);
                
                // The line before the insertion point is not blank.  Insert two line delimiters to separate it.
                boolean addedNewLines = false;
                // A non-blank preceding line gets two delimiters prepended, so the inserted
                // scripts start after a blank line.
                if (doc.get(insertAtLine.getOffset(), insertAtLine.getLength()).trim().length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(TextUtilities.getDefaultLineDelimiter(doc));
                    sb.append(TextUtilities.getDefaultLineDelimiter(doc));
                    sb.append(insertedScript);
                    insertedScript = sb.toString();
                    addedNewLines = true;
                } 
                
                // A zero-length replace is a pure insertion at the script point.
                doc.replace(scriptInsertionPoint, 0, insertedScript);                
                
                Region scriptFormatRegion = new Region(scriptInsertionPoint, insertedScript.length());
                if (sourceViewer instanceof OScriptSourceViewer) {
                    if (addedNewLines) {
                        // The selection leaves out the prepended delimiters. Example: with "\n"
                        // delta is 2, so inserting 50 characters at 300 selects offset 302, length
                        // 48.
                        int delta = TextUtilities.getDefaultLineDelimiter(doc).length()*2;
                        sourceViewer.setSelectedRange(scriptFormatRegion.getOffset() + delta, scriptFormatRegion.getLength() - delta);
                    } else {
                        sourceViewer.setSelectedRange(scriptFormatRegion.getOffset(), scriptFormatRegion.getLength());
                    }
                    // Formatting covers the whole inserted text, including the prepended
                    // delimiters.
                    formatRegion(scriptFormatRegion.getOffset(), scriptFormatRegion.getLength());
                }
            } 
            
            
            String insertedFeatures = features.toString();
            if (insertedFeatures.length() > 0) {
                
                // Features go in at the offset computed before the script insertion.
                doc.replace(featureInsertionPoint, 0, insertedFeatures);
                
                // If features are inserted at the same location as scripts, 
                // we need to ensure that another line delimiter is created after the features are inserted 
                // so that spacing is correct in case the user also inserts scripts.
                if (featureInsertionPoint == scriptInsertionPoint) {
                    // The extra delimiter is the one of the line containing the insertion point
                    // and goes directly after the inserted features.
                    doc.replace(featureInsertionPoint + insertedFeatures.length(), 0, doc.getLineDelimiter(doc.getLineOfOffset(featureInsertionPoint)));
                }
                
                if (sourceViewer instanceof OScriptSourceViewer) {
                    formatRegion(featureInsertionPoint, insertedFeatures.length());
                }
            }

            if (featureInserted) {
                // The returned position is one past the insertion point of whichever kind was
                // inserted, with features taking precedence over scripts.
                return featureInsertionPoint + 1;
            }
        } catch (CoreException ocx) {
            // A refused input state or parse problem is shown to the user and the method answers
            // 0.
            OclipsePlugin.logAndShowError(OScriptEditorMessages.OverrideFeaturesAction_unableToParseDocument, ocx);
            return 0;
        } catch (BadLocationException blx) {
            // Invalid offsets or a missing object declaration end up here and yield 0.
            OclipsePlugin.logError(OScriptEditorMessages.OverrideFeaturesAction_invalidInsertionPoint, blx);
            return 0;
        }
        
        return scriptInsertionPoint + 1;
    }

    private int findScriptInsertionPoint(IDocument doc) throws BadLocationException {
        // Callers must have an AST; a null one fails the assertion instead of returning a
        // position.
        Assert.isNotNull(ast);
        
        ASTBase root = ast.getRootElement();
        if (root instanceof ObjectDefn) {
            // The first ObjectDeclContext among the root context's children supplies the position.
            Object ctx = root.getContext().children.stream()
                    .filter(c -> (c instanceof OScriptParser.ObjectDeclContext))
                    .findFirst()
                    .orElse(null);
            if (ctx instanceof OScriptParser.ObjectDeclContext) {
                return doc.getLineOffset(((OScriptParser.ObjectDeclContext)ctx).getStop().getLine()-1);
            }
            // Both failure cases are reported as BadLocationException, which insertFeatures
            // catches and turns into a return of 0.
            throw new BadLocationException("Invalid object definition.");
        }
        throw new BadLocationException("Invalid object definition.");
        
    }

    private int findFeatureInsertionPoint(IDocument doc) throws BadLocationException {
        Assert.isNotNull(ast);
        
        ASTBase root = ast.getRootElement();
        if (root instanceof ObjectDefn) {
            
            // Orders features by start index; reversed, the first element is the FeatureDefinition
            // that starts last.
            Comparator<Feature> locationComparator = (first, second) -> first.getLocation().getStartIdx() - second.getLocation().getStartIdx();
            Feature lastFeature = ((ObjectDefn)root).getFeatures().stream()
                    .filter(f -> f instanceof FeatureDefinition)
                    .sorted(locationComparator.reversed())
                    .findFirst()
                    .orElse(null);
            
            // Holds a 0-based document line whose start offset becomes the insertion point.
            int stopLine = 0;
            if (lastFeature instanceof FeatureDefinition) {
                stopLine = lastFeature.getContext().getStop().getLine();
            } else {
                // With no FeatureDefinition, features go at the start of the line holding the
                // object declaration's last token, found either on the root context itself or on
                // its first ObjectDeclContext child.
                ParserRuleContext ctx = root.getContext();
                if (ctx instanceof OScriptParser.ObjectDeclContext) {
                    stopLine = ((OScriptParser.ObjectDeclContext)ctx).getStop().getLine()-1;
                } else if (ctx != null) {
                    ParseTree objDefCtx = ctx.children.stream()
                            .filter(c -> (c instanceof OScriptParser.ObjectDeclContext))
                            .findFirst()
                            .orElse(null);
                    if (objDefCtx instanceof OScriptParser.ObjectDeclContext) {
                        stopLine = ((OScriptParser.ObjectDeclContext)objDefCtx).getStop().getLine()-1;
                    } else {
                        throw new BadLocationException("Invalid object definition.");
                    }
                } else {
                    throw new BadLocationException("Invalid object definition.");
                }
            }

            // getLineOffset throws BadLocationException when the line is past the end of the
            // document.
            return doc.getLineOffset(stopLine);
        }
        throw new BadLocationException("Invalid object definition.");
    }
    
    public void updateAST(IDocument document, IRegion region) {
        // A null document does nothing, not even a folding or outline refresh.
        if (document != null) {
            
            // Reparsing happens only for SynchronizableDocument inputs; for any other document the
            // previous ast is kept while folding, outline and NLS scanning still run.
            if (document instanceof SynchronizableDocument) {
                Object lock = ((SynchronizableDocument)document).getLockObject();
                // The parse holds the document's lock, so the text cannot change part way through.
                synchronized (lock) {
                    ast = OScriptAST.create(document, OScriptAST.ParseMethod.FILE);
                }
            }
        
            updateCodeFolding();
            if (fOutlinePage != null) {
                fOutlinePage.update();
            }
            
            scanForNlsInfractions(document);
        }
    }
    
    /**
     * Updates the code folding.
     */
    protected void updateCodeFolding() {
        
        // The preference is read on each call, so toggling it takes effect at the next AST update.
        boolean isCodeFolding = OclipsePlugin.getDefault()
                .getPreferenceStore()
                .getBoolean("oscript.pref.codefolding");
        
        // With folding on but no AST, the existing folding structure is left alone; only a
        // disabled preference clears it.
        if (isCodeFolding && ast != null) {
            List<Position> projectionPositions = fProjectionPositionFinder.findProjectionPositions(ast.getRootElement());
            updateFoldingStructure(projectionPositions);
        } else if (!isCodeFolding) {
            clearFoldingStructure();
        }
    }
    
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        ISelection selection = event.getSelection();
        // Only structured selections, such as those from the outline page, are handled; text
        // selections are ignored here.
        if (selection instanceof StructuredSelection) {
            
            ISelectionProvider selectionProvider= getSelectionProvider();
            if (selection instanceof IStructuredSelection) {
                Object element= ((StructuredSelection) selection).getFirstElement();
                if (element instanceof ASTBase) {
                    int caretOffset = getCaretOffset();
                    Position selectionPosition = getSelectionPosition((ASTBase) element);

                    // Make sure the selection isn't overlapped by the cursor.  Otherwise, we
                    // end up with that ugly sort of selection where if you move the cursor
                    // through it the type of selection changes.
                    if (selectionPosition != null && !overlaps(caretOffset, (ASTBase) element)) {
                        selectionProvider.setSelection( new TextSelection(selectionPosition.getOffset(), selectionPosition.getLength()));
                    }
                }
            }
        }
    }

    private Position getSelectionPosition(ASTBase element) {
        // An element without a location yields null, and the caller then skips selection.
        Location location = element.getLocation();
        Position pos = null;
        if (location != null) {
            int offset = location.getStartIdx();
            int length = 0;
            // Features are selected by their name, not their whole body.
            if (element instanceof Feature) {
                offset = ((Feature)element).getName().getLocation().getStartIdx();
                if (element.getParent() instanceof Script) {
                    if (element instanceof Function) {
                        // An _Main function (any case) with a body is selected from its name to
                        // the end of its first statement; an Expr statement gets one more
                        // character. Example: name at 40, first statement ends at 75 and is an
                        // Expr, giving length 36.
                        if (((Feature)element).getName().getName().equalsIgnoreCase("_Main")
                                && !((Function)element).getBody().isEmpty()) {
                            StmtBase body = ((Function)element).getBody().get(0);
                            length = body.getLocation().getEndIdx() - offset;
                            if (body instanceof Expr) {
                                length++;
                            }
                        } else {
                            length = ((Feature)element).getName().getQuotedName().length();
                        }
                    } else {
                        // Non-function features inside a Script get a zero-length selection at the
                        // name, which just places the caret.
                        length = 0;
                    }
                } else {
                    length = ((Feature)element).getName().getQuotedName().length();
                }
            } else if (element instanceof ObjectDefn) {
                offset = ((ObjectDefn)element).getName().getLocation().getStartIdx();
                length = ((ObjectDefn)element).getName().getQuotedName().length();
            }
            
            pos = new Position(offset, length);    
        }
        return pos;
    }
    
    /**
     * Answers true when nothing is synced or the caret has left the synced element's location; it
     * assumes that element still has a location.
     */
    private boolean needSelectionUpdate() {
        // Update if nothing is currently selected
        if (fCurrentSelection == null) {
            return true;
        }
        // If the position that we want to select overlaps the position of the
        // cursor, then do not sync as it introduces typing glitches
        if (!fCurrentSelection.getLocation().contains(getCaretOffset())) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public void selectionChanged() {
        // The selection provider is checked first because this callback can run when no provider
        // is available.
        if (getSelectionProvider() == null) {
            return;
        }
        ASTBase selectedElement = getSelectedElement(getSelectionProvider());
        
        // When no update is needed, or nothing is selected, the synced element is cleared and no
        // highlight range is set.
        if (needSelectionUpdate() && selectedElement != null) {
            boolean doUpdate = false;
            ASTBase parent = selectedElement.getParent();
            if (parent instanceof FeatureDefinition) {
                // Equal locations mean the selected node is the definition's name itself, so only
                // clicks on a name sync the outline.
                if (((FeatureDefinition)parent).getName().getLocation().equals(selectedElement.getLocation())) {
                    doUpdate = true;
                }
                
            } else if (parent instanceof Function) {
                if (((Function)parent).getName().getLocation().equals(selectedElement.getLocation())) {
                    doUpdate = true;
                }
            } else if (parent instanceof Script) {
                // The same name test applies to Function and Script parents.
                if (((Script)parent).getName().getLocation().equals(selectedElement.getLocation())) {
                    doUpdate = true;
                }
            } else if (parent instanceof UnaryOp && selectedElement instanceof StringLiteral) {
                // Allow an array reference such as user(age) to promote the literal inside the brackets
                // for highlighting.
                doUpdate = true;
            } else if (selectedElement instanceof Id
                    && (parent instanceof StmtBase 
                            || parent instanceof ExprBase
                            || parent instanceof Function.ArgDecl)) {
                // Identifiers inside statements, expressions or argument declarations also sync
                // the outline.
                doUpdate = true;
            }
            
            // Occurrence marking runs whenever the update branch is taken, even if the outline is
            // not synced.
            updateOccurrenceMarking();
            if (doUpdate) {
                fCurrentSelection = selectedElement;
                syncOutlinePage(selectedElement);
            } else {
                // Not selecting anything so clear current selection
                fCurrentSelection = null;
            }
            
            // The highlight range covers the enclosing Function, Script or ObjectDefn; with none
            // found, the range is left as it was.
            Position highlightPos = computeHighlightRange(selectedElement);
            if (highlightPos != null) {
                setHighlightRange(highlightPos.getOffset(), highlightPos.getLength(), false);
            }
        } else {
            // Not selecting anything so clear current selection
            fCurrentSelection = null;
        }
    }
    
    @Override
    protected void updateOccurrenceMarking() {
        ISelectionProvider p = getSelectionProvider();
        if (p != null) {
            ISelection sel = p.getSelection();
            if (sel instanceof TextSelection) {
                // The job's run method is called directly with a null monitor, so occurrences are
                // found on the calling thread before this method returns; non-text selections
                // leave marking as it was.
                fOccurrenceFinder = new AbstractOclipseTextEditor.OccurrenceFinderJob((TextSelection)sel);
                fOccurrenceFinder.run(new NullProgressMonitor());
            }
        }
    }
     

    private Position computeHighlightRange(ASTBase element) {

        ASTBase tmp = element;
        // Walks up the parent chain until a Function, Script or ObjectDefn is found, or the root's
        // null parent ends the walk.
        while (!isHighlightElement(tmp)) {
            tmp = tmp.getParent();
            if (tmp == null) {
                break;
            }
        }

        if (tmp != null) {
            Location l = tmp.getLocation();
            // Length is end minus start. Example: start 100, end 250 gives Position(100, 150).
            return new Position(l.getStartIdx(), l.getEndIdx() - l.getStartIdx());
        }

        return null;

    }

    private boolean isHighlightElement(ASTBase element) {

        if (element instanceof Function) {
            return true;
        } else if (element instanceof Script) {
            return true;
        } else if (element instanceof ObjectDefn) {
            return true;
        }

        return false;
    }
    
    /**
     * Synchronizes the outlines page selection with the given element
     * node.
     *
     * @param element the element to be selected
     */
    private void syncOutlinePage(ASTBase element) {
            // The instanceof test is also false while the page is null, so nothing happens before
            // the outline exists.
            if (fOutlinePage instanceof ContentOutlinePage) {
                // Features and expressions are selected in the outline as the node itself.
                if (element instanceof Feature || element instanceof ExprBase) {
                    fOutlinePage.setSelection(new StructuredSelection(element));
                    
                } else if (element instanceof ObjectDefn) {
                    Integer cursorPosition = getCaretOffset();
                    
                    // Only sync object name selection if the cursor is *inside* the object definition.
                    // Otherwise, we're dealing with the case where the selection is coming from a click
                    // in the Outline page and we do NOT want to reset just because the user clicked on
                    // the object node.
                    if (overlaps(cursorPosition, element)) {
                        fOutlinePage.setSelection(new StructuredSelection(((ObjectDefn)element).getName()));
                    }
                
                }
            }
    }

    /**
     * Returns null when the viewer or its widget is missing; otherwise a document offset.
     */
    private Integer getCaretOffset() {
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null) {
            return null;
        }

        StyledText styledText = sourceViewer.getTextWidget();
        if (styledText == null) {
            return null;
        }

        int caret = 0;
        // With folding, widget offsets differ from document offsets, so the extension's mapping is
        // used; otherwise the visible region's start is added to the widget caret.
        if (sourceViewer instanceof ITextViewerExtension5) {
            ITextViewerExtension5 extension = (ITextViewerExtension5)sourceViewer;
            caret = extension.widgetOffset2ModelOffset(styledText.getCaretOffset());

        } else {
            int offset = sourceViewer.getVisibleRegion().getOffset();
            caret = offset + styledText.getCaretOffset();
        }
        return caret;
    }
    
    private boolean overlaps(int offset, ASTBase element) {
        Location loc = element.getLocation();
        if (loc != null) {
            // Both ends are inclusive. Example: location 10..20 counts offsets 10 and 20 as
            // overlapping but not 21.
            if (offset >= loc.getStartIdx() && offset <= loc.getEndIdx()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected IProject getProject() {
        // The project comes from adapting this editor to the IFile it edits.
        IFile f = Platform.getAdapterManager().getAdapter(this, IFile.class);
        return f.getProject();
    }
    
    @Override
    public int validateBreakpointLineNumber(int lineNumber) throws CoreException {
    
        // Without an AST or an OScriptSourceViewer the requested line is returned unchanged after
        // a warning.
        if (ast != null) {
            ISourceViewer sourceViewer = getSourceViewer();
            if (sourceViewer instanceof OScriptSourceViewer) {
                
                int lines = sourceViewer.getDocument().getNumberOfLines();
                
                // Each candidate line from the requested one to the last document line gets a new
                // validator and a full AST walk; the first answer other than -1 wins.
                for (int i = lineNumber; i < lines; i++) {
                    BreakpointLineValidator validator = new BreakpointLineValidator(i);
                    ast.accept(validator);
                    
                    int nextBreakableLine = validator.getNextBreakableLine();
                    if (nextBreakableLine != -1) {
                        return nextBreakableLine;
                    }
                }
                // -1 means no breakable line exists at or after the requested one.
                return -1;
            }
            
            log.warn("Cannot validate line number for breakpoint, source viewer is not an OScriptSourceViewer");
            return lineNumber;
        }

        log.warn("Cannot validate line number for breakpoint, the AST is not available.");
        return lineNumber;
        
    }
    
    /**
     * Returns the image for the editor title tab.
     * @return the image for the editor title tab.
     */
    public Image getTitleImage() {
        Image titleImage;
        IOSpaceObject obj = getCompiledObject();
        // The red icon marks an orphaned compiled object; green is used otherwise, including when
        // no compiled object is found.
        if (obj != null && obj.isOrphan()) {
            titleImage =  OclipsePlugin.getDefault().getSharedImage("icons/file_leaf_red16_b24.png");
        } else {
            titleImage =  OclipsePlugin.getDefault().getSharedImage("icons/file_leaf_green16_b24.png");
        }
        
        // If the editor has error or warnings, we add the error/warning overlay to the title image
        IFile input = getEditorInput().getAdapter(IFile.class);
        if (input != null) {
            try {
                // Only markers on the file itself count, at depth zero, and any marker whose type
                // is a subtype of PROBLEM is included.
                int maxSeverity = input.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
                // Since this is the maximum severity, an error overlay takes precedence over a
                // warning; info-level problems add no overlay.
                if (maxSeverity == IMarker.SEVERITY_ERROR) {
                    ImageDescriptor errorOverlay = OclipsePlugin.getImageDescriptor("icons/ovr16/error_co.png");
                    DecorationOverlayIcon decoratedTitle = new DecorationOverlayIcon(titleImage, errorOverlay, IDecoration.BOTTOM_LEFT);
                    // The decorated image is created through the shared JFace resource manager.
                    titleImage = JFaceResources.getResources().createImage(decoratedTitle);
                } else if (maxSeverity == IMarker.SEVERITY_WARNING) {
                    ImageDescriptor warnOverlay = OclipsePlugin.getImageDescriptor("icons/ovr16/warning_co.png");
                    DecorationOverlayIcon decoratedTitle = new DecorationOverlayIcon(titleImage, warnOverlay, IDecoration.BOTTOM_LEFT);
                    titleImage = JFaceResources.getResources().createImage(decoratedTitle);
                }
                
            } catch (CoreException e) {
                // Marker lookup failures are logged and the undecorated base image is returned.
                HLogger.getLogger().error("Failed to add / remove error or warning overlay on editor title tab.");
                HLogger.getLogger().error(e);
            }
        }
        
        return titleImage;
    }

    public void resourceChanged(IResourceChangeEvent event) {
        // The listener is registered for POST_BUILD only; the type check filters any other event
        // anyway.
        if (event.getType() == IResourceChangeEvent.POST_BUILD) {
            // Resource events arrive on a workspace thread, so the title image is refreshed later
            // on the UI thread via asyncExec.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    setTitleImage(getTitleImage());
                }
            });
        }
    }

    public void oscriptElementChanged(OScriptElementChangeEvent event) {
        // Only PROJECT_LOADED and ELEMENT_CHANGED events refresh the title image; other event
        // types are ignored.
        if (event.getType() == OScriptElementChangeEvent.PROJECT_LOADED || event.getType() == OScriptElementChangeEvent.ELEMENT_CHANGED) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    setTitleImage(getTitleImage());
                }
            });
        }
    }
    
    private class FeatureSorter {
        /**
         * Document and feature list supplied by sortFeatures; the list is sorted in place, so the
         * caller's list object is reordered.
         */
        private IDocument fDocument;
        private List<Feature> fFeatures;
        /**
         * Filled by getFeaturePositions before sorting, so each region reflects the document as it
         * stood before the rewrite.
         */
        private List<FeaturePosition> fFeaturePositions;

        public FeatureSorter(IDocument d, List<Feature> f) {
            fDocument = d;
            fFeatures = f;
        }
        
        
        private void getFeaturePositions(ObjectDefn root) throws BadLocationException {
            // Each feature's region runs from the start of the line with its first token to the
            // end of the line with its last token.
            fFeaturePositions = new ArrayList<>();
         
            for (Feature f : fFeatures) {
                int start = f.getContext().getStart().getStartIndex();
                int stop = f.getContext().getStop().getStopIndex();
                
                int offset = fDocument.getLineInformationOfOffset(start).getOffset();
                IRegion featureStopLine = fDocument.getLineInformationOfOffset(stop);
                int length = (featureStopLine.getOffset() + featureStopLine.getLength()) - offset;
                
                // The region then reaches back to the end of the previous feature's last line, or
                // for the first feature to the end of the object name's line, so comments and
                // blank lines above a feature move with it.
                Feature p = findPreviousFeature(f);
                int delta = 0;
                if (p != null) {
                    int prevFeatureStopsAt = findEndOfLineForToken(p.getContext().getStop());
                    // Example: the previous feature's line ends at offset 200 and this feature's
                    // line starts at 230, so delta is 30 and the region becomes offset 200 with 30
                    // more characters.
                    delta = offset - prevFeatureStopsAt;
                } else {
                    Token objStop = findObjectDefnStopToken(root);
                    // When no object name stop token is found, delta stays 0 and nothing is
                    // prepended.
                    if (objStop != null) {
                        int objStopsAt = findEndOfLineForToken(objStop);
                        delta = offset - objStopsAt;
                    }
                }
                
                // Extend back to include any text (such as comments) preceding this feature
                offset -= delta;
                length += delta;
                
                fFeaturePositions.add(new FeaturePosition(f, offset, length));
            }
        }
        
        private int findEndOfLineForToken(Token t) throws BadLocationException {
            // Returns the offset just past the last character of the token's line, excluding the
            // delimiter.
            int tokenStopsAt = t.getStopIndex();
            int tokenStopsAtLine = fDocument.getLineOfOffset(tokenStopsAt);
            IRegion tokenLine = fDocument.getLineInformation(tokenStopsAtLine);
            return tokenLine.getOffset() + tokenLine.getLength();
        }
        
        private FeaturePosition findFeaturePosition(Feature f) {
            for (FeaturePosition p : fFeaturePositions) {
                // Matches by identity, so the Feature objects must be the same instances the
                // positions were built from.
                if (p.getFeature() == f) {
                    return p;
                }
            }
            return null;
        }
        
        /**
         * Picks the feature with the largest start index below f's, regardless of list order; the
         * first feature in the document gets null.
         */
        private Feature findPreviousFeature(Feature f) {
            Feature prevFeature = null;
            int startIndex = f.getContext().getStart().getStartIndex();
            
            int prevFeatureOffset = 0;
            for (Feature feature : fFeatures) {
                int offset = feature.getContext().getStart().getStartIndex();
                // Because the comparison is strictly greater than the starting value 0, a feature
                // starting at offset 0 is never picked.
                if (offset < startIndex && offset > prevFeatureOffset) {
                    prevFeatureOffset = offset;
                    prevFeature = feature;
                }
            }
            return prevFeature;
        }
        
        /**
         * Looks in every ObjectDeclContext child for an ObjNameContext and takes its last token; a
         * later match overwrites an earlier one, and null means none was found.
         */
        private Token findObjectDefnStopToken(ObjectDefn root) {
            Token objStopToken = null;
            for (int i = 0; i < root.getContext().getChildCount(); i++) {
                ParseTree objChild = root.getContext().getChild(i);
                if (objChild instanceof OScriptParser.ObjectDeclContext) {
                    for (int j = 0; j < objChild.getChildCount(); j++) {
                        ParseTree objDeclChild = objChild.getChild(j);
                        if (objDeclChild instanceof OScriptParser.ObjNameContext) {
                            objStopToken = ((OScriptParser.ObjNameContext)objDeclChild).getStop();
                            break;
                        }
                    }
                }
            }
            return objStopToken;
        }

        public String getSortedFeatures(CommonTokenStream tokens, ObjectDefn root) throws BadLocationException {

            // Positions are computed before the sort; findFeaturePosition later retrieves them by
            // identity in the new order.
            getFeaturePositions(root);
            
            // Sorting reorders fFeatures itself; see FeatureComparator for the order.
            Collections.sort(fFeatures, new FeatureComparator());
            String lineDel = TextUtilities.getDefaultLineDelimiter(fDocument);
            StringBuilder sb = new StringBuilder();

            Id objNameID = root.getName();
            // An object without a name produces an empty string.
            if (objNameID != null) {
                
                Token objStopToken = findObjectDefnStopToken(root);
                int objStopTokenLine = objStopToken.getLine();
                
                // Write the header
                
                // Copy all of the original header tokens
                if (objStopToken != null) {
                    // Header tokens are copied verbatim from the start of the stream up to the
                    // object name's line, covering whatever tokens the stream holds, including
                    // formatting ones.
                    for (int iToken = 0 ; tokens.get(iToken).getLine() <= objStopTokenLine ; iToken++) {
                        Token t = tokens.get(iToken);
                        
                        // The copy stops at the delimiter token ending the object name's line, so
                        // the header ends without its line break.
                        if (t.getLine() == objStopTokenLine &&
                            t.getText().equals(lineDel)) {
                            break;
                        }
                        sb.append(tokens.get(iToken).getText());
                    }
                }

                // Now write the sorted features
                sb.append(lineDel);
                for (Feature feature : fFeatures) {
                    FeaturePosition pos = findFeaturePosition(feature);
                    // Each feature's text is read from the unchanged document using the region
                    // found before sorting.
                    int offset = pos.getPosition().getOffset();
                    int length = pos.getPosition().getLength();
                    String fText = fDocument.get(offset, length);
                    
                    // Features that are not FeatureDefinitions get one more delimiter, leaving a
                    // blank line before each of them.
                    if (!(feature instanceof FeatureDefinition)) {
                        sb.append(lineDel);
                    }
                    sb.append(lineDel);
                    // Only the header and the feature regions are carried over; the closing part
                    // is regenerated as a blank line and a literal "end" line.
                    sb.append(stripEmptyLines(fText, lineDel));
                }
                sb.append(lineDel);
                sb.append(lineDel);
                sb.append("end");
                sb.append(lineDel);
            }
             
            return sb.toString();
        }

        private String stripEmptyLines(String block, String lineDel) {
            // leadingWS is everything before the first non-whitespace character, as trim defines
            // whitespace.
            String leadingWS = block.substring(0, block.indexOf(block.trim()));
            // Cutting after the last delimiter in leadingWS drops leading blank lines but keeps
            // the first line's indentation, and the regex strips trailing whitespace. Example with
            // "\n": "\n\n    f\n" becomes "    f".
            String newBlock = block.substring(leadingWS.lastIndexOf(lineDel) + lineDel.length()).replaceAll("\\s++$", "");
            return newBlock;
        }
    }
    
    private class FeatureComparator implements Comparator<Feature> {
        /**
         * FeatureDefinitions sort before all other features, and each group is ordered by name
         * without regard to case. Example: zeta (definition), Alpha (function) and beta
         * (definition) sort to beta, zeta, Alpha.
         */
        public int compare(Feature first, Feature second) {

            if (first instanceof FeatureDefinition) {
                if (second instanceof FeatureDefinition) {
                    return compareNames(first.getName(), second.getName());
                }
                return -1;
            } else if (second instanceof FeatureDefinition) {
                return 1;
            }
            return compareNames(first.getName(), second.getName());
        }
        
        /**
         * A null Id sorts after a non-null one; two non-null names compare with
         * compareToIgnoreCase.
         */
        private int compareNames(Id first, Id second) {
            
            if (first != null && second != null) {
                return first.getName().compareToIgnoreCase(second.getName());
            } else if (first == null) {
                return 1;
            } else if (second == null) {
                return  -1;
            }
            return 0;
        }
        
    }
        

}
