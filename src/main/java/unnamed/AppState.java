package unnamed;

/** Whether the app is in the foreground, and who is told when that changes. */
public class AppState {
    public boolean active;
    public Object statusChangeListener;
}
