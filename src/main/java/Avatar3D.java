/*
 * Shows one user as an animated 3D avatar in a browser scene. initAvatar clones a node group under
 * the object id, finds the named nodes inside the clone and caches their fields, makes the switch
 * node choose a new transform holding the geometry, and routes the clock to both interpolators and
 * on to the group transform. updateTransform and setPose convert between UserObject's integer pose
 * and float translation and axis-angle arrays, saving the old pose first. updateKeys then writes
 * old and new pose as keyframes and restarts the clock so the avatar glides between them.
 * showAvatar and hideAvatar do nothing until initAvatar has finished.
 */
import java.awt.Rectangle;

import x3d.Field;
import x3d.Node;

class Avatar3D extends UserObject {

	// Node references
	protected Gateway3D scene;
	/**
	 * Axis-angle pose as x, y, z, angle in radians, pushed to the group transform by initAvatar
	 * and showAvatar.
	 */
	private float rotation[] = new float[4];
	private float translation[] = new float[3];
	/**
	 * Hold the pose from before the last update; updateKeys uses them as the first keyframe of the
	 * animation.
	 */
	private float tmpRotation[] = new float[4];
	private float tmpTranslation[] = new float[3];

	private Node groupNode;
	private Node clock;
	private Node posInterpolator;
	private Node rotInterpolator;
	private Field translationField, rotationField;
	protected Field choiceField;
	private Node switchTransform;
	private Node boundingBox;
	private Node touchSensor;

	private Field whichChoiceField;
	private Field startTimeField;
	private Field posKeyField;
	private Field posKeyValueField;
	private Field rotKeyField;
	private Field rotKeyValueField;

	// Observing Fields
	private Field touchTimeField;

	// Book-keeping members
	protected Node parentNode;
	protected boolean initialized = false;
	protected boolean parentSet = false;
	/**
	 * Starts as CHOICE_HIDDEN and is only read and written through getActiveChoice and
	 * setActiveChoice.
	 */
	private int activeChoice = CHOICE_HIDDEN;
	/**
	 * Stays -1 until distanceTo has been called once.
	 */
	private float lastDistance = -1.0f;
	private long lastUpdateTime;
	private long expiry;

	public static final int CHOICE_SHOWN = 0;
	public static final int CHOICE_PENDING = 1;
	public static final int CHOICE_HIDDEN = 2;

	protected void initAvatar(Gateway3D scene, Node nodeGroup, Node defaultNode) throws AvatarException {
		this.scene = scene;

		try {
			// The lookups below use names built as object id plus a suffix; for id 42 the clock is
			// searched as "42clock".
			Node avatarRoot = scene.blaxxunBrowser.cloneHierarchy(nodeGroup, getObjectId().toString());

			// This transform becomes the switch's only choice in setChildren and holds the
			// bounding box, geometry and touch sensor.
			switchTransform = scene.blaxxunBrowser.createNode("Transform",
					new StringBuffer().append(getObjectId().toString()).append("switchChild").toString());

			groupNode = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("groupnode").toString());
			touchSensor = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("touchSensor").toString());

			boundingBox = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("boundingBox").toString());

			// get the time sensor
			clock = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("clock").toString());

			// get the position interpolator
			posInterpolator = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("posInterpolator").toString());

			// get the rotation interpolator
			rotInterpolator = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("rotInterpolator").toString());

			// get the switch node
			Node avatarChoice = scene.findNode(avatarRoot, new StringBuffer().append(getObjectId().toString()).append("switchNode").toString());

			// get the translation and rotation Fields of "groupnode" TRANSFORM node
			translationField = groupNode.getField("translation");
			rotationField = groupNode.getField("rotation");

			// set current pose
			translationField.setValueFloatArray(0, -1, translation);
			rotationField.setValueFloatArray(0, -1, rotation);

			// get the time start field of the timeSensor
			startTimeField = clock.getField("startTime");

			// get ptr's to Interpolators, SwitchNode
			posKeyField = posInterpolator.getField("key");
			posKeyValueField = posInterpolator.getField("keyValue");

			rotKeyField = rotInterpolator.getField("key");
			rotKeyValueField = rotInterpolator.getField("keyValue");

			choiceField = avatarChoice.getField("choice");
			whichChoiceField = avatarChoice.getField("whichChoice");

			// get touch time ptr
			touchTimeField = touchSensor.getField("touchTime");

			// A parent node stored through setParentNode before init replaces defaultNode as the
			// avatar geometry.
			Node firstChild = null;
			if (hasParentNode())
				firstChild = parentNode;
			else
				firstChild = defaultNode;

			// set bounding box, avatar geometry and touch sensor
			setChildren(firstChild);

			// Clock fraction drives both interpolators, which drive the group's translation and
			// rotation, so setting startTime in updateKeys runs the whole animation.
			scene.browser.addRoute(clock, "fraction_changed", rotInterpolator, "set_fraction");
			scene.browser.addRoute(clock, "fraction_changed", posInterpolator, "set_fraction");
			scene.browser.addRoute(posInterpolator, "value_changed", groupNode, "set_translation");
			scene.browser.addRoute(rotInterpolator, "value_changed", groupNode, "set_rotation");

			touchTimeField.addObserver(scene, this);
		} catch (Exception x) {
			// Any failure in the setup surfaces as AvatarException with only the user's name, and
			// initialized stays false.
			throw new AvatarException(new StringBuffer().append("Can't init avatar: ").append(getName()).toString());
		}

		// do some garbage collection
		System.gc();

		// Set only after every lookup and route succeeded; show and hide check it.
		initialized = true;
	}

	protected void showAvatar() {
		if (!initialized) return;
		// update pose
		translationField.setValueFloatArray(0, -1, translation);
		rotationField.setValueFloatArray(0, -1, rotation);
		// Choice 0 selects the single switchTransform that setChildren installed.
		whichChoiceField.setValueInt(CHOICE_SHOWN);
	}

	protected void hideAvatar() {
		if (!initialized) return;
		// A whichChoice of -1 selects no child, so nothing of the avatar is drawn.
		whichChoiceField.setValueInt(-1);
	}

	/**
	 * Builds two-key animations from the saved pose to the current pose: 6 floats for two
	 * positions and 8 floats for two rotations, old first. Only keyValue is written; the key
	 * fields are left as they are in the scene.
	 */
	protected void updateKeys() {
		float newPositionKeyValues[] = new float[6];
		float newRotationKeyValues[] = new float[8];
		System.arraycopy(tmpTranslation, 0, newPositionKeyValues, 0, 3);
		System.arraycopy(translation, 0, newPositionKeyValues, 3, 3);
		System.arraycopy(tmpRotation, 0, newRotationKeyValues, 0, 4);
		System.arraycopy(rotation, 0, newRotationKeyValues, 4, 4);

		posKeyValueField.setValueFloatArray(0, -1, newPositionKeyValues);
		rotKeyValueField.setValueFloatArray(0, -1, newRotationKeyValues);
		// startTime is in seconds, milliseconds kept.
		startTimeField.setValueDouble(System.currentTimeMillis() / 1000.0);
	}

	protected Node getGroupNode() { return groupNode; }
	protected float[] getTranslation() { return translation; }
	protected float[] getRotation() { return rotation; }

	/**
	 * Stores the integer pose through the superclass, saves the old float pose, then converts
	 * hundredths to floats. The angle unit is two degrees: {150, 170, -200, 0, 100, 0, 45} gives
	 * translation (1.5, 1.7, -2.0), axis (0, 1, 0) and angle PI*45/90 = PI/2.
	 */
	protected synchronized Rectangle updateTransform(int theTransform[]) {
		super.updateTransform(theTransform);
		saveCurrentPose();

		// fill translation-rotation fields
		translation[0] = theTransform[0] / 100f;
		translation[1] = theTransform[1] / 100f;
		translation[2] = theTransform[2] / 100f;
		rotation[0] = theTransform[3] / 100f;
		rotation[1] = theTransform[4] / 100f;
		rotation[2] = theTransform[5] / 100f;
		rotation[3] = (float) Math.PI * theTransform[6] / 90;

		return null;
	}

	/**
	 * Reverse of updateTransform, truncating toward zero: translation 1.239 becomes 123, and angle
	 * PI/2 becomes 45. The angle is reduced modulo 2*PI first, so 3*PI also gives 90; a negative
	 * angle stays negative.
	 */
	protected void setPose(float newTranslation[], float newRotation[]) {
		saveCurrentPose();
		// The caller's arrays are kept by reference, which is why the old values must be copied
		// into the tmp arrays first.
		translation = newTranslation;
		rotation = newRotation;
		int newTransform[] = new int[7];
		newTransform[0] = (int) (translation[0] * 100);
		newTransform[1] = (int) (translation[1] * 100);
		newTransform[2] = (int) (translation[2] * 100);
		newTransform[3] = (int)(rotation[0] * 100);
		newTransform[4] = (int)(rotation[1] * 100);
		newTransform[5] = (int)(rotation[2] * 100);
		newTransform[6] = (int)(((rotation[3] % (2 * Math.PI)) * 90) / Math.PI);
		super.updateTransform(newTransform);
	}

	/**
	 * Copies values instead of references, so the saved pose stays intact when setPose swaps in
	 * new arrays.
	 */
	private void saveCurrentPose() {
		System.arraycopy(translation, 0, tmpTranslation, 0, 3);
		System.arraycopy(rotation, 0, tmpRotation, 0, 4);
	}

	/**
	 * Only records the node; the geometry changes once attachParent or initAvatar calls
	 * setChildren.
	 */
	protected void setParentNode(Node parentNode) throws AvatarException {
		this.parentNode = parentNode;
		this.parentSet = true;
	}

	protected void attachParent() throws AvatarException {
		setChildren(parentNode);
	}

	protected boolean isInitialized() { return initialized; }
	protected boolean hasParentNode() { return parentSet; }
	/**
	 * Reads the switch's current choice from the scene; false before initAvatar has set the field.
	 */
	protected boolean isShown() {
		if (whichChoiceField != null) return (whichChoiceField.getValueInt() == CHOICE_SHOWN);
		else return false;
	}

	protected int getActiveChoice() { return activeChoice; }
	protected void setActiveChoice(int choice) {
		activeChoice = choice;
	}

	/**
	 * Caches the result in lastDistance as well as returning it.
	 */
	protected float distanceTo(float location[]) {
		lastDistance = AbstractNavigation.getDistance(translation, location);
		return lastDistance;
	}

	protected void setLastUpdateTime(long updateTime) { this.lastUpdateTime = updateTime; }
	protected void setExpiry(long expiry) { this.expiry = expiry; }
	protected long getExpiry() { return expiry; }
	protected Integer getId() { return getObjectId(); }
	protected void setId(Integer id) { setObjectId(id); }
	/**
	 * Goes through this class's updateTransform, so the float pose is refreshed too.
	 */
	protected void setCoordinates(int theTransform[]) { updateTransform(theTransform); }
	protected long getLastUpdateTime() { return lastUpdateTime; }

	/**
	 * Removes the four routes and the observer that initAvatar added, using the fields cached
	 * there.
	 */
	protected void detachRoutes() {
		// remove routes to this avatar
		scene.browser.deleteRoute(clock, "fraction_changed", rotInterpolator, "set_fraction");
		scene.browser.deleteRoute(clock, "fraction_changed", posInterpolator, "set_fraction");
		scene.browser.deleteRoute(posInterpolator, "value_changed", groupNode, "set_translation");
		scene.browser.deleteRoute(rotInterpolator, "value_changed", groupNode, "set_rotation");
		touchTimeField.removeObserver(scene, this);
		System.gc();
	}

	/**
	 * Child order is bounding box, geometry, touch sensor.
	 */
	private void setChildren(Node firstChild) {
		// set bounding box, avatar geometry and touch sensor
		Node children[] = new Node[3];
		children[0] = boundingBox;
		children[1] = firstChild;
		children[2] = touchSensor;
		Field children_field = switchTransform.getField("children");
		children_field.setValueNodeArray(0, -1, children);

		// The choice list is first emptied and then set to the single switchTransform, so it never
		// holds both old and new choices.
		choiceField.setValueNodeArray(0, -1, scene.emptyNodes);

		children = new Node[1];
		children[0] = switchTransform;
		choiceField.setValueNodeArray(0, -1, children);
	}

}
