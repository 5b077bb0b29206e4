/*
 * Wraps a UserObject in an EventObject so listeners can read the object's coordinates, id,
 * attributes, URL, name and ignored flag; each getter forwards to the wrapped object when it is
 * called.
 */
import java.util.EventObject;

@SuppressWarnings("serial")
class ObjectEvent extends EventObject{
	private UserObject object;
	
	public ObjectEvent(Object source, UserObject object){
		super(source);
		this.object = object;
	}
	
	public int[] getObjectCoordinates() {
		return object.getTransform();
	}
	
	public Integer getObjectId(){
		return object.getObjectId();
	}

	public int getAttributes(){
		return object.getTypeByte();
	}
	
	public String getUrl(){
		return object.getUrl();
	}
	
	public String getName(){
		return object.getName();
	}
	
	public boolean getIgnored(){
		return object.isIgnored();
	}
}
