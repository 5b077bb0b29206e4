/*
 * Holds a chat address parsed from a string such as "host@nick#access" or an http URL, or built
 * from a Place. The string constructor splits out the percent-decoded host, the nickname and an
 * optional access word after the last '#'; the Place constructor copies the place's names instead.
 * When a place and a channel are both set, setPlace and setChannel give the address a new object
 * id from a counter shared by all instances. reset drops both links.
 */
import java.util.Vector;

class ObjectAddress extends SceneObject {

    // members
    protected final static boolean DISABLED = false;
    protected final static boolean ENABLED = true;
    public final static char FRAGMENT_SEPARATOR = '#';
    /**
     * Shared by all instances; each qualifying place or channel change takes the next value (1, 2,
     * 3, ...) as the new object id.
     */
    private static int changeCount = 0;
    /**
     * Default access level; extractName overwrites it with the text after the last '#'.
     */
    private String access = "Public";
    private String userName;
    private Place place;
    private WhisperChannel channel;
    private Vector entries;

    // methods
    protected Vector getEntries() {
        return entries;
    }

    protected Place getActivePlace() {
        // A place whose object id value is 0 counts as no active place.
        if (place != null && place.getObjectIdValue() != 0) {
            return place;
        }
        return null;
    }

    protected WhisperChannel getChannel() {
        if (hasObjectId()) {
            return channel;
        }
        return null;
    }

    protected String getPlaceName() {
        if (place != null) {
            return place.getName();
        }
        return getName();
    }

    protected String getUserNameValue() {
        if (place != null) {
            return place.getShortName();
        }
        return userName;
    }

    protected int getPlaceNumber() {
        if (place == null) {
            return 0;
        }
        return place.getDepth();
    }

    protected String getAccessLevel() {
        // A set channel's name overrides the access word parsed from the address.
        if (channel != null) {
            return channel.getName();
        }
        return access;
    }

    protected void setPlace(Place pl) {
        // A place without an object id is ignored; the id changes only when a channel is already
        // set.
        if (pl.hasObjectId()) {
            this.place = pl;
            if (channel != null) {
                this.setObjectIdValue(++changeCount);
            }
        }
    }

    protected void setChannel(WhisperChannel ch) {
        this.channel = ch;
        // A new id is taken only for a channel that has an id while a place is set; passing null
        // just clears the channel.
        if (ch != null && ch.hasObjectId() && place != null) {
            setObjectIdValue(++changeCount);
        }
    }

    protected ObjectAddress(String name, Vector urls) {
        // For "lobby@anna#Private" the name becomes "lobby", userName "anna" and access "Private".
        setName(decodePercent(extractHost(name)));
        userName = extractName(name);
        entries = urls;	
    }

    protected ObjectAddress(Place pl) {
        setName(pl.getName());
        userName = new String(pl.getShortName());
        setPlace(pl);
    }

    protected void reset() {
        setIndex(-1);
        place = null;
        channel = null;
    }

    private String extractName(String name) {
        String nick = "";
        // Without '@', indexOf gives -1 and start becomes 0, so the nickname is read from the
        // start of the string.
        int start = name.indexOf('@') + 1;
        int len = name.length();
        if (start < len) {
            // Access is taken only when the last '#' comes after the nickname start; a trailing
            // '#' leaves access unchanged.
            int fragment = name.lastIndexOf(FRAGMENT_SEPARATOR);
            if (fragment < 0 || fragment < start) {
                nick = name.substring(start);
            }
            else if (fragment >= start) {
                nick = name.substring(start, fragment);
                if (fragment + 1 < len) {
                    access = name.substring(fragment + 1);
                }
            }
        }
        return nick;
    }

    private String extractHost(String name) {
        int index, pos, n;
        if ((index = name.indexOf('@')) != -1) {
            return name.substring(0, index);
        }
        else if ((index = name.indexOf(UiStrings.HTTP_PREFIX)) != -1) {
            pos = index + UiStrings.HTTP_PREFIX.length();
            int fragment = name.lastIndexOf(FRAGMENT_SEPARATOR);
            if (fragment == -1 ||  pos > fragment) {
                return name.substring(pos);
            }
            else {
                return name.substring(pos, fragment);
            }
        }
        else if ((n = name.lastIndexOf(FRAGMENT_SEPARATOR)) != -1) {
            return name.substring(0, n);
        }
        return name;
    }

    // "%dd%" sequences are decoded as a hexadecimal character code
    private String decodePercent(String name) {
        int i, j, n, base;
        // A null name yields an empty string.
        int length = name != null ? name.length() : 0;
        char s[] = new char[length];
        i = 0;
        n = 0;
        while (i < length) {
            try {
                // Both code characters must be decimal digits, even though they are parsed as
                // hexadecimal: "a%41%b" becomes "aAb", while "%4F%" is copied unchanged.
                if (i + 3 < length && name.charAt(i) == '%'
                && Character.isDigit(name.charAt(i + 1)) && Character.isDigit(name.charAt(i + 2))
                && name.charAt(i + 3) == '%') {
                    base = Integer.parseInt(name.substring(i + 1, i + 3), 16);
                    s[n++] = (char)base;
                    i += 4;
                }
                else {
                    s[n++] = name.charAt(i++);
                }
            }
            catch (Exception e) {}
        }
        return new String(s, 0, n);
    }
}
