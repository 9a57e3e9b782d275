/*
 * Works out, once at construction, which model elements a search runs over, from a scope ID and
 * the selected element. getSearchTargets switches on the scope and expands the whole model, a
 * server or a project fragment through the getOSpaces overloads. These descend from the model to
 * each project's server, then to its fragments, then to the grandchildren of each fragment.
 * Alongside the targets it records one display name per scope, which getTargetName joins with
 * commas.
 */
package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptProjectFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.search.ui.ISearchPageContainer;

public class OScriptSearchScope {

	public static final int ALL_PROJECTS_SCOPE = 1;
	public static final int SELECTED_ELEMENT_SCOPE = 2;
	public static final int PROJECT_SCOPE = 3;
	
	private List<String> fTargetName = new ArrayList<String>();
	private int fScope = ALL_PROJECTS_SCOPE;
	private List<IOScriptElement> fElements = new ArrayList<IOScriptElement>();
	private IOScriptElement fSelectedElement;
	
	/**
	 * Both fields must be set before getSearchTargets runs, because it reads them to choose and
	 * expand the targets.
	 */
	public OScriptSearchScope(ISearchPageContainer container, IOScriptElement selectedElement, int scopeID) {
		fScope = scopeID;
		fSelectedElement = selectedElement;

		fElements = getSearchTargets(container);
	}
	
	public List<IOScriptElement> getTargets() {
		return fElements;
	}
	
	public int getScope() {
		return fScope;
	}
	
	public String getTargetName() {
		String targetName = "";
		for (String target : fTargetName) {
			targetName = new StringBuilder(targetName).append(target).append(",").toString();
		}
		// Drops the trailing comma, so the names a and b build "a,b," and return "a,b". This
		// relies on at least one recorded name, and a null selection in SELECTED_ELEMENT or
		// PROJECT scope records none.
		return targetName.substring(0, targetName.length() - 1);
	}
	
	private List<IOScriptElement> getSearchTargets(ISearchPageContainer container) {
		List<IOScriptElement> targets = new ArrayList<IOScriptElement>();

		// An ID other than the three constants matches no case, so it yields an empty list and no
		// name.
		switch(fScope) {
		case ALL_PROJECTS_SCOPE:
			targets.addAll(getOSpaces(OScriptModelManager.getOScriptModel()));
			fTargetName.add("workspace");
			break;
		case SELECTED_ELEMENT_SCOPE:
			if (fSelectedElement != null) {
				fTargetName.add(fSelectedElement.getName());
				// Servers and project fragments expand to the grandchildren of their fragments,
				// modules to their direct children, and any other element is searched as itself.
				if (fSelectedElement instanceof IOScriptServer) {
					// If the selection is at the server level, we need to add all of the OSpaces below that server
					targets.addAll(getOSpaces((IOScriptServer)fSelectedElement));
				} else if (fSelectedElement instanceof IOScriptProjectFragment) {
					// If the selection is at the project fragment level, we need to add all of the OSpaces below that fragment
					targets.addAll(getOSpaces((IOScriptProjectFragment)fSelectedElement));
				} else if (fSelectedElement instanceof IOScriptModule){
					targets.addAll(fSelectedElement.getChildren());
				} else {
					targets.add(fSelectedElement);
				}
			}
			break;
		case PROJECT_SCOPE:
			// get the server for the selected element, add that server's OSpaces to the targets
			if (fSelectedElement != null) {
				// The server is taken from the selection whatever its level, so a selected module
				// or fragment still widens the search to its whole server.
				IOScriptServer server = fSelectedElement.getOScriptServer();
				fTargetName.add(server.getName());
				targets.addAll(getOSpaces(server));
			}
			break;
		}
		return targets;
	}
	
	private List<IOScriptElement> getOSpaces(IOScriptModel model) {
		List<IOScriptElement> elements = new ArrayList<IOScriptElement>();
		for (IOScriptProject project : model.getProjects()) {
			IOScriptServer server = project.getServer();
			elements.addAll(getOSpaces(server));
		}
		return elements;
	}
	
	private List<IOScriptElement> getOSpaces(IOScriptServer server) {
		List<IOScriptElement> elements = new ArrayList<IOScriptElement>();
		for (IOScriptProjectFragment fragment : server.getProjectFragments()) {
			elements.addAll(getOSpaces(fragment));
		}
		return elements;
	}
	
	/**
	 * Skips a level: it collects the children of each child of the fragment, not the fragment's
	 * direct children.
	 */
	private List<IOScriptElement> getOSpaces(IOScriptProjectFragment fragment) {
		List<IOScriptElement> elements = new ArrayList<IOScriptElement>();
		for (IOScriptElement fragmentChild : fragment.getChildren()) {
			elements.addAll(fragmentChild.getChildren());
		}
		return elements;
	}
}
