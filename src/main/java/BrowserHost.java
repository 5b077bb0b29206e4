/**
 * Host services; UiStrings.readParams reads message overrides through getParameter.
 */
interface BrowserHost {

    void onSharedEvt(int id, String state);
    String readString(String name, String dflt);
    boolean readBoolean(String name, boolean dflt);
    String getParameter(String name);
    void showDocument(String url, String target);
}
