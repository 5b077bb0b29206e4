import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * A small lamp for the network traffic: red while stalled, green while active, else grey.
 */
@SuppressWarnings("serial")
class ActivityLight extends Canvas {
	private boolean active = false;
	private boolean stalled = false;

	public void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			repaint();
		}
	}

	public void setStalled(boolean stalled) {
		if (this.stalled != stalled) {
			this.stalled = stalled;
			repaint();
		}
	}

	public void paint(Graphics g) {
		g.setColor(stalled ? Color.red : active ? Color.green : Color.gray);
		g.fillOval(1, 1, getSize().width - 2, getSize().height - 2);
	}
}
