import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Base of the applet's controls: font from the applet, colours and an optional background image
 * from the page, and a caption. It adds itself to the applet, whose null layout also holds the
 * scrollbars of the lists.
 */
@SuppressWarnings("serial")
class ControlBase extends Canvas {
	protected int controlWidth;
	protected int controlHeight;
	protected Color backgroundColor = Color.white;
	protected Color foregroundColor = Color.black;
	protected Image backgroundImage;
	protected Container container;
	protected String caption;

	protected ControlBase(ListParent parent, BXApplet applet, boolean visible, String backgroundColourParam, String foregroundColourParam, String backgroundImageParam) {
		Font font = applet.getFont();
		setFont(font != null ? font : new Font("Dialog", Font.PLAIN, 12));
		backgroundColor = readColor(applet, backgroundColourParam, backgroundColor);
		foregroundColor = readColor(applet, foregroundColourParam, foregroundColor);
		if (backgroundImageParam != null) {
			backgroundImage = applet.getNamedImage(applet.readString(backgroundImageParam, null));
		}
		setBackground(backgroundColor);
		setVisible(visible);
		container = applet;
		container.add(this);
	}

	/**
	 * A colour given as "#rrggbb"; a null name reads nothing.
	 */
	private static Color readColor(BXApplet applet, String name, Color dflt) {
		if (name == null) return dflt;
		try {
			return Color.decode(applet.readString(name, null));
		} catch (Exception e) {
			return dflt;
		}
	}

	protected void layoutAt(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
		controlWidth = width;
		controlHeight = height;
	}

	protected int textWidth(String s, Font font) {
		return getFontMetrics(font).stringWidth(s);
	}

	protected void updateControl(String value, String name) {
		caption = name + ": " + value;
		repaint();
	}

	public void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, this);
		} else if (caption != null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, controlWidth, controlHeight);
		}
		if (caption != null) {
			g.setColor(foregroundColor);
			g.drawString(caption, 4, getFontMetrics(getFont()).getAscent() + 2);
		}
	}
}
