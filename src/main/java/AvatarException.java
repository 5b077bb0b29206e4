/**
 * Raised when an avatar, a class of the 3D side or the connection to the world cannot be set up.
 */
@SuppressWarnings("serial")
class AvatarException extends Exception {
	public AvatarException(String message) {
		super(message);
	}
}
