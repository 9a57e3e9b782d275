/*
 * Exports OSpaces into a module's "osx" folder as text files. For each OSpace it writes a map file
 * with the required OSpaces and one line per object (ID, name, parent ID), and one .osx file per
 * non-temp object holding its name, parent and non-system features. serializeOSpace runs the steps
 * in a fixed order: it recreates the OSpace folder, writes the map, writes objects recursively,
 * and finally rewrites the legacy alias. Each file is built fully in memory before the workspace
 * creates it. Plain feature values longer than 255 characters are split across several lines.
 */
package com.weldero.oclipse.osx;

import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.model.oscript.impl.Feature;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oscript.ObjectID;
import com.weldero.oscript.export.LegacyAlias;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class OSXExporter {

	/**
	 * Maximum number of characters of a plain feature value written on one line; longer values are
	 * split into chunks of this size under an "EXT" header.
	 */
	private static final int MAX_FEATURE_VALUE = 255;

	private static final String FEATURE_VALUE_CONT = "EXT";
	private static final String OBJECT_NAME = "name";
	private static final String OBJECT_PARENT_ID = "parent";
	/**
	 * Parent ID written for the OSpace's root object, which has no parent object.
	 */
	private static final String ROOT_OBJECT_PARENT_ID = "&invalid map[0]";
	private static final String ADD_FEATURE = "addFeature";
	private static final String SET_FEATURE = "set";
	private static final String SCRIPT_START = "script";
	private static final String SCRIPT_END = "scriptEnd";
	private static final String REQUIRED_MAPS = "Required";

	/**
	 * Serialize an OSpace using the OSX format.
	 * 
	 * @param ospace
	 *            the OSpace
	 * @param monitor
	 *            progress monitor
	 * @throws CoreException
	 *             any Eclipse resource exception
	 * @throws IOException
	 *             any I/O exception
	 */
	public void serializeOSpace(IOSpace ospace, IProgressMonitor monitor)
			throws CoreException, IOException {
		// ensure the necessary folders exist
		createOSpaceOsxFolder(ospace, monitor);

		serializeOSpaceMap(ospace, monitor);
		serializeObjects(ospace.getChildren(), monitor);
		updateLegacyAlias(ospace, monitor);
	}

	private void createOSpaceOsxFolder(IOSpace ospace, IProgressMonitor monitor)
			throws CoreException {
		// create module OSX folder
		IFolder osxFolder = OSXUtils.getOSXFolder(ospace.getModule());
		// The parent is refreshed from the file system first, so exists() below also sees folders
		// created outside the workspace.
		osxFolder.getParent().refreshLocal(3, monitor);
		if (!osxFolder.exists()) {
			osxFolder.create(true, true, monitor);
		}

		// create OSpace OSX folder
		IFolder ospaceOsxFolder = OSXUtils.getOSpaceOSXFolder(ospace);
		if (ospaceOsxFolder.exists()) {
			// The OSpace folder is deleted and created again, so files for objects removed or
			// renamed since the last export disappear. This also matters because IFile.create
			// fails on a file that already exists.
			ospaceOsxFolder.delete(true, monitor);
		}
		ospaceOsxFolder.create(true, true, monitor);
	}

	/**
	 * Serialize a module using the OSX format.
	 * 
	 * @param module
	 *            the module
	 * @param monitor
	 *            the progress monitor
	 * @throws CoreException
	 *             any Eclipse resource exception
	 * @throws IOException
	 *             any I/O exception
	 */
	public void serializeModule(IOScriptModule module, IProgressMonitor monitor)
			throws CoreException, IOException {
		for (IOSpace ospace : module.getOSpaces())
			serializeOSpace(ospace, monitor);
	}

	private void serializeOSpaceMap(IOSpace ospace, IProgressMonitor monitor)
			throws CoreException, IOException {
		IFile mapFile = OSXUtils.getMapFile(ospace);
		serialize(mapFile, ospace, monitor);
	}

	/**
	 * Serialize an OSpace's map.
	 * 
	 * @param outStream
	 *            the output stream
	 * @param ospace
	 *            the OSpace
	 */
	public void serialize(OutputStream outStream, IOSpace ospace) {
		List<String> requiredOSpaces = ospace.getRequiredOSpaces();
		PrintWriter pw = new PrintWriter(outStream);
		// The flag puts commas only between entries. Example: required OSpaces [b, a] are written
		// as Required={'a','b'}.
		Boolean firstOSpace = true;
		pw.print(REQUIRED_MAPS + "={");
		// Sorts, in place, the list that getRequiredOSpaces returned.
		Collections.sort(requiredOSpaces);
		for (String requiredOSpace : requiredOSpaces) {
			if (firstOSpace == true) {
				firstOSpace = false;
			} else if (firstOSpace == false) {
				pw.print(",");
			}
			pw.print("'" + requiredOSpace + "'");
		}

		pw.println("}");

		List<IOScriptElement> kids = new ArrayList<IOScriptElement>();
		List<IOScriptElement> result = new ArrayList<IOScriptElement>();
		// Breadth-first walk: the root and the orphans form the first level, then each level's
		// non-temp object children form the next. Every element is appended to result before any
		// element of the next level.
		kids.add(ospace.getRootObject());
		kids.addAll(ospace.getOrphans());

		while (kids.size() > 0) {

			List<IOScriptElement> newKids = new ArrayList<IOScriptElement>();
			for (IOScriptElement x : kids) {
				for (IOScriptElement child : x.getChildren()) {
					if ((child instanceof IOSpaceObject)
							&& (!((IOSpaceObject) child).isTemp()))
						newKids.add(child);
				}
				// Elements of the first level are added without the temp check; only children are
				// filtered.
				result.add(x);
			}
			kids = newKids;
		}

		for (IOScriptElement obj : result) {
			IOSpaceObject ospaceObject = (IOSpaceObject) obj;
			// One tab-separated line per object: local hex ID, name, parent ID as built by
			// getParentID.
			pw.println(ospaceObject.getID().getLocalHexID(true) + "\t"
					+ ospaceObject.getName() + "\t"
					+ getParentID(ospaceObject));
		}
		// The writer is flushed but not closed; closing the stream is left to the caller.
		pw.flush();
	}

	private void serializeObjects(List<IOScriptElement> objects,
			IProgressMonitor monitor) throws CoreException, IOException {
		// Depth-first: an object's file is written before its children's, and a temp object's
		// whole subtree is skipped.
		for (IOScriptElement element : objects) {
			if (element instanceof IOSpaceObject) {
				IOSpaceObject ospaceObject = (IOSpaceObject) element;
				if (ospaceObject.isTemp() == false) { // skip temp objects
					serializeObject(ospaceObject, monitor);
					serializeObjects(ospaceObject.getChildren(), monitor);
				}
			}
		}
	}

	private void serializeObject(IOSpaceObject ospaceObject,
			IProgressMonitor monitor) throws CoreException, IOException {
		IFile osxFile = OSXUtils.getOSXFile(ospaceObject);
		serialize(osxFile, ospaceObject, monitor);
	}

	private void serialize(IFile file, IOScriptElement element,
			IProgressMonitor monitor) throws CoreException, IOException {
		ByteArrayInputStream inStream = null;
		// The content is written to memory first and then passed to file.create with force set to
		// true.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			serialize(outStream, element);
			inStream = new ByteArrayInputStream(outStream.toByteArray());

			// create (save) file using monitor
			file.create(inStream, true, monitor);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			outStream.close();
		}

		// Progress is reported only after the file was created, since a failure in create throws
		// before this line.
		monitor.subTask("Serialized " + element.getName() + " to "
				+ file.getFullPath());
	}

	private void serialize(OutputStream outStream, IOScriptElement element) {
		// Elements that are neither an OSpace nor an object write nothing, which leaves an empty
		// file.
		if (element instanceof IOSpace) {
			serialize(outStream, (IOSpace) element);
		} else if (element instanceof IOSpaceObject) {
			serialize(outStream, (IOSpaceObject) element);
		}
	}

	/**
	 * Serialize an object.
	 * 
	 * @param outStream
	 *            output stream
	 * @param ospaceObject
	 *            the object
	 */
	public void serialize(OutputStream outStream, IOSpaceObject ospaceObject) {
		PrintWriter pw = new PrintWriter(outStream);

		pw.println(OBJECT_NAME + " " + ospaceObject.getName());
		pw.println(OBJECT_PARENT_ID + " " + getParentID(ospaceObject));

		List<IFeature> features = getSerializableFeatures(ospaceObject);
		// Feature names are emitted in the features' natural ordering. The value lines below are
		// emitted after the list is re-sorted.
		Collections.sort(features);

		// output new feature names
		for (IFeature feature : features) {
			serializeFeatureName(pw, feature);
		}

		// sort by value and output new values
		sortByFeatureValue(features);
		for (IFeature feature : features) {
			serializeFeatureValue(pw, feature);
		}

		pw.flush();
	}

	List<IFeature> getSerializableFeatures(IOSpaceObject ospaceObject) {
		List<IFeature> features = new ArrayList<IFeature>();

		for (IFeature feature : ospaceObject.getFeatures())
			if (feature.isSystem() == false)
				features.add(feature);

		return features;
	}

	private void serializeFeatureName(PrintWriter pw, IFeature feature) {
		// Only features of type New get an addFeature line; the other types are not declared
		// again.
		if (feature.getFeatureType() == FeatureType.New)
			pw.println(ADD_FEATURE + " " + feature.getName());
	}

	private void serializeFeatureValue(PrintWriter pw, IFeature feature) {
		// Values are written only for specified features of type New or Overridden.
		if ((feature.isSpecified()) // vs. isDefined()
				&& ((feature.getFeatureType() == FeatureType.New) || (feature
						.getFeatureType() == FeatureType.Overridden))) {
			if (feature instanceof IScriptFeature) {
				pw.println(SCRIPT_START + " " + feature.getName());
				// Newlines inside the script body are replaced with the line separator chosen in
				// the preferences.
				pw.println(feature.getValue().replaceAll("\\n",
						LineSeperator.INSTANCE.getPrefValue()));
				pw.println(SCRIPT_END);
			} else {
				pw.print(SET_FEATURE + " " + feature.getName() + "=");
				String featureValue;
				if (feature.getValueType() == ValueType.OBJREF) {
					featureValue = ((Feature) feature).getExportValue();
					// Object-reference export values starting with '&' are written unchanged;
					// others are parsed as an ObjectID and written as its local hex ID.
					if (featureValue.charAt(0) != '&') {
						ObjectID objectID = new ObjectID(featureValue);
						featureValue = objectID.getLocalHexID(true);
					}
				} else if (feature.getValueType() == ValueType.LIST) {
					featureValue = ((Feature) feature).getExportValue();
				} else {
					featureValue = feature.getValue();
				}
				
				int featureLen = featureValue.length();
				if (featureLen > MAX_FEATURE_VALUE) {
					int pos = 0;
					// The header gives the chunk count as ceiling(length / 255). Example: 600
					// characters give (600 + 254) / 255 = 3, so "EXT3" is followed by the chunks
					// 0–255, 255–510 and 510–600. A value of exactly 255 characters is written
					// unsplit.
					pw.println(FEATURE_VALUE_CONT + ((featureLen + (MAX_FEATURE_VALUE - 1)) / MAX_FEATURE_VALUE));
					while (pos < featureLen) {
						int endIndex = Math.min(pos + MAX_FEATURE_VALUE, featureLen); 
						pw.println(featureValue.substring(pos, endIndex));
						pos += MAX_FEATURE_VALUE;
					}
				} else {
					pw.println(featureValue);
				}
			}
		}
	}

	/*
	 * Sort by feature kind (script features last), then by feature name.
	 */
	private void sortByFeatureValue(List<IFeature> features) {
		Collections.sort(features, new Comparator<IFeature>() {

			@Override
			public int compare(IFeature o1, IFeature o2) {
				int retval = 0;

				// Non-script features rank 1 and script features rank 2, so the difference is -1,
				// 0 or 1; ties fall back to name order.
				retval = (classOrder(o1) - classOrder(o2));

				if (retval == 0) {
					retval = o1.getName().compareTo(o2.getName());
				}

				return retval;
			}

			private int classOrder(Object o) {
				int retval;

				if (o instanceof IScriptFeature) {
					retval = 2;
				} else {
					retval = 1;
				}

				return retval;
			}
		});
	}

	private String getParentID(IOSpaceObject ospaceObject) {
		IOSpaceObject parent = null;
		String parentID = "";

		// Three cases: the root gets the fixed marker. An orphan refers to its inherited parent as
		// "&" + lowercased OSpace name + "[decimal local ID]", for example "&myspace[12]". Any
		// other object uses its parent's local hex ID.
		if (ospaceObject.isRootObject()) {
			parentID = ROOT_OBJECT_PARENT_ID;
		} else if (ospaceObject.isOrphan()) {
			parent = ospaceObject.getInheritedParent();
			parentID = "&" + parent.getOSpace().getName().toLowerCase() + "["
					+ getLocalDecimalID(parent.getID()) + "]";
		} else {
			parent = (IOSpaceObject) ospaceObject.getParent();
			parentID = parent.getID().getLocalHexID(true);
		}

		return parentID;
	}

	private String getLocalDecimalID(ObjectID objectID) {
		return String.valueOf(objectID.getLocalObjectID());
	}

	private void updateLegacyAlias(IOSpace ospace, IProgressMonitor monitor)
			throws IOException, CoreException {
		// Runs after all object files are written and rebuilds the alias from every object in the
		// OSpace.
		LegacyAlias alias = new LegacyAlias(ospace);
		alias.addAllObjectsFromOSpace();
		alias.write();
	}
}
