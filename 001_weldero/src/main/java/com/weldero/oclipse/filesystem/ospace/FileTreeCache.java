package com.weldero.oclipse.filesystem.ospace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Class FileTreeCache represents the logical tree of objects and scripts in
 * the OSpaces of the attached OScript servers, one instance per project.
 */
class FileTreeCache
{
    private static Map<IProject, FileTreeCache> sCaches =
        new HashMap<IProject, FileTreeCache>();

    private Node fRootNode;

    /**
     * Returns the instance of this cache for the specified project.
     */
    static FileTreeCache getInstance(IProject project) {
        FileTreeCache instance = sCaches.get(project);
        if (instance == null) {
            instance = new FileTreeCache();
            sCaches.put(project, instance);
        }

        return instance;
    }

    private FileTreeCache() {
        fRootNode = new Node("ROOT");
    }

    Node getRootNode() {
        return fRootNode;
    }

    /**
     * A non-root node will be specified by a relative path.
     */
    Node getNodeByPath(IPath path) {
        Node node = getRootNode();
        for (int i = 0; i < path.segmentCount() && node != null; ++i) {
            node = node.getChild(path.segment(i));
        }

        return node;
    }


	/**
	 * Class Node represents one of the folders or files in the FileTreeCache.
	 */
	class Node
	{
		// File or folder name.
		private String fName;
		private Set<Node> fChildren;

		private Node(String name) {
			fChildren = new HashSet<Node>();
			fName = name;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Node)) {
				return false;
			}
			return fName.equalsIgnoreCase(((Node) o).fName);
		}

		@Override
		public int hashCode() {
			return fName.toLowerCase().hashCode();
		}

		void addChild(String name) {
			fChildren.add(new Node(name));
		}

		Node getChild(String name) {
			Node retval = null;
			for (Node child : fChildren) {
				if (child.fName.equalsIgnoreCase(name)) {
					retval = child;
					break;
				}
			}

			return retval;
		}

		Node[] getChildren() {
			return fChildren.toArray(new Node[fChildren.size()]);
		}

		String[] getChildNames() {
			Node[] children = getChildren();
			String[] retval = new String[children.length];
			for (int i = 0; i < children.length; ++i) {
				retval[i] = children[i].fName;
			}

			return retval;
		}
	}
}
