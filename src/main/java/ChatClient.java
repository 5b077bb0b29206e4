/*
 * Runs the chat session for the applet. connect2Room parses the server address and tries UDP, then
 * the TCP tunnel, then the HTTP tunnel; for each it starts a receiver thread and polls until the
 * server's LOGIN reply sets loggedIn. The receiver hands each message to processStream. Its
 * dispatch updates the Place, the members-list maps and the chat list, and passes avatar changes
 * to the applet's world. loggedIn, transport and receiver are shared by the connecting, receiving
 * and AWT threads, and most outgoing calls are dropped until logged in.
 */
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * The chat client. It reaches the community server over UDP or, where that fails, through a TCP
 * or an HTTP tunnel, keeps the place and its members, and hands every change to the world, the
 * chat list and the members list. Each message is a type byte, the session or user id, a sequence
 * number, a label and the fields of its type.
 */
class ChatClient extends TunnelHost implements BXWorldListener, BXSharedEventListener, Runnable {
	/**
	 * Type codes, the first byte of every message in both directions; dispatch switches on the
	 * received one.
	 */
	static final int LOGIN = 1;
	static final int PLACE = 2;
	static final int USER = 3;
	static final int URL = 4;
	static final int MOVE = 5;
	static final int LEAVE = 6;
	static final int TEXT = 7;
	static final int SHARED = 8;
	static final int CHANNEL = 9;
	/** How long each transport may take for the server's login answer. */
	static final int ANSWER_MILLIS = 4000;

	private BXApplet applet;
	private UserObject me;
	/**
	 * The id from the server's LOGIN reply; send writes it into every message, so it is 0 until
	 * the first reply.
	 */
	private int myId;
	/**
	 * The receiver thread sets it on LOGIN and tryTransport polls it; closeTransport clears it.
	 */
	private boolean loggedIn = false;
	protected Place place;
	private ObjectAddress room;
	private TunnelConnection transport;
	private InetAddress serverAddress;
	private String serverName;
	private int serverPort;
	private Thread receiver;
	private Color chatColor;
	/**
	 * addMemberRow and removeMemberRow keep these two maps in step.
	 */
	private Hashtable rowsByUser = new Hashtable();	// user id -> row id
	private Hashtable usersByRow = new Hashtable();	// row id -> user
	/**
	 * The member picked in the members list and the target of ignore and beam; it is cleared when
	 * that member leaves.
	 */
	protected UserObject selected;

	protected ChatClient(BXApplet applet) {
		this.applet = applet;
		this.activity = new ActivityLight();
		try {
			// A missing or malformed colour parameter leaves chatColor null.
			chatColor = Color.decode(applet.readString(UiStrings.C_CHAT_TAG, null));
		} catch (Exception e) {
			chatColor = null;
		}
	}

	static void log(String line) {
		System.out.println(line);
	}

	protected void showMessage(String text) {
		applet.chatList.addTextRow(text, null, null, null);
		applet.chatList.repaint();
	}

	// =======================================================================
	// Connection
	// =======================================================================

	/**
	 * Tries UDP, then the TCP tunnel, then the HTTP tunnel, each for ANSWER_MILLIS. The address
	 * name is "host:port".
	 */
	public boolean connect2Room(ObjectAddress oa) {
		showMessage(UiStrings.messages[93]);
		// The own user is rebuilt on each connect; the second argument is true only on the 3D
		// page.
		me = new UserObject(applet, applet.avatarManager != null);
		if (me.getName() == null) me.setName(UiStrings.messages[9]);
		try {
			String name = oa.getName();
			// The last colon splits off the port: "host:1234" gives host and 1234, and a name
			// without a colon uses port 80. A bad port or an unknown host throws and ends in the
			// failure notice below.
			int colon = name.lastIndexOf(':');
			serverName = colon >= 0 ? name.substring(0, colon) : name;
			serverPort = colon >= 0 ? Integer.parseInt(name.substring(colon + 1)) : 80;
			serverAddress = InetAddress.getByName(serverName);
			for (int kind = 0; kind < 3; kind++) {
				// The two extra notices appear only before the HTTP tunnel, which is the last
				// attempt.
				if (kind == 2) {
					showMessage(UiStrings.messages[101]);
					showMessage(UiStrings.messages[100]);
				}
				if (tryTransport(kind)) return true;
			}
		} catch (Exception e) {
			log("[ChatClient] " + e);
		}
		showMessage(UiStrings.messages[111]);
		return false;
	}

	/**
	 * Returns true once the LOGIN reply has arrived. The receiver starts before the first send so
	 * that reply cannot be missed. Only a status of 0 starts the poll, every 50 ms and at most 80
	 * times for 4000 ms.
	 */
	private boolean tryTransport(int kind) {
		int status = -1;
		try {
			if (kind == 0) {
				UdpTransport udp = new UdpTransport(this);
				// The one-second timeout holds only while waiting for the LOGIN reply; after login
				// it is reset to 0 below.
				udp.setSoTimeout(1000);
				transport = udp;
				startReceiver();
				status = openSession();
			} else if (kind == 1) {
				transport = new TcpTransport(this, serverAddress, serverPort, true);
				startReceiver();
				status = transport.proxyConnect();
			} else {
				transport = new HttpTunnel(this, serverAddress, serverPort);
				startReceiver();
				status = transport.proxyConnect();
			}
			for (int waited = 0; status == 0 && !loggedIn && waited < ANSWER_MILLIS; waited += 50) {
				Thread.sleep(50);
			}
		} catch (Exception e) {
			log("[ChatClient] transport " + kind + ": " + e);
		}
		if (loggedIn) {
			if (kind == 0) {
				try {
					((UdpTransport)transport).setSoTimeout(0);
				} catch (Exception e) {
				}
			}
			return true;
		}
		// A failed attempt closes its transport, which also ends its receiver thread, before the
		// next kind is tried.
		closeTransport();
		return false;
	}

	private void startReceiver() {
		receiver = new Thread(this, "Receiver");
		receiver.start();
	}

	/**
	 * The receiver thread: reads from the open transport until it is closed.
	 */
	public void run() {
		Thread self = Thread.currentThread();
		// The loop ends once closeTransport or a newer startReceiver replaces the receiver field,
		// so each attempt's thread stops with it. transport is copied because another thread may
		// null it.
		while (receiver == self) {
			TunnelConnection t = transport;
			if (t == null) break;
			t.receive();
			// An empty receive sleeps 50 ms and turns the light off; processStream turns it on
			// again.
			if (getPacketLength() <= 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				activity.setActive(false);
			}
		}
	}

	private void closeTransport() {
		TunnelConnection t = transport;
		// The fields are cleared before close, so send and the receiver loop drop the transport
		// first; errors on close are ignored.
		transport = null;
		receiver = null;
		loggedIn = false;
		if (t != null) {
			try {
				t.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sends LOGIN and, when the own user has an avatar URL, URL.
	 */
	protected int openSession() {
		// Name, prefix and suffix are joined by \001, and the flags travel in the sequence field.
		String label = me.getName() + "\001" + me.getPrefix() + "\001" + me.getSuffix();
		int status = send(LOGIN, me.getFlags(), label, null);
		if (me.getUrl() != null) send(URL, 0, me.getUrl(), null);
		return status;
	}

	protected void handleFailure() {
		// Only a live session reports the loss; during a trial nothing happens and tryTransport's
		// wait simply runs out.
		if (loggedIn) {
			closeTransport();
			showMessage(UiStrings.messages[81] + serverName);
		}
	}

	private int send(int type, int sequence, String label, int transform[]) {
		TunnelConnection t = transport;
		if (t == null) return -1;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The layout is the type byte, myId, the sequence, the label by writeUTF (a two-byte
			// length, then modified UTF-8) and, for MOVE, seven transform ints. A label over 65535
			// encoded bytes throws UTFDataFormatException and gives -1.
			out.writeByte(type);
			out.writeInt(myId);
			out.writeInt(sequence);
			out.writeUTF(label);
			if (transform != null) {
				// transform must hold at least seven ints.
				for (int i = 0; i < 7; i++) out.writeInt(transform[i]);
			}
			return t.send(new NetPacket(0, 0, 0, bytes.toByteArray(), serverAddress.getAddress(), serverPort));
		} catch (IOException e) {
			return -1;
		}
	}

	public void logoff() {
		// LEAVE goes out only over a live session; the transport is closed either way.
		if (loggedIn) send(LEAVE, 0, "", null);
		closeTransport();
	}

	public void stop() {
		logoff();
		applet.world.clear();
	}

	// =======================================================================
	// Received messages
	// =======================================================================

	protected void processStream(DataInputStream in) throws IOException {
		activity.setStalled(false);
		activity.setActive(true);
		int type = in.readByte();
		// The header is read in the order send writes it: sender id, sequence, label.
		NetPacket packet = new NetPacket(in.readInt(), in.readInt(), in.readUTF());
		try {
			dispatch(type, packet, in);
		} catch (RuntimeException e) {
			log("[ChatClient] message " + type + ": " + e);
		}
	}

	private void dispatch(int type, NetPacket packet, DataInputStream in) throws IOException {
		int id = packet.getSessionId();
		// user is null before the first PLACE arrives and for unknown senders.
		UserObject user = place == null ? null : place.findObject(id);
		ObjectEventListener world = applet.world;
		switch (type) {
			case LOGIN:
				// The id in the reply becomes the id of every later outgoing message.
				myId = id;
				loggedIn = true;
				break;
			case PLACE:
				place = new Place(packet);
				room = new ObjectAddress(place);
				showMessage(me.getName() + UiStrings.messages[26] + place.getName() + "\"");
				break;
			case USER:
				if (user != null) break;
				// A USER with the own id reuses me, so the world gets myAvatarAdded for it and
				// objectAdded for everyone else; a repeated known id was skipped above.
				if (id == myId) {
					me.setObjectIdValue(id);
					user = me;
				} else {
					user = new UserObject(packet);
				}
				place.addObject(user);
				addMemberRow(user);
				showMessage(user.getName() + UiStrings.messages[45]);
				if (user == me) world.myAvatarAdded(new ObjectEvent(this, me));
				else world.objectAdded(new ObjectEvent(this, user));
				break;
			case URL:
				if (user == null) break;
				user.setUrl(packet.getLabel());
				world.objectReceivedUrl(new ObjectEvent(this, user));
				break;
			case MOVE:
				if (user == null) break;
				int transform[] = new int[7];
				// Seven transform ints follow the header, just as send writes them.
				for (int i = 0; i < 7; i++) transform[i] = in.readInt();
				user.updateTransform(transform);
				world.objectMoved(new ObjectEvent(this, user));
				break;
			case LEAVE:
				// The member is taken from the place first, so a second LEAVE for the same id
				// finds nothing and stops.
				user = place.removeObject(id);
				if (user == null) break;
				removeMemberRow(user);
				showMessage(user.getName() + UiStrings.messages[46]);
				world.objectDeleted(new ObjectEvent(this, user));
				break;
			case TEXT:
				if (user == null) break;
				// For prefix "", name "ann", suffix "" and label "hi", the row reads "ann" +
				// messages[24] + ": hi", drawn in chatColor.
				applet.chatList.addTextRow(user.getPrefix() + user.getName() + user.getSuffix()
						+ UiStrings.messages[24] + ": " + packet.getLabel(), null, chatColor, null);
				applet.chatList.repaint();
				break;
			case SHARED:
				// Here the sequence field carries the state and the label the event string.
				onSharedEvt(packet.getSequence(), packet.getLabel());
				break;
			case CHANNEL:
				// Here id names the channel and the sequence a member. The channel is made on its
				// first message, and one mode char follows the header.
				WhisperChannel channel = place.getChannel(id);
				if (channel == null) {
					channel = new WhisperChannel(id, packet.getLabel(), this);
					place.addChannel(channel);
				}
				user = place.findObject(packet.getSequence());
				if (user != null) channel.addItem(user);
				channel.setMode(in.readChar(), user);
				break;
		}
	}

	// =======================================================================
	// The world and the page
	// =======================================================================

	public void pilotMoved(ObjectEvent e) {
		sendPosition(e.getObjectCoordinates());
	}

	public void sendPosition(int pos[]) {
		if (loggedIn) send(MOVE, 0, "", pos);
	}

	public void mouseClicked(ObjectEvent e) {
		// Clicking a member's avatar selects that member's row; a member without a row changes
		// nothing.
		Integer row = (Integer)rowsByUser.get(e.getObjectId());
		if (row != null) selectRow(row.intValue());
	}

	public void sendSharedEvt(int state, String eventString) {
		if (loggedIn) send(SHARED, state, eventString, null);
	}

	public void onSharedEvt(int state, String eventString) {
		applet.onSharedEvt(state, eventString);
	}

	public boolean sendText(String text, UserObject recipient) {
		// Without a session the text is only echoed locally after a notice; with one, true means
		// the transport took it.
		if (!loggedIn) {
			showMessage(UiStrings.messages[23] + text);
			return false;
		}
		return send(TEXT, 0, text, null) == 0;
	}

	// =======================================================================
	// The members list
	// =======================================================================

	private void addMemberRow(UserObject user) {
		// Each new row goes into both maps, so clicks and later updates can find the member.
		int row = applet.memberList.addTextRow(user.getName(), null, null, null);
		rowsByUser.put(user.getObjectId(), new Integer(row));
		usersByRow.put(new Integer(row), user);
		applet.memberList.setControl();
		applet.memberList.repaint();
	}

	private void removeMemberRow(UserObject user) {
		Integer row = (Integer)rowsByUser.remove(user.getObjectId());
		if (row == null) return;
		usersByRow.remove(row);
		// A member who has left can no longer be ignored or beamed to.
		if (selected == user) selected = null;
		applet.memberList.removeRow(row.intValue());
		applet.memberList.setControl();
	}

	protected void selectRow(int row) {
		UserObject user = (UserObject)usersByRow.get(new Integer(row));
		if (user == null) return;
		selected = user;
		applet.memberList.clearSelection();
		applet.memberList.setRowSelected(row, true);
		applet.memberList.repaint();
	}

	/**
	 * Sets the member's ignored flag, which the world reads, and shows it in the row's style.
	 */
	protected void setIgnored(boolean ignored) {
		UserObject user = selected;
		// The own user cannot be ignored. Ignoring sets italic and unignoring restores the default
		// font, and objectStatus lets the world hide or show the avatar.
		if (user == null || user == me) return;
		user.setIgnored(ignored);
		Integer row = (Integer)rowsByUser.get(user.getObjectId());
		applet.memberList.updateRow(row.intValue(), user.getName(), ignored ? applet.memberList.fontForStyle(Font.ITALIC) : null, null);
		applet.memberList.repaint();
		applet.world.objectStatus(new ObjectEvent(this, user));
	}

	protected void beamTo() {
		// Beaming to oneself is skipped; the world moves the own avatar to the target.
		if (selected != null && selected != me) applet.world.objectBeamTo(new ObjectEvent(this, selected));
	}
}
