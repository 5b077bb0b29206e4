/*
 * Carries tunnel packets over a TCP socket as binary frames. Each frame has four shorts: a length
 * that leaves out its own 2 bytes, version 1, a zero field and a type. Data frames then add a
 * 4-byte address, a 2-byte port and the payload. receive polls without blocking and hands each
 * data payload to the host's processStream. It reports answer and end frames to the host as
 * session changes. Any I/O exception goes through disconnect, and after that send refuses to
 * write.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

class TcpTransport extends Socket implements TunnelConnection {

	/** 
	* Indicates if debugging messages will be displayed in debugging mode.
	*/
	public final static boolean enableA = false;
	public final static boolean enableB = false;
	public final static boolean enableC = true;

	/** 
	* Constants for TCP tunnel protocol
	*/
	public final static int headerSize = 14;
	public final static int bufferSize = 8192;
	public final static int minLength = 8;
	public final static int protoVersion = 1;
	public final static int zeroField = 0;
	public final static int typeData = 10;
	public final static int typeProxyRequest = 11;
	public final static int typeAnswer = 20;
	public final static int typeEnd = 21;

	private TunnelHost host;
	private DataOutputStream output;
	private DataInputStream input;

	private int pendingLength;
	private boolean connected = true;

	/**
	 * Connects through the Socket superclass, then wraps its streams once. Input is buffered at
	 * bufferSize bytes, and output is buffered, so each frame leaves only when flushed.
	 */
	TcpTransport(TunnelHost host, InetAddress serverAddress, int serverPort, boolean reliable) throws Exception {
		super(serverAddress, serverPort, reliable);
		this.host = host;
		input = new DataInputStream(new BufferedInputStream(super.getInputStream(), bufferSize));
		output = new DataOutputStream(new BufferedOutputStream(super.getOutputStream()));
	}

	/** 
	* @see TunnelConnection#send(NetPacket)
	*/
	public int send(NetPacket p) {
		int packetLength;
		if (!connected) {
			return -1;
		}
		try {
			packetLength = p.getData().length;
			// The length field excludes itself. For a 20-byte payload it writes 20 + 14 - 2 = 32,
			// and readPacket adds the 2 back to get a 34-byte frame.
			output.writeShort(packetLength + headerSize - 2);
			output.writeShort(protoVersion);
			output.writeShort(zeroField);
			output.writeShort(typeData);
			// Only the first 4 address bytes and a 16-bit port are written, so the four shorts
			// plus these make the 14-byte header.
			output.write(p.getAddress(), 0, 4);
			output.writeShort(p.getPort());
			output.write(p.getData(), 0, packetLength);
			output.flush();

			p.refreshExpiry();

			return 0;
		}
		catch (Exception ex) {
			disconnect();
			return -1;
		}
	}

	/**
	* @see TunnelConnection#proxyConnect()
	*/
	public int proxyConnect() {
		try {
			// A proxy request is the bare 8-byte header, so its length field is 8 - 2 = 6.
			output.writeShort(minLength - 2);
			output.writeShort(protoVersion);
			output.writeShort(zeroField);
			output.writeShort(typeProxyRequest);

			output.flush();

			return 0;
		}
		catch (Exception ex) {
			disconnect();
			return -1;
		}
	}


	/** 
	* @see TunnelConnection#receive()
	*/
	public byte receive() {
		byte type = 0;

		host.setPacketLength(0);

		try {
			// Reads only when bytes are already available, so the call returns type 0 at once
			// instead of blocking when nothing is waiting.
			if (input.available() > 0) {
				type = readPacket();
			}

		}
		catch (Exception ex) {
			disconnect();
		}

		return type;
	}

private byte readPacket() {
	int packetLength;
	int packetVersion;
	int zero;
	int packetType;
	int port;
	byte[] address;
	byte[] data;
	byte type = 0;

	// read length, version, zero and type
	try {
		packetLength = input.readUnsignedShort();
		packetLength += 2; // length was less by 2, because it didn't contain the first field
		packetVersion = input.readUnsignedShort();
		zero = input.readUnsignedShort();
		packetType = input.readUnsignedShort();
		// Drops a frame with a wrong version or zero field, or a size outside 8..1024 bytes. The
		// input is rewrapped, which discards whatever the old buffer still held.
		if ((packetVersion != protoVersion) || (zero != zeroField) || (packetLength < minLength) || (packetLength > 1024)) {
			// invalid data stream: start over with a fresh input stream
			input = new DataInputStream(new BufferedInputStream(super.getInputStream(), bufferSize));
			return type;
		}

		// An end frame carries only the header and opens the host session.
		if (packetType == typeEnd) {
			host.openSession();
			return type;
		}

		// read socket address
		address = new byte[4];
		input.readFully(address, 0, 4);
		// and port number
		port = input.readUnsignedShort();
		host.setPort(port);

		// An answer frame has no payload. The port just read becomes the session id, and a packet
		// length of -1 marks the answer for the host.
		if (packetType == typeAnswer) {
			host.setSession(host.getPort());
			host.setPacketLength(-1);
		}
		else {
			// read data
			packetLength -= headerSize;
			data = new byte[packetLength];
			input.readFully(data);
			// process the packet data
			type = data[0];
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			host.processStream(dataStream);
			host.setPacketLength(packetLength);
		}
	}
	catch (Exception ex) {
		disconnect();
	}
	return type;
}

/**
 * Marks the transport closed so later sends return -1, closes the socket while ignoring errors,
 * then reports the failure to the host.
 */
private void disconnect() {
	connected = false;
	try {
		this.close();
	}
	catch (Exception ex) {
	}
	host.handleFailure();
}
}
