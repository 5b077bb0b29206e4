import java.util.Hashtable;

/**
 * Maps the logical class names of the 3D side to this program's classes. Any other name maps to
 * itself, so "x3d.Browser" loads the browser's own type.
 */
abstract class BXFactory {
	private static Hashtable names = new Hashtable();

	static {
		names.put("BXWalkNavigation", "WalkNavigation");
		names.put("BXExamineNavigation", "ExamineNavigation");
		names.put("BX3DGateway", "Gateway3D");
		names.put("BXAvatarLayer", "AvatarLayer");
		names.put("BX3DEventProcessor", "EventProcessor3D");
	}

	public static String getName(String name) {
		String mapped = (String)names.get(name);
		return mapped != null ? mapped : name;
	}

	public static Class getClass(String name) throws AvatarException {
		try {
			return Class.forName(getName(name));
		} catch (Throwable e) {
			throw new AvatarException(UiStrings.messages[16] + name);
		}
	}

	/**
	 * Calls the constructor of type that takes these parameter types.
	 */
	public static Object create(Class type, Class parameterTypes[], Object parameters[]) throws AvatarException {
		try {
			return type.getConstructor(parameterTypes).newInstance(parameters);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AvatarException("Can't create " + type.getName() + ": " + e.getTargetException());
		} catch (Exception e) {
			throw new AvatarException("Can't create " + type.getName() + ": " + e);
		}
	}
}
