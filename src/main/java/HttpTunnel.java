import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class transmits TCP protocol data structures in an HTTP tunnel. It sends and receives packages in encoded text format 
* through an HTTP connection using POST method requests.
*/
class HttpTunnel implements TunnelConnection, Runnable {

	int port = -1;
	URL serverUrl;
	boolean readingAnswer = false;
	boolean running = true;
	InetAddress serverAddress;
	TunnelHost tunnelHost;
	Thread thread;
	Vector receivedPackets = new Vector();
	int proxySid;
	boolean requestPending = false;
	long startTime;
	Vector pendingPackets = new Vector();
	boolean sessionOpen = false;

	static final int shortDelay = 500;
	static final int longDelay = 2000;
	static final int switchThreshold = 40;
	/**
	 * Poll delay and count are static, so every tunnel instance shares them, and reset() on any
	 * one of them puts all back on the short delay.
	 */
	static int pollDelay = 500;
	static int pollCount = 0;

	static final boolean enableLogging = false;
	static final boolean enableTrace = false;
	static final boolean enableDebug = false;
	static final boolean enableStats = false;
	static final boolean enableVerbose = false;
	static final boolean enableDump = false;

	/**
	 * This is the character '1', not the number 1. It is written after "v=" to close each request
	 * body.
	 */
	static final int typeMarker = '1';
	static final int typeSend = 13;
	static final int headerLength = 14;
	static final String packetPrefix = "t=";
	static final String endMarker = "v=\r\n";
	static final String symbolTableA = "\u00f6\u00e4\u00fc\u00d6\u00c4\u00dc\u00df\u00e6\u00f0\u00f8\u00fe\u00b5\u00aa\u00ba\u00e0\u00e1\u00e2\u00e3\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f9\u00fa\u00fb\u00fd";
	static final String symbolTableB = "^#',.-!\"$%/()`*;:_{[]}~@|";
        
	/**
	 * setter for Http url
	 */
	public void set_urlTunnel(URL urlTunnel) 	{
		this.serverUrl = urlTunnel;
	}

	/**
	* InetAddress getter
	*/
	public InetAddress get_adrTo() 	{
		return serverAddress;
	}

	/**
	 * Returns the server port.
	 */
	public int get_portTo() 	{
		return port;
	}
        

	/**
	 * Sets the server port.
	 */
	public void set_portTo(int portTo) 	{
		this.port = portTo;
	}

	/**
	 * Sets the proxy session id used in the request path.
	 */
	public void set_proxySid(int sid) 	{
		this.proxySid = sid;
	}

	/**
	* Delegates all initialization to method initialize, and creates and starts
	* the communication thread.
	*/
	public HttpTunnel (TunnelHost host, InetAddress serverAddress, int serverPort) throws Exception {
		initialize(host, serverAddress, serverPort);
		// The thread starts polling about 500 ms after construction. It uses the serverUrl that
		// initialize has just built.
		thread = new Thread(this, "SocketThread");
		thread.start();
	}

	/**
	* This method initializes the HTTP tunnel.
	*/
	private void initialize(TunnelHost host, InetAddress serverAddress, int serverPort) throws Exception {
		// reset() clears address, port and host, so those fields can only be set after it. It also
		// zeroes proxySid, so the first URL carries "00000000" as its session part.
		reset();
		startTime = System.currentTimeMillis();
		tunnelHost = host;
		this.serverAddress = serverAddress;
		this.port = serverPort;
		running = true;
		// InetAddress.getHostName may do a reverse name lookup before the URL is built.
		serverUrl = new URL("http", this.serverAddress.getHostName(), this.port, buildPath());
	}

	/**
	 * Resets the tunnel to its neutral status.
	 */
	public synchronized void reset() {
		pollDelay = shortDelay;
		pollCount = 0;
		requestPending = false;
		sessionOpen = false;
		proxySid = 0;
		serverAddress = null;
		port = -1;
		running = true;
		tunnelHost = null;
		receivedPackets = new Vector ();
		readingAnswer = false;
		pendingPackets = new Vector();
	}

	/**
	* Closes the tunnel and terminates the tunnel thread.
	*/
	public void close() throws Exception {
		reset();
		// reset() sets running back to true, so clearing it must come after reset() or the poll
		// loop would continue.
		running = false;
		if (thread != null) {
			thread.stop();
			try {
				// This waits at most 100 ms for the thread to end. An interrupt during the wait is
				// ignored.
				thread.join(100);
			}
			catch (InterruptedException ex){
			}
			thread = null;
		}
	}


	/**
	* Sends packets via an HTTP tunnel
	* @see TunnelConnection#send(NetPacket)
	*/
	public int send(NetPacket p) {
		HttpPacket httpPacket;
		byte[] packetData;
		int status = -1;

		if (p.getData() != null) {
			// The packet is only queued here; the next poll() sends it. The return value is 0 once
			// queued and -1 only when the packet has no data.
			pendingPackets.addElement(p);
			packetData = p.getData();
			// A type-13 packet also gets a local three-byte type-14 packet with the same bytes 1
			// and 2. It goes to the head of receivedPackets, so the next receive() returns it
			// before any server data.
			if (packetData[0] == typeSend)
			{
				// queue a local packet of type 14 carrying the same two header bytes
				byte[] headerData = new byte[3];
				int port;
	
				headerData[0] = headerLength;
				headerData[1] = packetData[1];
				headerData[2] = packetData[2];
				port = p.getPort();
				synchronized (receivedPackets) {
					httpPacket = new HttpPacket();
					httpPacket.setPacket(10, new NetPacket(headerData, port));
					receivedPackets.insertElementAt(httpPacket, 0);
				}
			}
			p.refreshExpiry();
			status = 0;
		}
		return status;
	}
	

	/**
	 *	Receives packets via an HTTP tunnel
	 * @see TunnelConnection#receive()
	 */
	public byte receive() {
		byte type = 0;

		try {
			// protects receivedPackets against other threads
			synchronized (receivedPackets) {
				HttpPacket httpPacket;
				byte[] data = null;

				if (receivedPackets.size() > 0) {
					httpPacket = (HttpPacket) receivedPackets.elementAt(0);

					// so there is some packet to get in...
					// (at this point, we still hold an object lock)
					receivedPackets.removeElementAt(0);

					// The reported length excludes the 14-byte header; for example, a packet
					// length of 20 reports 6.
					tunnelHost.setPacketLength(httpPacket.packetLength - headerLength);
					tunnelHost.setPort(httpPacket.port);

					// get raw packet bytes
					data = httpPacket.getBodyBytes();

					// detect package type
					type = data[0];

					ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
					DataInputStream dataStream = new DataInputStream(byteStream);
					tunnelHost.processStream(dataStream);
				}
				else {
					tunnelHost.setPacketLength(0);
				}

				// The activity flag is cleared on every call, whether or not a packet was taken.
				tunnelHost.activity.setActive(false);
			}
		}
		catch (Exception ex) {
		}
		return type;
	}

	/**
	 * Thread life section
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			while (running) {
				pollCount++;
				// Because this is an equality test, the switch happens once: polls 1 to 39 wait
				// 500 ms, and from the 40th on they wait 2000 ms until reset().
				if (pollCount == switchThreshold) {
					pollDelay = longDelay;
				}
				Thread.sleep(pollDelay);
				poll();
			}
		}
		catch (InterruptedException e) {
			// An interrupt ends the polling thread silently.
			return;
		}
	}


	/**
	* Initiates a proxy connection to a host by sending a proxy connect packet to the server.
	* If the server answers with a packet of type 20, the port it carries is used for all
	* further requests.
	* @see TunnelConnection#proxyConnect()
	*/
	public int proxyConnect() {
		URLConnection urlConnection;
		OutputStreamWriter outStream;
		HttpPacket httpPacket = null;
		int status = -1;

		try {
			urlConnection = serverUrl.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			outStream = new OutputStreamWriter(urlConnection.getOutputStream());

			// The request is a payload-free type-11 packet followed by the "v=1" CRLF terminator.
			writePacket(outStream, 11, null);
			outStream.write('v');
			outStream.write('=');
			outStream.write(typeMarker);
			outStream.write(0x0D);
			outStream.write(0x0A);
			outStream.flush();				
			outStream.close();

			// read response
			DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());
			httpPacket = readAnswer(inStream);
			// Type 21 opens the session on the current URL. Type 20 carries a port, so the URL is
			// rebuilt with that port and a fresh random path first. Any other answer, or any
			// exception, leaves the status at -1.
			if (httpPacket.packetType == 21)
			{
				sessionOpen = true;
				status = tunnelHost.openSession();
			}
			else if (httpPacket.packetType == 20)
			{
				port = httpPacket.port;
				serverUrl = new URL("http", serverAddress.getHostName(), port, buildPath());
				sessionOpen = true;
				status = tunnelHost.openSession();
			}
		}
		catch (Exception e) {
		}
		return status;
	}

	/**
	 * Builds the request path of the tunnel URL.
	 */
	String buildPath() {
		StringBuffer stringBuffer = null;
		long randomValue;
		String randomHex;
		String proxyHex;

		stringBuffer = new StringBuffer("/");
		// randomValue lies in 1..0xffffffff, so 0x7fffffff minus it spans exactly the int range
		// -2^31..2^31-2. Negative results print as 8 hex digits in two's complement.
		randomValue = (long) (Math.random() * (double) 0xffffffffL + 1.0);
		randomHex = Integer.toHexString((int) (0x7fffffffL - randomValue));

		if (randomHex.length() < 8) {
			// Left-pad to 8 digits; for example, "ff" becomes "000000ff".
			randomHex = new StringBuffer("00000000".substring(0, 8 - randomHex.length())).append(randomHex).toString();
		}

		// random value as 8 hex digits
		stringBuffer.append(randomHex).append("/");

		// separator and addition of a time value (which is 08 hex digits long)
		String timeHex = Integer.toHexString((int) System.currentTimeMillis() / 1000);
		if (timeHex.length() < 8) {
			timeHex = new StringBuffer("00000000".substring(0, 8 - timeHex.length())).append(timeHex).toString();
		}
		stringBuffer.append(timeHex).append("/");

		proxyHex = Integer.toHexString(proxySid);
		if (proxyHex.length() < 8) {
			proxyHex = new StringBuffer("00000000".substring(0, 8 - proxyHex.length())).append(proxyHex).toString();
		}
		// The path has the form /random/time/sid/httptunnel.pl with 8 lowercase hex digits per
		// field; for example, sid 0x1a2b gives "00001a2b".
		stringBuffer.append(proxyHex).append("/").append("httptunnel.pl");

		return stringBuffer.toString();
	}

	/**
	 * Returns a random value from the same range as the random part of the request path.
	 */
	private int randomSessionId() {
		// The result has the same range as the random path field: -2^31 to 2^31-2.
		long toRandom = (long) (Math.random() * (double) 0xffffffffL + 1.0);
		return (int) (0x7fffffffL - toRandom);
	}

	/**
	 * Sends a POST HTTP request with all pending packets to the server and reads its answer. Received data
	 * packets are stored into the receivedPackets vector for further use.
	 * @return always -1
	 */
	protected int poll() {
		URLConnection urlConnection;
		OutputStreamWriter outStream;
		DataInputStream inStream;
		int status = -1;

		// check if we are already processing a request
		if (!requestPending && !readingAnswer)
		{
			try {
				requestPending = true;
				urlConnection = serverUrl.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				outStream = new OutputStreamWriter(urlConnection.getOutputStream());
				// Each request starts with a type-11 packet, then one type-10 packet per queued
				// NetPacket. They leave the queue only once the server has answered.
				writePacket(outStream, 11, null);
				Vector sentPackets = (Vector) pendingPackets.clone();
				Enumeration theEnumeration = sentPackets.elements();
				while (theEnumeration.hasMoreElements()) {
					NetPacket netPacket;
					netPacket = (NetPacket) theEnumeration.nextElement();
					writePacket(outStream, 10, netPacket);
				}
				outStream.write('v');
				outStream.write('=');
				outStream.write(typeMarker);

				// end-of-line markers
				outStream.write(0x0D);
				outStream.write(0x0A);
				outStream.flush();				
				outStream.close();

				// read response
				inStream = new DataInputStream(urlConnection.getInputStream());
				for (theEnumeration = sentPackets.elements(); theEnumeration.hasMoreElements(); )
					pendingPackets.removeElement(theEnumeration.nextElement());
				readAnswer(inStream);
				requestPending = false;
				inStream.close();
			}
			catch (Exception e) {
				// Clearing the flag on failure keeps one failed request from blocking all later
				// polls.
				requestPending = false;
			}
		}
		return status;
	}

	/**
	 * Writes an encoded HTTP packet to the request stream
	 * @param outStream stream of the request
	 * @param packetType type of the packet
	 * @param packet packet data, may be null
	 * @throws IOException
	 */
	private void writePacket(OutputStreamWriter outStream, int packetType, NetPacket packet) throws IOException {
		CharArrayWriter arrayWriter;
		HttpPacket httpPacket;

		arrayWriter = new CharArrayWriter();
		httpPacket = new HttpPacket();
		httpPacket.setPacket(packetType, packet);
		// The packet is serialized to chars and then encoded, which adds the "t=" prefix and the
		// closing CRLF.
		encode(httpPacket.writeTo(arrayWriter).toCharArray()).writeTo(outStream);
	}

	/**
	 * Reads an HTTP response to an HTTP POST request. Data packets found in it are stored into receivedPackets;
	 * a packet of type 20 or 21 is returned at once while no session is open.
	 * @throws IOException if the stream ends inside a packet
	 */
	private HttpPacket readAnswer(DataInputStream inStream) throws IOException {
		CharArrayWriter writer;
		int previousChar;
		int currentChar;
		byte thisChar = -1;
		byte previousCharacter;
		HttpPacket answer = new HttpPacket();

		writer = new CharArrayWriter();
		try {
			while (true) {
				previousCharacter = thisChar;
				thisChar = inStream.readByte();
				answer = new HttpPacket();
				// each packet starts with "t="
				if ((thisChar == '=') && (previousCharacter == 't')) {
					readingAnswer = true;
					writer = new CharArrayWriter();
					currentChar = -1;
					previousChar = -1;
					try {
						while (readingAnswer) {
							previousChar = currentChar;
							currentChar = inStream.readUnsignedByte();
							// The CR has already been written when the LF arrives, so the text
							// passed to readPacket ends with '\r'.
							if (((char) previousChar == '\r') && ((char) currentChar == '\n')) {
								// end of chunk marker detected - need to break the loop
								readingAnswer = false;
							}
							else {
								// write next byte to the buffer
								writer.write((char) currentChar);
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {
					}
					answer.readPacket(writer.toCharArray(), this);

					// Once a session is open, type-20 and type-21 answers are dropped rather than
					// queued.
					if ((answer.packetType != 21) && (answer.packetType != 20)) {
						// any other packet is of Data type
						receivedPackets.addElement(answer);
					}
					else if (!sessionOpen) {
						// answer to a proxy connect request: hand it to the caller
						readingAnswer = false;
						return answer;
					}
					readingAnswer = false;
				}
			}
		}
		catch (EOFException e) {
			// EOF between packets is the normal end of an answer. EOF inside a packet becomes an
			// IOException for the caller.
			if (readingAnswer) {
				readingAnswer = false;
				throw new IOException("BXSockHTTP.readAnswer: tried to read package, when InputStream ceased - \n\tincomplete answer from server or connection corrupted.");
			}
			readingAnswer = false;
		}
		catch (IOException ex) {
			readingAnswer = false;
		}
		catch (Exception ex) {
			readingAnswer = false;
		}
		return answer;
	}

	/**
	 * Performs HTTP encoding of message data.
	 */
	public static CharArrayWriter encode(char[] data) {
		char currentChar;
		boolean hex = false;
		CharArrayWriter writer = new CharArrayWriter();
		writer.write(packetPrefix, 0, packetPrefix.length());
		for (int i = 0; i < data.length; i++) {
			currentChar = (char) (data[i] & 0xff);
			// Reserved characters map to one letter in 'Q' to 'X', and control codes 0 to 9 map to
			// 'G' to 'P'. Everything else becomes two hex digits, 0 to 9 and A to F, so single
			// letters and hex pairs never collide. Examples: 'a' gives "61", 0x05 gives "L", space
			// gives "+".
			switch (currentChar) {
		// encoding switch
		case '+':
			currentChar = 0x53;
			break;
		case '?':
			currentChar = 0x52;
			break;
		case 0xff:
			currentChar = 0x54;
			break;
		case '\\':
			currentChar = 0x55;
			break;
		case '&':
			currentChar = 0x51;
			break;
		case '=':
			currentChar = 0x58;
			break;
		case '>':
			currentChar = 0x57;
			break;
		case '<':
			currentChar = 0x56;
			break;
		case ' ':
			currentChar = 0x2b;
			break;
		default:
			if ((Character.isUpperCase(currentChar)) || (Character.isDigit(currentChar))) {
				// need to be hex encoded
				hex = true;
			}
			else if (currentChar < 0x0a) {
				currentChar += 0x47;
			}
			else {
				hex = true;
			}
		break;
			}
			if (hex) {
				hex = false;

				// Values here are at least 0x0a, so this gives one or two digits; for example,
				// 0x0b is padded to "0B".
				char[] encoded = Integer.toHexString(currentChar).toUpperCase().toCharArray();
				if (encoded.length == 1) {
					char[] tmp = new char[2];
					tmp[0] = '0';
					tmp[1] = encoded[0];
					encoded = tmp;
				}

				writer.write(encoded, 0, encoded.length);
			}
			else {
				writer.write(currentChar);
			}
		}

		// CRLF ends the packet, matching the end check in readAnswer.
		writer.write(0x0d);
		writer.write(0x0a);
		return writer;
	}

}
