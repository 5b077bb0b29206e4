import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The 2D world, for pages without a 3D browser: every member as an image with a name label. The
 * own image is dragged with the mouse and its position goes to the others; a press on an image
 * selects that member.
 */
@SuppressWarnings("serial")
class ImageWorld extends Canvas implements ObjectEventListener {
	private BXApplet applet;
	private BXWorldListener listener;
	protected Hashtable images = new Hashtable();	// user id -> ImageUserObject
	protected ImageUserObject myImage;
	private boolean dragging = false;
	private int grabX;
	private int grabY;

	protected ImageWorld(BXApplet applet, BXWorldListener listener) {
		this.applet = applet;
		this.listener = listener;
		setBackground(Color.white);
	}

	private ImageUserObject add(ObjectEvent evt) {
		ImageUserObject.setScreenSize(getSize().width, getSize().height);
		ImageUserObject u = new ImageUserObject(applet, evt, evt.getUrl(), this);
		images.put(evt.getObjectId(), u);
		repaint();
		return u;
	}

	public void objectAdded(ObjectEvent evt) {
		if (!images.containsKey(evt.getObjectId())) add(evt);
	}

	/**
	 * The own image starts where it was put, and the others are told.
	 */
	public void myAvatarAdded(ObjectEvent evt) {
		myImage = add(evt);
		listener.pilotMoved(new ObjectEvent(this, myImage));
	}

	public void objectMoved(ObjectEvent evt) {
		ImageUserObject u = (ImageUserObject)images.get(evt.getObjectId());
		if (u == null) return;
		u.clampTransform((int[])evt.getObjectCoordinates().clone());
		repaint();
	}

	public void objectDeleted(ObjectEvent evt) {
		images.remove(evt.getObjectId());
		repaint();
	}

	/**
	 * An ignored member's image is hidden.
	 */
	public void objectStatus(ObjectEvent evt) {
		ImageUserObject u = (ImageUserObject)images.get(evt.getObjectId());
		if (u == null) return;
		u.setIgnored(evt.getIgnored());
		repaint();
	}

	public void objectReceivedUrl(ObjectEvent evt) {
		ImageUserObject u = (ImageUserObject)images.get(evt.getObjectId());
		if (u == null) {
			objectAdded(evt);
			return;
		}
		u.loadImage(evt.getUrl());
		repaint();
	}

	/**
	 * The own image goes to the target's position.
	 */
	public void objectBeamTo(ObjectEvent evt) {
		ImageUserObject target = (ImageUserObject)images.get(evt.getObjectId());
		if (target == null || myImage == null) return;
		myImage.clampTransform((int[])target.getTransform().clone());
		listener.pilotMoved(new ObjectEvent(this, myImage));
		repaint();
	}

	public void clear() {
		images.clear();
		myImage = null;
		repaint();
	}

	public void start() {
		repaint();
	}

	public void stop() {
		clear();
	}

	public void paint(Graphics g) {
		ImageUserObject.setScreenSize(getSize().width, getSize().height);
		for (Enumeration e = images.elements(); e.hasMoreElements(); ) {
			ImageUserObject u = (ImageUserObject)e.nextElement();
			u.paintImage(g);
			u.paintLabel(g);
		}
	}

	/**
	 * The topmost shown image under the point, or null.
	 */
	protected ImageUserObject imageAt(int x, int y) {
		ImageUserObject found = null;
		for (Enumeration e = images.elements(); e.hasMoreElements(); ) {
			ImageUserObject u = (ImageUserObject)e.nextElement();
			if (!u.isIgnored() && u.isHit(x, y)) found = u;
		}
		return found;
	}

	public boolean mouseDown(Event e, int x, int y) {
		ImageUserObject hit = imageAt(x, y);
		dragging = hit != null && hit == myImage;
		if (dragging) {
			grabX = x - hit.getTransformX();
			grabY = y - hit.getTransformZ();
		}
		if (hit != null) listener.mouseClicked(new ObjectEvent(this, hit));
		return true;
	}

	public boolean mouseDrag(Event e, int x, int y) {
		if (!dragging) return true;
		int transform[] = (int[])myImage.getTransform().clone();
		transform[0] = x - grabX;
		transform[2] = y - grabY;
		myImage.clampTransform(transform);
		listener.pilotMoved(new ObjectEvent(this, myImage));
		repaint();
		return true;
	}

	public boolean mouseUp(Event e, int x, int y) {
		dragging = false;
		return true;
	}
}
