/**
 * Shared events of the world: sendSharedEvt hands a local one out, onSharedEvt takes a received one.
 */
interface BXSharedEventListener {
	public void sendSharedEvt(int state, String eventString);
	public void onSharedEvt(int state, String eventString);
}
