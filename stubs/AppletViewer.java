import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stand-in for the applet host (the web browser's part). It reads an HTML page, makes its
 * applets with their params (arguments name=value after the page override them for every
 * applet), puts them side by side in one Frame, gives each a stub and this context, then calls
 * init() and start(); closing the window calls stop().
 */
public class AppletViewer implements AppletContext {
	protected Frame frame;
	private Vector applets = new Vector();
	private Hashtable names = new Hashtable();
	private Hashtable streams = new Hashtable();

	public static void main(String args[]) throws Exception {
		Hashtable overrides = new Hashtable();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			overrides.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
		}
		final AppletViewer viewer = new AppletViewer(new File(args[0]).toURI().toURL(), overrides);
		viewer.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.stopApplets();
				System.exit(0);
			}
		});
		viewer.startApplets();
	}

	public AppletViewer(URL page, Hashtable overrides) throws Exception {
		String html = read(page);
		String lower = html.toLowerCase();
		frame = new Frame(page.getFile());
		frame.setLayout(null);
		frame.addNotify();
		Insets insets = frame.getInsets();
		int x = insets.left, height = 0;
		for (int at = lower.indexOf("<applet"); at >= 0; at = lower.indexOf("<applet", at + 1)) {
			int end = lower.indexOf("</applet", at);
			Hashtable tag = attributes(html.substring(at + 7, lower.indexOf('>', at)));
			Hashtable params = new Hashtable();
			for (int p = lower.indexOf("<param", at); p >= 0 && p < end; p = lower.indexOf("<param", p + 1)) {
				Hashtable param = attributes(html.substring(p + 6, lower.indexOf('>', p)));
				params.put(((String)param.get("name")).toLowerCase(), param.get("value"));
			}
			params.putAll(overrides);
			String code = (String)tag.get("code");
			if (code.endsWith(".class")) code = code.substring(0, code.length() - 6);
			Class type = Class.forName(code);
			Applet applet = (Applet)type.newInstance();
			applet.setStub(new Stub(applet, new URL(page, "."), type.getProtectionDomain().getCodeSource().getLocation(), params));
			applet.setBounds(x, insets.top, Integer.parseInt((String)tag.get("width")), Integer.parseInt((String)tag.get("height")));
			x += applet.getSize().width + 4;
			height = Math.max(height, applet.getSize().height);
			frame.add(applet);
			applets.addElement(applet);
			if (tag.get("name") != null) names.put(tag.get("name"), applet);
		}
		frame.setSize(x + insets.right, insets.top + height + insets.bottom);
	}

	public void startApplets() {
		for (int i = 0; i < applets.size(); i++) ((Applet)applets.elementAt(i)).init();
		frame.setVisible(true);
		frame.validate();
		for (int i = 0; i < applets.size(); i++) ((Applet)applets.elementAt(i)).start();
	}

	public void stopApplets() {
		for (int i = 0; i < applets.size(); i++) ((Applet)applets.elementAt(i)).stop();
		frame.dispose();
	}

	/**
	 * The attributes of a tag: name=value, name="value" or name='value'.
	 */
	private static Hashtable attributes(String tag) {
		Hashtable found = new Hashtable();
		int i = 0, n = tag.length();
		while (i < n) {
			while (i < n && !Character.isLetter(tag.charAt(i))) i++;
			int start = i;
			while (i < n && (Character.isLetterOrDigit(tag.charAt(i)) || tag.charAt(i) == '_')) i++;
			String key = tag.substring(start, i).toLowerCase();
			while (i < n && tag.charAt(i) == ' ') i++;
			if (i >= n || tag.charAt(i) != '=') continue;
			i++;
			while (i < n && tag.charAt(i) == ' ') i++;
			char quote = i < n ? tag.charAt(i) : ' ';
			int valueEnd;
			if (quote == '"' || quote == '\'') {
				valueEnd = tag.indexOf(quote, i + 1);
				found.put(key, tag.substring(i + 1, valueEnd));
				i = valueEnd + 1;
			} else {
				valueEnd = i;
				while (valueEnd < n && !Character.isWhitespace(tag.charAt(valueEnd)) && tag.charAt(valueEnd) != '/') valueEnd++;
				found.put(key, tag.substring(i, valueEnd));
				i = valueEnd;
			}
		}
		return found;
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

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return (Applet)names.get(name); }
	public Enumeration getApplets() { return ((Vector)applets.clone()).elements(); }
	public void showDocument(URL url) { System.out.println("[host] show document " + url); }
	public void showDocument(URL url, String target) { System.out.println("[host] show document " + url + " in " + target); }
	public void showStatus(String status) { System.out.println("[host] " + status); }
	public void setStream(String key, InputStream stream) { if (stream == null) streams.remove(key); else streams.put(key, stream); }
	public InputStream getStream(String key) { return (InputStream)streams.get(key); }
	public Iterator getStreamKeys() { return streams.keySet().iterator(); }

	/**
	 * What one applet learns of its page: the page's folder, its own code base and its params.
	 */
	class Stub implements AppletStub {
		private Applet applet;
		private URL documentBase;
		private URL codeBase;
		private Hashtable params;

		Stub(Applet applet, URL documentBase, URL codeBase, Hashtable params) {
			this.applet = applet;
			this.documentBase = documentBase;
			this.codeBase = codeBase;
			this.params = params;
		}

		/**
		 * Counts as active while the applet is showing in the frame, unlike the AppletStub
		 * contract, where an applet becomes active just before start and inactive just before
		 * stop.
		 */
		public boolean isActive() { return applet.isShowing(); }
		/**
		 * Gives the page's folder, made with new URL(page, "."), unlike the AppletStub contract,
		 * where the document base is the URL of the page itself, file name included.
		 */
		public URL getDocumentBase() { return documentBase; }
		public URL getCodeBase() { return codeBase; }
		public String getParameter(String name) { return name == null ? null : (String)params.get(name.toLowerCase()); }
		public AppletContext getAppletContext() { return AppletViewer.this; }
		public void appletResize(int width, int height) { applet.setSize(width, height); }
	}
}
