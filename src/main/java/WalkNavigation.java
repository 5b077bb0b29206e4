/*
 * Walk-style navigation. Arrow keys or mouse drags set a move speed and a turn speed, and the
 * thread started by the constructor applies them every 50 ms while active; when idle it watches
 * for a newly bound viewpoint. Each frame turns the viewpoint about its axis and casts rays along
 * the walking direction to stop short of obstacles. With gravity it also snaps to the floor below,
 * then writes the viewpoint fields and poses the target avatar. facing and worldBack are
 * world-space vectors that have to be recomputed whenever the orientation changes.
 */
import java.awt.Event;

import x3d.Browser;
import x3d.Node;
import x3d.PickInfo;

class WalkNavigation extends AbstractNavigation {
	/**
	 * Distance per frame; positive values move along -facing.
	 */
	private float moveSpeed;
	/**
	 * Radians added to the orientation angle each frame; negative turns right.
	 */
	private float turnSpeed;
	/**
	 * Local unit vectors: forward +z, down -y and back -z, which the rotation matrix turns into
	 * world space.
	 */
	private float localForward[] = new float[3];
	private float localDown[] = new float[3];
	private float localBack[] = new float[3];
	private float worldBack[] = new float[3];
	/**
	 * Replaced in the constructor by the NavigationInfo avatarSize. Index 0 sets obstacle
	 * clearance, index 1 the eye height and index 2 lifts the second ray in findFreePosition.
	 */
	private float avatarSize[] = new float[] {0.25f, 1.6f, 0.75f};
	private float cameraPosition[] = new float[3];
	private boolean gravityEnabled = true;
	/**
	 * The constructor replaces this with ten times the avatar height: a height of 1.6 gives 16.
	 */
	private float stepHeight = 16.0f;
	private PickInfo lastPick = new PickInfo();

	private float tempFacing[] = new float[3];
	private float tempPosition[] = new float[3];
	private float tempDirection[] = new float[3];

	public WalkNavigation(Gateway3D owner, Browser browser, boolean gravityEnabled) {
		super(owner, browser);
		this.localForward[2]= 1.0f;
		this.localDown[1] = -1.0f;
		this.localBack[2] = -1.0f;
		this.gravityEnabled = gravityEnabled;
		this.avatarSize = ((Node)browser.getProperty("BoundNavigationinfo")).getField("avatarSize").getValueFloatArray(0, -1);
		this.stepHeight = this.avatarSize[1] * 10.0f;
		// Relies on the rotationMatrix that the superclass constructor has already filled.
		this.facing = vMatrixMul(this.localForward, this.rotationMatrix);
		this.worldBack = vMatrixMul(this.localBack, this.rotationMatrix);
		// Starts the thread last, so every field that run reads is already set.
		start();
	}

	public void run() { // The navigation thread is responsible for updating the view.
		// The loop ends once stop sets thread to null; an interrupted sleep calls stop, which from
		// this thread only clears the field.
		while (this.thread != null) {
			if (this.active) {
				updateFrame();
			} else {
				checkViewpointChanged();
			}
			try { Thread.sleep(50); } catch (Exception e) { stop(); } // 20fps.
		} // return -> thread dies.
	}

	public boolean onEvent(int eventId, Object arg, Object argExt) {
		// Browser events are ignored.
		return(false);
	}

	public boolean onEvent(Event ev) {
		switch (ev.id) {
			// A key press activates movement, and any key release stops both moving and turning.
			// With speed 1, UP gives 1 per frame, shift-UP gives 2, and LEFT gives 0.07 rad per
			// frame.
			case Event.KEY_ACTION:
				this.active = true;
				switch (ev.key) {
					case Event.UP:
						if (ev.shiftDown())
							this.moveSpeed = 2.0f * this.speed;
						else
							this.moveSpeed = this.speed;
						break;
					case Event.DOWN:
						if (ev.shiftDown())
							this.moveSpeed = -2.0f * this.speed;
						else
							this.moveSpeed = -this.speed;
						break;
					case Event.RIGHT:
						this.turnSpeed = -0.07f * this.speed;
						break;
					case Event.LEFT:
						this.turnSpeed = 0.07f * this.speed;
						break;
				}
				break;
			case Event.KEY_ACTION_RELEASE:
				this.active = false;
				this.moveSpeed = 0.0f;
				this.turnSpeed = 0.0f;
				break;
			case Event.MOUSE_DOWN:
				// Rebinds to the currently bound viewpoint; on failure the old fields are kept.
				try {
					this.viewpoint = (Node)this.browser.getProperty("BoundViewpoint");
					this.positionField = this.viewpoint.getField("position");
					this.orientationField = this.viewpoint.getField("orientation");
				} catch (Exception e) {}
				this.active = true;
				this.lastX = ev.x;
				this.lastY = ev.y;
				break;
			case Event.MOUSE_DRAG:
				if (ev.shiftDown()) {
					// Speeds scale with the distance from the press point, since lastX and lastY
					// are set only on MOUSE_DOWN. Dragging 50 px up with speed 1 gives 0.5 per
					// frame, or 1.0 with shift.
					this.moveSpeed = (this.lastY - ev.y) * this.speed / 50;
					this.turnSpeed = (this.lastX - ev.x) * this.speed / 1000;
				} else {
					this.moveSpeed = (this.lastY - ev.y) * this.speed / 100;
					this.turnSpeed = (this.lastX - ev.x) * this.speed / 5000;
				}
				break;
			case Event.MOUSE_UP:
				this.active = false;
				this.moveSpeed = 0.0f;
				this.turnSpeed = 0.0f;
		}
		return(false);
	}

	protected void updateFrame() {
		// Nothing is written while both speeds are zero.
		if (this.moveSpeed == 0.0f && this.turnSpeed == 0.0f)
			return;
		// All field writes of the frame fall between beginUpdate and endUpdate.
		this.browser.beginUpdate();
		if (this.turnSpeed != 0.0f) {
			// Read the current viewpoint values first.
			refreshFromViewpoint();
			// refreshFromViewpoint has turned a (0,-1,0) axis into (0,1,0), so this addition
			// always turns about +y in that case.
			this.orientation[3] += this.turnSpeed;
			this.orientationField.setValueFloatArray(0, -1, this.orientation); // Changed the orientation.
		}
		if (this.moveSpeed != 0.0f) {
			// position now refers to a new array returned by computeStep.
			this.position = findFreePosition(this.position);
			this.lastPick = this.browser.pick(1, this.position, this.localDown);
			// With gravity, snaps to the floor only when the hit below is within stepHeight
			// vertically; the sqrt of a square is the absolute difference. A hit at y 0 with height
			// 1.6 puts the eye at 1.6.
			if (this.gravityEnabled && this.lastPick != null && (float)Math.sqrt((this.lastPick.h[1] - this.position[1]) * (this.lastPick.h[1] - this.position[1])) < this.stepHeight) {
				this.position[1] = this.lastPick.h[1] + this.avatarSize[1];
			}
		}
		// Written even on a turn-only frame, in which case position holds the value that
		// refreshFromViewpoint just read.
		this.positionField.setValueFloatArray(0, -1, this.position);
		updateCameraPosition(this.position);
		if (this.target != null) // If there's an avatar, move it.
			applyPosition(this.position, this.orientation);
		this.browser.endUpdate();
	}

	/**
	 * Steps from eye height and from a lower point, keeping the shorter step, each measured from
	 * its own start, so the nearer obstacle wins. Height 1.6 and avatarSize[2] 0.75 put the second
	 * ray 0.85 lower. If the lower step wins, only the floor snap in updateFrame restores y.
	 */
	private float[] findFreePosition(float pos[]) {
		float d1[], d2[];
		float otherPos[] = new float[3];

		System.arraycopy(pos, 0, otherPos, 0, 3);
		otherPos[1] = pos[1] - this.avatarSize[1] + this.avatarSize[2];
		d1 = computeStep(pos);
		d2 = computeStep(otherPos);
		// On a tie, the eye-height step wins.
		return(getDistance(pos, d1) <= getDistance(otherPos, d2) ? d1 : d2);
	}

	private float[] computeStep(float pos[]) {
		PickInfo pick;
		float fVec[] = new float[3];
		float bVec[] = new float[3];
		float newPos[] = new float[3];

		newPos[0] = pos[0] - this.facing[0] * this.moveSpeed;
		// The height stays unchanged here; only the floor snap in updateFrame adjusts y.
		newPos[1] = pos[1];
		newPos[2] = pos[2] - this.facing[2] * this.moveSpeed;
		// The ray points in the walking direction, and bVec points back toward the walker.
		if (this.moveSpeed < 0) {
			fVec = this.facing;
			bVec = this.worldBack;
		} else {
			fVec = this.worldBack;
			bVec = this.facing;
		}
		pick = this.browser.pick(1, pos, fVec);
		// With no hit the full step is taken.
		if (pick != null) {
			float otherPos[] = pick.h;
			float d[] = new float[3];
			// The stop point lies three radii back from the hit in x and z and takes the hit's
			// height; a radius of 0.25 gives 0.75.
			d[0] = otherPos[0] + 3.0f * this.avatarSize[0] * bVec[0];
			d[1] = otherPos[1];
			d[2] = otherPos[2] + 3.0f * this.avatarSize[0] * bVec[2];
			// The step is clamped only when the free step would pass the stop point.
			if (getDistance(pos, newPos) > getDistance(pos, d))
				return(d);
		}
		return(newPos);
	}

	protected void onTargetChanged(Avatar3D target) {
		float rot[] = new float[4];
		float facing[] = new float[3];
		float mat[] = new float[12];
		float trans[];
		float eyePoint[] = new float[4];
		float newPos[] = new float[3];

		// Acts only when both the argument and the current target are non-null. The viewpoint
		// takes the avatar's rotation and moves two heights along facing from it, so an avatar at
		// the origin with facing (0,0,1) and height 1.6 gives (0,0,3.2). applyPosition then poses
		// this.target, not the argument.
		if (target != null && this.target != null) {
			rot = target.getRotation();
			trans = target.getTranslation();
			this.world.rotationMatrix(rot[0], rot[1], rot[2], rot[3], mat);
			facing = vMatrixMul(this.localForward, mat);
			// Copying keeps the same facing array object.
			System.arraycopy(facing, 0, this.facing, 0, 3);
			this.worldBack = vMatrixMul(this.localBack, mat);
			newPos[0] = trans[0] + 2.0f * facing[0] * this.avatarSize[1];
			newPos[1] = trans[1] + 2.0f * facing[1] * this.avatarSize[1];
			newPos[2] = trans[2] + 2.0f * facing[2] * this.avatarSize[1];
			this.browser.beginUpdate();
			this.orientationField.setValueFloatArray(0, -1, rot);
			this.positionField.setValueFloatArray(0, -1, newPos);
			this.browser.endUpdate();
			updateCameraPosition(newPos);
			applyPosition(newPos, rot);
		}
	}

	private void updateCameraPosition(float pos[]) {
		// Offsets by the avatar height along worldBack, so worldBack must be current. pos
		// (0,1.6,0) with worldBack (0,0,-1) gives (0,1.6,-1.6).
		cameraPosition[0] = pos[0] + this.worldBack[0] * this.avatarSize[1];
		cameraPosition[1] = pos[1] + this.worldBack[1] * this.avatarSize[1];
		cameraPosition[2] = pos[2] + this.worldBack[2] * this.avatarSize[1];
	}

	private void checkViewpointChanged() { // Check if another viewpoint has been bound.
		Node vi;

		vi = (Node)this.browser.getProperty("BoundViewpoint");
		// Viewpoints are compared by name, and only while a target exists.
		if (this.target != null && !vi.getName().equals(this.viewpoint.getName())) {
			this.viewpoint = vi;
			this.positionField = this.viewpoint.getField("position");
			this.orientationField = this.viewpoint.getField("orientation");
			refreshFromViewpoint();
			updateCameraPosition(this.position);
			applyPosition(this.position, this.orientation);
		}
	}

	private void refreshFromViewpoint() { // Update local navigation values according to the viewpoint values.
		this.orientation = this.orientationField.getValueFloatArray(0, -1);
		this.position = this.positionField.getValueFloatArray(0, -1);
		// Only an exact -1 is flipped: axis (0,-1,0) with angle 1 becomes (0,1,0) with angle 5.28.
		if (this.orientation[1] == -1.0f) {
			this.orientation[1] = 1.0f;
			this.orientation[3] = 6.28f - this.orientation[3];
		}
		world.rotationMatrix(this.orientation[0], this.orientation[1], this.orientation[2], this.orientation[3], this.rotationMatrix);
		this.facing = vMatrixMul(this.localForward, this.rotationMatrix);
		this.worldBack = vMatrixMul(this.localBack, this.rotationMatrix);
	}

	private void applyPosition(float pos[], float rot[]) {
		float otherRot[] = new float[4];

		// Works on a copy, so the caller's rot is not altered.
		System.arraycopy(rot, 0, otherRot, 0, 4);
		otherRot[3] = rot[3] + 3.1415927f; // Turn the avatar by half a circle.
		// Negative angles are brought into a positive range: -4 + pi = -0.858 becomes 5.422.
		if (otherRot[3] < 0)
			otherRot[3] = otherRot[3] % 6.2831855f + 6.28f;
		this.target.setPose(pos, otherRot);
		// Reports cameraPosition, so every caller runs updateCameraPosition first.
		this.owner.avatarManager.updateViewpoint(new ObjectEvent(this, this.target), this.target, this.cameraPosition);
	}
}
