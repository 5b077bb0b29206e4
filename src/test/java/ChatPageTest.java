import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

/**
 * The chat page's lists, the actions on a member, and the 2D world.
 */
public class ChatPageTest extends ServerPages {
	/**
	 * Opens the page without calling start(), so the applet is built and initialised but does not
	 * connect.
	 */
	private BXApplet open(String params[]) throws Exception {
		AppletViewer viewer = Pages.open("chat2d.html", params);
		// Registering the viewer lets ServerPages.close stop its applets when the test ends.
		viewers.addElement(viewer);
		return (BXApplet)viewer.getApplet("chat");
	}

	@Test
	public void chatListDropsTheOldestRowsPastItsLimit() throws Exception {
		BXApplet applet = open(new String[] {"i_chatrows=3"});
		for (int i = 1; i <= 5; i++) applet.client.showMessage("line " + i);
		Vector lines = Pages.rows(applet.chatList);
		assertEquals(3, lines.size());
		assertTrue(lines.contains("line 3") && lines.contains("line 4") && lines.contains("line 5"));
	}

	@Test
	public void removingARowFromAFullListKeepsTheOthers() throws Exception {
		BXApplet applet = open(new String[] {"i_memberrows=3"});
		ScrollingRowList list = applet.memberList;
		list.addTextRow("ann", null, null, null);
		// addTextRow returns the row's index, which removeRow takes.
		int bob = list.addTextRow("bob", null, null, null);
		list.addTextRow("cat", null, null, null);
		// The list is full at its limit of three; removing the middle row must keep ann and cat in
		// their order.
		list.removeRow(bob);
		assertEquals("[ann, cat]", Pages.rows(list).toString());
	}

	@Test
	public void pageParameterReplacesAMessage() throws Exception {
		// The s_21 override is expected to become the send button's label instead of the built-in
		// message.
		BXApplet applet = open(new String[] {"s_21=Go"});
		assertEquals("Go", applet.sendButton.getLabel());
	}

	@Test
	public void membersListFollowsTheMembersAndSelects() throws Exception {
		startServer(false, false);
		final BXApplet ann = join("chat2d.html", "ann");
		final BXApplet bob = join("chat2d.html", "bob");
		// The caption is polled because the member list fills only once the server has announced
		// bob.
		Pages.await("two members", new Pages.Check() { public boolean met() { return "Members: 2".equals(ann.memberCaption.caption); } });

		// A press on bob's row, the second one.
		int y = ann.memberList.getFontMetrics(ann.memberList.plainFont).getHeight() + 8;
		// y is one row's height plus 8 pixels, which the test takes to fall inside the second row,
		// bob's, at x 10.
		ann.memberList.dispatchEvent(new MouseEvent(ann.memberList, MouseEvent.MOUSE_PRESSED, 0, 0, 10, y, 1, false));
		assertEquals("bob", ann.client.selected.getName());

		// A press on ann's own image in the world.
		ImageUserObject own = ((ImageWorld)ann.world).myImage;
		((ImageWorld)ann.world).mouseDown(null, own.getTransformX(), own.getTransformZ() + 1);
		// The press one pixel below ann's own image point must hit that image and select ann
		// herself.
		assertEquals("ann", ann.client.selected.getName());

		// Index 1 in viewers is bob's window, the second to be opened; stopping it makes him
		// leave.
		leave(1);
		Pages.await("one member", new Pages.Check() { public boolean met() { return "Members: 1".equals(ann.memberCaption.caption); } });
		assertEquals(1, Pages.rows(ann.memberList).size());
	}

	@Test
	public void ignoreUnignoreAndBeamReachTheWorld() throws Exception {
		startServer(false, false);
		final BXApplet ann = join("chat2d.html", "ann");
		final BXApplet bob = join("chat2d.html", "bob");
		final ImageWorld annWorld = (ImageWorld)ann.world;
		final ImageWorld bobWorld = (ImageWorld)bob.world;
		// The test takes the server to give ann id 1 and bob id 2, the keys of the world's images
		// table.
		Pages.await("bob in ann's world", new Pages.Check() { public boolean met() { return annWorld.images.get(new Integer(2)) != null; } });
		ImageUserObject bobImage = (ImageUserObject)annWorld.images.get(new Integer(2));
		// Selects bob as a click on his image in the world would.
		ann.client.mouseClicked(new ObjectEvent(this, bobImage));

		press(ann, ann.ignoreButton);
		assertTrue(bobImage.isIgnored());
		// Once bob is ignored, imageAt skips his image, so a point inside it hits nothing.
		assertNull(annWorld.imageAt(bobImage.getTransformX(), bobImage.getTransformZ() + 1));
		// Row 1 is bob's; style 2 is Font.ITALIC and 0, below, is Font.PLAIN.
		assertEquals(2, ((ViewItem)ann.memberList.rowItems[1].elementAt(0)).getFont().getStyle());
		press(ann, ann.unignoreButton);
		assertFalse(bobImage.isIgnored());
		assertEquals(0, ((ViewItem)ann.memberList.rowItems[1].elementAt(0)).getFont().getStyle());

		press(ann, ann.beamButton);
		// The beam moves ann's own image to bob's point at once in her world; bob's world learns
		// of it only through the server.
		final int x = bobImage.getTransformX(), z = bobImage.getTransformZ();
		assertEquals(x, annWorld.myImage.getTransformX());
		Pages.await("ann beside bob in bob's world", new Pages.Check() { public boolean met() {
			ImageUserObject annImage = (ImageUserObject)bobWorld.images.get(new Integer(1));
			return annImage.getTransformX() == x && annImage.getTransformZ() == z;
		} });
	}

	@Test
	public void imageWorldKeepsImagesInsideAndHitsTheRightOne() throws Exception {
		startServer(false, false);
		final BXApplet ann = join("chat2d.html", "ann");
		final BXApplet bob = join("chat2d.html", "bob");
		final ImageWorld annWorld = (ImageWorld)ann.world;
		Pages.await("bob in ann's world", new Pages.Check() { public boolean met() { return annWorld.images.get(new Integer(2)) != null; } });
		final ImageUserObject bobImage = (ImageUserObject)annWorld.images.get(new Integer(2));
		final int width = annWorld.getSize().width, height = annWorld.getSize().height;
		assertTrue(bobImage.getTransformX() >= 0 && bobImage.getTransformX() <= width);
		assertTrue(bobImage.getTransformZ() >= 0 && bobImage.getTransformZ() <= height);

		// 5000 lies far outside the world; the expected clamp leaves bob's image point 12 pixels
		// inside the right edge and 24 inside the bottom.
		bob.client.sendPosition(new int[] {5000, 0, 5000, 0, 1, 0, 0});
		Pages.await("bob's move clamped", new Pages.Check() { public boolean met() {
			return bobImage.getTransformX() == width - 12 && bobImage.getTransformZ() == height - 24;
		} });
		// width - 2, height - 2 is 10 pixels right of and 22 below the clamped image point, so it
		// must still fall within bob's image.
		assertEquals(bobImage, annWorld.imageAt(width - 2, height - 2));
		assertEquals(annWorld.myImage, annWorld.imageAt(annWorld.myImage.getTransformX(), annWorld.myImage.getTransformZ()));
	}
}
