/*
 * Shows an avatar as two 2D overlay layers in the browser: a picture loaded from the applet's code
 * base and a label image with the avatar's name drawn into it. initAvatar loads the picture and
 * waits for it, renders the label, replaces any earlier pair of layers and then positions both
 * through updateKeys. The screen position comes from the inherited transform's X and Z values, and
 * the label sits directly under the picture. A layer id of -1 means no layer exists yet.
 * showAvatar and hideAvatar use avatarLayer without that check, so they expect initAvatar to have
 * run.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;

import x3d.Node;

class AvatarLayer extends Avatar3D
{

    /**
     * Browser layer id for the picture. initAvatar reads -1 here as "nothing to delete", so the
     * value must stay -1 until a layer is created.
     */
    public int avatarLayer = -1;
    private String defaultImageName;
    private Image avatarImage;
    public int labelLayer = -1;
    private Image labelImage;
    private int canvasHeight = -1;
    private int canvasWidth = -1;
    private int avatarWidth = -1;
    private int avatarHeight = -1;

    public AvatarLayer()
    {
    }

    protected void initAvatar(Gateway3D gateway3d, Node groupNode, Node defaultNode)
            throws AvatarException
    {
        scene = gateway3d;
        Dimension dimension = gateway3d.blaxxunBrowser.size();
        canvasWidth = dimension.width;
        canvasHeight = dimension.height;
        // A missing parameter yields null, which stops initialisation with an AvatarException.
        defaultImageName = gateway3d.avatarManager.applet.readString("u_2ddef", null);
        if (defaultImageName == null)
        {
            throw new AvatarException("Default avatar image not defined!");
        }
        MediaTracker mediatracker = new MediaTracker(gateway3d.avatarManager.applet);
        URL url = gateway3d.avatarManager.applet.getCodeBase();
        try
        {
            avatarImage = gateway3d.avatarManager.applet.getImage(url, defaultImageName);
            mediatracker.addImage(avatarImage, 1);
            // Blocks until the image has finished loading, so getWidth and getHeight below see the
            // real size rather than -1.
            mediatracker.waitForID(1);
        }
        catch (Exception exception)
        {
            // Any failure while fetching or waiting, including an interrupted wait, is reported as
            // an AvatarException that names the avatar.
            throw new AvatarException((new StringBuffer("Error fetching image for avatar ")).append(getName()).toString());
        }
        avatarWidth = avatarImage.getWidth(gateway3d.avatarManager.applet);
        avatarHeight = avatarImage.getHeight(gateway3d.avatarManager.applet);
        Font font = new Font("Monospaced", Font.PLAIN, 12);
        // Pixel width of the name in 12-point monospaced type. It sets the label's size.
        int labelWidth = gateway3d.avatarManager.applet.getToolkit().getFontMetrics(font).charsWidth(getName().toCharArray(), 0, getName().length());
        int fontSize = font.getSize();
        // Name label drawn as a small raised box
        labelImage = gateway3d.avatarManager.applet.createImage(labelWidth + 10, fontSize + 5);
        Graphics g = labelImage.getGraphics();
        g.setColor(Color.darkGray);
        g.fillRect(0, 0, labelWidth + 10, fontSize + 5);
        // The top row and left column are light, while the last row (fontSize + 4) and last column
        // (labelWidth + 9) are black. For a 58 by 17 label, those are y 16 and x 57.
        g.setColor(Color.lightGray);
        g.drawLine(0, 0, labelWidth + 10, 0);
        g.drawLine(0, 0, 0, fontSize + 5);
        g.setColor(Color.black);
        g.drawLine(0, fontSize + 4, labelWidth + 9, fontSize + 4);
        g.drawLine(labelWidth + 9, 0, labelWidth + 9, fontSize + 4);
        g.setColor(Color.white);
        g.setFont(font);
        g.drawString(getName(), 5, fontSize + 1);
        g.dispose();
        // A repeated call deletes the earlier pair so that the browser is not left with stale
        // layers.
        if (avatarLayer != -1)
        {
            gateway3d.blaxxunBrowser.delete2DLayer(avatarLayer);
            gateway3d.blaxxunBrowser.delete2DLayer(labelLayer);
        }
        avatarLayer = gateway3d.blaxxunBrowser.create2DLayer(avatarImage);
        labelLayer = gateway3d.blaxxunBrowser.create2DLayer(labelImage);
        gateway3d.blaxxunBrowser.activate2DLayer(avatarLayer, true);
        // The label starts hidden. Only updateLabel turns it on.
        gateway3d.blaxxunBrowser.activate2DLayer(labelLayer, false);
        // Both layer ids are set by now, so updateKeys can place them. The initialized flag is
        // raised only after that.
        updateKeys();
        initialized = true;
    }

    protected int getScreenX() { return getTransformX(); }
    /**
     * The transform's Z component, not Y, supplies the screen row.
     */
    protected int getScreenY() { return getTransformZ(); }

    protected void attachParent()
    {
    }

    protected void detachRoutes()
    {
        if (avatarLayer != -1)
        {
            scene.blaxxunBrowser.delete2DLayer(avatarLayer);
            scene.blaxxunBrowser.delete2DLayer(labelLayer);
        }
    }

    protected void updateKeys()
    {
        if (avatarLayer != -1 && labelLayer != -1)
        {
            scene.blaxxunBrowser.move2DLayer(avatarLayer, getScreenX(), getScreenY());
            // The label is left-aligned with the picture and placed just below it. A picture at
            // (100, 50) that is 32 px tall puts the label at (100, 82).
            scene.blaxxunBrowser.move2DLayer(labelLayer, getScreenX(), getScreenY() + avatarHeight);
        }
    }

    /**
     * Unlike updateKeys, this takes an explicit label position from the caller, and it also sets
     * the label's visibility.
     */
    protected void updateLabel(Gateway3D gateway3d, boolean visible, int x, int y)
    {
        if (avatarLayer != -1 && labelLayer != -1)
        {
            gateway3d.blaxxunBrowser.activate2DLayer(labelLayer, visible);
            gateway3d.blaxxunBrowser.move2DLayer(labelLayer, x, y);
        }
    }

    protected Rectangle getAvatarBounds()
    {
        // The size comes from the picture loaded in initAvatar.
        return new Rectangle(getScreenX(), getScreenY(), avatarWidth, avatarHeight);
    }

    protected void showAvatar()
    {
        scene.blaxxunBrowser.activate2DLayer(avatarLayer, true);
    }

    protected void hideAvatar()
    {
        scene.blaxxunBrowser.activate2DLayer(avatarLayer, false);
    }
}
