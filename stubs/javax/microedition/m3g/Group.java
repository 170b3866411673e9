/*
 * Stand-in for JSR-184 M3G in this project: a node holding children; find searches the subtree,
 * duplicate copies it. A blank placeholder node (see Loader, Mesh) makes up on first request the
 * child or the userID asked for, keeps it, and holds at least one child.
 */
package javax.microedition.m3g;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();
	boolean blank;
	Hashtable found = new Hashtable();

	public void addChild(Node child) {
		fill(1);
		children.addElement(child);
	}

	public Node getChild(int index) {
		fill(index + 1);
		return (Node) children.elementAt(index);
	}

	public int getChildCount() {
		fill(1);
		return children.size();
	}

	public Object3D find(int id) {
		Object3D o = search(id);
		if (o == null && blank) {
			o = Mesh.blank();
			o.userID = id;
			found.put(new Integer(id), o);
		}
		return o;
	}

	Object3D search(int id) {
		Object3D o = super.search(id);
		if (o == null)
			o = (Object3D) found.get(new Integer(id));
		for (int i = 0; o == null && i < children.size(); i++)
			o = ((Object3D) children.elementAt(i)).search(id);
		return o;
	}

	public Object3D duplicate() {
		return copyTo(new Group());
	}

	Group copyTo(Group g) {
		super.copyTo(g);
		g.blank = blank;
		for (int i = 0; i < children.size(); i++)
			g.children.addElement(((Object3D) children.elementAt(i)).duplicate());
		for (Enumeration e = found.keys(); e.hasMoreElements();) {
			Object id = e.nextElement();
			g.found.put(id, ((Object3D) found.get(id)).duplicate());
		}
		return g;
	}

	private void fill(int n) {
		while (blank && children.size() < n)
			children.addElement(Mesh.blank());
	}
}
