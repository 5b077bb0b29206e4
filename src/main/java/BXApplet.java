/*
 * Builds the chat page. init reads the page parameters and creates the lists, the input line and
 * the buttons. It then picks the world: the avatar manager when the page holds the 3D browser
 * applet, else an ImageWorld in the upper half. start runs the connection on its own thread, and
 * stop logs off before stopping the world. Buttons, Enter and member-list clicks go to the client,
 * which reaches the lists and the world through this applet's fields.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The chat applet. It reads its settings from the page, lays out the chat list, the input line,
 * the members list with its buttons and the activity light, and joins the client to the world:
 * the 3D browser's when the page holds one, else a 2D view of its own.
 */
@SuppressWarnings("serial")
public class BXApplet extends Applet implements BrowserHost, ListParent, ActionListener, Runnable {
	protected ScrollingRowList chatList;
	protected ScrollingRowList memberList;
	protected ControlBase memberCaption;
	protected TextField input;
	protected Button sendButton;
	protected Button ignoreButton;
	protected Button unignoreButton;
	protected Button beamButton;
	protected ChatClient client;
	protected ObjectEventListener world;
	protected AvatarManager avatarManager;
	private Hashtable images = new Hashtable();

	public void init() {
		UiStrings.readParams(this);
		setLayout(null);
		Dimension d = size();
		// The members column takes a third of the width, with a 4-pixel gap before it; for a
		// 600-pixel applet side is 200 and main is 396, so the right column runs from 400 to
		// exactly 600.
		int side = d.width / 3;
		int main = d.width - side - 4;
		// top is where the chat list begins: 0 on the 3D page, or just below the 2D view.
		int top = 0;

		chatList = new ScrollingRowList(this, this, "i_chatrows", 100, null, null);
		memberCaption = new ControlBase(this, this, true, "cb_list", "cf_list", null);
		memberList = new ScrollingRowList(this, this, "i_memberrows", 100, null, UiStrings.messages[50]);
		input = new TextField();
		sendButton = new Button(UiStrings.messages[21]);
		ignoreButton = new Button(UiStrings.messages[53]);
		unignoreButton = new Button(UiStrings.messages[56]);
		beamButton = new Button(UiStrings.messages[67]);
		// The client is made before the world because both kinds of world take it as their
		// listener.
		client = new ChatClient(this);

		if (findBrowser() != null) {
			avatarManager = new AvatarManager(this, client, client);
			world = avatarManager;
		} else {
			ImageWorld view = new ImageWorld(this, client);
			add(view);
			view.setBounds(0, 0, main, d.height / 2);
			top = d.height / 2 + 4;
			world = view;
		}

		// The chat list stops 30 pixels above the bottom, which leaves room for the 24-pixel input
		// row at height - 26.
		chatList.layoutAt(0, top, main, d.height - top - 30);
		add(input);
		input.setBounds(0, d.height - 26, main - 64, 24);
		add(sendButton);
		sendButton.setBounds(main - 62, d.height - 26, 62, 24);
		// The caption is 20 pixels narrower than its column, so the 12-pixel activity light fits
		// to its right at width - 14.
		memberCaption.layoutAt(main + 4, 0, side - 20, 18);
		add(client.activity);
		client.activity.setBounds(d.width - 14, 3, 12, 12);
		// Three 26-pixel rows stay free at the bottom; the loop puts button i at height - (3 - i)
		// * 26, so ignore, unignore and beam sit at height - 78, - 52 and - 26.
		memberList.layoutAt(main + 4, 20, side, d.height - 20 - 3 * 26);
		memberList.setControl();
		Button buttons[] = { ignoreButton, unignoreButton, beamButton };
		for (int i = 0; i < buttons.length; i++) {
			add(buttons[i]);
			buttons[i].setBounds(main + 4, d.height - (3 - i) * 26, side, 24);
			buttons[i].addActionListener(this);
		}
		input.addActionListener(this);
		sendButton.addActionListener(this);
		memberList.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				client.selectRow(memberList.rowIdAt(e.getX(), e.getY()));
			}
		});
	}

	/**
	 * Connects on a thread of its own, so the page does not wait for the server.
	 */
	public void start() {
		world.start();
		// connect2Room tries up to three transports and can wait about four seconds on each.
		new Thread(this, "Connect").start();
	}

	public void run() {
		// The server address comes from the chat tag parameter as host:port; a missing parameter
		// gives an empty name.
		client.connect2Room(new ObjectAddress(readString(UiStrings.U_CHAT_TAG, ""), null));
	}

	public void stop() {
		client.stop();
		world.stop();
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Enter in the input field and the send button both send. The field is cleared even
		// without a session, because sendText then echoes the text into the chat list.
		if (source == input || source == sendButton) {
			client.sendText(input.getText(), null);
			input.setText("");
		} else if (source == ignoreButton) {
			client.setIgnored(true);
		} else if (source == unignoreButton) {
			client.setIgnored(false);
		} else if (source == beamButton) {
			client.beamTo();
		}
	}

	/**
	 * The 3D browser applet of this page, found by its class name as Gateway3D finds it.
	 */
	private Applet findBrowser() {
		for (Enumeration e = getAppletContext().getApplets(); e.hasMoreElements(); ) {
			Applet applet = (Applet)e.nextElement();
			if (applet.getClass().getName().equals("blaxxun.blaxxun3d")) return applet;
		}
		return null;
	}

	public ControlBase getLinkedControl() {
		return memberCaption;
	}

	public void onSharedEvt(int id, String state) {
		// Only the 3D page has an avatar manager, so the 2D page drops shared events.
		if (avatarManager != null) avatarManager.onSharedEvt(id, state);
	}

	public void showDocument(String url, String target) {
		try {
			// A relative URL is resolved against the page's own address; a malformed one is only
			// logged.
			getAppletContext().showDocument(new URL(getDocumentBase(), url), target);
		} catch (java.net.MalformedURLException e) {
			ChatClient.log("Illegal url: " + url);
		}
	}

	public String readString(String name, String dflt) {
		String value = getParameter(name);
		return value != null ? value : dflt;
	}

	public boolean readBoolean(String name, boolean dflt) {
		String value = getParameter(name);
		// Case does not matter; a missing parameter or any other text gives dflt.
		if ("true".equalsIgnoreCase(value)) return true;
		if ("false".equalsIgnoreCase(value)) return false;
		return dflt;
	}

	public int readInt(String name, int dflt) {
		try {
			// A missing parameter also ends in the catch, because parseInt(null) throws
			// NumberFormatException.
			return Integer.parseInt(getParameter(name));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public int readIntInRange(String name, int dflt, int min, int max) {
		int value = readInt(name, dflt);
		// Out-of-range values are not clamped: with 1..10 and dflt 5, a page value of 15 gives 5.
		return (value >= min && value <= max) ? value : dflt;
	}

	/**
	 * The image of that name at the code base, loaded to the end and kept.
	 */
	public synchronized Image getNamedImage(String name) {
		if (name == null) return null;
		Image image = (Image)images.get(name);
		if (image == null) {
			image = getImage(getCodeBase(), name);
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			try {
				// The caller blocks until the image has loaded or failed. synchronized keeps two
				// threads from loading the same name at once, and an interrupt only ends the wait
				// early.
				tracker.waitForID(0);
			} catch (InterruptedException e) {
			}
			images.put(name, image);
		}
		return image;
	}
}
