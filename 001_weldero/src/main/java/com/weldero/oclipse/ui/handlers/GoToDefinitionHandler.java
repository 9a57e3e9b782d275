/*
 * Implements the go-to-definition command for OScript editors. setEnabled snapshots state into
 * fields: the active editor, its text selection, the caret's line text, the caret offset within
 * that line and the partition type. isEnabled reads those fields and execute acts on them, so
 * execute relies on setEnabled having run for the current context. In a ScriptFeatureEditor the
 * tokens at the caret are resolved to a model element, which is shown in the Module View and
 * opened. In an OScriptSourceEditor the parsed AST is searched first and the caret moved to the
 * definition; failing that, a '::' package-qualified name or the plain tokens are resolved and the
 * owning object's source file is opened, with the caret on the feature when one is named.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.EditorUtility;
import com.weldero.oclipse.ui.editor.OScriptExpressionUtils;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.editor.WebLingoEditor;
import com.weldero.oclipse.ui.view.OScriptElementViewPartUtils;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.VMBasedParser;
import com.weldero.oscript.compiler.ast.FeatureNode;
import com.weldero.oscript.compiler.ast.OScriptParseTree;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.StringLiteral;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.DefinitionFinder;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.TokenFinder;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class GoToDefinitionHandler extends AbstractHandler {
    /**
     * Selection captured by setEnabled; its offset is the position the AST search in
     * findReferenceInParseTree looks up.
     */
    private TextSelection currentSelection;

    /**
     * One of the three accepted editor types, or null when the active part is anything else or
     * setEnabled hit a bad location.
     */
    private IEditorPart activeEditor;

    /**
     * Text of the line holding the caret, taken from the document's line information; null keeps
     * the command disabled.
     */
    private String sourceLine;

    /**
     * Partition type at the caret, compared in isEnabled against the default content type.
     */
    private String partitionType;

    /**
     * Caret position relative to the start of its line, e.g. document offset 120 on a line
     * starting at 100 gives 20; the token helpers read sourceLine at this index.
     */
    private int offsetInLine;

    /**
     * Continuation with a public success flag, because the anonymous subclass cannot assign a
     * local variable of findReferenceInParseTree and must report its result through a field.
     */
    private abstract class FindDefinition extends ParserTools.ParseFileContinuation {
        public boolean success = false;
    }

    @Override
    public boolean isEnabled() {
        // Any editor that is not an AbstractOclipseTextEditor disables the command before the
        // snapshot fields are consulted.
        if (!(activeEditor instanceof AbstractOclipseTextEditor)) {
            return false;
        }
        if (sourceLine == null) {
            return false;
        } else if (!this.partitionType.equals(
                "__dftl_partition_content_type")) {
            return false;
        }
        return true;
    }

    @Override
    public void setEnabled(Object evaluationContext) {
        super.setEnabled(evaluationContext);
        try {
            // Only an editor part is considered; among editors only the three OScript editor types
            // are kept, and all others clear activeEditor.
            Object activePart = HandlerUtil.getVariable(evaluationContext,
                    ISources.ACTIVE_PART_NAME);
            if (activePart instanceof IEditorPart) {
                Object obj = HandlerUtil.getVariable(evaluationContext,
                        ISources.ACTIVE_EDITOR_NAME);
                if (obj instanceof OScriptSourceEditor) {
                    this.activeEditor = (OScriptSourceEditor) obj;
                } else if (obj instanceof ScriptFeatureEditor) {
                    this.activeEditor = (ScriptFeatureEditor) obj;
                } else if (obj instanceof WebLingoEditor) {
                    this.activeEditor = (WebLingoEditor) obj;
                } else {
                    this.activeEditor = null;
                }
            } else {
                this.activeEditor = null;
            }

            if (this.activeEditor instanceof AbstractOclipseTextEditor) {

                // Selections that are not TextSelection leave currentSelection null; sourceLine
                // and partitionType keep their earlier values then.
                ISelection sel = ((AbstractOclipseTextEditor) this.activeEditor)
                        .getSelectionProvider().getSelection();
                if (sel instanceof TextSelection) {
                    this.currentSelection = (TextSelection) sel;
                    IDocumentProvider dp = ((AbstractOclipseTextEditor) this.activeEditor)
                            .getDocumentProvider();
                    if (dp != null) {
                        IDocument document = dp
                                .getDocument(this.activeEditor.getEditorInput());
                        if (document != null) {
                            int offset = this.currentSelection.getOffset();
                            // getLineInformationOfOffset throws BadLocationException for an offset
                            // outside the document, which the catch below turns into a disabled
                            // state.
                            IRegion selectedLineRegion = document
                                    .getLineInformationOfOffset(offset);
                            this.sourceLine = document.get(
                                    selectedLineRegion.getOffset(),
                                    selectedLineRegion.getLength());
                            offsetInLine = offset - selectedLineRegion.getOffset();

                            String partitioning = ((AbstractOclipseTextEditor) this.activeEditor)
                                    .getConfiguredDocumentPartitioning();
                            // The partition is looked up with the editor's own partitioning, so
                            // the type matches the partitions that editor configured.
                            ITypedRegion selectedPartition = TextUtilities.getPartition(document,
                                    partitioning, offset, true);
                            this.partitionType = selectedPartition.getType();
                        }
                    }
                } else {
                    this.currentSelection = null;
                }
            } else {
                this.currentSelection = null;
            }

        } catch (BadLocationException e) {
            // Clearing the editor and line makes isEnabled return false until a later evaluation
            // succeeds.
            this.activeEditor = null;
            this.currentSelection = null;
            this.sourceLine = null;
        }
    }

    /**
     * Dispatches on editor type; CoreException and IOException are logged rather than thrown, and
     * the command always returns null.
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            if (this.activeEditor instanceof ScriptFeatureEditor) {
                // The tokens around the caret are resolved to a model element; a null result means
                // nothing is opened.
                List<String> goToTargetElements = OScriptExpressionUtils
                        .getOScriptElementTokens(this.sourceLine, this.offsetInLine);
                IOScriptElement element = OScriptExpressionUtils.findOScriptElement(
                        goToTargetElements, (AbstractOclipseTextEditor) this.activeEditor);
                if (element != null) {
                    goToOScriptElement(element);
                }
            } else if (this.activeEditor instanceof OScriptSourceEditor) {
                // First try to use ANLTR to look for the definition
                if (!findReferenceInParseTree()) {
                    // crackPackage returns null when the text at the caret is not in package form,
                    // which selects the plain token lookup below.
                    List<String> goToTargetElements = OScriptExpressionUtils
                            .crackPackage(this.sourceLine, this.offsetInLine);
                    if (goToTargetElements != null) {
                        tryOpeningEditorBasedOnPackageInformation(
                                goToTargetElements,
                                (AbstractOclipseTextEditor) this.activeEditor);
                    } else {
                        goToTargetElements = OScriptExpressionUtils
                                .getOScriptElementTokens(this.sourceLine,
                                        this.offsetInLine);
                        IOScriptElement element = OScriptExpressionUtils
                                .findOScriptElement(
                                        goToTargetElements,
                                        (AbstractOclipseTextEditor) this.activeEditor);
                        // A null element is passed through; openEditorBasedOnFeatureOrObject then
                        // returns false and nothing opens.
                        openEditorBasedOnFeatureOrObject(element);
                    }
                }
            }

        } catch (CoreException | IOException e) {
            OclipsePlugin.logError(e.getMessage(), e);
        }
        return null;
    }

    private void goToOScriptElement(IOScriptElement element)
            throws CoreException {
        // The element is always shown in the Module View by its view id; only script features are
        // additionally opened in an editor.
        OScriptElementViewPartUtils.openInView("com.weldero.oclipse.ui.view.module.ModuleView", element);
        if (element instanceof IScriptFeature) {
            EditorUtility.openInEditor((IScriptFeature) element, true);
        }
    }

    /**
     * Returns the continuation's success flag as it stands when runWithAST returns; an IOException
     * is logged and counts as not found, letting execute fall back to the package and token
     * lookups.
     */
    private boolean findReferenceInParseTree() throws CoreException {
        try {
            FindDefinition continuation;
            continuation = new FindDefinition() {
                @Override
                public void run(ASTBase ast, CommonTokenStream tokStream) {
                    TokenFinder tokenFinder = new TokenFinder(ast);
                    // Finds the AST node covering the caret offset captured by setEnabled.
                    ASTBase foundToken = tokenFinder.tokenAt(currentSelection.getOffset());
                    // Only expression nodes can be handed to DefinitionFinder; anything else
                    // leaves success false.
                    if (!(foundToken instanceof ExprBase)) {
                        return;
                    }

                    // hack to handle literals that are strings and trying to
                    // findDefinition.
                    if (foundToken instanceof StringLiteral) {
                        ASTBase parent = foundToken.getParent();
                        if ((parent instanceof UnaryOp)
                                || (parent instanceof BinaryOp)) {
                            foundToken = parent;
                        }
                    }

                    DefinitionFinder defnFinder = new DefinitionFinder();
                    ASTBase definition = defnFinder
                            .findDefinition((ExprBase) foundToken);

                    // No definition found leaves success false, so execute tries the other
                    // lookups.
                    if (definition == null) {
                        return;
                    }

                    Location defnLocation = definition.getLocation();
                    // A zero length moves the caret to the definition's start index in the same
                    // editor without selecting text.
                    int length = 0;

                    ISelectionProvider selectionProvider = ((AbstractOclipseTextEditor) GoToDefinitionHandler.this.activeEditor)
                            .getSelectionProvider();
                    selectionProvider.setSelection(new TextSelection(
                            defnLocation.getStartIdx(), length));
                    success = true;
                }
            };
            ((AbstractOclipseTextEditor) this.activeEditor)
                    .runWithAST(continuation);
            return continuation.success;
        } catch (IOException e) {
            OclipsePlugin.log(e);
            return false;
        }
    }

    /**
     * This method tries to parse package information. Once package information
     * is obtained, then we can start to get space and object information.
     */
    private boolean tryOpeningEditorBasedOnPackageInformation(
            List<String> elementTokens, ITextEditor editor)
            throws CoreException, IOException {
        List<String> pkgList;
        List<String> objList;

        String pkgInfo;
        String[] pkgParts;

        // The first token carries the package path, e.g. tokens ["space::pkg1::Obj", "feat"] give
        // pkgList ["space", "pkg1", "Obj"] and objList ["feat"].
        pkgInfo = elementTokens.get(0);
        if (!pkgInfo.contains("::"))
            return false;

        // objList is the caller's list itself, so remove(0) also drops the first element from
        // elementTokens.
        objList = elementTokens;
        objList.remove(0);

        pkgList = new ArrayList<String>();
        pkgParts = pkgInfo.split("::");
        for (int i = 0; i < pkgParts.length; i++) {
            pkgList.add(pkgParts[i]);
        }

        // If we have a package, we should definitely be able to open up an editor with OScript object
        openEditorBasedOnPackageInformation(pkgList, objList, editor);

        // Returns true once a '::' was found, regardless of whether an editor actually opened.
        return true;
    }

    private void openEditorBasedOnPackageInformation(
            List<String> pkgInfo, List<String> objInfo, ITextEditor editor)
            throws CoreException, IOException {
        if (pkgInfo == null) {
            return;
        }

        IProject project = OScriptExpressionUtils.getProject(editor);
        IOScriptServer oscriptServer = OScriptModelManager
                .getOScriptServer(project);

        // The first package part names the OSpace, e.g. ["space", "pkg1", "Obj"] looks up OSpace
        // "space" and object "space::pkg1::Obj"; an unknown OSpace opens nothing.
        String ospaceName = pkgInfo.get(0);
        IOSpace ospace = oscriptServer.getOSpace(ospaceName);
        if (ospace != null) {
            String fullyQualifiedName = StringUtils.join(pkgInfo, "::");
            ObjectName on = new ObjectName(fullyQualifiedName);

            IOSpaceObject ospaceObj = ospace.getObjectByName(on);

            // Stays empty when no token follows the package path, which makes openEditorForFeature
            // open the object itself instead of a feature.
            String featureName = "";
            // package space space::package1::package2::package3
            // if object_access test3 has feature more, then it will give us space::package1::package2::package3 more
            if (objInfo.size() > 0) {
                featureName = objInfo.get(0);
            }

            // ospaceObj may be null when the name is not found; openEditorForFeature then returns
            // false.
            openEditorForFeature(ospaceObj, featureName);
        }
    }

    private boolean openEditorForFeature(IOSpaceObject obj, String featureName)
            throws CoreException, IOException {
        if (obj == null) {
            return false;
        }

        if (!featureName.isEmpty()) {
            // A feature name the object does not have yields null here, which the next call turns
            // into false.
            IFeature feature = obj.getFeature(featureName);
            return openEditorBasedOnFeatureOrObject(feature);
        }
        return openEditorBasedOnFeatureOrObject(obj);
    }

    /**
     * Features open their owning object's source file with the caret on the feature's parsed
     * location; objects open their own file with the caret at offset 0. Returns false for null,
     * for anything without a file resource, or when the feature is not found in the file.
     */
    private boolean openEditorBasedOnFeatureOrObject(IOScriptElement element)
            throws CoreException, IOException {
        IOScriptModel model = OScriptModelManager.getOScriptModel();
        if (element != null) {
            if (element instanceof IFeature) {
                IOSpaceObject owningObj = ((IFeature) element).getOwningObject();
                IResource sourceFile = model.getRelatedResource(owningObj);
                if (sourceFile instanceof IFile) {
                    IWorkbenchPage page = OclipsePlugin.getActivePage();
                    ITextEditor editor = (ITextEditor) IDE.openEditor(page,
                            (IFile) sourceFile);

                    int offset = getFeatureLocation((IFeature) element, editor);
                    // The editor is already open at this point, so a feature missing from the
                    // parsed file leaves the file shown with the caret unchanged.
                    if (offset == -1) {
                        // Feature not found
                        return false;
                    }
                    ISelectionProvider provider = editor.getSelectionProvider();
                    provider.setSelection(new TextSelection(offset, 0));
                    return true;
                }
            } else if (element instanceof IOSpaceObject) {
                // Temporary objects are replaced by the nearest ancestor that is not temporary,
                // because the resource lookup is done for that ancestor.
                if (((IOSpaceObject)element).isTemp()) {
                    do {
                        element = element.getParent();
                    } while (((IOSpaceObject) element).isTemp());
                }
                IResource sourceFile = model.getRelatedResource(element);
                if (sourceFile instanceof IFile) {
                    IWorkbenchPage page = OclipsePlugin.getActivePage();
                    ITextEditor editor = (ITextEditor) IDE.openEditor(page,
                            (IFile) sourceFile);

                    ISelectionProvider provider = editor.getSelectionProvider();
                    provider.setSelection(new TextSelection(0, 0));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-parses the current editor text with the VM registered for the feature's project and
     * returns the character offset of the first feature node whose name equals the feature's name
     * exactly, or -1 when none matches.
     */
    private int getFeatureLocation(IFeature feature, ITextEditor editor)
            throws CoreException, IOException {
        IDocumentProvider dp = editor.getDocumentProvider();
        IDocument doc = dp.getDocument(editor.getEditorInput());
        IProject project = feature.getOScriptServer().getEclipseProject();
        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        VMBasedParser parser = new VMBasedParser(vm);
        OScriptParseTree parseTree = parser.parse(doc.get());
        for (FeatureNode f : parseTree.getObject().getFeatures()) {
            if (feature.getName().equals(f.getName())) {
                // The parser location is converted to a character offset by reading the same
                // document text again from the start.
                return f.getLocation().getStart()
                        .getCharacterOffset(new StringReader(doc.get()));
            }
        }

        return -1;
    }
}
