/**
 * This inteface holds definition of client-agent API functions to be
 * exported in case there is an interface between the Client & the GUI to
 * be implemented.
 */
interface ClientApi {
    /**
     * Takes the room as an ObjectAddress, the same type that get_curRoom and findRoomByHandle
     * return, and reports the outcome as a boolean.
     */
    public boolean connect2Room(ObjectAddress oa);

    public String get_name();

    public void set_name(String name);

    public String get_userId();

    public String get_sceneName();

    public Place get_curScene();

    public ObjectAddress get_curRoom();

    public int get_allSceneMembers();

    public void set_userId(String userId);

    public void set_passwd(String passwd);

    public void logoff();

    /**
     * Looks an avatar up by a session id, while findAvatarByHandle below takes a global handle;
     * both give back a UserObject.
     */
    public UserObject findAvatar(int sid);

    public UserObject findAvatarByHandle(int globalHandle);

    public ObjectAddress findRoomByHandle(int handle);

    public boolean peerEstablished();

    public void requestMyObjects();

    public void requestObjects(SceneObject sceneObject, String sv, String sqlWhereCls);

    public boolean requestPeer(UserObject remotePeer);

    public void requestPosition(int sid);

    public void requestSceneList();

    public void requestSceneObjects(Place p);

    public void resetWhisperState();

    public void sendPeerAnswer(short peerAnswer);

    public void sendPosition(int[] pos);

    public void sendSharedEvent(int type, String url);

    /**
     * Takes the recipient as a UserObject, the type the two avatar lookups return, and reports the
     * outcome as a boolean.
     */
    public boolean sendText(String text, UserObject recipient);

    public void stop();

    public void onPeerClosedByMe();

}
