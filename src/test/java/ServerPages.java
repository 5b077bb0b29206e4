import java.awt.Button;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import org.junit.After;

/**
 * Base of the tests in which members open example pages against the community server stand-in.
 */
abstract class ServerPages {
	protected CommunityServer server;
	protected Vector viewers = new Vector();

	@After
	public void close() throws Exception {
		for (int i = 0; i < viewers.size(); i++) ((AppletViewer)viewers.elementAt(i)).stopApplets();
		if (server != null) server.close();
	}

	protected void startServer(boolean noUdp, boolean noTcp) throws Exception {
		server = new CommunityServer(0, new File("stubs/www"), noUdp, noTcp, "lobby Main Hall");
	}

	/**
	 * Opens the page as the member of that name and starts its chat applet, which connects.
	 */
	protected BXApplet visit(String page, int port, String name, String params[]) throws Exception {
		String all[] = new String[params.length + 2];
		all[0] = "u_chat=http://localhost:" + port;
		all[1] = "nickname=" + name;
		System.arraycopy(params, 0, all, 2, params.length);
		AppletViewer viewer = Pages.open(page, all);
		viewers.addElement(viewer);
		BXApplet applet = (BXApplet)viewer.getApplet("chat");
		applet.start();
		return applet;
	}

	/**
	 * Visits the page and waits for the welcome to the place.
	 */
	protected BXApplet join(String page, String name) throws Exception {
		BXApplet applet = visit(page, server.getPort(), name, new String[0]);
		awaitLine(applet, name + UiStrings.messages[26] + "Main Hall\"");
		return applet;
	}

	/**
	 * Closes the window of the n-th member to have come.
	 */
	protected void leave(int n) {
		((AppletViewer)viewers.elementAt(n)).stopApplets();
	}

	static void awaitLine(final BXApplet applet, final String line) throws Exception {
		Pages.await(line, new Pages.Check() { public boolean met() { return Pages.rows(applet.chatList).contains(line); } });
	}

	static void press(BXApplet applet, Button button) {
		applet.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	static void say(BXApplet applet, String text) {
		applet.input.setText(text);
		press(applet, applet.sendButton);
	}
}
