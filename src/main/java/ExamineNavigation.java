import java.awt.Event;

import x3d.Browser;
import x3d.Field;
import x3d.Node;

/**
 * Examine mode: a horizontal mouse drag turns the root Transform about the y axis, scaled by the
 * navigation speed.
 */
class ExamineNavigation extends AbstractNavigation {
	private Field rootRotation;
	private float angle;

	public ExamineNavigation(Gateway3D owner, Browser browser, Node root) {
		super(owner, browser);
		this.rootRotation = root.getField("rotation");
	}

	public boolean onEvent(int eventId, Object arg, Object argExt) {
		return(false);
	}

	public boolean onEvent(Event ev) {
		switch (ev.id) {
			case Event.MOUSE_DOWN:
				this.lastX = ev.x;
				break;
			case Event.MOUSE_DRAG:
				// 100 pixels to the right turn the root by one radian at speed 1.
				this.angle += (ev.x - this.lastX) * this.speed / 100;
				this.lastX = ev.x;
				this.browser.beginUpdate();
				this.rootRotation.setValueFloatArray(0, -1, new float[] {0.0f, 1.0f, 0.0f, this.angle});
				this.browser.endUpdate();
				break;
		}
		return(false);
	}
}
