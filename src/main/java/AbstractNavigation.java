/*
 * Base for moving the browser's camera and an attached avatar. The constructor polls every 100 ms
 * until the browser reports a bound viewpoint, copies its position and orientation into local
 * arrays, derives a rotation matrix from them, reads the navigation speed and registers itself as
 * an AWT and browser observer. start launches one thread that runs run, which subclasses override
 * together with both onEvent methods. setTarget ties an avatar to the current pose.
 */
import blaxxun.blaxxun3d;

import java.awt.Event;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

abstract class AbstractNavigation implements EventObserver, Runnable {
	protected Gateway3D owner;
	protected Browser browser;
	protected blaxxun3d world;
	protected Field positionField;
	protected Field orientationField;
	protected Node viewpoint;
	protected Thread thread;

	/**
	 * Viewpoint position as x, y, z.
	 */
	protected float position[] = new float[3];
	/**
	 * Axis-angle orientation: axis x, y, z, then the angle in radians.
	 */
	protected float orientation[] = new float[4];
	/**
	 * A 3x3 rotation in row order in elements 0 to 8, followed by a translation in elements 9 to
	 * 11, as vMatrixMul reads it.
	 */
	protected float rotationMatrix[] = new float[12];

	protected int lastX;
	protected int lastY;
	protected float speed;
	protected float facing[] = new float[3];
	protected Avatar3D target;
	protected boolean active = false;

	public AbstractNavigation(Gateway3D owner, Browser browser) {
		// facing starts as local +z (0, 0, 1) until a subclass derives it from the orientation.
		facing[2] = 1.0f;
		this.owner = owner;
		this.browser = browser;
		this.world = (blaxxun3d)browser;
		ChatClient.log("[BX3DNavigation] init");
		this.viewpoint = (Node)browser.getProperty("BoundViewpoint");
		while (this.viewpoint == null) { // Wait until the browser has bound a viewpoint.
			this.viewpoint = (Node)browser.getProperty("BoundViewpoint");
			try { Thread.sleep(100); } catch (Exception e) {};
		}
		this.positionField = this.viewpoint.getField("position");
		this.orientationField = this.viewpoint.getField("orientation");
		// Only the first three or four floats are copied into this object's own arrays.
		System.arraycopy(this.positionField.getValueFloatArray(0, -1), 0, this.position, 0, 3);
		System.arraycopy(this.orientationField.getValueFloatArray(0, -1), 0, this.orientation, 0, 4);			
		// Fills the 12-float matrix that vMatrixMul reads, built from the axis-angle orientation.
		world.rotationMatrix(this.orientation[0], this.orientation[1], this.orientation[2], this.orientation[3], this.rotationMatrix);
		this.speed = ((Node)browser.getProperty("BoundNavigationinfo")).getField("speed").getValueFloat();
		browser.addAWTObserver(this);
		browser.addBrowserObserver(this);
		ChatClient.log("[BX3DNavigation] init completed");
	}

	public void start() {
		// The null check makes repeated start calls create at most one thread.
		if (thread == null) {
			this.thread = new Thread(this, "Navigation thread");
			this.thread.start();
		}
	}

	/**
	 * With this empty default the thread ends at once; WalkNavigation overrides it with its frame
	 * loop.
	 */
	public void run() { }

	public void stop() {
		if (thread != null) {
			// From the navigation thread itself, its loop ends on its own once thread is null.
			if (this.thread != Thread.currentThread()) this.thread.stop();
			// A null thread is what the loop in WalkNavigation.run tests to end.
			this.thread = null;
		}
	}

	public abstract boolean onEvent(Event ev);
	public abstract boolean onEvent(int eventId, Object arg, Object argExt);

	/**
	 * Precondition: target is not null. The avatar takes the current viewpoint pose, and its
	 * translation is reported as the viewpoint.
	 */
	protected void setTarget(Avatar3D target) {
		this.target = target;
		this.target.setPose(this.position, this.orientation);
		this.owner.avatarManager.updateViewpoint(new ObjectEvent(this, this.target), this.target, this.target.getTranslation());
	}

	protected void onTargetChanged(Avatar3D target) { }

	/**
	 * Euclidean distance over the first three components; (0,0,0) and (3,4,0) give 5.
	 */
	public static float getDistance(float v1[], float v2[]) {
		return((float)Math.sqrt((v1[0] - v2[0]) * (v1[0] - v2[0]) + (v1[1] - v2[1]) * (v1[1] - v2[1]) + (v1[2] - v2[2]) * (v1[2] - v2[2])));
	}

	/**
	 * Multiplies the row vector a by the 3x3 part of b and adds b's translation, returning a new
	 * array. With b as identity and zero translation, a = (0,0,1) gives (b[6], b[7], b[8]) =
	 * (0,0,1).
	 */
	public static float[] vMatrixMul(float a[], float b[]) {
		float d[] = new float[3];
		d[0] = a[0] * b[0] + a[1] * b[3] + a[2] * b[6] + b[9];
		d[1] = a[0] * b[1] + a[1] * b[4] + a[2] * b[7] + b[10];
		d[2] = a[0] * b[2] + a[1] * b[5] + a[2] * b[8] + b[11];
		return(d);	
	}
}
