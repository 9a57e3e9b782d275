/*
 * Bridges a wizard's S-expression environment to the Eclipse workspace, so template scripts can
 * read, test and write files under the source folder given to setSrcModules, look up ospaces and
 * objects, and show message dialogs. setSrcModules must be called before any of the file, object
 * or ospace methods, because each of them dereferences srcModules. setActiveFile and
 * setActiveFolder fill the "selected-file", "selected-object", "selected-path" and
 * "selected-package" variables from the workbench selection. A package that setActiveFile has
 * already set is kept by setActiveFolder. Most failures are logged and come back as an empty
 * string, null or false rather than an exception.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SNil;
import com.weldero.wizard.SString;
import com.weldero.wizard.WizardTemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;

public class WizardEnv extends SExprEnvironment {

	/**
	 * Source folder that every relative path here is resolved against; it stays null until
	 * setSrcModules is called.
	 */
	private ISourceFolder srcModules;

	public WizardEnv(WizardTemplateLoader loader) {
		super(loader);
	}

	public void setSrcModules(ISourceFolder srcModules) {
		this.srcModules = srcModules;
	}
	
	/**
	 * Writes source to a path relative to srcModules, encoding it with the platform default
	 * charset. An existing file is first opened in an editor, and a decorated text editor whose
	 * input fails validateEditorInputState aborts the write. A new file gets its missing parent
	 * folders first. A CoreException is logged, not rethrown.
	 */
	public void createFileWithContents(String path, String source) throws IOException {
		IFile file = srcModules.getFolder().getFile(path);
		
		try {
			if (file.exists()) {
				IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
				if(editor instanceof AbstractDecoratedTextEditor){
					if(!((AbstractDecoratedTextEditor)editor).validateEditorInputState()){
						throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), Messages.EditorActionHandler_unableToValidateEditorState));
					}
				}
				file.setContents(new ByteArrayInputStream(source.getBytes()), true,
						true, null);
			} else {
				// IFile.create fails when the parent folder is missing, so the whole chain of
				// folders is built first.
				createFolders(file.getParent());
				file
						.create(new ByteArrayInputStream(source.getBytes()),
								true, null);
			}
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
	}
	
	/**
	 * Recurses up to the first existing ancestor and creates folders on the way back down, so each
	 * parent exists before its child; a container that is not a folder, such as a project, is
	 * never created here.
	 */
	private void createFolders(IContainer protofolder) throws CoreException {
		if(protofolder.exists()) return;
		
		createFolders(protofolder.getParent());
		
		if(protofolder.getType() == IResource.FOLDER) {
			((IFolder)protofolder).create(true, true, null);
		}
	}

	/**
	 * Matches the ospace name case-insensitively and returns its folder relative to srcModules.
	 * For example, an ospace folder at /ws/src/mod/osp under /ws/src gives "mod/osp". Returns ""
	 * when nothing matches or the listing fails.
	 */
	public String getPathForOSpace(String name) {
		try {	
			for(IOSpace ospace : srcModules.getOSpaces()) {
				if (ospace.getName().equalsIgnoreCase(name)) {
					return ospace.getFolder().getLocation().makeRelativeTo(srcModules.getFolder().getLocation()).toString();
				}
			}
		} catch (CoreException ex) {
			OclipsePlugin.log(ex);
		}

		return "";
	}
	
	

	/**
	 * False when the folder has no server, the lookup returns null, or ObjectName rejects the
	 * string.
	 */
	public boolean getObjectExists(String objName) {
		IOScriptServer oScriptServer = srcModules.getOScriptServer();
		
		if (oScriptServer != null) {
			IOSpaceObject obj = null;
			try {
				obj = oScriptServer.getOSpaceObject(new ObjectName(objName));
				if(obj != null) return true;
			} catch(IllegalArgumentException e) {
				// not a valid object name, so no such object
			}
		}
		
		
		return false;
	}
	
	/**
	 * Resolves the object on the server, then asks every source folder in the model, not only
	 * srcModules, for its backing file. It returns the text of the first folder that has one, read
	 * in 4096-char chunks with the default charset. Returns null if any step finds nothing or
	 * reading fails.
	 */
	public String getSource(String objName) {
		
		try {
			IOScriptServer oScriptServer = srcModules.getOScriptServer();
			
			if (oScriptServer != null) {
				IOSpaceObject obj = oScriptServer.getOSpaceObject(new ObjectName(objName));
				
				if (obj != null) {
					
					for(ISourceFolder srcFolder : OScriptModelManager.getOScriptModel().getSourceFolders()) {
						
						IFile f = srcFolder.getSourceFile(obj);
						
						if (f != null) {
							
							InputStream is = f.getContents();
							Reader reader = new InputStreamReader(is);
							StringBuilder sb = new StringBuilder();
							char[] buf = new char[4096];
							try {
								int bytesRead;
								while ((bytesRead = reader.read(buf)) >= 0) {
									sb.append(buf, 0, bytesRead);
								}
							} finally {
								// Closing the reader also closes the stream that getContents
								// opened.
								reader.close();
							}
							
							return sb.toString();
						}
					}
				}
			}
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		} catch (IOException e) {
			OclipsePlugin.log(e);
		}
		return null;
	}
	

	/**
	 * Takes a file path relative to srcModules, not an object name. A missing file makes
	 * getContents throw a CoreException, which is logged and yields null.
	 */
	public String getSourceFile(String objName) {
		
		try {
			IFile f = srcModules.getFolder().getFile(objName);
					
			if (f != null) {
				
				InputStream is = f.getContents();
				Reader reader = new InputStreamReader(is);
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				try {
					int bytesRead;
					while ((bytesRead = reader.read(buf)) >= 0) {
						sb.append(buf, 0, bytesRead);
					}
				} finally {
					reader.close();
				}
				
				return sb.toString();
			}
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		} catch (IOException e) {
			OclipsePlugin.log(e);
		}
		return null;
	}
	
	
	
	
	/**
	 * A null file clears the file and object variables. Otherwise "selected-file" is set relative
	 * to each source folder that contains the file, so when folders nest the last match wins. The
	 * file is then parsed to set the object name and package.
	 */
	public void setActiveFile(IFile activeFile) {
		if (activeFile == null) {
			put("selected-file",SNil.get());
			put("selected-object",SNil.get());
			return;
		}
		
		for(ISourceFolder srcFolder : OScriptModelManager.getOScriptModel().getSourceFolders()) {
			if (srcFolder.getFolder().getFullPath().isPrefixOf(activeFile.getFullPath())) {
				put("selected-file",
						new SString(activeFile.getFullPath().makeRelativeTo(srcFolder.getFolder().getFullPath()).toString()));
			}
		}
		
		try {
			ParserTools.parseFileThen(activeFile.getContents(), ParserTools.parseFile, new ParserTools.ParseFileContinuation() {
				@Override
				public void run(ASTBase ast, CommonTokenStream tokStream) {
					// Assumes the parse root is an object definition.
					ObjectDefn objdef = (ObjectDefn)ast;
					put("selected-object", new SString(objdef.getFullyQualifiedName()));
					put("selected-package", new SString(objdef.getPackageName()));
				}
			});
		} catch (IOException e) {
			OclipsePlugin.log(e);
		} catch (CoreException e) {
			OclipsePlugin.log(e);
		}
	}

	/**
	 * A null folder clears the path and package variables. Otherwise, for each source folder
	 * containing the folder, "selected-path" is set relative to it. If no package is set yet, one
	 * is built from the segments after the first, joined by "::". For example, "mod/foo/bar" gives
	 * "foo::bar" and plain "mod" gives "".
	 */
	public void setActiveFolder(IContainer activeFolder) {
		if (activeFolder == null) {
			put("selected-path", SNil.get());
			put("selected-package", SNil.get());
			return;
		}
		
		for (ISourceFolder srcFolder : OScriptModelManager.getOScriptModel()
				.getSourceFolders()) {
			if (srcFolder.getFolder().getFullPath()
					.isPrefixOf(activeFolder.getFullPath())) {
				
				IPath relativePath = activeFolder.getFullPath().makeRelativeTo(srcFolder.getFolder().getFullPath());
				put("selected-path", new SString(relativePath.toString()));
				
				if (!contains("selected-package")) {
					//
					// Derive the package from the folder path, assuming the
					// source tree is laid out by package
					
					StringBuilder packageName = new StringBuilder();
					boolean first = true;
					
					for(int i = 1 ; i < relativePath.segmentCount() ; ++i) {
						if (!first) {
							packageName.append("::");
						}
						first = false;
						
						packageName.append(relativePath.segment(i));
					}
					
					put("selected-package", new SString(packageName.toString()));
				}
			}
		}
	}
	
	/**
	 * Same lookup as getPathForOSpace, but returns the ospace folder's parent, for example "mod"
	 * for "mod/osp", and null rather than "" when nothing matches.
	 */
	public String getModuleForOSpace(String ospaceName) {
		try {	
			for(IOSpace ospace : srcModules.getOSpaces()) {
				if (ospace.getName().equalsIgnoreCase(ospaceName)) {
					return ospace.getFolder().getParent().getLocation().makeRelativeTo(srcModules.getFolder().getLocation()).toString();
				}
			}
		} catch (CoreException ex) {
			OclipsePlugin.log(ex);
		}

		return null;
	}

	public boolean getFileExists(String name) {
		return srcModules.getFolder().getFile(name).exists();
	}

	/**
	 * Display.getCurrent() is null off the UI thread, so these dialog methods must be called from
	 * it.
	 */
	public void showAlert(String title, String message) {
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
	}

	public boolean showOKCancel(String title, String message) {
		return MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), title, message);
	}

	/**
	 * Returns the index of the chosen entry in options; button 0 is the default.
	 */
	public int showDialog(String title, String message, String[] options) {
		MessageDialog dialog = new MessageDialog(
				Display.getCurrent().getActiveShell(),
				title,
				null,
				message,
				MessageDialog.QUESTION,
				options,
				0);
		
		return dialog.open();
	}
}
