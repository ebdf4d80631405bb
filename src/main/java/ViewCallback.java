/*
 * Callbacks a view implements to hear of sign-in and sign-out per network, coded events with
 * values, log lines, connection and socket failures, traffic activity and notices.
 */
import java.util.Hashtable;

public interface ViewCallback {
    public void onSignedIn(String network, String hash);
    public void onSignedOut(String network);
    public void onEvent(int code, String message, String network, Hashtable values);
    public void onLog(String message);
    public void onConnectionLost();
    public void onReceived();
    public void onSending();
    public void onSocketFailed();
    public void onNotice(String message, boolean signOutAll);
}
