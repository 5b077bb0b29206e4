/**
 * What the world reports to the client: the own avatar moved, or a member's avatar was clicked.
 */
interface BXWorldListener {
	public void pilotMoved(ObjectEvent e);
	public void mouseClicked(ObjectEvent e);
}
