/*
 * Tests the TCP and HTTP transports against a local ServerSocket on a free port, with a TunnelHost
 * whose processStream stores each delivered payload in received. writeSplit sends a frame or HTTP
 * body in two writes 300 ms apart, so a transport passes only if it keeps reading until the whole
 * unit has come. Receiving is driven by calling receive() inside Pages.await. The @After close
 * shuts the server socket, which also makes the HTTP serving thread's accept throw and end its
 * loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The TCP and HTTP tunnels against a server socket that answers as each test needs: split into
 * two writes, or with a server error.
 */
public class TunnelTest {
	private ServerSocket server;
	private Vector received = new Vector();
	private TunnelHost host = new TunnelHost() {
		// Takes whatever the stream still holds as one payload, so a payload cut short would show
		// as a shorter array.
		protected void processStream(DataInputStream in) throws IOException {
			byte data[] = new byte[in.available()];
			in.readFully(data);
			received.addElement(data);
		}
		// No session number is needed here, and a failure is left silent so the tests see only
		// what arrives.
		protected int openSession() { return 0; }
		protected void handleFailure() { }
	};

	@After
	public void close() throws Exception {
		if (server != null) server.close();
	}

	private static byte[] data(int length, int first) {
		byte data[] = new byte[length];
		// With first 1 the bytes run 1 to 200, then 1 to 100, so a lost or shifted chunk changes
		// the array.
		for (int i = 0; i < length; i++) data[i] = (byte)(first + i % 200);
		return data;
	}

	/**
	 * Writes the first part at once and the rest 300 ms later.
	 */
	private static void writeSplit(final OutputStream out, final byte all[], final int part) throws Exception {
		out.write(all, 0, part);
		out.flush();
		Thread.sleep(300);
		out.write(all, part, all.length - part);
		out.flush();
	}

	@Test
	public void tcpFrameSplitAcrossWritesArrivesWhole() throws Exception {
		server = new ServerSocket(0);
		// The transport connects in its constructor, so the following accept returns that
		// connection.
		final TcpTransport tcp = new TcpTransport(host, InetAddress.getByName("localhost"), server.getLocalPort(), true);
		final Socket peer = server.accept();
		byte data[] = data(300, 1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		// The length counts everything after this short: 12 header bytes plus 300 data bytes gives
		// 312, and the whole frame is 314 bytes.
		out.writeShort(data.length + 12);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(10);
		out.write(new byte[4]);
		out.writeShort(5000);
		out.write(data);
		final byte all[] = frame.toByteArray();
		new Thread() { public void run() {
			// Splitting at 100 cuts the frame inside its payload: 14 header bytes and 86 data
			// bytes come first, the other 214 come 300 ms later.
			try { writeSplit(peer.getOutputStream(), all, 100); } catch (Exception e) { }
		} }.start();
		Pages.await("the frame", new Pages.Check() { public boolean met() { tcp.receive(); return received.size() > 0; } });
		assertArrayEquals(data, (byte[])received.elementAt(0));
		// The host reports the payload's length, 300, not the frame's.
		assertEquals(300, host.getPacketLength());
		tcp.close();
		peer.close();
	}

	/**
	 * Answers each tunnel request in turn with the next of answers: an Integer is an HTTP error
	 * status, a byte array the body, written in two parts. With none left the body is empty. The
	 * bodies of the requests are kept in requests.
	 */
	private void serveHttp(final Vector answers, final Vector requests) throws Exception {
		server = new ServerSocket(0);
		new Thread() { public void run() {
			try {
				while (true) {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					int length = 0;
					String line;
					// Header lines are read up to the blank line; the 15 characters of
					// "content-length:" are cut off before parsing the number.
					while ((line = in.readLine()).length() > 0) {
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					}
					byte body[] = new byte[length];
					in.readFully(body);
					// With the answers used up, every further request gets a 200 with an empty
					// body.
					Object answer = answers.isEmpty() ? new byte[0] : answers.elementAt(0);
					if (!answers.isEmpty()) answers.removeElementAt(0);
					OutputStream out = socket.getOutputStream();
					// An error answer does not record the request's body, so packets in a failed
					// request reach requests only if they are sent again.
					if (answer instanceof Integer) {
						out.write(("HTTP/1.0 " + answer + " Failed\r\n\r\n").getBytes("ISO-8859-1"));
					} else {
						requests.addElement(new String(body, "ISO-8859-1"));
						out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n".getBytes("ISO-8859-1"));
						byte all[] = (byte[])answer;
						writeSplit(out, all, all.length / 2);
					}
					socket.close();
				}
			} catch (Exception e) { }
		} }.start();
	}

	private static NetPacket packet(byte data[]) {
		return new NetPacket(0, 0, 0, data, new byte[4], 5000);
	}

	@Test
	public void httpAnswerSplitAcrossWritesArrivesWhole() throws Exception {
		Vector answers = new Vector();
		final byte data[] = data(300, 1);
		HttpPacket packet = new HttpPacket();
		packet.setPacket(10, packet(data));
		// The answer body is built as the tunnel reads one: the packet written as chars, encoded
		// by HttpTunnel, and turned into ISO-8859-1 bytes so that each char is one byte.
		answers.addElement(new String(HttpTunnel.encode(packet.writeTo(new CharArrayWriter()).toCharArray()).toCharArray()).getBytes("ISO-8859-1"));
		serveHttp(answers, new Vector());
		host.activity = new ActivityLight();
		final HttpTunnel http = new HttpTunnel(host, InetAddress.getByName("localhost"), server.getLocalPort());
		Pages.await("the packet", new Pages.Check() { public boolean met() { http.receive(); return received.size() > 0; } });
		assertArrayEquals(data, (byte[])received.elementAt(0));
		assertEquals(300, host.getPacketLength());
		http.close();
	}

	@Test
	public void httpPollThatFailsKeepsItsPacketsInOrder() throws Exception {
		Vector answers = new Vector();
		// Only the first request fails with 500; all later ones get empty 200 answers.
		answers.addElement(new Integer(500));
		final Vector requests = new Vector();
		serveHttp(answers, requests);
		HttpTunnel http = new HttpTunnel(host, InetAddress.getByName("localhost"), server.getLocalPort());
		// The first data byte of packet i is i, so the order they arrive in can be read back.
		for (int i = 1; i <= 3; i++) http.send(packet(data(5, i)));
		final Vector sent = new Vector();
		Pages.await("three packets", new Pages.Check() { public boolean met() throws Exception {
			while (!requests.isEmpty()) {
				BufferedReader lines = new BufferedReader(new StringReader((String)requests.elementAt(0)));
				requests.removeElementAt(0);
				for (String line; (line = lines.readLine()) != null; ) {
					if (!line.startsWith("t=")) continue;
					char decoded[] = new HttpPacket().decode(line.toCharArray());
					// The test reads char 7 as the packet's 10, as in the TCP frame's fourth
					// short, and char 14 as the first data byte, which is the packet number.
					if (decoded[7] == 10) sent.addElement(new Integer(decoded[14]));
				}
			}
			return sent.size() >= 3;
		} });
		// The packets of the failed first request must come again, ahead of any later ones, giving
		// 1, 2, 3.
		assertEquals("[1, 2, 3]", sent.toString());
		http.close();
	}
}
