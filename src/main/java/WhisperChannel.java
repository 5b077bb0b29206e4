/*
 * Models a chat group whose members sit in a table keyed by object id and whose moderation is
 * switched by setMode. Mode '0' records the moderator and turns moderation on, '1' turns it off,
 * and '2' and '3' set and clear the muted flag. Changes post a line from UiStrings.messages
 * through the owning ChatClient.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**************************************************************************************************
* class implementing a community group whose chat can be moderated
**************************************************************************************************/
class WhisperChannel extends SceneObject {

    public final static boolean DISABLED = false;
    public final static boolean ENABLED = true;
    private Hashtable items;
    /**
     * active means moderation is on; muted is set by mode '2', whose message says text is posted
     * immediately.
     */
    private boolean active = false;
    private boolean muted = false;
    /**
     * The moderator set by mode '0'; removing that member turns moderation off.
     */
    private UserObject current;
    private ChatClient owner;
    private boolean suspended = false;

    protected boolean isSuspended() {
        return suspended;
    }

    protected void setSuspended(boolean s) {
        suspended = s;
    }

    protected boolean isActive() {
        // True only while moderated and not muted.
        if (this.active && !muted) {
            return true;
        }
        return false;
    }

    protected Enumeration listItems() {
        if (items != null) {
            return items.elements();
        }
        return null;
    }

    protected int count() {
        return items.size();
    }

    protected UserObject getItem(Integer n) {
        UserObject u;
        synchronized (items) {
            u = (UserObject)items.get(n);
        }
        return u;
    }

    protected void addItem(UserObject u) {
        synchronized (items) {
            if (items.get(u.getObjectId()) == null) {
                // Members get level -1 on first add; a duplicate id leaves the existing entry and
                // its level untouched.
                u.setLevel((short)-1);
                items.put(u.getObjectId(), u);
            }
        }
    }

    protected void removeItem(Integer n) {
        UserObject u = null;
        synchronized (items) {
            u = (UserObject)items.remove(n);
        }
        // Losing the current moderator switches moderation off and posts the matching message.
        if (u != null && u == current) {
            setMode('1', null);
        }
    }

    protected void suspend() {
        suspended = true;
    }

    protected void reset() {
        // Through setMode('1') this posts the "no longer moderated" line only if moderation was
        // on.
        suspended = false;
        setMode('1', null);
        synchronized (items) {
            this.items.clear();
        }
    }

    protected void setMode(char mode, UserObject u) {
        String message = null;
        switch (mode) {
            // With user anna while inactive this posts "** chat now moderated by anna **"; a null
            // user then throws at getName. When already active it only switches the moderator and
            // clears muted without a message.
            case '0':
                if (! active) {
                    message = UiStrings.messages[95] + u.getName() + UiStrings.messages[96];
                }
                this.current = u;
                this.active = true;
                this.muted = false;
            break;
            case '1':
                if (active) {
                    message = UiStrings.messages[97];
                }
                this.active = false;
                this.current = null;
            break;
            // '2' and '3' always post, even when the flag already has that value; any other mode
            // character changes nothing.
            case '2':
                this.muted = true;
                message = UiStrings.messages[98];
            break;
            case '3':
                this.muted = false;
                message = UiStrings.messages[99];
            break;
        }
        if (message != null) {
            // owner must be set, since every message goes to it.
            owner.showMessage(message);
        }
    }

    protected WhisperChannel(int id, String name, ChatClient owner) {
        super(id, name);
        this.owner = owner;       	
        items = new Hashtable();
    }
}
