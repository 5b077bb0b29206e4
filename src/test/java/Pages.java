import static org.junit.Assert.fail;

import java.applet.Applet;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import blaxxun.blaxxun3d;
import x3d.Node;

/**
 * Opens the example pages in the applet host stand-in, as a user's browser would, and waits for
 * what the tests look for.
 */
abstract class Pages {
	interface Check {
		boolean met() throws Exception;
	}

	/**
	 * Makes the page's applets with the params name=value and runs their init().
	 */
	static AppletViewer open(String page, String params[]) throws Exception {
		Hashtable overrides = new Hashtable();
		for (int i = 0; i < params.length; i++) {
			int eq = params[i].indexOf('=');
			overrides.put(params[i].substring(0, eq).toLowerCase(), params[i].substring(eq + 1));
		}
		AppletViewer viewer = new AppletViewer(new File("stubs/www/" + page).toURI().toURL(), overrides);
		for (Enumeration e = viewer.getApplets(); e.hasMoreElements(); ) ((Applet)e.nextElement()).init();
		return viewer;
	}

	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.met()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * A member as the server announces it: type 3D in the top byte of the flags.
	 */
	static UserObject user(int id, String name, String url) {
		UserObject u = new UserObject(new NetPacket(id, UserObject.TYPE_3D << 24, name + "\001\001"));
		u.setUrl(url);
		return u;
	}

	static String fileUrl(String name) {
		return new File("stubs/www/" + name).toURI().toString();
	}

	static Node node(blaxxun3d browser, String name) {
		try {
			return browser.getNode(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The texts of the list's rows.
	 */
	static Vector rows(ScrollingRowList list) {
		Vector texts = new Vector();
		for (int i = 0; i < list.rowItems.length; i++) {
			if (list.rowItems[i] == null) continue;
			for (Enumeration e = list.rowItems[i].elements(); e.hasMoreElements(); ) {
				Object content = ((ViewItem)e.nextElement()).getContent();
				if (content instanceof String) texts.addElement(content);
			}
		}
		return texts;
	}
}
