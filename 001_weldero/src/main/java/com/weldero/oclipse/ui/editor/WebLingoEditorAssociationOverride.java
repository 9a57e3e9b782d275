/*
 * Makes the WebLingo editor available, and the default, for .htm and .html files in workspace
 * projects with the oscript or livelink nature. Overrides based on an editor input test the file
 * and its project through isWeblingo; the file-name overrides return their argument unchanged,
 * since without a file the project nature cannot be read. When the WebLingo editor is not in the
 * registry, every method returns its argument unchanged.
 */
package com.weldero.oclipse.ui.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IEditorAssociationOverride;
import org.eclipse.ui.part.FileEditorInput;

/**
 * An association override that switches to the WebLingo editor for HTML (WebLingo) files.
 *
 */
public class WebLingoEditorAssociationOverride implements IEditorAssociationOverride {
	private static final String WEBLINGO_EDITOR_ID = "com.weldero.oclipse.ui.editor.WebLingoEditor";
	/**
	 * Looked up once per override instance; it stays null if no editor with this id is registered.
	 */
	private final IEditorDescriptor weblingoEditorDescriptor = PlatformUI.getWorkbench().getEditorRegistry().findEditor(WEBLINGO_EDITOR_ID);

	@Override
	public IEditorDescriptor[] overrideEditors(IEditorInput editorInput, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
		if ((weblingoEditorDescriptor == null) || !isWeblingo(editorInput)) {
			return editorDescriptors;
		}

		// The original choices are kept and the WebLingo editor is added at the end of the list.
		List<IEditorDescriptor> overrides = new ArrayList<IEditorDescriptor>(Arrays.asList(editorDescriptors));
		overrides.add(weblingoEditorDescriptor);

		IEditorDescriptor[] overridesArray = new IEditorDescriptor[overrides.size()];
		return overrides.toArray(overridesArray);
	}

	@Override
	public IEditorDescriptor[] overrideEditors(String fileName, IContentType contentType, IEditorDescriptor[] editorDescriptors) {
		// For now, we don't support anything as we cannot be sure it is a webLingo file unless it is a file.
		return editorDescriptors;
	}

	@Override
	public IEditorDescriptor overrideDefaultEditor(IEditorInput editorInput, IContentType contentType, IEditorDescriptor editorDescriptor) {
		if (weblingoEditorDescriptor != null) {
			return overrideWithWeblingoEditor(editorInput, contentType, editorDescriptor);
		}

		return editorDescriptor;
	}

	@Override
	public IEditorDescriptor overrideDefaultEditor(String fileName, IContentType contentType, IEditorDescriptor editorDescriptor) {
		return editorDescriptor;
	}

	private IEditorDescriptor overrideWithWeblingoEditor(IEditorInput editorInput, IContentType contentType, IEditorDescriptor editorDescriptor) {
		if (isWeblingo(editorInput)) {
			// If the default editor is null, it is OK to use our editor
			if (editorDescriptor == null) {
				return weblingoEditorDescriptor;
			}
			// Any other default, such as a plain HTML editor, is replaced; a default that is
			// already the WebLingo editor is returned as is.
			if (!WEBLINGO_EDITOR_ID.equals(editorDescriptor.getId())) {
				return weblingoEditorDescriptor;
			}
		}

		return editorDescriptor;
	}

	private boolean isWeblingo(IEditorInput editorInput) {
		try {
			if (!(editorInput instanceof FileEditorInput)) {
				return false;
			}

			IFile file = ((FileEditorInput) editorInput).getFile();
			String ext = file.getFileExtension();
			// The extension test ignores case: "Page.HTML" passes, while "page.xhtml" and a file
			// with no extension fail.
			if ((ext == null) || (!ext.equalsIgnoreCase("htm") && !ext.equalsIgnoreCase("html"))) {
				return false;
			}

			if (file.getProject().hasNature("com.weldero.cside.oscriptNature")) {
				return true;
			}
			if (file.getProject().hasNature("com.weldero.cside.livelinkNature")) {
				return true;
			}
			return false;
		} catch (CoreException e) {
			// A CoreException from the nature checks, such as for a closed project, counts as not
			// WebLingo, so the platform's own choice stands.
			return false;
		}
	}
}
