/*
 * Base for objects bound to a browser. attach stores the browser, the owning gateway and that
 * gateway's applet before calling onInit, so these fields are already set when onInit runs.
 * Outgoing commands pass through sendCommand to the owner's sendEvent.
 */
import java.applet.Applet;
import java.awt.Event;

import x3d.Browser;
import x3d.EventObserver;

abstract class BrowserBinding implements EventObserver {
	public Browser browser;
	private Gateway3D owner;
	protected Applet applet;

	protected final void attach(Browser browser, Gateway3D owner) {
		this.browser = browser;
		this.owner = owner;
		this.applet = owner.avatarManager.applet;
		onInit();
	}

	protected abstract void onInit();
	protected abstract void onCommand(String part, String action, String params[]);

	protected final void sendCommand(String part, String action, String target, String params[]) {
		this.owner.sendEvent(part, action, target, params);
	}

	public abstract boolean onEvent(int eventId, Object arg, Object argExt);
	public abstract boolean onEvent(Event event);

}
