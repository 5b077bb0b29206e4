/*
 * Declares the browser's scripting calls as bodiless methods, with no behaviour of their own.
 */
package x3d;

/**
 * Stand-in for the 3D browser's scripting interface, with the members this program calls.
 */
public interface Browser {
	public Node[] getWorld();
	public Node getNode(String name);
	public Object getProperty(String name);
	public Node[] createX3DFromString(String text);
	public void createX3DFromURL(String url, EventObserver observer, Object key);
	public void addRoute(Node from, String fromField, Node to, String toField);
	public void deleteRoute(Node from, String fromField, Node to, String toField);
	public void beginUpdate();
	public void endUpdate();
	public void addAWTObserver(EventObserver observer);
	public void addBrowserObserver(EventObserver observer);
	public PickInfo pick(int mode, float pos[], float dir[]);
}
