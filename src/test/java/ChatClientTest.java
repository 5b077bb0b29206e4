import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

/**
 * ChatClient against the community server stand-in, in the 2D page, over each transport.
 */
public class ChatClientTest extends ServerPages {
	/**
	 * Login, place, a second member's USER, URL and MOVE in the world, text to both, and LEAVE.
	 */
	private void talk(boolean noUdp, boolean noTcp, String text) throws Exception {
		startServer(noUdp, noTcp);
		final BXApplet ann = join("chat2d.html", "ann");
		final BXApplet bob = visit("chat2d.html", server.getPort(), "bob", new String[] {"u_2dme=bob.gif"});
		awaitLine(ann, "bob" + UiStrings.messages[45]);
		awaitLine(bob, "ann" + UiStrings.messages[45]);
		final ImageWorld annWorld = (ImageWorld)ann.world;
		final ImageWorld bobWorld = (ImageWorld)bob.world;
		Pages.await("bob's URL", new Pages.Check() { public boolean met() {
			UserObject u = ann.client.place.findObject(2);
			return u != null && "bob.gif".equals(u.getUrl());
		} });

		ImageUserObject own = bobWorld.myImage;
		bobWorld.mouseDown(null, own.getTransformX(), own.getTransformZ() + 1);
		bobWorld.mouseDrag(null, 60, 50);
		final int x = own.getTransformX(), z = own.getTransformZ();
		Pages.await("bob's move in ann's world", new Pages.Check() { public boolean met() {
			ImageUserObject u = (ImageUserObject)annWorld.images.get(new Integer(2));
			return u != null && u.getTransformX() == x && u.getTransformZ() == z;
		} });

		say(ann, text);
		awaitLine(ann, "ann" + UiStrings.messages[24] + ": " + text);
		awaitLine(bob, "ann" + UiStrings.messages[24] + ": " + text);

		leave(1);
		awaitLine(ann, "bob" + UiStrings.messages[46]);
		assertNull(annWorld.images.get(new Integer(2)));
	}

	@Test
	public void talksOverUdp() throws Exception {
		talk(false, false, "hi");
	}

	@Test
	public void fallsBackFromSilentUdpToTcp() throws Exception {
		talk(true, false, "hi");
	}

	@Test
	public void fallsBackFromClosedTcpToHttpAndKeepsEveryCharacter() throws Exception {
		talk(true, true, "a+b?c&d=e<f>g\\h i^#',.-!\"$%/()`*;:_{[]}~@| \u00c4\u00d6\u00fc\u00df\u20ac 0189 AFGPQXYZ\u0001\t");
		BXApplet ann = (BXApplet)((AppletViewer)viewers.elementAt(0)).getApplet("chat");
		Vector lines = Pages.rows(ann.chatList);
		assertTrue(lines.indexOf(UiStrings.messages[101]) >= 0);
		assertEquals(lines.indexOf(UiStrings.messages[101]) + 1, lines.indexOf(UiStrings.messages[100]));
	}

	@Test
	public void withoutServerItSaysSoAndSendingShowsTheText() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		BXApplet ann = visit("chat2d.html", port, "ann", new String[0]);
		say(ann, "hello");
		awaitLine(ann, UiStrings.messages[23] + "hello");
		awaitLine(ann, UiStrings.messages[111]);
	}

	@Test
	public void channelModesModerateTheChat() throws Exception {
		startServer(false, false);
		BXApplet ann = join("chat2d.html", "ann");
		final BXApplet bob = join("chat2d.html", "bob");
		awaitLine(ann, "bob" + UiStrings.messages[45]);

		server.channel(0, 1);
		awaitLine(bob, UiStrings.messages[95] + "ann" + UiStrings.messages[96]);
		awaitLine(ann, UiStrings.messages[95] + "ann" + UiStrings.messages[96]);
		server.channel(1, 1);
		awaitLine(bob, UiStrings.messages[97]);

		server.channel(0, 1);
		Pages.await("moderated again", new Pages.Check() { public boolean met() { return count(bob, UiStrings.messages[95] + "ann" + UiStrings.messages[96]) == 2; } });
		leave(0);
		Pages.await("the moderator's leaving ends it", new Pages.Check() { public boolean met() { return count(bob, UiStrings.messages[97]) == 2; } });
	}

	private static int count(BXApplet applet, String line) {
		int n = 0;
		Vector lines = Pages.rows(applet.chatList);
		for (int i = 0; i < lines.size(); i++) if (line.equals(lines.elementAt(i))) n++;
		return n;
	}
}
