/*
 * Holds one UDP message with its session id, sequence, label, payload, options, primary and
 * alternate address and port, and a timeout-based expiry. Every constructor except the options,
 * session-only and copy forms goes through the nine-argument one. toDatagramPacket turns the
 * packet into a DatagramPacket, and updateFromPacket fills it from a received one with the sender
 * as both addresses. equals compares session ids only.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base class for network packets.
 */
class NetPacket {

	private int sessionId;
	private int sequence;
	/**
	 * Grows only through addTimeoutCount and is not carried over by the copy constructor.
	 */
	private int timeoutCount;
	private String label;
	private byte data[];
	private int options[];

	private byte address[];
	private byte altAddress[];
	private int port;
	private int replyPort;

	/**
	 * Zero until refreshExpiry or the copy constructor sets it.
	 */
	private long expiryTime;
	private int timeoutMillis;
	/**
	 * Separate from sequence; nextSequence returns 1 on the first call and as a short wraps from
	 * 32767 to -32768.
	 */
	private short sequenceCounter;

	private boolean enabled = true;

	protected final int getSequence() { return sequence; }
	protected final boolean isEnabled() { return enabled; }
	protected final int getTimeoutCount() { return timeoutCount; }
	protected final int getSessionId() { return sessionId; }
	protected final String getLabel() { return label; }
	protected final long getExpiryTime() { return expiryTime; }
	protected byte[] getData() { return data; }
	protected int[] getOptions() { return options; }
	protected byte[] getAddress() { return address; }
	protected byte[] getAltAddress() { return altAddress; }
	protected int getPort() { return port; }
	protected int getReplyPort() { return replyPort; }

	/**
	 * With timeoutMillis 2000 the packet expires two seconds after this call.
	 */
	protected final void refreshExpiry() {
		expiryTime = System.currentTimeMillis() + timeoutMillis; // refresh expiration
	}

	protected final void setEnabled(boolean enabled) { this.enabled = enabled; }
	protected final void setSequence(int sequence) { this.sequence = sequence; }
	protected final void addTimeoutCount(int count) { this.timeoutCount += count; }

	protected NetPacket(int sessionId) {
		this.sessionId = sessionId;
	}

	protected NetPacket(int sessionId, int options[]) {
		this.sessionId = sessionId;
		this.options = options;
	}

	protected NetPacket(int sessionId, int sequence, String label) {
		this(sessionId, sequence, 0, label, null, null, 0, null, 0);
	}

	protected NetPacket(byte data[]) {
		this(0, 0, 0, null, data, null, 0, null, 0);
	}

	/**
	 * Both addresses are null, so the port is also used as the reply port.
	 */
	protected NetPacket(byte data[], int port) {
		this(0, 0, 0, null, data, null, port, null, port);
	}

	/**
	 * Copies data and both address arrays element by element. options, timeoutCount and
	 * sequenceCounter keep their defaults, and enabled stays true.
	 */
	protected NetPacket(NetPacket source) {
		this.sessionId = source.sessionId;
		this.sequence = source.sequence;
		this.label = source.label;
		if (source.data != null) {
			this.data = new byte[source.data.length];
			System.arraycopy(source.data, 0, this.data, 0, source.data.length);
		}
		this.expiryTime = source.expiryTime;
		this.timeoutMillis = source.timeoutMillis;
		if (source.address != null) {
			this.address = new byte[source.address.length];
			System.arraycopy(source.address, 0, this.address, 0, source.address.length);
		}
		if (source.altAddress != null) {
			this.altAddress = new byte[source.altAddress.length];
			System.arraycopy(source.altAddress, 0, this.altAddress, 0, source.altAddress.length);
		}
		this.port = source.port;
		this.replyPort = source.replyPort;
	}

	protected NetPacket(int sessionId, int sequence, int timeout, DatagramPacket datagram) {
		// The datagram's whole buffer is kept. With altAddress null the sender's address and port
		// are copied to the alternate slots as well.
		this(sessionId, sequence, timeout, null, datagram.getData(), datagram.getAddress().getAddress(), datagram.getPort(), null, 0);
	}

	protected NetPacket(int sessionId, int sequence, int timeout, byte data[], byte address[], int port) {
		// With an address given, the reply port becomes port instead of -1; with no address it
		// stays -1.
		this(sessionId, sequence, timeout, null, data, address, port, null, -1);
	}

	protected NetPacket(int sessionId, int sequence, int timeoutMillis, String label, byte data[], byte address[], int port, byte altAddress[], int replyPort) {
		this.sessionId = sessionId;
		this.sequence = sequence;
		this.timeoutMillis = timeoutMillis;
		this.label = label;
		this.data = data;
		// a little complicated because we set either primary or alternate address, depending on what is given
		if (address == null ^ altAddress == null) { // exactly one is null
			this.address = this.altAddress = (address != null) ? address : altAddress;
			this.port = this.replyPort = (address != null) ? port : replyPort;
		} else if (address != null && altAddress != null) {
			this.address = address;
			this.altAddress = altAddress;
			this.port = port;
			this.replyPort = replyPort;
		} else { // both null
			this.port = port;
			this.replyPort = replyPort;
		}
	}

	protected short nextSequence() {
		return ++sequenceCounter;
	}

	protected DatagramPacket toDatagramPacket() throws UnknownHostException {
		// With no address the datagram has no destination.
		if (address == null) {
			return new DatagramPacket(data, data.length);
		} else {
			// Builds a dotted IPv4 string from the first four address bytes, masking each to 0 to
			// 255.
			return new DatagramPacket(data, data.length, InetAddress.getByName(
					new StringBuffer().append(address[0] & 0xFF).append(".").append(address[1] & 0xFF).append(".").
					append(address[2] & 0xFF).append(".").append(address[3] & 0xFF).toString()),
					port
			);
		}
	}

	protected final void updateFromPacket(DatagramPacket packet) {
		this.data = packet.getData();
		// The sender becomes both the primary and the reply target.
		this.port = this.replyPort = packet.getPort();
		this.address = this.altAddress = packet.getAddress().getAddress();
	}

	public boolean equals(Object o) {
		// Two packets with the same session id are equal, whatever their payload or sequence.
		return (o instanceof NetPacket && ((NetPacket) o).sessionId == sessionId);
	}

}
