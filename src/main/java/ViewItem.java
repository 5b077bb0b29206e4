import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * Position, width, font, colour and visibility of one drawn item. The content is a String or an
 * Image; only an Image supplies imageHeight.
 */
class ViewItem {
  public static final boolean DEBUG = false;
  private Object content;
  private Font font;
  private Color color;
  private int x;
  private int width;
  private int imageAscent;
  private int leading;
  private int imageHeight;
  private boolean visible = false;
  private boolean underlined = false;

  protected final int getX () { return(x); }
  protected final int getWidth () { return(width); }
  protected final int getImageHeight () { return(imageHeight); }
  protected final int getImageAscent () { return(imageAscent); }
  protected final int getLeading () { return(leading); }
  protected final Object getContent () { return(content); }
  protected final Font getFont () { return(font); }
  protected final Color getColor () { return(color); }
  protected final boolean isVisible () { return(visible); }
  protected final boolean isUnderlined () { return(underlined); }

  protected final void setImageAscent (int imageAscent) { this.imageAscent = imageAscent; }
  protected final void setLeading (int leading) { this.leading = leading; }
  protected final void setVisible (boolean visible) { this.visible = visible; }

  /**
   * Leaves imageHeight unchanged when the content is null or not an Image. With no observer,
   * getHeight returns -1 while the height is not yet known.
   */
  protected final void updateImageHeight () {
    if (this.content != null) {
      if (this.content instanceof Image) {
        this.imageHeight = ((Image)this.content).getHeight(null);
      }
    }
  }

  protected ViewItem (int x, int width, Object content, Font font, Color color) { 
    this.x = x;
    this.width = width;
    this.content = content;
    this.font = font;
    this.color = color;
  }
}
