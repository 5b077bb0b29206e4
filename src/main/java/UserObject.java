/*
 * Adds user state to a scene object: moderation flags, rank and level, an avatar URL, a type code
 * in the top byte of flags, a name prefix and suffix, and a seven-int pose. Constructors start
 * from defaults, from host settings, from an id and name, or from a packet whose sequence becomes
 * the flags. updateTransform raises the changed flag when any pose entry differs, and
 * consumeChanged returns and clears it, so each change is reported once.
 */
import java.awt.Rectangle;

class UserObject extends SceneObject {

	static final boolean DEBUG_MODE = false;
	static final boolean STRICT_MODE = true;

	// User types to be returned from getTypeByte()
	public static final int TYPE_NONE = 0x00;
	/**
	 * Type codes stored in the top byte of flags.
	 */
	public static final int TYPE_SMALL = 0x11;
	public static final int TYPE_3D = 0x12;
	public static final int TYPE_3D_ALT = 0x13;
	public static final int TYPE_2D = 0x21;
	public static final int TYPE_2D_ALT = 0x31;
	public static final int TYPE_LARGE = 0x41;

	// User flags
	public static final byte FLAG_1 = 0x01;
	public static final byte FLAG_2 = 0x02;
	public static final byte FLAG_4 = 0x04;
	public static final byte FLAG_8 = 0x08;
	public static final byte FLAG_16 = 0x10;
	public static final byte FLAG_32 = 0x20;

	private int rank;
	private boolean ignored = false;
	private boolean speaking = false;

	private boolean fromSettings = false;

	// Pose in 1/100 units: translation at 0-2, rotation axis at 3-5, rotation angle at 6
	protected boolean changed = false;
	/**
	 * Every constructor starts at Y 170 with axis (0, 100, 0) and angle 90, which is 1.7 and PI
	 * once divided as in Avatar3D.
	 */
	private int transform[];	// [7]

	private boolean muted;
	private boolean locked;

	private int flags;

	private short level;

	private String url;

	// Name-related fields
	private String prefix;
	private String suffix;

	protected final boolean isMuted() { return muted; }
	protected final boolean isLocked() { return locked; }
	protected final boolean isFromSettings() { return fromSettings; }
	protected final boolean isSpeaking() { return speaking; }
	protected final boolean isIgnored() { return ignored; }
	protected final short getLevel() { return level; }
	protected final int getRank() { return rank; }
	protected final int getFlags() { return flags; }
	protected final String getUrl() { return url; }
	protected final String getPrefix() { return prefix; }
	protected final String getSuffix() { return suffix; }

	protected String getDisplayName() {
		String displayName = getName();
		// Level 2 shows as "Name (3)"; level 0 adds nothing.
		if (level > 0) displayName += " (" + (level + 1) + ")"; // level 0 -> 1st
		return displayName;
	}
	/**
	 * Flags 0x12000000 give 0x12, which is TYPE_3D.
	 */
	protected int getTypeByte() { return (flags >> 24) & 0xFF; }
	protected final int getTransformX() { return transform[0]; }
	protected final int getTransformY() { return transform[1]; }
	protected final int getTransformZ() { return transform[2]; }

	protected synchronized int[] getTransform() { return transform; }
	/**
	 * Arrays shorter than 7 are ignored. Otherwise the caller's array is kept as given, not
	 * copied, and changed is raised if any of the seven pose entries differs.
	 */
	protected synchronized Rectangle updateTransform(int transform[]) {
		if (transform == null || transform.length < 7) return null;
		for (int i = 0; i < 7; i++) {
			if (transform[i] != this.transform[i]) {
				changed = true;
				break;
			}
		}
		this.transform = transform;
		return null;
	}

	protected final void setLocked(boolean locked) { this.locked = locked; }
	protected final void setMuted(boolean muted) { this.muted = muted; }
	protected final void setSpeaking(boolean speaking) { this.speaking = speaking; }
	protected final void setRank(int rank) { this.rank = rank; }
	protected final void setLevel(short level) { this.level = level; }
	protected final void setIgnored(boolean ignored) { this.ignored = ignored; }
	protected final void setFlags(int flags) { this.flags = flags; }
	/**
	 * Replaces all flags, clearing the lower 24 bits: setTypeByte(0x21) leaves flags at
	 * 0x21000000.
	 */
	protected final void setTypeByte(int type) { this.flags = (((type & 0xFF) << 24) & 0xFF000000); }

	protected final void setUrl(String url) {
		if (url != null) this.url = new String(url);
	}

	/**
	 * Parses "\001"-separated parts: "Bob\001Dr \001 Jr" gives name "Bob", prefix "Dr " and suffix
	 * " Jr", and a third separator ends the suffix. With only one separator the name is still cut
	 * but prefix and suffix are left unchanged.
	 */
	protected void setName(String name) {
		if (name == null) return;
		int prefixIndex = name.indexOf('\001');
		if (prefixIndex >= 0) {
			int suffixIndex = name.indexOf('\001', prefixIndex + 1);
			if (suffixIndex >= 0) {
				int endIndex = name.indexOf('\001', suffixIndex + 1);
				if (endIndex < 0) endIndex = name.length();
				prefix = name.substring(prefixIndex + 1, suffixIndex);
				suffix = name.substring(suffixIndex + 1, endIndex);
			}
			name = name.substring(0, prefixIndex);
		}
		super.setName(name);
	}

	protected UserObject() {
		this.transform = new int[7];
		transform[1] = 170;
		transform[4] = 100;
		transform[6] = 90;

		muted = false;
		locked = false;
		flags = 0;
	}

	/**
	 * Builds the local user from host settings. Prefix and suffix default to empty, and the
	 * nickname goes straight to SceneObject without separator parsing.
	 */
	protected UserObject(BrowserHost host, boolean is_3d) {
		this.transform = new int[7];
		transform[1] = 170;
		transform[4] = 100;
		transform[6] = 90;

		muted = false;
		locked = false;
		flags = 0;

		int defaultUserType;
		String userTypeFieldName;
		this.fromSettings = true;

		prefix = host.readString("prenickname", "");
		suffix = host.readString("postnickname", "");
		super.setName(host.readString("nickname", null));

		if (is_3d) {
			defaultUserType = UserObject.TYPE_3D;
			userTypeFieldName = "u_3dme";
		} else {
			defaultUserType = UserObject.TYPE_2D;
			userTypeFieldName = "u_2dme";
		}

		String value = host.readString(userTypeFieldName, null);
		// The URL comes from "u_3dme" or "u_2dme" depending on is_3d; a missing setting leaves it
		// null.
		if (value != null) this.url = new String(value);

		// The flags hold only the type: 0x12000000 for 3D or 0x21000000 for 2D.
		flags = (((defaultUserType & 0xFF) << 24) & 0xFF000000);
	}

	protected UserObject(int id, String name) {
		this.transform = new int[7];
		transform[1] = 170;
		transform[4] = 100;
		transform[6] = 90;

		muted = false;
		locked = false;
		flags = 0;

		this.setObjectIdValue(id);
		this.setName(name);
	}

	protected UserObject(NetPacket packet) {
		this(packet.getSessionId(), packet.getLabel());
		// The packet's sequence becomes the whole flags word, so its top byte is the type.
		this.flags = packet.getSequence();
	}

	/**
	 * Reads and clears in one synchronized step, so a change is never reported twice.
	 */
	protected synchronized boolean consumeChanged() {
		boolean wasChanged = changed;
		changed = false; // each changed value should be flagged once
		return wasChanged;
	}

}
