import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

import blaxxun.blaxxun3d;
import x3d.Node;

/**
 * Two members on the walk page through the community server stand-in.
 */
public class WalkTogetherTest extends ServerPages {
	private BXApplet ann, bob;
	private blaxxun3d annBrowser, bobBrowser;

	@Before
	public void meet() throws Exception {
		startServer(false, false);
		ann = join("walk.html", "ann");
		bob = join("walk.html", "bob");
		annBrowser = (blaxxun3d)((AppletViewer)viewers.elementAt(0)).getApplet("world3d");
		bobBrowser = (blaxxun3d)((AppletViewer)viewers.elementAt(1)).getApplet("world3d");
		Pages.await("bob's avatar in ann's world", new Pages.Check() { public boolean met() { return shown(annBrowser, 2); } });
	}

	private static boolean shown(blaxxun3d browser, int id) {
		Node avatarSwitch = Pages.node(browser, id + "switchNode");
		// In a VRML Switch whichChoice 0 shows the first child and -1 shows none, so 0 counts as
		// shown.
		return avatarSwitch != null && avatarSwitch.getField("whichChoice").getValueInt() == 0;
	}

	private static void click(blaxxun3d browser, int x, int y) {
		// Paints one 400 by 400 frame first, then sends the press and the release at the same
		// point.
		browser.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
		browser.handleEvent(new Event(browser, 0, Event.MOUSE_DOWN, x, y, 0, 0));
		browser.handleEvent(new Event(browser, 0, Event.MOUSE_UP, x, y, 0, 0));
	}

	private static float[] position(blaxxun3d browser) {
		return ((Node)browser.getProperty("BoundViewpoint")).getField("position").getValueFloatArray(0, -1);
	}

	@Test
	public void clickSelectsAndTheActionsReachTheAvatar() throws Exception {
		// bob stands at the start, (1, 2): 20 pixels a unit from the middle of the plan.
		click(annBrowser, 220, 240);
		// The middle of the 400-pixel plan is 200, so bob at (1, 2) is at 200 + 1·20 = 220 and 200
		// + 2·20 = 240.
		assertEquals("bob", ann.client.selected.getName());

		press(ann, ann.ignoreButton);
		Pages.await("bob hidden", new Pages.Check() { public boolean met() { return !shown(annBrowser, 2); } });
		press(ann, ann.unignoreButton);
		// After the unignore, bob reappears in ann's world with his next move, so each check makes
		// him walk forward for 100 ms.
		Pages.await("bob shown with his next move", new Pages.Check() { public boolean met() throws Exception {
			bobBrowser.handleEvent(new Event(bobBrowser, 0, Event.KEY_ACTION, 0, 0, Event.UP, 0));
			Thread.sleep(100);
			bobBrowser.handleEvent(new Event(bobBrowser, 0, Event.KEY_ACTION_RELEASE, 0, 0, Event.UP, 0));
			return shown(annBrowser, 2);
		} });

		press(ann, ann.beamButton);
		int bobAt[] = ann.client.place.findObject(2).getTransform();
		final float annAt[] = position(annBrowser);
		// Transforms are in hundredths of a unit, so they are divided by 100; on the ground plane,
		// with y set to 0, ann must land 3.2 units from bob, within 0.02.
		assertEquals(3.2f, AbstractNavigation.getDistance(new float[] {annAt[0], 0, annAt[2]}, new float[] {bobAt[0] / 100f, 0, bobAt[2] / 100f}), 0.02f);
		Pages.await("ann's avatar there in bob's world", new Pages.Check() { public boolean met() {
			Node annAvatar = Pages.node(bobBrowser, "1groupnode");
			if (annAvatar == null) return false;
			float t[] = annAvatar.getField("translation").getValueFloatArray(0, -1);
			return Math.abs(t[0] - annAt[0]) < 0.01f && Math.abs(t[2] - annAt[2]) < 0.01f;
		} });
	}

	@Test
	public void touchInOneWorldSetsTheSensorInTheOther() throws Exception {
		final Node annSensor = annBrowser.getNode("lampSensor");
		final Node bobSensor = bobBrowser.getNode("lampSensor");
		click(annBrowser, 240, 140);
		// A touchTime above 0 shows that the click at (240, 140) touched the lamp's sensor in
		// ann's world.
		assertTrue(annSensor.getField("touchTime").getValueDouble() > 0);
		Pages.await("the touch in bob's world", new Pages.Check() { public boolean met() {
			// Bob's sensor must get the very same time, so the shared event carries ann's value
			// rather than a new touch of bob's.
			return bobSensor.getField("touchTime").getValueDouble() == annSensor.getField("touchTime").getValueDouble();
		} });
	}
}
