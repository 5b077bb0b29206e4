package x3d;

import java.awt.Event;

/**
 * Stand-in for the 3D browser's observer interface: what the project's classes implement to hear
 * of AWT events, field changes and loads.
 */
public interface EventObserver {
	public boolean onEvent(Event event);
	public boolean onEvent(int eventId, Object arg, Object argExt);
}
