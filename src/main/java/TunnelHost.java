import java.io.DataInputStream;
import java.io.IOException;

/**
 * The state a transport reports into: its activity light, the length and port of the last packet,
 * and the session. processStream reads one received message.
 */
abstract class TunnelHost {
	protected ActivityLight activity;
	private int packetLength;
	private int port;
	private int session;

	protected void setPacketLength(int packetLength) { this.packetLength = packetLength; }
	protected int getPacketLength() { return packetLength; }
	protected void setPort(int port) { this.port = port; }
	protected int getPort() { return port; }
	protected void setSession(int session) { this.session = session; }

	protected abstract void processStream(DataInputStream in) throws IOException;

	/**
	 * Returns 0 when the login went out.
	 */
	protected abstract int openSession();

	protected abstract void handleFailure();
}
