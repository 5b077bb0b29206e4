/**
 * Opens a proxy connection, sends NetPackets, receives single bytes and closes.
 */
interface TunnelConnection {
   int proxyConnect ();
   int send (NetPacket pkt);
   byte receive ();
   void close () throws Exception;
}
