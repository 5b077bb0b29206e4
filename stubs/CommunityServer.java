/*
 * Three threads share this server's state: one accepts TCP connections, one reads datagrams, and
 * one closes idle HTTP sessions. Every inbound message, whichever way it arrived, goes through the
 * synchronized handle method. Replies go out through each member's Link, and an HTTP session's
 * replies wait in its queue until that client polls again.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the community server: one place and its members, relayed over UDP, a TCP tunnel
 * and an HTTP tunnel on one port, where GET requests get the files of the www folder. A console
 * line "mode <0-3> <user id>" moderates the place's channel.
 * Usage: CommunityServer port www-folder [--no-udp] [--no-tcp] [--place "short Long name"]
 */
public class CommunityServer implements Runnable {
	static final int LOGIN = 1, PLACE = 2, USER = 3, URL = 4, MOVE = 5, LEAVE = 6, TEXT = 7, SHARED = 8, CHANNEL = 9;
	/** An HTTP tunnel session that has not polled for this long is closed. */
	static final int HTTP_IDLE_MILLIS = 6000;

	private ServerSocket tcp;
	private DatagramSocket udp;
	private File www;
	private boolean noUdp;
	private boolean noTcp;
	private String placeName;
	private int nextId = 1;
	private int nextSession = 1;
	private Vector members = new Vector();
	private Hashtable udpLinks = new Hashtable();
	private Hashtable httpLinks = new Hashtable();

	public static void main(String args[]) throws Exception {
		boolean noUdp = false, noTcp = false;
		String place = "lobby Main Hall";
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("--no-udp")) noUdp = true;
			else if (args[i].equals("--no-tcp")) noTcp = true;
			else if (args[i].equals("--place")) place = args[++i];
		}
		CommunityServer server = new CommunityServer(Integer.parseInt(args[0]), new File(args[1]), noUdp, noTcp, place);
		System.out.println("Community server on port " + server.getPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			String words[] = line.trim().split("\\s+");
			if (words.length == 3 && words[0].equals("mode")) server.channel(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
		}
	}

	/**
	 * Port 0 takes a free port, the same for TCP and UDP.
	 */
	public CommunityServer(int port, File www, boolean noUdp, boolean noTcp, String placeName) throws IOException {
		this.www = www;
		this.noUdp = noUdp;
		this.noTcp = noTcp;
		this.placeName = placeName;
		tcp = new ServerSocket(port);
		udp = new DatagramSocket(tcp.getLocalPort());
		new Thread(this, "TCP").start();
		new Thread(new Runnable() { public void run() { receiveDatagrams(); } }, "UDP").start();
		new Thread(new Runnable() { public void run() { closeIdleSessions(); } }, "HTTP sessions").start();
	}

	public int getPort() { return tcp.getLocalPort(); }

	public void close() throws IOException {
		tcp.close();
		udp.close();
	}

	// =======================================================================
	// The chat rules
	// =======================================================================

	synchronized void handle(Link from, byte data[]) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int type = in.readByte();
		in.readInt();
		int sequence = in.readInt();
		String label = in.readUTF();
		Member m = from.member;
		if (type == LOGIN && m == null) {
			m = new Member(nextId++, label, sequence, from);
			from.member = m;
			members.addElement(m);
			from.send(message(LOGIN, m.id, m.flags, m.label));
			from.send(message(PLACE, 1, 0, placeName));
			// The new member's own USER comes first, so its world has the own avatar before the moves.
			from.send(message(USER, m.id, m.flags, m.label));
			for (int i = 0; i < members.size(); i++) {
				Member x = (Member)members.elementAt(i);
				if (x == m) continue;
				from.send(message(USER, x.id, x.flags, x.label));
				if (x.url != null) from.send(message(URL, x.id, 0, x.url));
				if (x.transform != null) from.send(move(x));
			}
			toOthers(m, message(USER, m.id, m.flags, m.label));
		} else if (m == null) {
			return;
		} else if (type == URL) {
			m.url = label;
			toOthers(m, message(URL, m.id, 0, label));
		} else if (type == MOVE) {
			int transform[] = new int[7];
			for (int i = 0; i < 7; i++) transform[i] = in.readInt();
			m.transform = transform;
			toOthers(m, move(m));
		} else if (type == TEXT) {
			for (int i = 0; i < members.size(); i++) ((Member)members.elementAt(i)).link.send(message(TEXT, m.id, 0, label));
		} else if (type == SHARED) {
			toOthers(m, message(SHARED, m.id, sequence, label));
		} else if (type == LEAVE) {
			leave(from);
		}
	}

	synchronized void leave(Link link) {
		Member m = link.member;
		if (m == null) return;
		link.member = null;
		members.removeElement(m);
		toOthers(m, message(LEAVE, m.id, 0, ""));
	}

	/**
	 * Sends the place's channel mode ('0' to '3') for that user to all: the operator's moderation.
	 */
	synchronized void channel(int mode, int userId) {
		int space = placeName.indexOf(' ');
		byte data[] = message(CHANNEL, 1, userId, space >= 0 ? placeName.substring(0, space) : placeName);
		byte withMode[] = new byte[data.length + 2];
		System.arraycopy(data, 0, withMode, 0, data.length);
		withMode[data.length + 1] = (byte)('0' + mode);
		for (int i = 0; i < members.size(); i++) ((Member)members.elementAt(i)).link.send(withMode);
	}

	private void toOthers(Member m, byte data[]) {
		for (int i = 0; i < members.size(); i++) {
			Member x = (Member)members.elementAt(i);
			if (x != m) x.link.send(data);
		}
	}

	private byte[] move(Member m) {
		byte head[] = message(MOVE, m.id, 0, "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(head);
			for (int i = 0; i < 7; i++) out.writeInt(m.transform[i]);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	private static byte[] message(int type, int id, int sequence, String label) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(type);
			out.writeInt(id);
			out.writeInt(sequence);
			out.writeUTF(label);
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	// =======================================================================
	// UDP
	// =======================================================================

	private void receiveDatagrams() {
		byte buffer[] = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (noUdp) continue;
				String key = packet.getAddress().getHostAddress() + ":" + packet.getPort();
				Link link = (Link)udpLinks.get(key);
				if (link == null) {
					link = new Link();
					link.address = packet.getAddress();
					link.port = packet.getPort();
					udpLinks.put(key, link);
				}
				byte data[] = new byte[packet.getLength()];
				System.arraycopy(buffer, 0, data, 0, data.length);
				handle(link, data);
			} catch (IOException e) {
			}
		}
	}

	// =======================================================================
	// TCP: files, the HTTP tunnel and the TCP tunnel
	// =======================================================================

	public void run() {
		while (!tcp.isClosed()) {
			try {
				final Socket socket = tcp.accept();
				new Thread(new Runnable() { public void run() { serve(socket); } }, "Connection").start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) {
		Link link = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			byte head[] = new byte[4];
			in.readFully(head);
			String start = new String(head, "ISO-8859-1");
			if (start.equals("GET ") || start.equals("POST")) {
				serveHttp(start, in, socket.getOutputStream());
			} else if (!noTcp) {
				link = new Link();
				link.out = new DataOutputStream(socket.getOutputStream());
				tunnel(new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(head), in)), link, socket);
			}
		} catch (IOException e) {
		}
		if (link != null) leave(link);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Frames: length (less its own 2 bytes), version 1, zero and type as shorts; data frames add
	 * address, port and the message.
	 */
	private void tunnel(DataInputStream in, Link link, Socket socket) throws IOException {
		while (true) {
			int length = in.readUnsignedShort() + 2;
			in.readUnsignedShort();
			in.readUnsignedShort();
			int type = in.readUnsignedShort();
			if (type == 11) {
				synchronized (link.out) {
					frame(link.out, 20, socket.getLocalAddress().getAddress(), getPort(), null);
					frame(link.out, 21, null, 0, null);
				}
			} else if (type == 10) {
				in.readFully(new byte[6]);
				byte data[] = new byte[length - 14];
				in.readFully(data);
				handle(link, data);
			} else {
				in.readFully(new byte[length - 8]);
			}
		}
	}

	private static void frame(DataOutputStream out, int type, byte address[], int port, byte data[]) throws IOException {
		int length = type == 21 ? 8 : 14 + (data == null ? 0 : data.length);
		out.writeShort(length - 2);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(type);
		if (type != 21) {
			out.write(address, 0, 4);
			out.writeShort(port);
		}
		if (data != null) out.write(data);
		out.flush();
	}

	private void serveHttp(String start, DataInputStream in, OutputStream out) throws IOException {
		String request = start + readLine(in);
		int contentLength = 0;
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			if (line.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(line.substring(15).trim());
		}
		String path = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
		if (start.equals("GET ")) {
			File file = new File(www, path.substring(1));
			if (path.indexOf("..") >= 0 || !file.isFile()) {
				respond(out, "404 Not Found", "text/plain", new byte[0]);
			} else {
				byte content[] = new byte[(int)file.length()];
				DataInputStream fileIn = new DataInputStream(new FileInputStream(file));
				fileIn.readFully(content);
				fileIn.close();
				respond(out, "200 OK", "application/octet-stream", content);
			}
			return;
		}
		byte body[] = new byte[contentLength];
		in.readFully(body);
		respond(out, "200 OK", "text/plain", tunnelAnswer(path, new String(body, "ISO-8859-1")));
	}

	/**
	 * The HTTP tunnel: the path is /random/time/session/httptunnel.pl and the body holds "t="
	 * lines. A type 11 packet on session 0 opens a session; other requests deliver their type 10
	 * packets and get that session's queued messages.
	 */
	private byte[] tunnelAnswer(String path, String body) throws IOException {
		String parts[] = path.split("/");
		int session = (int)Long.parseLong(parts[3], 16);
		CharArrayWriter answer = new CharArrayWriter();
		HttpPacket decoder = new HttpPacket();
		String lines[] = body.split("\r\n");
		Link link = (Link)httpLinks.get(new Integer(session));
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("t=")) continue;
			char packet[] = decoder.decode(lines[i].toCharArray());
			int type = (packet[6] << 8) | packet[7];
			if (type == 11 && session == 0) {
				int id;
				synchronized (this) {
					id = nextSession++;
				}
				Link opened = new Link();
				opened.queue = new Vector();
				opened.lastPoll = System.currentTimeMillis();
				httpLinks.put(new Integer(id), opened);
				char open[] = new char[18];
				open[1] = 16;
				open[7] = 21;
				for (int b = 0; b < 4; b++) open[14 + b] = (char)((id >> (8 * b)) & 0xff);
				HttpTunnel.encode(open).writeTo(answer);
			} else if (type == 10 && link != null) {
				byte data[] = new byte[packet.length - 14];
				for (int b = 0; b < data.length; b++) data[b] = (byte)packet[14 + b];
				handle(link, data);
			}
		}
		if (link != null) {
			link.lastPoll = System.currentTimeMillis();
			Vector queued;
			synchronized (link.queue) {
				queued = (Vector)link.queue.clone();
				link.queue.removeAllElements();
			}
			for (int i = 0; i < queued.size(); i++) {
				HttpPacket packet = new HttpPacket();
				packet.setPacket(10, new NetPacket(0, 0, 0, (byte[])queued.elementAt(i), new byte[4], getPort()));
				HttpTunnel.encode(packet.writeTo(new CharArrayWriter()).toCharArray()).writeTo(answer);
			}
		}
		return new String(answer.toCharArray()).getBytes("ISO-8859-1");
	}

	private void closeIdleSessions() {
		while (!tcp.isClosed()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			Object keys[] = new Object[httpLinks.size()];
			httpLinks.keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				Link link = (Link)httpLinks.get(keys[i]);
				if (link != null && System.currentTimeMillis() - link.lastPoll > HTTP_IDLE_MILLIS) {
					httpLinks.remove(keys[i]);
					leave(link);
				}
			}
		}
	}

	private static void respond(OutputStream out, String status, String type, byte content[]) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		bytes.write(content);
		out.write(bytes.toByteArray());
		out.flush();
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.append((char)c);
		}
		return line.toString();
	}

	/**
	 * One member of the place.
	 */
	static class Member {
		int id;
		String label;
		int flags;
		String url;
		int transform[];
		Link link;

		Member(int id, String label, int flags, Link link) {
			this.id = id;
			this.label = label;
			this.flags = flags;
			this.link = link;
		}
	}

	/**
	 * The way back to one client: a UDP address, a TCP tunnel stream or an HTTP session's queue.
	 */
	class Link {
		java.net.InetAddress address;
		int port;
		DataOutputStream out;
		Vector queue;
		long lastPoll;
		Member member;

		void send(byte data[]) {
			try {
				if (queue != null) {
					queue.addElement(data);
				} else if (out != null) {
					synchronized (out) {
						frame(out, 10, new byte[4], getPort(), data);
					}
				} else {
					udp.send(new DatagramPacket(data, data.length, address, port));
				}
			} catch (IOException e) {
			}
		}
	}
}
