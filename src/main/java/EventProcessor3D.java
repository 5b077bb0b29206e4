import java.awt.Event;

import x3d.Field;
import x3d.Node;

/**
 * Shares the world's named TouchSensors: a touch goes out as a shared event, and a received one
 * sets the same field here without being sent back.
 */
class EventProcessor3D extends BrowserBinding {
	private boolean applying = false;

	protected void onInit() {
		observeSensors(browser.getWorld());
	}

	private void observeSensors(Node nodes[]) {
		for (int i = 0; i < nodes.length; i++) {
			String type = nodes[i].getType();
			if (type.equals("TouchSensor") && nodes[i].getName().length() > 0) {
				nodes[i].getField("touchTime").addObserver(this, nodes[i].getName());
			} else if (type.equals("Transform") || type.equals("Group")) {
				observeSensors(nodes[i].getField("children").getValueNodeArray(0, -1));
			}
		}
	}

	protected synchronized void onCommand(String part, String action, String params[]) {
		Field field = browser.getNode(part).getField(action);
		applying = true;
		try {
			field.setValueDouble(Double.valueOf(params[0]).doubleValue());
		} finally {
			applying = false;
		}
	}

	public boolean onEvent(int eventId, Object arg, Object argExt) {
		if (eventId == 4 && argExt instanceof String && !applying) {
			String params[] = { String.valueOf(((Field)arg).getValueDouble()) };
			sendCommand((String)argExt, "touchTime", "set", params);
		}
		return false;
	}

	public boolean onEvent(Event event) {
		return false;
	}
}
