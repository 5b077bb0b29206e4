/*
 * Callbacks for object status, deletion, movement, addition, URL receipt and beaming, and for the
 * own avatar being added, plus clear, start and stop for the listener itself.
 */
import java.util.EventListener;

interface ObjectEventListener extends EventListener {
	public void objectStatus(ObjectEvent e);
	public void objectDeleted(ObjectEvent e);
	public void objectMoved(ObjectEvent e);
	public void objectAdded(ObjectEvent e);
	public void objectReceivedUrl(ObjectEvent e);
	public void objectBeamTo(ObjectEvent e);
	public void myAvatarAdded(ObjectEvent e);
	public void clear();
	public void start();
	public void stop();
}
