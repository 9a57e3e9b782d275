package com.weldero.oclipse.search;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * This class represents the result of a search. The search result holds the matches found by the query, and supplies a label and tooltip. It also acts as its own editor match
 * adapter.
 */
@SuppressWarnings("restriction")
public class OScriptSearchResult extends AbstractTextSearchResult implements IEditorMatchAdapter {

	private OScriptSearchQuery fQuery;

	/**
	 * Constructor for search result.
	 * 
	 * @param query
	 */
	public OScriptSearchResult(OScriptSearchQuery query) {
		this.fQuery = query;
	}

	/**
	 * no image is defined for this result object.
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * Renders the label for the search result.
	 */
	@Override
	public String getLabel() {
		int matchCount = this.getMatchCount();
		String targetName = this.fQuery.getSearchScope().getTargetName();

		// For example, "'foo*' - 1 match in X" or "'foo*' - 3 matches". An empty target name drops
		// the " in" suffix.
		return String.format("'%s' - %d match%s%s", fQuery.getSearchPattern().getSearchString(), matchCount, matchCount == 1 ? "" : "es",
			targetName.length() > 0 ? " in " + targetName : "");
	}

	/**
	 * Returns the query.
	 */
	@Override
	public ISearchQuery getQuery() {
		return this.fQuery;
	}

	/**
	 * Return the tool tip for this class.
	 */
	@Override
	public String getTooltip() {
		return "OScript Search Result";
	}

	/**
	 * Compute the matches for the open script editor.
	 */
	@Override
	public Match[] computeContainedMatches(AbstractTextSearchResult result, IEditorPart editor) {
		// An empty array is returned when the editor is not a script-feature editor, has no file
		// input, or has no script feature.
		Match[] matches = new Match[] {};

		if (editor instanceof ScriptFeatureEditor && ((ScriptFeatureEditor) editor).isScriptFeature()) {
			IEditorInput input = editor.getEditorInput();

			if (input instanceof FileEditorInput) {
				try {
					FileEditorInput fileInput = (FileEditorInput) input;
					// The file is mapped back to its script feature so the matches recorded for
					// that element can be returned.
					IFile fileStorage = (IFile) fileInput.getStorage();
					IScriptFeature script = ScriptFeatureFileManager.getInstance().getScriptFeature(fileStorage);

					if (script != null) {
						matches = this.getMatches(script);
					} else {
						OclipsePlugin.logWarning("There was no script feature associated with the search result.");
					}
				} catch (ModelInformationUnavailableExeption e) {
					// Do nothing
				}
			}
		}

		return matches;
	}

	/**
	 * Defines if match is shown in editor.
	 */
	@Override
	public boolean isShownInEditor(Match match, IEditorPart editor) {
		boolean isShown = false;

		if (editor instanceof ScriptFeatureEditor) {
			// A match is shown only when its element equals the editor's script feature. Other
			// editor types never show matches.
			isShown = match.getElement().equals(((ScriptFeatureEditor) editor).getScriptFeature());
		}

		return isShown;
	}

	/**
	 * No file match adapter is defined.
	 */
	@Override
	public IFileMatchAdapter getFileMatchAdapter() {
		// No file adapter means matches are never mapped to workspace files, only to open editors.
		return null;
	}

	/**
	 * ISearchResult implementation. Returns the Editor Match Adapter.
	 */
	@Override
	public IEditorMatchAdapter getEditorMatchAdapter() {
		// The result serves as its own editor adapter through computeContainedMatches and
		// isShownInEditor.
		return this;
	}
}
