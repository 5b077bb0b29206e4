/*
 * Carries tunnel packets as UDP datagrams. send transmits a NetPacket's datagram form, and
 * proxyConnect has nothing to set up, so it returns 0. receive blocks on the socket for up to
 * three attempts and passes the first non-empty datagram to the host, along with its port and
 * length. If all three attempts fail, it sets the length to -1 and marks the host's activity as
 * stalled.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class UdpTransport extends DatagramSocket implements TunnelConnection {

	/**
	* Indicates if debugging messages will be displayed in debugging mode.
	*/
	public final static boolean enableA = false;
	public final static boolean enableB = false;
	public final static boolean enableC = false;

	private TunnelHost host;

	/**
	 * The no-argument DatagramSocket constructor binds to any free local port.
	 */
	UdpTransport(TunnelHost host) throws Exception {
		super();
		this.host = host;
	}

	/**
	* @see TunnelConnection#send(NetPacket)
	*/
	public int send(NetPacket p) {
		try {
			
			super.send(p.toDatagramPacket());
			p.refreshExpiry();

			return 0;
		}
		catch (Exception ex) {
			return -1;
		}
	}


	/**
	* @see TunnelConnection#proxyConnect()
	*/
	public int proxyConnect() {
		return 0;
	}

	/**
	* @see TunnelConnection#receive()
	*/
	public byte receive() {
		int packetLength;
		DatagramPacket datagramPacket;
		byte[] packetBuffer;
		byte type = 0;
		int i = 0;

		packetLength = 0;
		host.setPacketLength(0);
		// Each zero-length datagram or IOException uses one of the three attempts.
		while ((packetLength == 0) && (i < 3))
		{
			try {
				// A fresh 1024-byte buffer is used each attempt, and a longer datagram is cut to
				// this size by DatagramSocket.
				packetBuffer = new byte[1024];
				datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
				super.receive(datagramPacket);
				packetLength = datagramPacket.getLength();
				if (packetLength > 0) {
					host.activity.setActive(true);
					// The stream spans the whole 1024-byte buffer, including the zero bytes past
					// the datagram's real length.
					ByteArrayInputStream byteStream = new ByteArrayInputStream(packetBuffer);
					DataInputStream dataStream = new DataInputStream(byteStream);
					host.processStream(dataStream);
					host.setPort(datagramPacket.getPort());
					host.setPacketLength(packetLength);
					// detect packet type
					type = packetBuffer[0];
				}
				else {
					++i;
				}
			}
			catch (IOException ex) {
				packetLength = 0;
				++i;
			}
		}

		// i reaches 3 only when no datagram with data arrived.
		if (i == 3) // we have tried to receive at least 3 times.
		{
			// no packet(s) received
			// no response from server
			host.setPacketLength(-1);
			host.activity.setStalled(true);
		}

		return type;
	}

}
