/*
 * Operations a world view offers: setup and state queries, text input and output, colour and
 * background settings, and notices about avatars, objects, peers, rooms, progress, server loss and
 * timer ticks. addUiListener and askForName take a ClientApi.
 */
import java.util.Enumeration;

interface WorldUiListener {
	public void addUiListener(ClientApi uiListener);

	public void init();
	public void clear();
	public boolean hasWorld();
	public boolean isWorld3D();

	public void askForName(ClientApi uiListener);
	public void appendText(String text);
	public void sendText(String text);
	
	public void setFSAndColor(String backColor, String fuserBackColor, String buserBackColor, String buserForeColor);

	public void setWorldBackground(String bgTile);

	public void onAvatarBeamTo(UserObject destUser);
	public void onAvatarChanged(UserObject newUser);
	public void onAvatarDelete(UserObject oldUser);
	public void onAvatarMoved(UserObject newUser);
	public void onAvatarUrl(UserObject requestedUser);

	public void onCheckMembers(WhisperChannel wc, UserObject user);
	public void onCheckObjects(int toUser, UserObject user);
	public void onCheckRooms(Enumeration e);

	public void onAvObjectDelete(int objId, UserObject user);
	public void onMyObjectDelete(int objId);
	public void onPbObjectDelete(int objId);

	public void onPeerClose(UserObject user, UserObject peer);
	public void onPeerRequest(UserObject peer);  // peer-request
	/**
	 * A short holds port numbers above 32767 as negative values.
	 */
	public void onPeerRequestAnswer(UserObject otherUser, short peerPort);

	public void onProgress(String msg);
	public void onRoomOpen(ObjectAddress orig, Enumeration entries, UserObject user);
	public void onServerLost();
	public void onText(UserObject user, int textType, String text, String textCol);
	public void onTimerTick(long time);
}
