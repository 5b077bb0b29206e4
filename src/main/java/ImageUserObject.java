/*
 * Shows one user as a 2D image on a flat screen. Transform X is the image's horizontal center and
 * transform Z its top edge, inside a screen size shared by every instance through setScreenSize.
 * loadImage picks the named image or the "u_2ddef" default and scales anything wider than 80
 * pixels. imageUpdate later fills in the scaled height and asks the component to repaint.
 * clampTransform keeps the image on screen and returns the old and new bounds joined for
 * repainting. paintImage, paintLabel and isHit all work from the same center-X, top-Z placement.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * Creates a 2D icon representing the user.
 */
class ImageUserObject extends UserObject implements ImageObserver {

	private static final boolean ALWAYS_HIDDEN = false;
	private static final boolean ALWAYS_VISIBLE = true;

	// Actual avatar image data
	private Image image;
	private BXApplet applet;

	// repainted once the image is fully loaded
	private Component component;

	// metadata for avatar image
	private int imageWidth;
	/**
	 * For an image scaled down to 80 wide this stays 80 until imageUpdate reports the real height.
	 */
	private int imageHeight; // could be a scaled height!
	/**
	 * Static, so setScreenSize applies to all instances; placement and clamping use these values.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private String defaultImageName;

	protected ImageUserObject(BXApplet applet, ObjectEvent event, String avatarName, Component imageObserver) {
		super(event.getObjectId().intValue(), event.getName());
		this.applet = applet;
		component = imageObserver;

		defaultImageName = applet.readString("u_2ddef", null);

		loadImage(event.getUrl());
		loadImage(avatarName);

		// Random left edge in [0, screenWidth - imageWidth) and top in [0, screenHeight -
		// imageHeight), with rotation axis entry 4 set to 1 before clamping.
		int initialTransform[] = new int[7];
		initialTransform[0] = (int)(Math.random() * (screenWidth - imageWidth));
		initialTransform[2] = (int)(Math.random() * (screenHeight - imageHeight));
		initialTransform[4] = 1;
		clampTransform(initialTransform);
	}

	/**
	 * Works on the caller's array in place. X is converted to a left edge, clamped and converted
	 * back. With screen width 640 and image width 80, X = 10 gives left edge -30, clamped to 0, so
	 * X becomes 40. The returned rectangle joins the bounds from before and after the move.
	 */
	protected synchronized Rectangle clampTransform(int theTransform[]) {
		if (theTransform == null) return null;
		if (theTransform.length < 3) return null;

		Rectangle bounds = getBounds();
		theTransform[0] =
				clampCoord(theTransform[0] - imageWidth / 2, imageWidth, screenWidth) + imageWidth / 2;
		theTransform[2] =
				clampCoord(theTransform[2], imageHeight, screenHeight);
		updateTransform(theTransform);
		bounds.add(getBounds());
		return bounds;
	}

	protected Rectangle paintImage(Graphics g) {
		if (image == null || isIgnored()) return null;
		g.drawImage(image,
				getTransformX() - imageWidth / 2,
				getTransformZ(),
				null
		);
		// The changed flag is consumed here, so a pose change makes paintImage return bounds only
		// once.
		if (consumeChanged()) return getBounds();
		else return null;

	}

	/**
	 * Returning false after ALLBITS or ERROR tells AWT to stop sending updates for this image.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & (ImageObserver.HEIGHT)) != 0) imageHeight = height;
		if ((infoflags & (ImageObserver.ALLBITS)) != 0) component.repaint();
		if ((infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR)) != 0) return false;
		return true;
	}

	protected static void setScreenSize(int screenWidth, int screenHeight) {
		ImageUserObject.screenWidth = screenWidth;
		ImageUserObject.screenHeight = screenHeight;
	}

	protected void loadImage(String newImageName) {
		image = applet.getNamedImage(newImageName);
		int oldImageWidth = (image != null) ? image.getWidth(null) : -1;
		// A width of 0 or less means the image is missing or not yet loaded, so the default image
		// is tried instead.
		if (image == null || oldImageWidth <= 0) image = applet.getNamedImage(defaultImageName);
		if (image != null) {
			int width = image.getWidth(null);
			// If the width is still unknown, the old image dimensions are kept.
			if (width <= 0) return;
			else if (width > 80) {
				// A height of -1 keeps the aspect ratio.
				image = image.getScaledInstance(80, -1, Image.SCALE_SMOOTH);
				imageWidth = 80;
				imageHeight = 80;			// set to true height when ready
				// Passing this as the observer makes imageUpdate receive the scaled height once it
				// is known.
				image.getHeight(this);		// only called to get the height notification
			} else {
				imageWidth = width;
				imageHeight = image.getHeight(null);
			}
		}
	}

	protected Rectangle paintLabel(Graphics g) {
		if (this.getDisplayName() == null || isIgnored()) return null;
		Rectangle labelRect = getLabelRect(g);
		g.setColor(Color.white);
		g.fillRect(labelRect.x, labelRect.y, labelRect.width - 1, labelRect.height - 1);
		g.setColor(Color.black);
		g.drawString(this.getDisplayName(), labelRect.x + 2, labelRect.y + 1 + g.getFontMetrics().getMaxAscent());
		g.drawRect(labelRect.x, labelRect.y, labelRect.width - 1, labelRect.height - 1);
		return labelRect;
	}

	/**
	 * The box is the text width plus 4 by ascent plus descent plus 2, anchored at transform X and
	 * Z and moved to stay on screen. The rectangle is one pixel larger so the border drawn at
	 * width - 1 is covered.
	 */
	protected Rectangle getLabelRect(Graphics g) {
		if (getDisplayName() == null) return null;
		FontMetrics metrics = g.getFontMetrics();
		int labelWidth = metrics.stringWidth(getDisplayName()) + 4;
		int labelHeight = metrics.getMaxAscent() + metrics.getMaxDescent() + 2;
		int labelX = getTransformX(), labelY = getTransformZ();
		labelX = labelX < 0 ? 0 : (labelX + labelWidth > screenWidth) ? screenWidth - labelWidth : labelX;
		labelY = labelY < 0 ? 0 : (labelY + labelHeight > screenHeight) ? screenHeight - labelHeight : labelY;
		return new Rectangle(labelX, labelY, labelWidth + 1, labelHeight + 1);
	}

	/**
	 * Half-open box: left and top edges count as a hit, right and bottom edges do not.
	 */
	protected boolean isHit(int mouseX, int mouseY) {
		int halfWidth = imageWidth / 2;
		if (mouseX < getTransformX() - halfWidth ||
				mouseX >= getTransformX() + halfWidth ||
				mouseY < getTransformZ() ||
				mouseY >= getTransformZ() + imageHeight)
			return false;
		else
			return true;
	}

	private Rectangle getBounds() {
		return new Rectangle(getTransformX() - imageWidth / 2, getTransformZ(), imageWidth, imageHeight);
	}

	/**
	 * Returns the start pulled back so that [start, start + length) fits in [0, maxLength].
	 */
	private int clampCoord(int startCoord, int length, int maxLength) {
		if (startCoord < 0)
			return 0;
		else if (startCoord + length > maxLength)
			return maxLength - length;
		else
			return startCoord;
	}

}
