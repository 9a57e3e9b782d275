/*
 * Supplies content assist for an OScript editor in Eclipse. computeCompletionProposals reads the
 * run of non-whitespace text before the caret and chooses a path by its shape. Text starting with
 * `$`, `.`, `this.` or `super.` goes to the global and feature lookup. Text of the form `name::`
 * goes to the package lookup. Any other text gathers local variables, language types and
 * constants, OSpace names, builtin class members, and features of `this` and globals. Several
 * paths depend on the workbench's active editor, its compiled object and the OScript server or VM
 * for the project. A RemoteException from the VM triggers a vitality check and is logged, and the
 * proposals for that path are left empty.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.language.Attribute;
import com.weldero.oclipse.model.language.BuiltinClass;
import com.weldero.oclipse.model.language.ClassMethod;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.utils.LocalVariableFinder;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

public class OScriptCompletionProcessor implements IContentAssistProcessor {


    /**
     * Orders features so that SCRIPT-valued ones come before all others, then by lowercase name.
     * For example, a non-script "Alpha" against a script "Zeta" gives 1, so "Zeta" sorts first.
     * Two non-script features "b" and "A" fall through to the name compare and sort "A" first.
     */
    private static class FeaturesComparator implements Comparator<IFeature>
    {

        @Override
        public int compare(IFeature first, IFeature second) {
            int retval = 0;
            if (first.getValueType() == ValueType.SCRIPT)
            {
                if (second.getValueType() != ValueType.SCRIPT)
                {
                    retval = -1;
                }
            }
            else
            {
                if (second.getValueType() == ValueType.SCRIPT)
                {
                    retval = 1;
                }
            }
            // A tie on the SCRIPT test happens only when both or neither feature is SCRIPT. Only
            // then does the case-insensitive name decide the order.
            if (retval == 0)
            {
                retval = first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
            }
            return retval;
        }

    }

    /**
     * Supplies the icons for OSpaces, package children and features, so those proposals match the
     * icons of the model's views.
     */
    private OScriptElementLabelProvider labelProvider;

    public OScriptCompletionProcessor()
    {
    	labelProvider = new OScriptElementLabelProvider();
    }
	/**
	 * Simple content assist tip closer. The tip is valid in a range
	 * of 5 characters around its popup location.
	 */
	protected static class Validator implements IContextInformationValidator, IContextInformationPresenter {

		/**
		 * Written by install and read by isContextInformationValid. Before any install it is 0.
		 */
		protected int fInstallOffset;

		/*
		 * @see IContextInformationValidator#isContextInformationValid(int)
		 */
		public boolean isContextInformationValid(int offset) {
		    
			// The difference must be strictly under 5. An install at 100 stays valid up to offset
			// 104 and up from 96, and offset 105 closes the tip.
			if (Math.abs(fInstallOffset - offset) < 5)
				return true;

			return false;
		}

		/*
		 * @see IContextInformationValidator#install(IContextInformation, ITextViewer, int)
		 */
		public void install(IContextInformation info, ITextViewer viewer, int offset) {
			fInstallOffset= offset;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.text.contentassist.IContextInformationPresenter#updatePresentation(int, org.eclipse.jface.text.TextPresentation)
		 */
		public boolean updatePresentation(int documentPosition,
				TextPresentation presentation) {
			// No presentation update.
			return false;
		}
	}

	/**
	 * These icons are looked up in the plugin's shared images once for each processor instance.
	 * The class-method icon is also reused for the bare builtin class-name proposals in
	 * computeCompletionProposals.
	 */
	private Image fIconClassAttribute = OclipsePlugin.getDefault().getSharedImage("icons/builtin_classattr.gif");
	private Image fIconClassMethod = OclipsePlugin.getDefault().getSharedImage("icons/builtin_classmethod.gif");
	private Image fIconInstanceAttribute = OclipsePlugin.getDefault().getSharedImage("icons/builtin_instance_attr.gif");
	private Image fIconInstanceMethod = OclipsePlugin.getDefault().getSharedImage("icons/builtin_instance_method.gif");
	private Image fIconGlobal = OclipsePlugin.getDefault().getSharedImage("icons/global.png");
	private Image fIconLocalVariable = OclipsePlugin.getDefault().getSharedImage("icons/localvariable_obj.png");

	/**
	 * Walks backwards from the caret until it meets whitespace or the start of the document, so
	 * punctuation stays in the prefix. For "x = Obj.fe|" the result is "Obj.fe", and for "f(a.b|"
	 * it is "f(a.b". If the character before the caret is whitespace, or the caret is at 0, the
	 * result is the empty string, and proposalMatches then accepts every candidate.
	 */
	protected String getCurrentPrefix(String documentString, int documentOffset)
	{
	    int tokenLength;
        for (tokenLength = 0;
                (documentOffset - tokenLength) > 0 && !Character.isWhitespace(documentString.charAt(documentOffset - tokenLength - 1));
                tokenLength++)
            ;
        String retval = documentString.substring(documentOffset - tokenLength, documentOffset);
        return retval;
	}

	/**
	 * This one instance is handed out by getContextInformationValidator. Each install overwrites
	 * its single offset.
	 */
	protected IContextInformationValidator fValidator = new Validator();

	/**
	 * Each proposal replaces the whole typed prefix, starting at documentOffset minus the prefix
	 * length, and leaves the cursor at proposal.length() - 1, between the parentheses. Methods of
	 * the class named "Core" are proposed without a qualifier. For a class "K" with method "run"
	 * and typed "K.r", the proposal "K.run()" replaces 3 characters and leaves the cursor before
	 * ")".
	 */
	protected List<ICompletionProposal> generateClassMethodProposals(String prefix, int documentOffset, String className, List<ClassMethod> classMethods)
	{
	    List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>(classMethods.size());
	    boolean isCore = className.equals("Core");
	    // The dotted name is reused for both the proposal text and the display string. For Core
	    // the display string uses "" instead, so no qualifier shows.
	    className = className + ".";
        for (ClassMethod cm : classMethods)
        {
            String proposal;
            if (isCore)
            {
                proposal = cm.getName() + "()";
            }
            else
            {
                proposal = className + cm.getName() + "()";
            }
            if (proposalMatches(proposal, prefix))
            {
                // The parameter list, such as "(a, b)", becomes both halves of the context
                // information and part of the label, followed by " - " and the return type.
                String params = "(" + StringUtils.join(cm.getParams(), ", ") + ")";
                String displayString = MessageFormat.format("{0}{1}{2} - {3}", (isCore ? "" : className), cm.getName(), params, cm.getReturnType());
                IContextInformation info = new ContextInformation(params, params);
                retval.add(new CompletionProposal(proposal, documentOffset-prefix.length(), prefix.length(),
                        proposal.length() - 1, fIconClassMethod, 
                        displayString, 
                        info, StringUtils.getDisplayString(StringUtils.unwrap(cm.getDescription()))));
            }
        }
        return retval;
	}

    /**
     * Works like generateClassMethodProposals, except that the class name is always used as a
     * qualifier and the label marks it with "(instance)". The cursor again lands inside the
     * parentheses.
     */
    protected List<ICompletionProposal> generateInstanceMethodProposals(String prefix, int documentOffset, String className, List<ClassMethod> instanceMethods)
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>(instanceMethods.size());
        for (ClassMethod cm : instanceMethods)
        {
            String proposal = className + "." + cm.getName() + "()";
            if (proposalMatches(proposal, prefix))
            {
                String params = "(" + StringUtils.join(cm.getParams(), ", ") + ")";
                String displayString = MessageFormat.format("{0}.{1}{2} - {3}", className + "(instance)", cm.getName(), params, cm.getReturnType());
                IContextInformation info = new ContextInformation(params, params);
                retval.add(new CompletionProposal(proposal, documentOffset-prefix.length(), prefix.length(),
                        proposal.length() - 1, fIconInstanceMethod, 
                        displayString, 
                        info, StringUtils.getDisplayString(StringUtils.unwrap(cm.getDescription()))));
            }
        }
        return retval;
    }

    /**
     * Follows the same rules as generateClassMethodProposals, including the unqualified Core case,
     * but proposes attributes without parentheses. The cursor is placed after the whole inserted
     * text.
     */
    protected List<ICompletionProposal> generateClassAttributeProposals(String prefix, int documentOffset, String className, List<Attribute> classAttrs)
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>(classAttrs.size());
        boolean isCore = className.equals("Core");
        className = className + ".";
        for (Attribute ca : classAttrs)
        {
            String proposal;
            if (isCore)
            {
                proposal = ca.getName();
            }
            else
            {
                proposal = className + ca.getName();
            }
            if (proposalMatches(proposal, prefix))
            {
                String displayString = MessageFormat.format("{0}{1} - {2}", (isCore ? "" : className), ca.getName(), ca.getType());
                IContextInformation info = new ContextInformation(proposal, proposal);
                retval.add(new CompletionProposal(proposal, documentOffset-prefix.length(), prefix.length(),
                        proposal.length(), fIconClassAttribute, 
                        displayString, 
                        info, StringUtils.getDisplayString(StringUtils.unwrap(ca.getDescription()))));
            }
        }
        return retval;
    }

    /**
     * Unlike the other builtin generators, this inserts only the untyped remainder at the caret
     * and replaces nothing. With proposal "K.size" and typed "K.s", it inserts "ize" and puts the
     * cursor 3 characters on, so the typed characters keep their own case. The label shows the
     * bare attribute name and type.
     */
    protected List<ICompletionProposal> generateInstanceAttributeProposals(String prefix, int documentOffset, String className, List<Attribute> instanceAttrs)
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>(instanceAttrs.size());
        for (Attribute ca : instanceAttrs)
        {
            String proposal = className + "." + ca.getName();
            if (proposalMatches(proposal, prefix))
            {
                String displayString = MessageFormat.format("{0} - {1}", ca.getName(), ca.getType());
                IContextInformation info = new ContextInformation(proposal, proposal);
                retval.add(new CompletionProposal(
                        proposal.substring(prefix.length(), proposal.length()), 
                        documentOffset, 0, 
                        proposal.length() - prefix.length(), 
                        fIconInstanceAttribute, 
                        displayString, 
                        info, StringUtils.getDisplayString(StringUtils.unwrap(ca.getDescription()))));
            }
        }
        return retval;
    }

    /**
     * Each keyword goes through generateProposal with no image, and the keyword itself is the
     * additional info. Keywords that do not match come back as null and are dropped.
     */
    protected List<ICompletionProposal> generateProposals(String prefix, String proposalType, int documentOffset, String[] keywords)
	{
		List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>(keywords.length);
		for (String proposed: keywords)
		{
			ICompletionProposal proposal = generateProposal(prefix, proposalType, documentOffset, proposed, null, proposed);
			if (proposal != null)
			{
				retval.add(proposal);
			}
		}
		return retval;
	}

	/**
	 * Inserts only the remainder of the proposal after the prefix, at the caret, and returns null
	 * when the prefix does not match, so callers must handle null. With proposalType "OScript
	 * Type" and proposal "Integer", typing "int" inserts "eger", and the info text reads "OScript
	 * Type: Integer".
	 */
	protected ICompletionProposal generateProposal(String prefix, String proposalType, int documentOffset, String proposal, Image image, String additionalInformation)
	{
        ICompletionProposal retval = null;
        if (proposalMatches(proposal, prefix))
        {
            IContextInformation info = new ContextInformation(proposal, proposal);
            retval = new CompletionProposal(
                    proposal.substring(prefix.length(), proposal.length()), 
                    documentOffset, 0, 
                    proposal.length() - prefix.length(), 
                    image, 
                    proposal, 
                    info, String.format("%s: %s", proposalType, additionalInformation));
        }
        return retval;
	}
	public ICompletionProposal[] computeCompletionProposals(
			ITextViewer viewer, int documentOffset) {

		// The whole document text is fetched so that getCurrentPrefix can scan backwards from the
		// caret.
		String prefix = getCurrentPrefix(viewer.getDocument().get(), documentOffset);

		List<ICompletionProposal> possibleProposals = null;
		// For these shapes the typed `$` or `.` is part of the prefix, and
		// generateGlobalOrFeatureProposals replaces only the text after it, so addPrefix is false.
		// Typing "$co" keeps "$" and replaces "co".
		if (prefix.startsWith("$") || prefix.startsWith(".") || prefix.startsWith("this.") || prefix.startsWith("super."))
		{
		    possibleProposals = generateGlobalOrFeatureProposals(prefix, documentOffset, false);
		}
		// Handle a package-qualified prefix
		else if (prefix.matches("^[a-zA-Z_]\\w*::.*"))
		{
            possibleProposals = generateProposalsForPackage(prefix, documentOffset);
		}
		else
		{
	        // The local-variable list is a fresh, mutable ArrayList, so all the later groups are
	        // appended to it in this order.
	        possibleProposals = generateLocalVariableProposals(prefix, documentOffset, viewer);
			possibleProposals.addAll(generateProposals(prefix, "OScript Type", documentOffset, OScriptLanguage.TYPES));
			possibleProposals.addAll(generateProposals(prefix, "OScript Constant", documentOffset, OScriptLanguage.CONSTANTS));

			possibleProposals.addAll(generateOSpaceNameProposals(prefix, documentOffset));
			List<BuiltinClass> packageInfo = OScriptLanguage.getBuiltinClasses();

			// Any dot in the prefix makes every builtin class list its class methods and
			// attributes, filtered by prefix. Without a dot, only Core's members are listed
			// directly, and every other class is offered as "Name." for a second step.
			boolean haveDot = prefix.indexOf('.') >= 0;

			for (BuiltinClass pkg : packageInfo)
			{
			    if (pkg.getName().equals("Core") || haveDot)
			    {
			        // Get all of the methods and attributes for the current
			        // package.
	                possibleProposals.addAll(generateClassMethodProposals(prefix, documentOffset, pkg.getName(), pkg.getClassMethods()));
	                possibleProposals.addAll(generateClassAttributeProposals(prefix, documentOffset, pkg.getName(), pkg.getClassAttributes()));
			    }
			    else
			    {
	                // The class-name proposal replaces the typed prefix and puts the cursor after
	                // the dot, which is itself an auto-activation character. It carries no context
	                // information.
	                String proposal = pkg.getName() + ".";
	                if (proposalMatches(proposal, prefix))
	                {
	                    possibleProposals.add(new CompletionProposal(
	                            proposal, 
	                            documentOffset-prefix.length(), prefix.length(), 
	                            proposal.length(), fIconClassMethod, 
	                            proposal, null, pkg.getDescription()));
	                }
			    }
			}
            // Add any matching features and globals to the completion list
            possibleProposals.addAll(generateGlobalOrFeatureProposals("." + prefix, documentOffset, true));
            // Prepending "." or "$" sends the plain prefix down the feature or globals branch of
            // generateGlobalOrFeatureProposals. addPrefix true puts that sign into the inserted
            // text, because the user did not type it. For typed "co" and a global "Count", "co" is
            // replaced with "$Count". For a prefix with no dot, "." + prefix has its dot at index
            // 0, so the features of "this" are searched.
            possibleProposals.addAll(generateGlobalOrFeatureProposals("$" + prefix, documentOffset, true));
            
		}

		// The interface requires an array, so the collected list is copied into one of exactly its
		// size.
		ICompletionProposal[] retval = new ICompletionProposal[possibleProposals.size()];
		possibleProposals.toArray(retval);
		return retval;
	}

	/**
	 * Applies only when the active editor is an AbstractOclipseTextEditor; for any other editor
	 * the list comes back empty. The continuation asks LocalVariableFinder for the variables
	 * visible at the caret and keeps those whose name starts with the prefix, ignoring case. Each
	 * match replaces the typed prefix. An IOException from runWithAST is logged, and the list is
	 * returned as it stands.
	 */
	private List<ICompletionProposal> generateLocalVariableProposals(
            final String prefix, final int documentOffset, ITextViewer viewer) {
	    final List<ICompletionProposal> possibleProposals = new ArrayList<ICompletionProposal>();
	    IEditorPart activeEditor = OclipsePlugin.getActivePage().getActiveEditor();
	    if (!(activeEditor instanceof AbstractOclipseTextEditor)) {
	        return possibleProposals;
	    }
	    try {
	        AbstractOclipseTextEditor editor = (AbstractOclipseTextEditor) activeEditor;
	        editor.runWithAST(new ParserTools.ParseFileContinuation() {
	            @Override
	            public void run(ASTBase ast, CommonTokenStream tokStream) {
	                LocalVariableFinder localVariableFinder =
	                    new LocalVariableFinder(ast);
	                List<LocalVariableFinder.LocalVar> localVars =
	                    localVariableFinder.getLocalVariables(documentOffset);
	                String lowerPrefix = prefix.toLowerCase();
	                for (LocalVariableFinder.LocalVar defn : localVars) {
	                    if (!defn.name.toLowerCase().startsWith(lowerPrefix)) {
	                        continue;
	                    }
	                    // For a parameter named "count" of type "Integer", this builds "Parameter:
	                    // Integer count". The label reads "count : Integer".
	                    String additionalInfo = defn.param ? "Parameter: " : "Variable: ";
	                    additionalInfo += defn.type + " " + defn.name;
	                    possibleProposals.add(new CompletionProposal(defn.name, 
	                            documentOffset-prefix.length(), prefix.length(), 
	                            defn.name.length(), fIconLocalVariable,
	                            defn.name + " : " + defn.type, 
	                            new ContextInformation(defn.name, defn.name), 
	                            additionalInfo));
	                }
	            }});
	    } catch (IOException e) {
	    OclipsePlugin.log(e);
	    }
	    return possibleProposals;
	}
    /**
     * Needs an OScriptSourceEditor with a compiled object, because the OSpace list comes from that
     * object's server; otherwise it returns an empty list. Each OSpace name is uppercased and
     * given "::". Since generateProposal inserts only the remainder, typing "de" for an OSpace
     * "demo" inserts "MO::", and the typed characters keep their case.
     */
    private List<ICompletionProposal> generateOSpaceNameProposals(String prefix, int documentOffset) {
        List<ICompletionProposal> possibleProposals = new ArrayList<ICompletionProposal>();
        IEditorPart activeEditor = OclipsePlugin.getActivePage().getActiveEditor();
        if (!(activeEditor instanceof OScriptSourceEditor)) {
            return possibleProposals;
        }

        IOSpaceObject object = ((OScriptSourceEditor) activeEditor).getCompiledObject();
        if (object == null) {
            return possibleProposals;
        }
        IOScriptServer server = object.getOScriptServer();

        List<IOSpace> ospaces = server.getOSpaces();
        for (IOSpace ospace : ospaces) {
            String ospaceName = ospace.getName().toUpperCase();
            ICompletionProposal proposal = generateProposal(prefix, "OScript Package", documentOffset, ospaceName + "::", 
                    labelProvider.getImage(ospace), ospaceName);
            if (proposal != null) {
                possibleProposals.add(proposal);
            }
        }
        return possibleProposals;
    }
    /**
     * Produces code completion proposals for a package-qualified prefix: the children of the
     * parent package, or the features of an object when the prefix names an object followed by a dot.
     */
    private List<ICompletionProposal> generateProposalsForPackage(String originalPrefix, int documentOffset) 
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>();
        String prefix = originalPrefix;

        // Requires one or more "identifier::" segments. These may be followed by a last segment
        // that is either an identifier or a name quoted between #' and '#, and that may end in a
        // dot and any further text. "A::B::Obj.fe" passes, while "A::1x" fails and yields no
        // proposals.
        if (!originalPrefix.matches("^[a-zA-Z_]\\w*::([a-zA-Z_]\\w*::)*(([a-zA-Z_]\\w*|#'([^']|'[^#])*'?'#)(\\..*)?)?"))
        {
            return retval;
        }
        IEditorPart activeEditor = OclipsePlugin.getActivePage().getActiveEditor();
        if (!(activeEditor instanceof OScriptSourceEditor)) {
            return retval;
        }

        IOSpaceObject editorObject = ((OScriptSourceEditor) activeEditor).getCompiledObject();
        if (editorObject == null) {
            return retval;
        }
        IOScriptServer server = editorObject.getOScriptServer();
        // The text is split into a package path. Its parent is looked up on the editor object's
        // server, and an unknown parent gives no proposals.
        PackageName pkg = PackageName.getPackageName(prefix);
        PackageName parent = pkg.getParent();
        IOScriptPackage parentPackage = server.getPackage(parent);

        if (parentPackage == null){
            return retval;
        }
        prefix = pkg.getLastSegment();
        // A dot in the last segment means "object.featurePrefix". The part before the first dot
        // names an object in the parent package, and the rest filters that object's features. For
        // "A::Obj.fe" it looks up Obj in A and filters by "fe".
        if (prefix.contains("."))
        {
            String name = prefix.substring(0, prefix.indexOf('.'));
            ObjectName objectName = new ObjectName(parent, name);
            IOSpaceObject object = server.getOSpaceObject(objectName);
            if (object == null)
            {
                return retval;
            }
            prefix = prefix.substring(prefix.indexOf('.') + 1);
            return generateProposalsForOSpaceObject(object, prefix, documentOffset, false);
        }
        else{
            // Here the last segment filters the parent's children. Objects are inserted by name
            // only, while sub-packages get "::" so the user can keep descending. generateProposal
            // cannot return null here, because the match was already checked against the same
            // prefix, and appending "::" keeps it matching.
            for (IOScriptElement child : parentPackage.getPackageChildren()){
                String name = child.getName();
                if (proposalMatches(name, prefix)) {
                    String proposalType, additionalInfo = name;
                    
                    if (child instanceof IOSpaceObject) {
                        proposalType = "OSpace Object";
                        // Don't include a "." after the object name, but add the description as additional info
                        IFeature description = ((IOSpaceObject)child).getFeature("Documentation");
                        if (description != null)
                        {
                            // The value of the object's "Documentation" feature, if present, is
                            // appended after a blank line to the info shown for the object.
                            additionalInfo += "\n\n" + description.getValue();
                        }
                    }
                    else {
                        proposalType = "OScript Package";
                        name += "::";
                    }
                    retval.add(generateProposal(prefix, proposalType, documentOffset, name, labelProvider.getImage(child), additionalInfo));
                }
            }
            return retval;
        }
    }

    /**
     * Resolves what the text before the last dot refers to and proposes that element's children,
     * filtered by the text after the dot. With no dot and a leading "$", it proposes VM globals.
     * It returns an empty list for editors that are not AbstractOclipseTextEditor, for prefixes
     * with neither a dot nor a "$", and when the element cannot be resolved.
     */
    private List<ICompletionProposal> generateGlobalOrFeatureProposals(String prefix, int documentOffset, boolean addPrefix)
	{
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>();
        int lastDotIndex = prefix.lastIndexOf(".");

        IEditorPart activeEditor = OclipsePlugin.getActivePage().getActiveEditor();
		if (activeEditor instanceof AbstractOclipseTextEditor)
		{
		    if (lastDotIndex > -1)
		    {
		        // Generate tokens for the current prefix. A single leading dot refers to "this".
		        List<String> tokens;
		        // A dot at index 0, as in ".fe", refers to the current object, so the only token
		        // is "this".
		        if (lastDotIndex == 0) {
		            tokens = new ArrayList<String>(1);
		            tokens.add("this");
		        } else {
		            tokens = OScriptExpressionUtils.getOScriptElementTokens(prefix, lastDotIndex);
		        }
		        if (tokens != null)
		        {
    		        try
                    {
    		            // Retrieve the IOScriptElement corresponding to the current prefix.
                        IOScriptElement prefixElement =
                            OScriptExpressionUtils.findOScriptElement(tokens,
                                (AbstractOclipseTextEditor)activeEditor);
                        // Only IFeature and IOSpaceObject results produce proposals. Any other
                        // element, or null, leaves the list empty.
                        if (prefixElement instanceof IFeature)
                        {
                            retval = generateProposalsForIFeature((IFeature)prefixElement, prefix.substring(lastDotIndex + 1), documentOffset, addPrefix);
                        }
                        if (prefixElement instanceof IOSpaceObject)
                        {
                            retval = generateProposalsForOSpaceObject((IOSpaceObject)prefixElement, prefix.substring(lastDotIndex + 1), documentOffset, addPrefix);
                        }
                    }
                    catch (RemoteException e)
                    {
                        // A remote failure means the VM may be gone, so the project's VM is
                        // checked before the error is logged. The method still returns normally
                        // with an empty list.
                        VMRegistry.getInstance().checkVitality(OScriptExpressionUtils.getProject(activeEditor));
                        OclipsePlugin.log(e);
                    }
		        }
		    }
		    else if (prefix.startsWith("$"))
		    {
		        try
                {
                    // The "$" is cut off before the lookup, so the replacement length that
                    // generateProposalsForGlobals computes covers only the name after the "$".
                    retval = generateProposalsForGlobals(prefix.substring(1), OScriptExpressionUtils.getProject(activeEditor), documentOffset, addPrefix);
                }
                catch (RemoteException e)
                {
                    VMRegistry.getInstance().checkVitality(OScriptExpressionUtils.getProject(activeEditor));
                    OclipsePlugin.log(e);
                }
		    }
        }
		return retval;
	}

    /**
     * Needs a registered VM for the project; without one, or when it lists no globals, the result
     * is empty. Names are sorted in plain String order, which is case-sensitive, and then filtered
     * by prefix ignoring case. Each match costs one more VM call to fetch its display string.
     * Typing "$co" with addPrefix false replaces "co" with "Count", giving "$Count". With
     * addPrefix true and typed "co", "co" is replaced with "$Count".
     */
    private List<ICompletionProposal> generateProposalsForGlobals(String prefix, IProject project, int documentOffset, boolean addPrefix) throws RemoteException
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>();
        prefix = prefix.toLowerCase();

        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        if (vm != null)
        {
            Map<String,Long> globals = vm.listGlobals();
            if (globals != null)
            {
                List<String> sortedGlobals = new ArrayList<String>();
                sortedGlobals.addAll(globals.keySet());
                Collections.sort(sortedGlobals);
                for (String globalName : sortedGlobals)
                {
                    if (globalName.toLowerCase().startsWith(prefix))
                    {
                        String globalValue = vm.displayString(globals.get(globalName).longValue());
                        if (addPrefix)
                        {
                            globalName = "$" + globalName;
                        }
                        retval.add(new CompletionProposal(globalName, 
                                documentOffset - prefix.length(), 
                                prefix.length(), 
                                globalName.length(), 
                                fIconGlobal, 
                                globalName, 
                                new ContextInformation(globalName, 
                                globalName), globalValue));
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Own and inherited features are combined, sorted by FeaturesComparator so that script
     * features come first, and filtered by prefix. The info text is "Feature: name" for ANY-typed
     * features; otherwise the type's display string with its first letter capitalized comes first.
     * Each proposal replaces the typed prefix, and a leading "." is added when the user typed
     * none.
     */
    private List<ICompletionProposal> generateProposalsForOSpaceObject(
            IOSpaceObject root, String prefix, int documentOffset, boolean addPrefix)
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>();

        List<IFeature> features = new ArrayList<IFeature>();
        features.addAll(root.getFeatures());
        features.addAll(root.getInheritedFeatures());
        if (features.size() > 0)
        {
            IFeature[] featuresArray = features.toArray(new IFeature[features.size()]);
            Arrays.sort(featuresArray, new FeaturesComparator());
            for (IFeature feature : featuresArray)
            {
                String featureName = feature.getName();
                if (proposalMatches(featureName, prefix))
                {
                    String additionalInfo;
                    ValueType featureType = feature.getValueType();
                    if (featureType == ValueType.ANY)
                    {
                        additionalInfo = "Feature: " + featureName;
                    }
                    else
                    {
                        additionalInfo = StringUtils.capitalizeFirstLetter(featureType.getDisplayString()) + " Feature: " + featureName;
                    }
                    if (addPrefix)
                    {
                        featureName = "." + featureName;
                    }
                    retval.add(new CompletionProposal(featureName, 
                            documentOffset - prefix.length(), 
                            prefix.length(), 
                            featureName.length(),
                            labelProvider.getImage(feature),
                            featureName, new ContextInformation(featureName, featureName),
                            additionalInfo));
                }
            }
        }
        return retval;
    }

    private List<ICompletionProposal> generateProposalsForIFeature(
            IFeature feature, String prefix, int documentOffset, boolean addPrefix)
    {
        List<ICompletionProposal> retval = new ArrayList<ICompletionProposal>();
        // Only OBJREF features have children to offer. Each child of the value whose name matches
        // the prefix is proposed, replacing the typed prefix text.
        if (feature.getValueType() == ValueType.OBJREF)
        {
            // Children come from the feature variable's current value. Each proposal reuses the
            // parent feature's icon, because the children are variables and not features.
            IOScriptValue value = feature.getVariable().getValue();
            for (IOScriptVariable child : value.getChildren())
            {
                String name = child.getName();
                if (!proposalMatches(name, prefix))
                {
                    continue;
                }
                String additionalInfo = "Feature: " + name;
                if (addPrefix)
                {
                    name = "." + name;
                }
                retval.add(new CompletionProposal(name,
                        documentOffset - prefix.length(), 
                        prefix.length(), 
                        name.length(),
                        labelProvider.getImage(feature),
                        name, new ContextInformation(name, name),
                        additionalInfo));
            }
        }
        return retval;
    }

	/**
	 * Compares case-insensitively, so "str" matches "String". An empty prefix matches every
	 * proposal.
	 */
	protected boolean proposalMatches(String proposal, String prefix)
	{
		return proposal.toLowerCase().startsWith(prefix.toLowerCase());
	}

	/**
	 * Always returns five entries numbered 0 to 4. Their text names the offset and a range of
	 * offset minus 5 to offset plus 5, which matches the window that Validator keeps a tip open.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer,
			int documentOffset) {
		IContextInformation[] result= new IContextInformation[5];
		for (int i= 0; i < result.length; i++)
			result[i]= new ContextInformation(
				MessageFormat.format("proposal {0} at position {1}",
						new Object[] { new Integer(i), new Integer(documentOffset)}), 
				MessageFormat.format("proposal {0} valid from {1} to {2}",
						new Object[] {new Integer(i), new Integer(documentOffset - 5), new Integer(documentOffset + 5)})
			);
		return result;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		// Dot, open-parenthesis, and colon.
		return new char[] {'.','(',':'};
	}

	/**
	 * Typing '#' asks for context information instead of completions.
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return new char[] {'#'}; 
	}

	public IContextInformationValidator getContextInformationValidator() {
		return fValidator;
	}

	/**
	 * Returning null tells the content assistant that there is no error to report.
	 */
	public String getErrorMessage() {
		return null;
	}

}
