package x3d;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for a node of the 3D browser's scene graph: a type, a name (empty when unnamed) and
 * fields by name. Routes run at once: a TimeSensor's startTime sends fraction 1, an interpolator's
 * set_fraction sends its last key value, and set_x sets field x.
 */
public class Node {
	private String type;
	private String name;
	private Hashtable fields = new Hashtable();
	private Vector routes = new Vector();

	public Node(String type, String name) {
		this.type = type;
		this.name = name == null ? "" : name;
	}

	public String getType() { return type; }
	public String getName() { return name; }

	public synchronized Field getField(String fieldName) {
		Field f = (Field)fields.get(fieldName);
		if (f == null) {
			f = new Field(this, fieldName);
			fields.put(fieldName, f);
		}
		return f;
	}

	/**
	 * Deep copy with every name prefixed; a node reached twice is copied once.
	 */
	public Node copy(String prefix, Hashtable done) {
		Node c = (Node)done.get(this);
		if (c != null) return c;
		c = new Node(type, name.length() == 0 ? "" : prefix + name);
		done.put(this, c);
		for (Enumeration e = fields.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			Field from = (Field)fields.get(key);
			Node nodes[] = from.getValueNodeArray(0, -1);
			Field to = c.getField(key);
			if (from.isNodeField()) {
				Node copies[] = new Node[nodes.length];
				for (int i = 0; i < nodes.length; i++) copies[i] = nodes[i].copy(prefix, done);
				to.setValueNodeArray(0, -1, copies);
			} else {
				to.setNumbers(from.getNumbers());
			}
		}
		return c;
	}

	public void addRoute(String fromField, Node to, String toField) {
		routes.addElement(new Object[] {fromField, to, toField});
	}

	public void deleteRoute(String fromField, Node to, String toField) {
		for (int i = routes.size() - 1; i >= 0; i--) {
			Object r[] = (Object[])routes.elementAt(i);
			if (r[0].equals(fromField) && r[1] == to && r[2].equals(toField)) routes.removeElementAt(i);
		}
	}

	void fieldChanged(String fieldName) {
		// In X3D a TimeSensor runs from startTime, sending fractions that rise over its
		// cycleInterval; this stub at once sends only fraction 1.
		if (type.equals("TimeSensor") && fieldName.equals("startTime")) send("fraction_changed", new double[] {1});
	}

	private void send(String eventOut, double values[]) {
		Object all[] = new Object[routes.size()];
		routes.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			Object r[] = (Object[])all[i];
			if (r[0].equals(eventOut)) ((Node)r[1]).receive((String)r[2], values);
		}
	}

	private void receive(String eventIn, double values[]) {
		// The incoming fraction is ignored here, unlike X3D, where an interpolator outputs the
		// value interpolated at that fraction.
		if (eventIn.equals("set_fraction") && type.endsWith("Interpolator")) {
			double keys[] = getField("key").getNumbers();
			double keyValues[] = getField("keyValue").getNumbers();
			if (keys.length == 0) return;
			int width = keyValues.length / keys.length;
			double last[] = new double[width];
			System.arraycopy(keyValues, keyValues.length - width, last, 0, width);
			send("value_changed", last);
		} else if (eventIn.startsWith("set_")) {
			getField(eventIn.substring(4)).setNumbers(values);
		}
	}

	public String toString() {
		return type + " " + name;
	}
}
