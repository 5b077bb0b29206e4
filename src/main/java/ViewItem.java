import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * Size, offsets, font, colour and visibility of one drawn item. The image is held as Object; only
 * an Image supplies imageHeight.
 */
class ViewItem {
  public static final boolean DEBUG = false;
  private Object image;
  private Font font;
  private Color color;
  private int width;
  private int height;
  private int offsetX;
  private int offsetY;
  private int imageHeight;
  private boolean visible = false;
  private boolean underlined = false;

  protected final int getWidth () { return(width); }
  protected final int getHeight2 () { return(height); }
  protected final int getImageHeight () { return(imageHeight); }
  protected final int getOffsetX () { return(offsetX); }
  protected final int getOffsetY () { return(offsetY); }
  protected final Object getImage () { return(image); }
  protected final Font getFont () { return(font); }
  protected final Color getColor () { return(color); }
  protected final boolean isVisible () { return(visible); }
  protected final boolean isUnderlined () { return(underlined); }
  protected final Object getContent () { return(getImage()); }

  protected final void setOffsetX (int offsetX) { this.offsetX = offsetX; }
  protected final void setOffsetY (int offsetY) { this.offsetY = offsetY; }
  protected final void setVisible (boolean visible) { this.visible = visible; }

  /**
   * Leaves imageHeight unchanged when the image is null or not an Image. With no observer,
   * getHeight returns -1 while the height is not yet known.
   */
  protected final void updateImageHeight () {
    if (this.image != null) {
      if (this.image instanceof Image) {
        this.imageHeight = ((Image)this.image).getHeight(null);
      }
    }
  }

  protected ViewItem (int width, int height, Object res, Font font, Color color) { 
    this.width = width;
    this.height = height;
    this.image = res;
    this.font = font;
    this.color = color;
  }
}
