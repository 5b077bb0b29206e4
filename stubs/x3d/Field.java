/*
 * Holds a field's value as either a number array or a node array; each set replaces the whole
 * array and clears the other kind, then, outside the lock, tells a copy of the observer list and
 * finally the owning node.
 */
package x3d;

import java.util.Vector;

/**
 * Stand-in for a field of the 3D browser's scene graph. It holds numbers or nodes; every set
 * tells its observers with onEvent(4, this field, their user data).
 */
public class Field {
	private Node owner;
	private String name;
	private double numbers[] = new double[0];
	private Node nodes[];
	private Vector observers = new Vector();

	Field(Node owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	boolean isNodeField() { return nodes != null; }

	synchronized double[] getNumbers() {
		double copy[] = new double[numbers.length];
		System.arraycopy(numbers, 0, copy, 0, numbers.length);
		return copy;
	}

	void setNumbers(double values[]) {
		synchronized (this) {
			numbers = new double[values.length];
			System.arraycopy(values, 0, numbers, 0, values.length);
			nodes = null;
		}
		changed();
	}

	public synchronized float[] getValueFloatArray(int start, int count) {
		if (count < 0) count = numbers.length - start;
		float values[] = new float[count];
		for (int i = 0; i < count; i++) values[i] = (float)numbers[start + i];
		return values;
	}

	public void setValueFloatArray(int start, int count, float values[]) {
		if (count < 0) count = values.length;
		double all[] = new double[start + count];
		synchronized (this) {
			System.arraycopy(numbers, 0, all, 0, Math.min(start, numbers.length));
		}
		for (int i = 0; i < count; i++) all[start + i] = values[i];
		setNumbers(all);
	}

	public synchronized float getValueFloat() { return numbers.length > 0 ? (float)numbers[0] : 0; }
	public synchronized double getValueDouble() { return numbers.length > 0 ? numbers[0] : 0; }
	public synchronized int getValueInt() { return numbers.length > 0 ? (int)numbers[0] : 0; }
	public void setValueInt(int value) { setNumbers(new double[] {value}); }
	public void setValueDouble(double value) { setNumbers(new double[] {value}); }

	public synchronized Node getValueNode() {
		return (nodes != null && nodes.length > 0) ? nodes[0] : null;
	}

	/**
	 * Null entries are left out.
	 */
	public synchronized Node[] getValueNodeArray(int start, int count) {
		if (nodes == null) return new Node[0];
		if (count < 0) count = nodes.length - start;
		Vector found = new Vector();
		for (int i = start; i < start + count; i++) if (nodes[i] != null) found.addElement(nodes[i]);
		Node result[] = new Node[found.size()];
		found.copyInto(result);
		return result;
	}

	public void setValueNodeArray(int start, int count, Node values[]) {
		if (count < 0) count = values.length;
		synchronized (this) {
			Node all[] = new Node[start + count];
			if (nodes != null) System.arraycopy(nodes, 0, all, 0, Math.min(start, nodes.length));
			System.arraycopy(values, 0, all, start, count);
			nodes = all;
			numbers = new double[0];
		}
		changed();
	}

	public void addObserver(EventObserver observer, Object userData) {
		observers.addElement(new Object[] {observer, userData});
	}

	public void removeObserver(EventObserver observer, Object userData) {
		for (int i = observers.size() - 1; i >= 0; i--) {
			Object o[] = (Object[])observers.elementAt(i);
			if (o[0] == observer && o[1] == userData) observers.removeElementAt(i);
		}
	}

	private void changed() {
		Object all[] = new Object[observers.size()];
		observers.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			Object o[] = (Object[])all[i];
			((EventObserver)o[0]).onEvent(4, this, o[1]);
		}
		owner.fieldChanged(name);
	}
}
