/*
 * Tests the 3D side of the chat applet with no server. Each test opens a page holding the chat and
 * 3D browser applets, makes ann (id 1) the own avatar, and then feeds the AvatarManager member
 * events directly. Avatars are looked up in the browser by node names made from the member id, and
 * their Switch shows them when whichChoice is 0. Because the scene changes later than the events,
 * results are polled with Pages.await, and some tests read private fields by reflection to see the
 * manager's queue and thread. Navigation tests send key and mouse Events to the browser and read
 * the bound viewpoint or the root's rotation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import blaxxun.blaxxun3d;
import x3d.Node;

/**
 * The 3D side as the applet joins it: AvatarManager, Gateway3D, the navigations and the event
 * processor, running in the 3D browser stand-in of the example pages.
 */
public class World3DTest {
	private AppletViewer viewer;
	private BXApplet chat;
	private blaxxun3d browser;
	private AvatarManager world;

	private void open(String page, String params[]) throws Exception {
		viewer = Pages.open(page, params);
		chat = (BXApplet)viewer.getApplet("chat");
		browser = (blaxxun3d)viewer.getApplet("world3d");
		world = chat.avatarManager;
		world.myAvatarAdded(new ObjectEvent(this, Pages.user(1, "ann", null)));
	}

	@After
	public void close() {
		if (viewer != null) viewer.stopApplets();
	}

	private UserObject move(UserObject u, int x, int z) {
		// x and z are in hundredths of a unit: move(bob, 100, 50) must show as a translation of
		// 1.0 and 0.5.
		u.updateTransform(new int[] {x, 170, z, 0, 100, 0, 90});
		// The transform is changed on the member first, and then the manager is told that it
		// moved.
		world.objectMoved(new ObjectEvent(this, u));
		return u;
	}

	private UserObject add(int id, String url, int x, int z) {
		UserObject u = Pages.user(id, "member" + id, url);
		world.objectAdded(new ObjectEvent(this, u));
		return move(u, x, z);
	}

	private boolean shown(int id) {
		Node avatarSwitch = Pages.node(browser, id + "switchNode");
		return avatarSwitch != null && avatarSwitch.getField("whichChoice").getValueInt() == 0;
	}

	@Test
	public void walkModeAvatarFollowsItsMovesAndLeaves() throws Exception {
		open("walk.html", new String[0]);
		UserObject bob = add(2, null, 300, -200);
		Pages.await("bob's avatar", new Pages.Check() { public boolean met() { return shown(2); } });
		Node root = browser.getNode("AVATARROOT");
		// Bob's group must be the first child under AVATARROOT.
		assertEquals("2groupnode", root.getField("children").getValueNodeArray(0, -1)[0].getName());
		move(bob, 100, 50);
		Pages.await("bob's move", new Pages.Check() { public boolean met() {
			float t[] = browser.getNode("2groupnode").getField("translation").getValueFloatArray(0, -1);
			return t[0] == 1.0f && t[2] == 0.5f;
		} });
		world.objectDeleted(new ObjectEvent(this, bob));
		Pages.await("bob gone", new Pages.Check() { public boolean met() { return Pages.node(browser, "2groupnode") == null; } });
	}

	@Test
	public void onlyTheNearestAvatarsAreShown() throws Exception {
		// Only one other avatar may be visible. When member 3 comes at (100, 200), the slot must
		// go to it, and member 2, out at (500, -1000), must be hidden.
		open("walk.html", new String[] {"i_maxvisavts=1"});
		add(2, null, 500, -1000);
		Pages.await("the far avatar", new Pages.Check() { public boolean met() { return shown(2); } });
		add(3, null, 100, 200);
		Pages.await("the near avatar", new Pages.Check() { public boolean met() { return shown(3); } });
		Pages.await("the far one hidden", new Pages.Check() { public boolean met() { return !shown(2); } });
	}

	@Test
	public void movesInAFullPoolListEachPendingAvatarOnce() throws Exception {
		open("walk.html", new String[] {"i_maxvisavts=2"});
		UserObject far = add(2, null, 900, 900);
		add(3, null, 100, 100);
		add(4, null, 200, 200);
		// With two slots and three others, the far member stays pending; its five moves must not
		// queue it five times.
		for (int i = 1; i <= 5; i++) move(far, 900 + i, 900);
		Vector pending = (Vector)field(world, "pendingAvatars");
		assertFalse(pending.isEmpty());
		// An element whose last index is its own index occurs only once, so the check fails on any
		// duplicate in the queue.
		for (int i = 0; i < pending.size(); i++) assertEquals(i, pending.lastIndexOf(pending.elementAt(i)));
	}

	@Test
	public void beamToAMemberWithoutAvatarDoesNothing() throws Exception {
		open("walk.html", new String[0]);
		// There is no assertion: the test passes if the beam to a member with no avatar throws
		// nothing.
		world.objectBeamTo(new ObjectEvent(this, Pages.user(5, "eve", null)));
	}

	@Test
	public void gatewayEndedByAnInterruptStartsAgain() throws Exception {
		open("walk.html", new String[0]);
		Thread gateway = (Thread)field(field(world, "gateway"), "thread");
		// An interrupt must end the gateway thread within 5 seconds; start() must then run the
		// manager again, so a member added later is still shown.
		gateway.interrupt();
		gateway.join(5000);
		assertFalse(gateway.isAlive());
		world.start();
		add(2, null, 300, -200);
		Pages.await("bob's avatar", new Pages.Check() { public boolean met() { return shown(2); } });
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only on the object's own runtime class, so a field declared in a
		// superclass would not be found.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void ownAvatarFileReplacesTheDefaultGeometry() throws Exception {
		open("walk.html", new String[0]);
		add(2, Pages.fileUrl("bob.wrl"), 100, 100);
		Pages.await("bob's own geometry", new Pages.Check() { public boolean met() {
			Node child = Pages.node(browser, "2switchChild");
			// Child 1 of the switch child is expected to be the node named in the member's own
			// file, in place of the default geometry.
			return child != null && child.getField("children").getValueNodeArray(0, -1)[1].getName().equals("bob");
		} });
	}

	@Test
	public void failedAvatarUrlLetsTheNextOneLoad() throws Exception {
		open("walk.html", new String[0]);
		add(2, Pages.fileUrl("missing.wrl"), 100, 100);
		final UserObject next = add(3, Pages.fileUrl("bob.wrl"), 200, 100);
		// Gateway3D starts the next load on its next pass with queued actions: the member's next move.
		Pages.await("the second avatar's geometry", new Pages.Check() { public boolean met() {
			// x grows by one on every poll, so each check sends a real move that gives the gateway
			// a pass with queued actions.
			move(next, next.getTransformX() + 1, 100);
			Node child = Pages.node(browser, "3switchChild");
			return child != null && child.getField("children").getValueNodeArray(0, -1)[1].getName().equals("bob");
		} });
	}

	@Test
	public void basAvatarMeshIsDeformedByItsKeyframes() throws Exception {
		open("bas.html", new String[0]);
		add(2, Pages.fileUrl("walker.wrl"), 100, 100);
		Pages.await("the walker mesh", new Pages.Check() { public boolean met() { return Pages.node(browser, "2walker") != null; } });
		Node shape = browser.getNode("2walker").getField("children").getValueNodeArray(0, -1)[0];
		float points[] = shape.getField("geometry").getValueNode().getField("coord").getValueNode().getField("point").getValueFloatArray(0, -1);
		// The first range stays; the second is turned a quarter about y and raised by 0.5.
		assertEquals(-0.2f, points[0], 0.001f);
		// points holds x, y, z in turn, so indices 0 to 2 are the first point and 12 to 14 the
		// fifth.
		assertEquals(0.0f, points[1], 0.001f);
		assertEquals(2.1f, points[13], 0.001f);
		assertEquals(0.2f, Math.abs(points[12]), 0.001f);
		// The fifth point's x and z must not both still be -0.2, so the turn did change them.
		assertFalse(Math.abs(points[12] - -0.2f) < 0.001f && Math.abs(points[14] - -0.2f) < 0.001f);
	}

	@Test
	public void examineModeShowsAvatarsAsLayersWithTheDefaultImage() throws Exception {
		open("examine.html", new String[0]);
		add(2, null, 120, 150);
		final BufferedImage plan = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Pages.await("bob's layer", new Pages.Check() { public boolean met() {
			browser.paint(plan.getGraphics());
			// Masking with 0xffffff drops the alpha byte; the default layer image is expected to
			// paint grey 0xa0a0a0 at (125, 160).
			return (plan.getRGB(125, 160) & 0xffffff) == 0xa0a0a0;
		} });
	}

	@Test
	public void examineDragTurnsTheRoot() throws Exception {
		open("examine.html", new String[0]);
		final Node root = browser.getNode("OBJECTROOT");
		// The drag is repeated until the root has a full four-value rotation to compare with.
		Pages.await("a turn", new Pages.Check() { public boolean met() {
			browser.handleEvent(new Event(browser, 0, Event.MOUSE_DOWN, 100, 100, 0, 0));
			browser.handleEvent(new Event(browser, 0, Event.MOUSE_DRAG, 150, 100, 0, 0));
			return root.getField("rotation").getValueFloatArray(0, -1).length == 4;
		} });
		float before = root.getField("rotation").getValueFloatArray(0, -1)[3];
		browser.handleEvent(new Event(browser, 0, Event.MOUSE_DOWN, 100, 100, 0, 0));
		browser.handleEvent(new Event(browser, 0, Event.MOUSE_DRAG, 150, 100, 0, 0));
		float rotation[] = root.getField("rotation").getValueFloatArray(0, -1);
		assertEquals(1.0f, rotation[1], 0);
		// A 50-pixel drag to the right, from 100 to 150, must turn the root about the y axis
		// (rotation[1] is 1) by 0.05 more.
		assertEquals(before + 0.05f, rotation[3], 0.0001f);
	}

	/**
	 * From eye height 5, turns left a little, then walks forward; returns the angle walked at.
	 */
	private float turnAndWalk(final Node viewpoint) throws Exception {
		viewpoint.getField("position").setValueFloatArray(0, -1, new float[] {1, 5, 2});
		// Left is pressed in 200 ms bursts until the viewpoint's angle is above 0, so the walk
		// that follows starts from a turned facing.
		Pages.await("a turn", new Pages.Check() { public boolean met() throws Exception {
			browser.handleEvent(new Event(browser, 0, Event.KEY_ACTION, 0, 0, Event.LEFT, 0));
			Thread.sleep(200);
			browser.handleEvent(new Event(browser, 0, Event.KEY_ACTION_RELEASE, 0, 0, Event.LEFT, 0));
			Thread.sleep(100);
			return viewpoint.getField("orientation").getValueFloatArray(0, -1)[3] > 0;
		} });
		// Up is held for 300 ms, which must move the viewpoint more than 0.1 units in the tests
		// below.
		browser.handleEvent(new Event(browser, 0, Event.KEY_ACTION, 0, 0, Event.UP, 0));
		Thread.sleep(300);
		browser.handleEvent(new Event(browser, 0, Event.KEY_ACTION_RELEASE, 0, 0, Event.UP, 0));
		Thread.sleep(100);
		return viewpoint.getField("orientation").getValueFloatArray(0, -1)[3];
	}

	@Test
	public void walkingMovesAlongTheFacingAtAvatarHeight() throws Exception {
		open("walk.html", new String[0]);
		Node viewpoint = (Node)browser.getProperty("BoundViewpoint");
		float angle = turnAndWalk(viewpoint);
		float p[] = viewpoint.getField("position").getValueFloatArray(0, -1);
		// The walk starts at height 5 but must end at 1.6, the avatar's height.
		assertEquals(1.6f, p[1], 0.001f);
		float dx = p[0] - 1, dz = p[2] - 2, length = (float)Math.sqrt(dx * dx + dz * dz);
		assertTrue(length > 0.1f);
		// The step must follow the facing: at angle 0 it runs along -z, the VRML default view
		// direction, and a turn by the angle tilts it toward -x by sin(angle).
		assertEquals(-Math.sin(angle), dx / length, 0.01);
		assertEquals(-Math.cos(angle), dz / length, 0.01);
	}

	@Test
	public void withoutGravityWalkingKeepsTheHeight() throws Exception {
		// With collision off there is no gravity, so only the horizontal move is checked and the
		// height must stay at 5.
		open("walk.html", new String[] {"b_collision=false"});
		Node viewpoint = (Node)browser.getProperty("BoundViewpoint");
		turnAndWalk(viewpoint);
		float p[] = viewpoint.getField("position").getValueFloatArray(0, -1);
		assertTrue(Math.abs(p[2] - 2) > 0.1f);
		assertEquals(5f, p[1], 0.001f);
	}

	@Test
	public void sharedTouchGoesOutAndAReceivedOneIsNotSentBack() throws Exception {
		open("walk.html", new String[0]);
		final Vector sent = new Vector();
		// The listener is replaced so that outgoing shared events are recorded instead of being
		// sent.
		world.sharedListener = new BXSharedEventListener() {
			public void sendSharedEvt(int state, String eventString) { sent.addElement(eventString); }
			public void onSharedEvt(int state, String eventString) { }
		};
		Pages.await("a shared touch", new Pages.Check() { public boolean met() {
			browser.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
			browser.handleEvent(new Event(browser, 0, Event.MOUSE_DOWN, 240, 140, 0, 0));
			browser.handleEvent(new Event(browser, 0, Event.MOUSE_UP, 240, 140, 0, 0));
			return sent.size() > 0;
		} });
		// One click must send exactly one event, of the form node.field, "set" and the value,
		// split by carriage returns.
		assertEquals(1, sent.size());
		assertTrue(((String)sent.elementAt(0)).startsWith("lampSensor.touchTime\rset\r"));

		chat.onSharedEvt(1, "lampSensor.touchTime\rset\r12345.5");
		assertEquals(12345.5, browser.getNode("lampSensor").getField("touchTime").getValueDouble(), 0);
		// The received touch sets the sensor to the sent time, and sent still holds one event, so
		// a received event is not sent back.
		assertEquals(1, sent.size());
	}

	@Test
	public void unknownFactoryNameGivesAvatarException() {
		try {
			BXFactory.getClass("BXNoSuchPart");
			fail();
		} catch (AvatarException e) {
			// The message is message 16 followed by the unknown name.
			assertEquals(UiStrings.messages[16] + "BXNoSuchPart", e.getMessage());
		}
	}
}
