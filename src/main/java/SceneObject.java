/*
 * Base for named scene objects: a name, a boxed object id, a list index, two text strings, a
 * selection flag and an attribute table that is created on first use.
 */
import java.util.Hashtable;

/**
 * A named object in the scene.
 */
class SceneObject {

	static public final boolean DEBUG = false;

	private String name;
	private Integer objectId;

	/**
	 * -1 until setIndex is called.
	 */
	private int index = -1;
	private Hashtable attributes;

	private String primaryText;
	private String secondaryText;

	private boolean selected = false;

	protected int getIndex() { return index; }
	protected String getPrimaryText() { return primaryText; }
	protected String getSecondaryText() { return secondaryText; }
	protected String getName() { return name; }
	protected boolean isSelected() { return selected; }
	protected Hashtable getAttributes() { return attributes; }
	protected Integer getObjectId() { return objectId; }
	/**
	 * Returns 0 when no id has been set.
	 */
	protected int getObjectIdValue() { return objectId != null ? objectId.intValue() : 0; }

	protected void setIndex(int index) { this.index = index; }
	protected void setPrimaryText(String text) { primaryText = text; }
	protected void setSecondaryText(String text) { secondaryText = text; }
	protected void setSelected(boolean selected) { this.selected = selected; }
	protected void setObjectId(Integer objectId) { this.objectId = objectId; }
	protected void setObjectIdValue(int objectId) { this.objectId = new Integer(objectId); }
	/**
	 * Stores a new String copy of the name; null clears it.
	 */
	protected void setName(String name) { this.name = name != null ? new String(name) : null; }

	protected SceneObject() {
	}

	protected SceneObject(int objectId, String name) {
		setObjectIdValue(objectId);
		setName(name);
	}

	protected boolean hasObjectId() {
		return (objectId != null);
	}

	protected void putAttribute(String key, String value) {
		if (attributes == null)
			attributes = new Hashtable();
		try {
			attributes.put(key, value);
		} catch (NullPointerException e) { } // null keys or values are ignored
	}

}
