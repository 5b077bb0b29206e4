/*
 * Encodes and decodes the packets carried through an HTTP tunnel. setPacket prepares an outgoing
 * packet, either as data wrapping a NetPacket or as a reset without a body, and writeTo serialises
 * it with one char per byte. readPacket runs the text through decode and parses the header.
 * Session and port packets update the HttpTunnel and rebuild its URL, and data packets keep their
 * address, port and body. The sequence and ack numbers are static, so every instance shares them.
 */
import java.io.CharArrayWriter;
import java.net.MalformedURLException;
import java.net.URL;

class HttpPacket {
   /*
   Tag "t=" URL decoding
    ('+') space     = 0x20

	LENGTH      (2Byte)
	SEQUENCE    (2Byte)
	ACK_NUMBER  (2Byte)
	TYPE        (2Byte)
	If (TYPE == 20)
	  IP ADRESSE (4Byte)
	  PORT       (2Byte)
	If (TYPE == 10)
	  IP ADRESSE (4Byte)
	  PORT       (2Byte)
	  D A T E N  (length-14)
   */
	static final int ADDRESS_OFFSET = 8;
	static final int RESET_LENGTH = 12;
	/**
	 * Eight bytes of length, sequence, ack and type, then four address bytes and two port bytes.
	 */
	static final int HEADER_SIZE = 14;
	static final int DATA_OFFSET = HEADER_SIZE;

	static final int TYPE_RESET = 0x000b;
	static final int TYPE_PORT = 0x0014;
	static final int TYPE_SESSION = 0x0015;

	static final int TYPE_DATA = 10;

	static final String TAG_TIME = "t=",
		TAG_VERSION = "v=\r\n",
		ENCODED_CHARS = "öäüÖÄÜßæðøþµªº"
		+ "àáâãåçèéêëìíîïñòóôõùúûý",

		SPECIAL_CHARS = "^#',.-!\"$%/()`*;:_{[]}~@|"; /* No "?&=+<> */

	static final boolean DEBUG = false;
				
	// Anfang des Pakets (DATA)
	int packetLength = -1; /* Groesse des Paketes */
	/**
	 * Shared across instances: readPacket overwrites it with the received value and writeTo sends
	 * whatever value it holds.
	 */
	static int sequenceNumber = 1;
	static int ackNumber;
	int packetType; /* Type des Paketes */
	byte address[];
	int port;
	NetPacket body;
	int flags;
	// Ende des Pakets (DATA)

	public void setPacket (int type, NetPacket pkt) {
		this.packetType = type;
		if (this.packetType == HttpPacket.TYPE_DATA) {
			// The length excludes its own two bytes, which readPacket adds back. A 10-byte body
			// gives 14 + 10 - 2 = 22.
			this.packetLength = DATA_OFFSET + pkt.getData().length - 2;
			this.address = pkt.getAddress();
			this.port = pkt.getPort();
			this.body = pkt;
		} else { /* Port oder sonst was */
			// Any type other than TYPE_DATA becomes a reset without a body, so writeTo writes only
			// the eight header bytes.
			this.packetType = HttpPacket.TYPE_RESET;
			this.packetLength = HttpPacket.RESET_LENGTH;
			this.port = 0;
			this.body = null;
		}
	}

	public void readPacket (char chars[], HttpTunnel httpTunnel) {
		int i;
		char pktTmp[] = decode(chars);

		/* Paketheader analysieren */
		this.packetLength = ((pktTmp[0] << 8) | pktTmp[1]) + 2; /* length fehlt */
		// Sequence and ack go into the static fields, so the next writeTo repeats the last
		// received numbers.
		sequenceNumber = (pktTmp[2] << 8) | pktTmp[3];
		ackNumber = (pktTmp[4] << 8) | pktTmp[5];
		// Each header field is big-endian across two chars; 0x00, 0x15 gives 21, which is
		// TYPE_SESSION.
		this.packetType = (pktTmp[6] << 8) | pktTmp[7];
		/* Session Packet */
		if (this.packetType == HttpPacket.TYPE_SESSION) {
			/* Bytes 14 to 17 contain the session id. */
			long session_id = (pktTmp[14] & 0x00ff)
				| ((pktTmp[15] << 8) & 0x0000ffff)
				| ((pktTmp[16] << 16) & 0x00ffffff)
				| ((pktTmp[17] << 24) & 0xffffffff);
			// The session id is read least significant byte first, unlike the header fields; 01 00
			// 00 00 gives 1. The tunnel URL is rebuilt after the id changes.
			httpTunnel.set_proxySid ((int)session_id);
			try {
				httpTunnel.set_urlTunnel(new URL("http", httpTunnel.get_adrTo().getHostName(),
					httpTunnel.get_portTo(), httpTunnel.buildPath()));
			} catch (java.net.MalformedURLException e) {
				ChatClient.log("[BXSockHTTP:_Packet:readPacket]"
					+ "got a MalformedURLException while trying to create URL for new session_id");
			}
			// Session packets carry no address or body, so both keep their earlier values.
			return;
		}
		/* Port Packet */
		else if (this.packetType == HttpPacket.TYPE_PORT) {
			// The address occupies bytes 8 to 11.
			this.address = new byte[4];
			for (i = 0; i < 4; i++) // ADDRESS_OFFSET == HEADER_SIZE - 6
				this.address[i] = (byte)(pktTmp[HttpPacket.ADDRESS_OFFSET + i] & 0xff);
			// The port is big-endian in bytes 12 and 13; 0x1F, 0x90 gives 8080.
			this.port = ((pktTmp[HEADER_SIZE - 2] << 8) & 0xff00)
				| (pktTmp[HEADER_SIZE - 1] & 0x00ff);
			// The new port becomes the tunnel's target, and the URL is rebuilt with it.
			httpTunnel.set_portTo (this.port);
			try {
				httpTunnel.set_urlTunnel(new URL("http", httpTunnel.get_adrTo().getHostName(),
					httpTunnel.get_portTo(), httpTunnel.buildPath()));
			} catch (java.net.MalformedURLException e) {
				ChatClient.log("Could not create Url: " + e.getMessage());
			}
			return;
		}
		/* Data Packet */
		this.address = new byte[4];
		for (i = 0; i < 4; i++) // ADDRESS_OFFSET == HEADER_SIZE - 6
			this.address[i] = (byte)(pktTmp[HttpPacket.ADDRESS_OFFSET + i] & 0xff);
		this.port = ((pktTmp[HEADER_SIZE - 2] << 8) & 0xff00)
			| (pktTmp[HEADER_SIZE - 1] & 0x00ff);
		// The body is everything past the 14-byte header, so its size follows the decoded length
		// rather than packetLength.
		byte dataTmp[] = new byte[pktTmp.length - HEADER_SIZE];
		for (i = HEADER_SIZE; i < pktTmp.length; i++)
			dataTmp[i - HEADER_SIZE] = (byte)(pktTmp[i] & 0xff);
		this.body = new NetPacket(dataTmp);
	}

	/**
	 * Throws NullPointerException while body is null, as after a reset or a session or port
	 * packet.
	 */
	byte[] getBodyBytes () {
		return(this.body.getData());
	}

	/* Sende-Daten */
	CharArrayWriter writeTo (CharArrayWriter pktTmp) {
		int i;

		// in Pakete packen
		pktTmp.write(this.packetLength >>> 8);
		pktTmp.write(this.packetLength & 0xff);
		pktTmp.write(sequenceNumber >>> 8);
		pktTmp.write(sequenceNumber & 0xff);
		pktTmp.write(ackNumber >>> 8);
		pktTmp.write(ackNumber & 0xff);
		pktTmp.write(this.packetType >>> 8);
		pktTmp.write(this.packetType & 0xff);
		// A null body marks a reset, so only the eight header bytes are written.
		if (this.body != null) {
			for (i = 0; i < 4; i++)
				pktTmp.write(this.address[i] & 0xff);
			pktTmp.write(this.port >>> 8);
			pktTmp.write(this.port & 0xff);
			byte[] dataTmp = this.body.getData();
			for (i = 0; i < dataTmp.length; i++)
				pktTmp.write(dataTmp[i] & 0xff);
		}
		return(pktTmp);
	}

	/**
	 * Turns the tunnel's text form back into one char per byte: an optional "t=" prefix is
	 * dropped, whitespace is skipped, and letter codes, special chars and two-digit hex pairs each
	 * yield one char.
	 */
	char[] decode (char chars[]) {
		int i = 0;
		boolean isSpace = false;
		char buffer;
		char outTmp[];
		CharArrayWriter decodedArray = new CharArrayWriter();

		/* URL ist ASCII kodiert! */
		String text = new String(chars);
		/* Wir schneiden den "t="-Tag ab */
		if (text.startsWith(TAG_TIME))
			i = TAG_TIME.length();

		for (; i < chars.length; i++) {
			buffer = chars[i];
			switch (buffer) {
				case '\r':
				case '\n':
					// Line ends are skipped like spaces.
					isSpace = true;
					break;
				case ' ':
					/*
					 * Ein ' ' wird nicht mit ausgegeben.
					 */
					isSpace = true;
					break;
				case '+':
					buffer = 0x20; //ascii ' '
					break;
				case '=':
					buffer = 0x3d; //ascii '='
					break;
				case 'Q':
					buffer = 0x26; //ascii '&'
					break;
				case 'R':
					buffer = 0x3f; //ascii '?'
					break;
				case 'S':
					buffer = 0x2b; //ascii '+'
					break;
				case 'T':
					buffer = 0xff;
					break;
				case 'U':
					buffer = 0x5c; //ascii '\'
					break;
				case 'V':
					buffer = 0x3c;
					break;
				case 'W':
					buffer = 0x3e;
					break;
				case 'X':
					buffer = 0x3d;
					break;
				default:
					// Character.isLowerCase also accepts non-ASCII lowercase letters, so these
					// pass through unchanged as well.
					if (Character.isLowerCase(buffer)) {
						/* Kleinbuchstaben bleiben unveraendert. */
					} else if (buffer >= 'G' && buffer <= 'Z') {
						// Letters G to Z other than Q to X map to small values: 'G' (71) gives 0,
						// 'P' gives 9 and 'Z' gives 19.
						buffer -= 71;
					} else {
						if (SPECIAL_CHARS.indexOf(String.valueOf(buffer)) != -1)
							/*
							 * Sonderzeichen passen so schon
							 */
							break;
						// Uppercase A to F and digits start a two-char hex pair that consumes the
						// next char; "4A" gives 0x4A. Lowercase a to f never get here because the
						// branch above keeps them.
						String hex = "" + buffer + chars[++i];
						buffer = (char)Integer.decode("0x" + hex).intValue();
					}
					break;
			}
			// The flag suppresses output only for the char that set it and then resets.
			if (isSpace)
				isSpace = false;
			else
				decodedArray.write(buffer);
		}
		outTmp = decodedArray.toCharArray();
		return(outTmp);
	}

}
