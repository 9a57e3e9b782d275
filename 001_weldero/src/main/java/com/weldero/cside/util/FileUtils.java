package com.weldero.cside.util;

import com.weldero.hlogger.HLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class FileUtils {
	/**
	 * Reads the given file into a String and returns it.
	 * 
	 * @param file The File to read.
	 * @return The contents of the given file as a String.
	 * @throws IOException
	 */
	public static String getContent(File file) throws IOException {
		// FileReader decodes with the platform default charset.
		try (BufferedReader br = new BufferedReader(new FileReader(file));) {
			return getContent(br);
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Reads the given url into a String and returns it.
	 * 
	 * @param url The URL to read.
	 * @return The contents of the given URL as a String.
	 * @throws IOException
	 */
	public static String getContent(URL url) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));) {
			return getContent(br);
		}
	}

	/**
	 * Reads everything from the given reader and returns the content as a
	 * String.
	 * 
	 * @param in
	 * @return the content read
	 * @throws IOException
	 */
	public static String getContent(Reader in) throws IOException {

		// Reads one char at a time until -1. The reader passed in is not closed here; the caller
		// owns it.
		try (Writer out = new StringWriter();) {
			int c = in.read();
			while (c != -1) {
				out.write(c);
				c = in.read();
			}
			return out.toString();
		}

	}

	/**
	 * Reads the given IFile into a String and returns it.
	 * 
	 * @param file The IFile to read.
	 * @return The contents of the given file as a String.
	 * @throws IOException
	 * @throws CoreException
	 */
	public static String getContent(IFile file) throws IOException, CoreException {

		// The IFile stream is closed in finally even when reading fails. Decoding uses the
		// platform default charset.
		InputStream inputStream = file.getContents();
		String content = "";

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			content = getContent(reader);
		} finally {
			inputStream.close();
		}

		return content;
	}

	/**
	 * Copies the source file to the destination directory.
	 * 
	 * @param sourceFile           The source file to copy.
	 * @param destinationDirectory The directory to copy the source file to.
	 */
	public static boolean copyFile(File sourceFile, File destinationDirectory) {
		boolean retval = false;
		// Returns false without copying when the source is not a regular file or the destination
		// is not a directory.
		if (sourceFile.isFile() && destinationDirectory.isDirectory()) {
			try {
				File destinationFile = new File(destinationDirectory, sourceFile.getName());
				destinationFile.delete();

				try (InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
						OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
					int c = in.read();
					while (c != -1) {
						out.write(c);
						c = in.read();
					}
				}
				retval = true;
			} catch (IOException e) {
				// Copy failed.
				retval = false;
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * Creates the name of a file/folder with the given prefix, and suffix that does
	 * not already exist in the given parent container.
	 * 
	 * @param container  The parent container to check.
	 * @param namePrefix The prefix of the new name.
	 * @param nameSuffix The suffix of the new name.
	 * @return The new name.
	 * @throws CoreException
	 */
	public static String createUniqueMemberName(IContainer container, String namePrefix, String nameSuffix)
			throws CoreException {

		if (nameSuffix == null) {
			nameSuffix = "";
		}

		// For example, prefix "New" and suffix ".txt" with "new.txt" and "New2.txt" present gives
		// "New3.txt". Names are compared ignoring case, and the first numbered try is 2.
		String uniqueName = namePrefix + nameSuffix;
		IResource[] containerMembers = container.members();
		int i = 2;
		int j = 0;
		// Each rename restarts the scan from the first member. The loop ends only after a full
		// pass finds no match, that is when j reaches the length. An empty container returns
		// prefix plus suffix.
		while (j < containerMembers.length) {
			for (j = 0; j < containerMembers.length; j++) {
				if (containerMembers[j].getName().equalsIgnoreCase(uniqueName)) {
					// The directory exists. Try a higher number.
					uniqueName = namePrefix + i + nameSuffix;
					break;
				}
			}
			i++;
		}

		return uniqueName;
	}

	/**
	 * Delete a directory and all of its content.
	 * 
	 * @param file The directory to be deleted.
	 * @return true if successful, false otherwise.
	 */
	public static boolean recursiveDelete(File file) {
		// Stops at the first child that fails, so the directory and its remaining children are
		// left in place.
		boolean retval = true; // If file is not a directory, let it succeed.
		if (file.isDirectory()) {
			// if file is directory, delete its children and subdirs.
			for (String child : file.list()) {
				retval = recursiveDelete(new File(file, child));
				if (retval == false) {
					break;
				}
			}
		}
		if (retval) {
			retval = file.delete();
		}
		return retval;
	}

	/**
	 * Copies the entire directory hierarchy from source to destDir.
	 * 
	 * @param source The source file or directory.
	 * @param destDir The top-level directory to copy into.
	 * @throws IOException
	 */
	public static void recursiveCopy(File source, File destDir) throws IOException {
		if (!source.isFile() && !source.isDirectory()) {
			throw new FileNotFoundException("File " + source.getPath() + " does not exist.");
		}
		if (!destDir.isDirectory()) {
			throw new FileNotFoundException("Destination directory " + destDir.getPath() + " does not exist.");
		}
		// A source directory's contents go straight into destDir, not into a new folder of its
		// name. For example, a/x.txt and a/sub/y.txt copied to d give d/x.txt and d/sub/y.txt,
		// with d/sub created when it does not exist.
		if (source.isDirectory()) {
			// if file is directory, copy its children and subdirs.
			for (String child : source.list()) {
				File srcChild = new File(source, child);
				File destChild = new File(destDir, child);
				File newDestDir = srcChild.isDirectory() ? destChild : destDir;
				if (srcChild.isDirectory() && !destChild.isDirectory()) {
					boolean retval = newDestDir.mkdir();
					if (!retval) {
						throw new IOException("Unable to create directory " + newDestDir.getPath());
					}
				}
				recursiveCopy(srcChild, newDestDir);
			}
		} else {
			// copy the file
			boolean retval = FileUtils.copyFile(source, destDir);
			if (!retval) {
				throw new IOException("Unable to copy " + source.getPath() + " to " + destDir.getPath());
			}
		}
	}

	/**
	 * This method will take the input string and replace the following characters
	 * with: % with %% * with %2A ? with %3F | with %7C : with %3A " with %22 \ with
	 * %5C / with %2F &lt; with %3C &gt; with %3E
	 * 
	 * @param string
	 */
	public static String toValidFilename(String string) {
		StringBuilder retval = new StringBuilder();
		for (char c : string.toCharArray()) {
			// '%' becomes "%%" rather than a hex code, which keeps it apart from the escapes.
			// Every other listed char becomes '%' plus its two-digit hex ASCII code. For example,
			// "a:b%" becomes "a%3Ab%%".
			if (c == '%') {
				retval.append("%%");
			} else if (c == '*') {
				retval.append("%2A");
			} else if (c == '?') {
				retval.append("%3F");
			} else if (c == '|') {
				retval.append("%7C");
			} else if (c == ':') {
				retval.append("%3A");
			} else if (c == '"') {
				retval.append("%22");
			} else if (c == '\\') {
				retval.append("%5C");
			} else if (c == '/') {
				retval.append("%2F");
			} else if (c == '<') {
				retval.append("%3C");
			} else if (c == '>') {
				retval.append("%3E");
			} else {
				retval.append(c);
			}
		}
		return retval.toString();
	}

	/**
	 * Finds matching (ignoring case) member of the container that is the same type.
	 * 
	 * @param container    The container to search
	 * @param memberName   the name of the member to return if found
	 * @param fileOrFolder Specifies if we are looking for a file or folder as real
	 *                     object types.
	 * @return The first matching member, or null if not found.
	 */
	public static IResource findMemberIgnoreCase(IContainer container, String memberName,
			Class<? extends IResource> fileOrFolder) throws CoreException {

		IResource requestedMember = null;
		for (IResource member : container.members()) {
			if (member.getName().equalsIgnoreCase(memberName)) {
				// Only the first name match is checked for type. If it is the wrong type, the
				// search stops and null is returned.
				if (fileOrFolder.isAssignableFrom(member.getClass())) {
					requestedMember = member;
				}
				break;
			}
		}
		return requestedMember;
	}

	/**
	 * Finds matching variable expression from the file specified
	 * 
	 * @param varexp  Regular expression for the variable names to look for
	 * @param fileStr Path of the file to search
	 * @return A map of each found variable to all of its values, or null if
	 *         nothing was found.
	 */
	public static Map<String, ArrayList<String>> findVarDefintion(String varexp, String fileStr) {

		if ((varexp == null) || (fileStr == null)) {
			return null;
		}

		Map<String, ArrayList<String>> returnMap = null;

		// The file is decoded as UTF-8. If it cannot be opened, the map is never created and null
		// is returned.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileStr), "UTF8"))) {
			// varexp is inserted as a regex, not as literal text, and the whole line must match.
			// With "port|host", the line "  port=8080 " yields key "port" and value "8080". Lines
			// like "port = 8080" and values with spaces do not match.
			Pattern pattern = Pattern.compile(String.format("\\s*(%s)=(\\S+)\\s*", varexp));
			HLogger.getLogger().debug("Searching for pattern %s in file %s", pattern, fileStr);
			String line;
			returnMap = new HashMap<String, ArrayList<String>>();

			while ((line = br.readLine()) != null) {

				Matcher match = pattern.matcher(line);
				if (match.matches()) {
					String key = match.group(1);
					String value = match.group(2);
					// creates a map with multiple values for the same key.
					if (returnMap.containsKey(key)) {
						(returnMap.get(key)).add(value);
					} else {
						ArrayList<String> alist = new ArrayList<String>();
						alist.add(value);
						returnMap.put(key, alist);
					}
				}
			}
		} catch (IOException e) {
			HLogger.getLogger().error(e);
		}
		// An empty result is returned as null, so callers get null both when nothing matched and
		// when the file could not be read.
		if (returnMap != null && returnMap.size() == 0) {
			HLogger.getLogger().debug("var expression %s couldnot be found in %s", varexp, fileStr);
			return null;
		}
		return returnMap;
	}
}
