package com.weldero.oclipse.ui.util;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Utility class for managing dialogs.
 */
public class DialogUtil {

    /**
     * Shows a Directory Selection dialog with the given <code>dialogMessage</code> prompt, using a default location
     * that is used to initially expand the directory tree and select a directory.
     * <p>
     * <b>Note:</b> If the given default location is null or the empty string, the device root of the workspace
     * location is used instead. If the resulting path does not exist, no initial path is set on the dialog.
     *
     * @param parent the parent shell
     * @param dialogMessage the message prompt
     * @param initialPath the relative or absolute path
     * @return the selected directory, or null
     */
    public static String chooseDirectory(final Shell parent, final String dialogMessage, String initialPath) {
	// Returns null when the user cancels.
	DirectoryDialog dialog = new DirectoryDialog(parent);
	dialog.setMessage(dialogMessage);

	Bundle bundle = Platform.getBundle("org.eclipse.swt");

	if (bundle != null) {
	    Version version = bundle.getVersion();
	    // The title is set only when both parts pass, e.g. 3.107 sets it and 3.106 does not. If
	    // the SWT bundle is not found, no title is set.
	    if (version.getMajor() >= 3 && version.getMinor() >= 107) {
		dialog.setText(dialogMessage);
	    }
	}

	// NOTE: If the given directory is null or the empty string, fall back to the device root
	// of the workspace location (or the empty string if there is no device).
	if (initialPath == null || initialPath.length() == 0) {
	    // On a device-based platform, e.g. "C:" becomes "C:\". Without a device the path is "",
	    // which never exists, so no filter path is set.
	    initialPath = Platform.getLocation().getDevice();

	    if (initialPath != null) {
		initialPath += File.separator;
	    } else {
		initialPath = "";
	    }
	}
	final File path = new File(initialPath);
	// A nonexistent start path is skipped rather than passed to the dialog.
	if (path.exists()) {
	    dialog.setFilterPath(new Path(initialPath).toOSString());
	}

	return dialog.open();
    }

    /**
     * Utility method for showing a directory selection dialog.
     *
     * @param dialogMessage
     * @param associatedTextField
     * @param defaultPath
     *
     * @return the selected directory.
     */
    public static String chooseDirectory(final String dialogMessage, final Text associatedTextField, final String defaultPath) {
	// The field text is trimmed. defaultPath is used only when the field is blank.
	String currentFieldValue = getFieldValue(associatedTextField);

	if (currentFieldValue.equals("")) {
	    if (defaultPath != null) {
		currentFieldValue = defaultPath;
	    }
	}

	// The text field must be non-null here, because its shell parents the dialog.
	final String dir = chooseDirectory(associatedTextField.getShell(), dialogMessage, currentFieldValue);
	// On cancel the field keeps its previous text.
	if (dir != null) {
	    associatedTextField.setText(dir);
	}
	return dir;
    }

    /**
     * Shows a File Selection dialog with the given <code>dialogMessage</code> prompt, using a default location that is
     * used as the initial file name.
     *
     * @param parent the parent shell
     * @param dialogMessage the message prompt
     * @param initialPath the absolute file path
     * @return the selected file, or null
     */
    public static String chooseFile(final Shell parent, final String dialogMessage, final String initialPath) {
	// A save-style dialog asks before overwriting an existing file, so a new file name can be
	// chosen as well as an existing one.
	final FileDialog dialog = new FileDialog(parent, SWT.SAVE);
	dialog.setText(dialogMessage);
	dialog.setFileName(initialPath);
	dialog.setOverwrite(true);
	return dialog.open();
    }

    /**
     * Utility method for showing a file selection dialog.
     *
     * @param dialogMessage
     * @param associatedTextField
     * @param defaultPath
     *
     * @return the selected file.
     */
    public static String chooseFile(final String dialogMessage, final Text associatedTextField, final String defaultPath) {
	// Same rules as chooseDirectory: a blank field falls back to defaultPath, and cancel leaves
	// the field unchanged.
	String currentFieldValue = getFieldValue(associatedTextField);

	if (currentFieldValue.isEmpty()) {
	    if (defaultPath != null) {
		currentFieldValue = defaultPath;
	    }
	}

	final String file = chooseFile(associatedTextField.getShell(), dialogMessage, currentFieldValue);
	if (file != null) {
	    associatedTextField.setText(file);
	}

	return file;
    }

    /**
     * Returns the contents of the given <code>Text</code> field, or the empty string if the given widget is null. The
     * return string is guaranteed to be non-null.
     *
     * @param textField a text field
     * @return the field text in trimmed form, or the empty string. Never returns null.
     */
    public static String getFieldValue(final Text textField) {
	return (textField == null) ? "" : textField.getText().trim();
    }

}
