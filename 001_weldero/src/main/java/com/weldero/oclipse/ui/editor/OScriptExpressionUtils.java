package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.ObjectID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;

public class OScriptExpressionUtils {

    /**
     * Retrieves the package from a string position within a line of source.
     *
     * @param lineSource
     * @param offset
     * @return
     */
    public static List<String> crackPackage(String lineSource, int offset) {


    	List<String> retVal = null;
    	// This is an identifier followed by one or more "::identifier", then an optional
    	// ".identifier" with an optional "(". A match therefore holds at most one dot.
    	String pkgPatternStr = "[a-zA-Z_][a-zA-Z0-9_]*(::[a-zA-Z_][a-zA-Z0-9_]*)+(\\.[a-zA-Z_][a-zA-Z0-9_]*\\(?)?";

    	String pkgStr = findMatchFromLineSource(lineSource, offset, pkgPatternStr);

    	if (pkgStr.isEmpty()) {
    		return null;
    	}

    	// A trailing "(" is dropped so the last part is a bare name.
    	if (pkgStr.charAt(pkgStr.length()-1) == '(') {
 			pkgStr = pkgStr.substring(0, pkgStr.length()-1);
    	}

    	retVal = new ArrayList<String>();

    	// The pattern allows only one dot, so this yields one or two parts.
    	String[] pkgParts = pkgStr.split("\\.");

    	for (int i=0; i < pkgParts.length; i++) {
    		String pkgPart = pkgParts[i];
    		retVal.add(pkgPart);
    	}

    	return retVal;

    }

	/**
	 *
	 * @param lineSource
	 * @param offset
	 * @param patternStr
	 * @return
	 */
	private static String findMatchFromLineSource(String lineSource, int offset, String patternStr) {


	    String anyCaseMatch = "";

	    Pattern pattern = Pattern.compile(patternStr);
	    Matcher matcher = pattern.matcher(lineSource);

	    int start = 0;
	    int end = 0;

	    //
	    // iterate through the matches and determine the one we are over.
	    while(matcher.find()) {

	        if (matcher.start() <= offset && matcher.end() > offset) {

	        	start = matcher.start();
	        	end = matcher.end();

	        	break;

	        }
	    }

	    // A match is taken only when end > offset, so for any offset >= 0 a found match has a
	    // non-zero end.
	    if (end != 0) {
	    	anyCaseMatch = lineSource.substring(start, end);
	    }

        return anyCaseMatch;

    }

    /**
     * From an offset get the full expression around that point so we can split
     * it on the . characters to navigate into the OScript.
     *
     * @param lineSource
     * @param offset
     * @return
     */
    public static List<String> getOScriptElementTokens(String lineSource, int offset) {

        // Walk the line source backwards and forwards from the cursor position
        // to determine the expression.

        boolean isPossibleOScriptElement = false;

        int lineLength = lineSource.length();

        //
        // Find the nearest starting position by looking back from the cursor.
        int elementStartOffset = offset - 1;
        List<String> retval = null;
        while (elementStartOffset >= 0) {
            // Positions at or past the line end are skipped, not read, when scanning back.
            if (elementStartOffset < lineLength) {

                char c = lineSource.charAt(elementStartOffset);
                // Scanning back also accepts '$' and '.', so the whole dotted chain to the left is
                // captured.
                if (!isValidOScriptElementCharacter(c) && c != '$' && c != '.') {
                    break;
                }

                isPossibleOScriptElement = true;

            }

            elementStartOffset--;
        }

        // we stopped after we are one past the beginning of the script
        // expression so move forward one.
        elementStartOffset++;

        //
        // find the nearest ending position by looking forward from the cursor.
        int elementEndOffset = Math.min(offset, lineLength);
        while (elementEndOffset < lineLength) {

            char c = lineSource.charAt(elementEndOffset);
            // Scanning forward stops at '.' and '$', so only the rest of the current identifier is
            // taken.
            if (!isValidOScriptElementCharacter(c)) {
                break;
            }

            isPossibleOScriptElement = true;

            elementEndOffset++;

        }

        if (isPossibleOScriptElement) {

            retval = new ArrayList<String>();

            //
            // Extract the expression by getting the substring from start to end.

            String oscriptElement = lineSource.substring(elementStartOffset, elementEndOffset);

            // if this is just the period it means that they want to see the
            // members at the top level of the current script feature. So
            // return the top level object with no tokens.

            if (oscriptElement.equals(".")) {
                retval.add("");

            } else if (!oscriptElement.equals("")) {
                //
            	// build up the tokens to retun
                String[] elementTokens = oscriptElement.split("\\.");
                for (String token : elementTokens) {
                	retval.add(token);
                }
                return retval;
            }
        }

        return retval;
    }

    /**
     * Given a list of expression tokens find the oscript element for a given
     * script editor.
     *
     * @param expressionTokens
     * @param editor
     * @return
     * @throws RemoteException
     */
    public static IOScriptElement findOScriptElement(List<String> expressionTokens, AbstractOclipseTextEditor editor) throws RemoteException {

        IOScriptElement retval = null;

        if (expressionTokens != null && expressionTokens.size() > 0) {

            // classify the first token so we can determine the basis for our
            // expression. If the first token is a reference to an app global
            // then we have to search the other object.

            String firstToken = expressionTokens.get(0);
            if (firstToken.startsWith("$")) {

                IProject project = getProject(editor);
                if (project == null) {
                    OclipsePlugin.logWarning("Could not determine the project for the active editor.");
                } else {

                    // The leading '$' is stripped to get the app global name.
                    IOSpaceObject object = getObjectFromGlobalReference(project, firstToken.substring(1));
                    if (object != null) {
                        // prior to using first token found the object we were
                        // navigating to so we now want to start with the next
                        // token and work through the remainder.

                        retval = findOScriptElement(object, expressionTokens, 1);
                    }
                }
            } else if (editor instanceof ScriptFeatureEditor) {

                ScriptFeatureEditor oscriptEditor = (ScriptFeatureEditor) editor;

                if (firstToken.equals("") || firstToken.equals("this")) {

                    // If the expression starts out with a . it means they want
                    // to list the top level of execution for
                    // the currently symbol.

                    if (expressionTokens.size() == 1) {
                        IScriptFeature script = oscriptEditor.getScriptFeature();
                        if (script != null) {
                            retval = script.getParentObject();
                        }
                    } else {
                        // we only want to start with the feature
                        // that is tied to this script (ie, it is just another
                        // feature) and then work down from there.

                        IScriptFeature script = oscriptEditor.getScriptFeature();
                        if (script != null) {
                            retval = findOScriptElement(script.getParentObject(), expressionTokens, 1);
                        }
                    }
                }
            } else if (editor instanceof OScriptSourceEditor) {
                OScriptSourceEditor oscriptSourceEditor = (OScriptSourceEditor) editor;

                IOSpaceObject ospaceObject = null;
                if (expressionTokens.size() > 0) {

                    ospaceObject = oscriptSourceEditor.getCompiledObject();
                    if (firstToken.equals("") || firstToken.equals("this")) {

                        // for this and the default "" case just use the
                        // object we are already using.
                        // the navigation will move further with the processing
                        // below.

                    } else if (firstToken.equals("super")) {

                        // for super we want to retrieve the parent object of
                        // the current OScript Source Editor.

                        ospaceObject = ospaceObject.getInheritedParent();
                    } else {

                        // in this case the expression is leading us to a
                        // dead-end so we just want to stop, and
                        // not present a result.

                        ospaceObject = null;
                    }

                    if (ospaceObject != null) {
                        retval = findOScriptElement(ospaceObject, expressionTokens, 1);
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Determine whether a character is valid for part of an expression.
     *
     * @param c
     * @return
     */
    private static boolean isValidOScriptElementCharacter(char c) {

        // '$' and '.' are rejected here. The backward scan accepts them separately.
        if (!Character.isLetterOrDigit(c) && c != '_') {
            return false;
        }
        return true;
    }

    /**
     * Get the IProject tied to the active editor.
     *
     * @param editor
     * @return
     */
    public static IProject getProject(IEditorPart editor) {

        IProject project = null;

        // Null when the editor input does not adapt to an IFile.
        Object adapter = editor.getEditorInput().getAdapter(IFile.class);
        if (adapter instanceof IFile) {
            project = ((IFile) adapter).getProject();
        }
        return project;
    }

    /**
     * Examines the IOSpaceObject associated with a global variable reference
     * (e.g. $SystemObj.$.Application). It uses the OScript VM associated with
     * the project to acquire the object id from the app global and then uses
     * the IOScriptServer to retrieve the actual object information.
     *
     * @param project
     * @param appGlobalName
     * @return
     * @throws RemoteException
     */
    private static IOSpaceObject getObjectFromGlobalReference(IProject project, String appGlobalName) throws RemoteException {
        IOSpaceObject retval = null;

        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        if (vm != null) {
            String globalValue = vm.getAppGlobalValueAsString(appGlobalName);
            // Only values beginning with "#" are parsed as object ids. Any other value leaves the
            // result null.
            if (globalValue != null && globalValue.startsWith("#")) {

                ObjectID objectID = new ObjectID(globalValue);

                IOScriptServer oscriptServer = OScriptModelManager.getOScriptServer(project);
                if (oscriptServer != null) {
                    retval = oscriptServer.getOSpaceObject(objectID);
                }
            }
        }

        return retval;
    }

    /**
     * Recursively find the IOScriptElement associated with an expression.
     *
     * @param currentElement
     * @param expressionTokens
     * @param nextTokenIndex
     * @return
     */
    public static IOScriptElement findOScriptElement(IOScriptElement currentElement, List<String> expressionTokens, int nextTokenIndex) {

        IOScriptElement element = null;
        String oscriptValue = null;
        if (nextTokenIndex >= expressionTokens.size()) {
            // An inherited feature is replaced by the owning object's own feature of the same name
            // before it is returned.
            if (currentElement instanceof IFeature && ((IFeature)currentElement).getFeatureType() == FeatureType.Inherited) {
                element = ((IFeature)currentElement).getOwningObject().getFeature(currentElement.getName());
            } else {
                element = currentElement;
            }
            if (element instanceof IFeature) {
                if (((IFeature)element).getValueType() == ValueType.OBJREF) {
                    oscriptValue = ((IFeature)element).getValue();
                    try {
                        ObjectID objId = new ObjectID(oscriptValue);
                        IOSpaceObject object = element.getOScriptServer().getOSpaceObject(objId);
                        if (object != null) {
                            element = object;
                        }
                    } catch (RuntimeException e) {
                        OclipsePlugin.log(e);
                    }
                }
            }

        } else if (currentElement instanceof IOSpaceObject) {

            element = ((IOSpaceObject) currentElement).getFeature(expressionTokens.get(nextTokenIndex));

            // A missing feature comes back as null, and the recursion then returns null.
            element = findOScriptElement(element, expressionTokens, nextTokenIndex + 1);
        } else if (currentElement instanceof IFeature) {

            element = null;
            if (((IFeature)currentElement).getValueType() == ValueType.OBJREF) {

                //
                // if the element is an object reference then we want to find
                // the associated function with it.

                oscriptValue = ((IFeature)currentElement).getValue();

                try {
                    ObjectID objId = new ObjectID(oscriptValue);
                    element = currentElement.getOScriptServer().getOSpaceObject(objId);
                    if (element != null) {
                        element = ((IOSpaceObject) element).getFeature(expressionTokens.get(nextTokenIndex));
                        element = findOScriptElement(element, expressionTokens, nextTokenIndex + 1);
                    }
                } catch (RuntimeException e) {
                    OclipsePlugin.log(e);
                }
            }
        }

        return element;
    }

}
