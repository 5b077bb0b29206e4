/*
 * Holds the user-facing texts, split on '|' into messages when the class loads. readParams can
 * then override entries one by one from host parameters named "s_" followed by the index. Callers
 * read fixed indexes, as WhisperChannel does with 95 to 99, so the order of tokens in the literal
 * defines each index. The prefix constants serve address parsing in ObjectAddress.
 */
import java.util.StringTokenizer;

/**************************************************************************************************
* global strings
**************************************************************************************************/
abstract class UiStrings {

    /**
     * Used by ObjectAddress.extractHost to strip the scheme from http addresses.
     */
    public final static String HTTP_PREFIX = "http://";
    public final static String FTP_PREFIX = "ftp://";
    public final static String C_CHAT_TAG = "c_chat";
    public final static String U_CHAT_TAG = "u_chat";

    /**
     * Filled once in the static block with 112 entries, indexes 0 to 111; readParams may replace
     * entries later, and the array is public and writable.
     */
    public static String messages[];

    static {
        // StringTokenizer drops empty tokens and keeps spaces, so " OK " keeps its padding and a
        // doubled '|' would shift every later index; "\n" in the literal is a real newline. Some
        // pieces join without '|', so the two scene-url lines form the single entry 48.
        StringTokenizer tokens = new StringTokenizer(
            " LOGIN|"
            + "Please enter your user account identification.|"
            + "Please enter your nickname.|"
            + "Nickname:|"
            + "UserId (email):|"
            + "Password:|"
            + "You can register at:|"
            + "Follow URL| OK |"
            + "Visitor|"
            + "And select your avatar.|"
            + "Avatar image not found.|"
            + "The default avatar is used.|"
            + " loading classes: |"
            + "Start |"
            + "Stop |"
            + "Could not load class: |"
            + "No chat possible in a local environment.|"
            + "Cannot establish a network connection.\n"
            + " Please press the reload button or close the application.|"
            + "Error in html frame: |"
            + "is missing!|"
            + "Send|"
            + "Quit|"
            + "No server connection! Could not send text:\n|"
            + " said|"
            + " whispered to you|"
            + ", welcome in \"|"
            + "Private chat established with: |"
            + " doesn't want to chat with you.\n|"
            + " is busy. Please try again later.\n|"
            + " didn't answer your chat request.\n|"
            + " doesn't understand your answer code: |"
            + " canceled the private chat.\n|"
            + " closed the private chat.\n|"
            + "Error |"
            + "No authorization URL for place: |"
            + " could not connect to community server: |"
            + " on port: |"
            + " could not connect to place: |"
            + ": Could not connect to community |"
            + ". Try another room.\n|"
            + "\n*** Community Server has been stopped: trying to reconnect! ***|"
            + "*** Please wait until Community Server is up again! ***\n|"
            + "Whisper|"
            + "You whispered to |"
            + " entered the group."
            + "| left the group."
            + "|Waiting for scene url from community server..."
            + "|Didn't get scene url from community server.\n"
            + "You may try it again!|"
            + "Places"
            + "|Members"
            + "| Place(s)"
            + "| in "
            + "|Ignore"
            + "|Invite Chat"
            + "|1-1 with "
            + "|Unignore"
            + "|Public Objects"
            + "|My Objects"
            + "|Cancel Menu"
            + "|Request Objects"
            + "|Start Whisper"
            + "|Stop Whisper"
            + "|Open"
            + "|Objects of "
            + "|Next"
            + "|Stop"
            + "|Beam To"
            + "|Yes"
            + "|No"
            + "| Confirmation"
            + "|Do you really want to "
            + "| this object"
            + "|branding space"
            + "| private chat"
            + "| wants to chat with you"
            + "|Accept"
            + "|Deny"
            + "| ... "
            + "|Waiting for private chat with: "
            + "|Another private chat request is pending, please retry later."
            + "|No connection to Community Server: "
            + "|No connection to: "
            + "|Cannot join group: "
            + "|Cannot start group: "
            + "|Authorization failed\n|"
            + "Timeout: "
            + "|Network error: "
            + "|Illegal nickname: "
            + "|Maximum number of licences exceeded: "
            + "|Authentication required: "
            + "|Illegal url: "
            + "|Unknown scene: "
            + "|Connecting to Community Server ..."
            + "|sent to Moderator >> |"
            + "** chat now moderated by |"
            + " **|"
            + "** chat no longer moderated **|"
            + "** your text is posted immediately now **|"
            + "** your text is moderated again **|"
            + "** connecting via http - this may take a few seconds...**|"
            + "** could not establish tcp-connection **|"
            + "<protected>|"
            + "Whispering to |"
            + " activated now!|"
            + "Whispering to |"
            + " deactivated again!|"
            + "Whispering to |"
            + " started now!|"
            + "Whispering to |"
            + " stopped again!|"
            + "*** *** Could not establish connection *** ***|",
            "|");

        int n = tokens.countTokens();
        messages = new String[n];
        for (int i = 0; i < n; i++) {
            messages[i] = new String(tokens.nextToken());
        }
    }

    public static void readParams(BrowserHost host) {
        for (int i = 0; i < messages.length; i++) {
            // A parameter such as "s_95" replaces the moderation text; a missing parameter keeps
            // the built-in text.
            String value = host.getParameter("s_" + i);
            messages[i] = value == null ? messages[i] : expandNewlines(value);
        }
    }

    private static String expandNewlines(String s) {
        String result = "";
        int start = 0, n;
        // Turns each two-character backslash-n into a newline: a\nb typed with a backslash becomes
        // "a", a newline and "b"; other backslashes are kept.
        while ((n = s.indexOf("\\n", start)) >= 0) {
            result += s.substring(start, n) + "\n";
            start = n + 2;
            // Stops when the sequence ended the string, so a trailing backslash-n yields a
            // trailing newline and nothing more is appended.
            if (start >= s.length()) {
                break;
            }
        }
        if (start < s.length()) {
            result += s.substring(start);
        }
        return result;
    }
}
