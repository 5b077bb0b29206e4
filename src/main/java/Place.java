/*
 * Represents a community place that keeps members and whisper channels keyed by object id, plus
 * tables of fixed, dynamic and shared objects. A place is built either from a name pair or from a
 * network packet, whose label is split into short name and name and whose sequence number seeds
 * depth. depth rises with each addObject and falls by one on reset, which also empties every
 * table. putObject, removeObject and addChannel synchronize on the table they change, and removing
 * a member also removes it from every channel of the place.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**************************************************************************************************
* class implementing a community place
**************************************************************************************************/
class Place extends SceneObject {

    public static final boolean OFF = false;
    public static final boolean ON = true;
    public static final boolean HIDDEN = false;
    /**
     * Level values matched by findObjectByKind; kinds below KIND_A are rejected there.
     */
    public static final byte KIND_A = 1;
    public static final byte KIND_B = 2;
    private Hashtable objects;
    private Hashtable channels;
    protected Hashtable fixedObjects;
    protected Hashtable dynamicObjects;
    protected Hashtable sharedObjects;
    private int depth;
    private String shortName;

    protected Enumeration getObjectEntries() {
        return objects.elements();
    }

    protected int getDepth() {
        return depth;
    }

    protected void setDepth(int n) {
        depth = n;
    }

    protected String getShortName() {
        if (shortName != null) {
            return shortName;
        }
        return super.getName();
    }

    protected void setShortName(String name) {
        if (name != null) {
            shortName = new String(name);
        }
    }

    protected void addObject(UserObject u) {
        // depth is incremented even when putObject ignores a duplicate id.
        putObject(u);
        depth++;
    }

    protected void reset() {
        // reset lowers depth by one, not to zero, and never below zero.
        if (depth > 0) {
            depth--;
        }
        objects.clear();
        channels.clear();
        if (fixedObjects != null) {
            fixedObjects.clear();
        }
        if (dynamicObjects != null) {
            dynamicObjects.clear();
        }
        if (sharedObjects != null) {
            sharedObjects.clear();
        }
    }

    protected void putObject(UserObject u) {
        try {
            synchronized (objects) {
                // An id already present keeps its first object. A null object, or a null id key,
                // raises NullPointerException, which is caught, so nothing is added.
                if (findObject(u.getObjectIdValue()) == null) {
                    objects.put(u.getObjectId(), u);
                }
            }
        }
        catch (NullPointerException e) {
        }
    }

    protected UserObject removeObject(int sessionId) {
        UserObject userObject = null;
        synchronized (objects) {
            // Keys are compared with Integer equality, so members are only found here when
            // getObjectId returns an equal Integer.
            userObject = (UserObject)objects.remove(new Integer(sessionId));
        }
        synchronized (this.channels) {
            // The member is also dropped from every channel of this place, which turns moderation
            // off in a channel where it was the current moderator.
            for (Enumeration e = this.channels.elements(); e.hasMoreElements(); ) {
                ((WhisperChannel)e.nextElement()).removeItem(new Integer(sessionId));
            }
            return userObject;
        }
    }

    protected UserObject findObject(int sessionId) {
        return (UserObject)objects.get(new Integer(sessionId));
    }

    protected UserObject findObjectByKind(int kind) {
        if (kind < KIND_A) {
            return null;
        }
        UserObject u = null;
        // Returns the first match in Hashtable enumeration order, which is unspecified when
        // several members share a level.
        for (Enumeration e = getObjectEntries(); e.hasMoreElements(); ) {
            u = (UserObject)e.nextElement();
            if (u.getLevel() == kind) {
                return u;
            }
        }
        return null;
    }

    protected WhisperChannel getChannel(int n) {
        return (WhisperChannel)channels.get(new Integer(n));
    }

    protected WhisperChannel findChannelByName(String name) {
        synchronized (channels) {
            for (Enumeration e = channels.elements(); e.hasMoreElements(); ) {
                WhisperChannel wc = (WhisperChannel)e.nextElement();
                if (name.equals(wc.getName())) {
                    return wc;
                }
            }
        }
        return null;
    }

    protected void addChannel(WhisperChannel wc) {
        synchronized (this.channels) {
            this.channels.put(wc.getObjectId(), wc);
        }
    }

    // navigation to objects
    protected SceneObject findShared(int x) {
        return findIn(sharedObjects, x);
    }

    protected SceneObject findFixed(int x) {
        return findIn(fixedObjects, x);
    }

    protected SceneObject findDynamic(int x) {
        return findIn(dynamicObjects, x);
    }

    private SceneObject findIn(Hashtable h, int x) {
        // A null table or an index of 0 or below gives null; otherwise each object's own index is
        // compared in a linear scan, while getFixed and its siblings look up the Integer key.
        if (h != null && x > 0) {
            for (Enumeration e = h.elements(); e.hasMoreElements(); ) {
                SceneObject o = (SceneObject)e.nextElement();
                if (o.getIndex() == x) {
                    return o;
                }
            }
        }
        return null;
    }

    protected SceneObject getFixed(int index) {
        return (SceneObject)fixedObjects.get(new Integer(index));
    }

    protected SceneObject getDynamic(int index) {
        return (SceneObject)dynamicObjects.get(new Integer(index));			
    }

    protected SceneObject getShared(int index) {
        return (SceneObject)sharedObjects.get(new Integer(index));
    }

    protected Place(String name, String shortName) {
        setName(name);
        // shortName must not be null, or new String throws.
        this.shortName = new String(shortName);
        initTables();
    }

    protected Place(NetPacket packet) {
        // The packet's session id becomes the object id and its sequence number the starting
        // depth.
        setObjectIdValue(packet.getSessionId());
        String name = packet.getLabel();
        if (name != null) {
            // Text before the first space becomes shortName: "lobby Main Hall" gives shortName
            // "lobby" and name "Main Hall". Without a space, shortName stays null and getShortName
            // falls back to the name.
            int i = name.indexOf(' ');
            if (i >= 0) {
                this.shortName = new String(name.substring(0, i));
                name = name.substring(i + 1);
            }
            setName(name);
        }
        this.depth = packet.getSequence();
        initTables();
    }

    /**
     * Both constructors call this, so all five tables exist from construction on.
     */
    private void initTables() {
        objects = new Hashtable();			
        channels = new Hashtable();
        sharedObjects = new Hashtable();
        dynamicObjects = new Hashtable();
        fixedObjects = new Hashtable();
    }
}
