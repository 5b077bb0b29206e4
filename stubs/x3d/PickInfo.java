package x3d;

/**
 * Stand-in for the 3D browser's pick result: h is the hit point.
 */
public class PickInfo {
	public float h[] = new float[3];
}
