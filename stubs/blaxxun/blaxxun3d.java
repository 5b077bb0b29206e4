/*
 * The world loads on a background thread started by init and is kept in world, which getNode,
 * getProperty, find and paint all read. A mouse click that was not a drag becomes a touchTime
 * write on nearby TouchSensors. The static matrix helpers use 12-float arrays, with the
 * translation in the last three.
 */
package blaxxun;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;
import x3d.PickInfo;

/**
 * Stand-in for the 3D browser applet. It has no rendering engine: it reads the VRML world of the
 * page parameter "world", keeps its scene graph, runs routes at once, and paints a plan view (x
 * across, z down) with every visible Shape as a labelled dot, the viewpoint as an arrow, and the
 * active 2D layers. A click on a dot touches the TouchSensors beside that Shape's path.
 */
public class blaxxun3d extends Applet implements Browser, Runnable {
	private static final int SCALE = 20;
	private Node world[];
	private Vector awtObservers = new Vector();
	private Vector browserObservers = new Vector();
	private Vector layers = new Vector();
	private Vector dots = new Vector();
	private Node defaultViewpoint;
	private Node defaultNavigation;
	private int updates;
	private int downX, downY;
	private boolean dragged;

	public void init() {
		new Thread(this, "World loader").start();
	}

	/**
	 * Loads the world, then tells the browser observers.
	 */
	public void run() {
		Node loaded[] = new Node[0];
		try {
			if (getParameter("world") != null) loaded = new Parser(read(new URL(getDocumentBase(), getParameter("world")))).parse();
		} catch (Exception e) {
			System.out.println("[3D browser] cannot load world: " + e);
		}
		world = loaded;
		Object all[] = copy(browserObservers);
		for (int i = 0; i < all.length; i++) ((EventObserver)all[i]).onEvent(0, null, null);
		repaint();
	}

	public Node[] getWorld() { return world; }

	public Node getNode(String name) {
		Node found = find(world, name, null);
		if (found == null) throw new IllegalArgumentException("no node named " + name);
		return found;
	}

	public synchronized Object getProperty(String name) {
		if (name.equals("BoundViewpoint")) {
			Node vp = find(world, null, "Viewpoint");
			if (vp != null) return vp;
			if (defaultViewpoint == null) {
				defaultViewpoint = new Node("Viewpoint", "");
				defaultViewpoint.getField("position").setValueFloatArray(0, -1, new float[] {0, 1.6f, 10});
				defaultViewpoint.getField("orientation").setValueFloatArray(0, -1, new float[] {0, 0, 1, 0});
			}
			return defaultViewpoint;
		} else if (name.equals("BoundNavigationinfo")) {
			Node nav = find(world, null, "NavigationInfo");
			if (nav != null) return nav;
			if (defaultNavigation == null) {
				defaultNavigation = new Node("NavigationInfo", "");
				defaultNavigation.getField("avatarSize").setValueFloatArray(0, -1, new float[] {0.25f, 1.6f, 0.75f});
				defaultNavigation.getField("speed").setValueDouble(1);
			}
			return defaultNavigation;
		}
		return null;
	}

	public Node[] createX3DFromString(String text) {
		return new Parser(text).parse();
	}

	public void createX3DFromURL(String url, EventObserver observer, Object key) {
		new Thread(new Loader(url, observer, key), "Loader " + url).start();
	}

	public void addRoute(Node from, String fromField, Node to, String toField) {
		from.addRoute(fromField, to, toField);
	}

	public void deleteRoute(Node from, String fromField, Node to, String toField) {
		from.deleteRoute(fromField, to, toField);
	}

	public synchronized void beginUpdate() { updates++; }

	public synchronized void endUpdate() {
		if (--updates <= 0) {
			updates = 0;
			repaint();
		}
	}

	public void addAWTObserver(EventObserver observer) { awtObservers.addElement(observer); }

	/**
	 * An observer added after the world has loaded is told at once.
	 */
	public void addBrowserObserver(EventObserver observer) {
		browserObservers.addElement(observer);
		if (world != null) observer.onEvent(0, null, null);
	}

	/**
	 * The ray's hit on the floor plane y = 0, else null.
	 */
	public PickInfo pick(int mode, float pos[], float dir[]) {
		// The mode argument is ignored, and no shape of the world is tested, unlike a full
		// browser's pick, which hits the scene's geometry.
		if (dir[1] == 0) return null;
		float t = -pos[1] / dir[1];
		if (t < 0) return null;
		PickInfo hit = new PickInfo();
		hit.h[0] = pos[0] + t * dir[0];
		hit.h[1] = 0;
		hit.h[2] = pos[2] + t * dir[2];
		return hit;
	}

	public Node cloneHierarchy(Node node, String prefix) {
		return node.copy(prefix, new Hashtable());
	}

	public Node createNode(String type, String name) {
		return new Node(type, name);
	}

	public int create2DLayer(Image image) {
		layers.addElement(new Object[] {image, new Point(0, 0), Boolean.FALSE});
		return layers.size() - 1;
	}

	public void activate2DLayer(int id, boolean active) {
		Object layer[] = (Object[])layers.elementAt(id);
		if (layer != null) layer[2] = new Boolean(active);
		repaint();
	}

	public void move2DLayer(int id, int x, int y) {
		Object layer[] = (Object[])layers.elementAt(id);
		if (layer != null) ((Point)layer[1]).move(x, y);
		repaint();
	}

	public void delete2DLayer(int id) {
		layers.setElementAt(null, id);
		repaint();
	}

	public static void unitMatrix(float m[]) {
		for (int i = 0; i < 12; i++) m[i] = 0;
		m[0] = m[4] = m[8] = 1;
	}

	/**
	 * Writes m[0..8] so that a row vector times m is turned by angle about the axis.
	 */
	public static void rotationMatrix(float x, float y, float z, float angle, float m[]) {
		float len = (float)Math.sqrt(x * x + y * y + z * z);
		if (len == 0) { x = 0; y = 1; z = 0; angle = 0; len = 1; }
		x /= len; y /= len; z /= len;
		float c = (float)Math.cos(angle), s = (float)Math.sin(angle), t = 1 - c;
		m[0] = t * x * x + c;     m[1] = t * x * y + s * z; m[2] = t * x * z - s * y;
		m[3] = t * x * y - s * z; m[4] = t * y * y + c;     m[5] = t * y * z + s * x;
		m[6] = t * x * z + s * y; m[7] = t * y * z - s * x; m[8] = t * z * z + c;
	}

	/**
	 * out = first a, then b; out may be a.
	 */
	public static void concatenateMatrix(float a[], float b[], float out[]) {
		float r[] = new float[12];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[3 * i + j] = a[3 * i] * b[j] + a[3 * i + 1] * b[3 + j] + a[3 * i + 2] * b[6 + j];
		for (int j = 0; j < 3; j++)
			r[9 + j] = a[9] * b[j] + a[10] * b[3 + j] + a[11] * b[6 + j] + b[9 + j];
		System.arraycopy(r, 0, out, 0, 12);
	}

	public boolean handleEvent(Event e) {
		Object all[] = copy(awtObservers);
		for (int i = 0; i < all.length; i++) ((EventObserver)all[i]).onEvent(e);
		if (e.id == Event.MOUSE_DOWN) {
			requestFocus();
			downX = e.x;
			downY = e.y;
			dragged = false;
		} else if (e.id == Event.MOUSE_DRAG && Math.abs(e.x - downX) + Math.abs(e.y - downY) > 3) {
			dragged = true;
		} else if (e.id == Event.MOUSE_UP && !dragged) {
			click(e.x, e.y);
		}
		return true;
	}

	public void update(Graphics g) { paint(g); }

	public void paint(Graphics g) {
		Dimension d = size();
		g.setColor(Color.white);
		g.fillRect(0, 0, d.width, d.height);
		Vector found = new Vector();
		Node all[] = world;
		try {
			if (all != null) for (int i = 0; i < all.length; i++) paintNode(g, all[i], 0, 0, "", new Vector(), found);
			Node vp = (Node)getProperty("BoundViewpoint");
			float p[] = vp.getField("position").getValueFloatArray(0, -1);
			float o[] = vp.getField("orientation").getValueFloatArray(0, -1);
			float m[] = new float[12];
			rotationMatrix(o[0], o[1], o[2], o[3], m);
			int x = screenX(p[0]), y = screenY(p[2]);
			g.setColor(Color.blue);
			g.drawOval(x - 5, y - 5, 10, 10);
			g.drawLine(x, y, x - (int)(m[6] * 18), y - (int)(m[8] * 18));
		} catch (RuntimeException e) {
			// the scene changed while painting; the next repaint shows it
		}
		dots = found;
		for (int i = 0; i < layers.size(); i++) {
			Object layer[] = (Object[])layers.elementAt(i);
			if (layer != null && ((Boolean)layer[2]).booleanValue())
				g.drawImage((Image)layer[0], ((Point)layer[1]).x, ((Point)layer[1]).y, this);
		}
	}

	private void paintNode(Graphics g, Node node, float x, float z, String label, Vector path, Vector found) {
		String type = node.getType();
		if (!type.equals("Shape") && node.getName().length() > 0) label = node.getName();
		path = (Vector)path.clone();
		path.addElement(node);
		if (type.equals("Transform")) {
			float t[] = node.getField("translation").getValueFloatArray(0, -1);
			if (t.length >= 3) { x += t[0]; z += t[2]; }
		}
		if (type.equals("Transform") || type.equals("Group") || type.equals("Billboard")) {
			Node children[] = node.getField("children").getValueNodeArray(0, -1);
			for (int i = 0; i < children.length; i++) paintNode(g, children[i], x, z, label, path, found);
		} else if (type.equals("Switch")) {
			Node choice[] = node.getField("choice").getValueNodeArray(0, -1);
			int which = node.getField("whichChoice").getValueInt();
			if (which >= 0 && which < choice.length) paintNode(g, choice[which], x, z, label, path, found);
		} else if (type.equals("Shape")) {
			Node appearance = node.getField("appearance").getValueNode();
			Node material = appearance == null ? null : appearance.getField("material").getValueNode();
			if (material != null && material.getField("transparency").getValueFloat() >= 1) return;
			Point at = new Point(screenX(x), screenY(z));
			g.setColor(Color.red);
			g.fillOval(at.x - 4, at.y - 4, 8, 8);
			g.setColor(Color.black);
			g.drawString(label, at.x + 6, at.y + 4);
			found.addElement(new Object[] {at, path});
		}
	}

	private void click(int x, int y) {
		Vector all = dots;
		for (int i = 0; i < all.size(); i++) {
			Object dot[] = (Object[])all.elementAt(i);
			Point at = (Point)dot[0];
			if (Math.abs(at.x - x) > 6 || Math.abs(at.y - y) > 6) continue;
			Vector path = (Vector)dot[1];
			for (int j = 0; j < path.size(); j++) {
				Node children[] = ((Node)path.elementAt(j)).getField("children").getValueNodeArray(0, -1);
				for (int k = 0; k < children.length; k++)
					if (children[k].getType().equals("TouchSensor"))
						children[k].getField("touchTime").setValueDouble(System.currentTimeMillis() / 1000.0);
			}
			return;
		}
	}

	private int screenX(float x) { return size().width / 2 + (int)(x * SCALE); }
	private int screenY(float z) { return size().height / 2 + (int)(z * SCALE); }

	/**
	 * Depth-first through children and choices: by name, or by type when name is null.
	 */
	private static Node find(Node nodes[], String name, String type) {
		if (nodes == null) return null;
		for (int i = 0; i < nodes.length; i++) {
			if (name != null ? nodes[i].getName().equals(name) : nodes[i].getType().equals(type)) return nodes[i];
			Node found = find(nodes[i].getField("children").getValueNodeArray(0, -1), name, type);
			if (found == null) found = find(nodes[i].getField("choice").getValueNodeArray(0, -1), name, type);
			if (found != null) return found;
		}
		return null;
	}

	private static Object[] copy(Vector v) {
		synchronized (v) {
			Object all[] = new Object[v.size()];
			v.copyInto(all);
			return all;
		}
	}

	private static String read(URL url) throws Exception {
		InputStream in = url.openStream();
		StringBuffer text = new StringBuffer();
		byte buffer[] = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) text.append(new String(buffer, 0, n, "ISO-8859-1"));
		in.close();
		return text.toString();
	}

	/**
	 * Loads one URL, relative to the document base, and hands the result to the observer.
	 */
	class Loader implements Runnable {
		private String url;
		private EventObserver observer;
		private Object key;

		Loader(String url, EventObserver observer, Object key) {
			this.url = url;
			this.observer = observer;
			this.key = key;
		}

		public void run() {
			Node nodes[];
			try {
				nodes = new Parser(read(new URL(getDocumentBase(), url))).parse();
			} catch (Exception e) {
				observer.onEvent(2, url, key);
				return;
			}
			Node result = nodes.length == 1 ? nodes[0] : new Node("Group", "");
			if (nodes.length != 1) result.getField("children").setValueNodeArray(0, -1, nodes);
			observer.onEvent(3, result, key);
		}
	}

	/**
	 * Reads VRML nodes: # comments, DEF, node-valued fields, numbers, TRUE and FALSE, and lists.
	 */
	static class Parser {
		private Vector tokens = new Vector();
		private int pos;

		Parser(String text) {
			StringBuffer token = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '#') {
					while (i < text.length() && text.charAt(i) != '\n') i++;
					c = ' ';
				}
				if (Character.isWhitespace(c) || c == ',' || c == '{' || c == '}' || c == '[' || c == ']') {
					if (token.length() > 0) tokens.addElement(token.toString());
					token.setLength(0);
					if (!Character.isWhitespace(c) && c != ',') tokens.addElement(String.valueOf(c));
				} else {
					token.append(c);
				}
			}
			if (token.length() > 0) tokens.addElement(token.toString());
		}

		Node[] parse() {
			Vector nodes = new Vector();
			while (pos < tokens.size()) nodes.addElement(parseNode());
			Node result[] = new Node[nodes.size()];
			nodes.copyInto(result);
			return result;
		}

		private String next() {
			if (pos >= tokens.size()) throw new IllegalArgumentException("unexpected end of VRML text");
			return (String)tokens.elementAt(pos++);
		}

		private String peek() {
			return pos < tokens.size() ? (String)tokens.elementAt(pos) : "}";
		}

		/**
		 * Only the syntax named in the class comment is read. ROUTE, USE, PROTO and EXTERNPROTO,
		 * which VRML97 allows, make this throw because the next token is not "{". Any string
		 * value, such as a url, also throws, because it is read as a node type.
		 */
		private Node parseNode() {
			String type = next(), name = null;
			if (type.equals("DEF")) {
				name = next();
				type = next();
			}
			Node node = new Node(type, name);
			if (!next().equals("{")) throw new IllegalArgumentException("{ expected after " + type);
			while (!peek().equals("}")) parseValue(node.getField(next()));
			next();
			return node;
		}

		private void parseValue(Field field) {
			Vector numbers = new Vector();
			Vector nodes = new Vector();
			if (peek().equals("[")) {
				next();
				while (!peek().equals("]")) {
					if (isNumber(peek())) numbers.addElement(number(next()));
					else nodes.addElement(parseNode());
				}
				next();
			} else if (isNumber(peek())) {
				while (pos < tokens.size() && isNumber(peek())) numbers.addElement(number(next()));
			} else if (peek().equals("NULL")) {
				next();
				return;
			} else {
				nodes.addElement(parseNode());
			}
			// An empty list is taken as an empty node list.
			if (nodes.size() > 0 || numbers.size() == 0) {
				Node all[] = new Node[nodes.size()];
				nodes.copyInto(all);
				field.setValueNodeArray(0, -1, all);
			} else {
				float all[] = new float[numbers.size()];
				for (int i = 0; i < all.length; i++) all[i] = ((Float)numbers.elementAt(i)).floatValue();
				field.setValueFloatArray(0, -1, all);
			}
		}

		private static boolean isNumber(String token) {
			char c = token.charAt(0);
			return Character.isDigit(c) || c == '-' || c == '+' || c == '.' || token.equals("TRUE") || token.equals("FALSE");
		}

		private static Float number(String token) {
			if (token.equals("TRUE")) return new Float(1);
			if (token.equals("FALSE")) return new Float(0);
			return new Float(token);
		}
	}
}
