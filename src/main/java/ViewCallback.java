import java.util.Hashtable;

public interface ViewCallback {
    public void onAction(String cmd, String location);
    public void onSelect(String cmd);
    public void onEvent(int type, String s1, String s2,Hashtable options);
    public void onOpen(String cmd);
    public void onBack();
    public void onRefresh();
    public void onClose();
    public void onStart();
    public void onToggle(String type,boolean on);
}
