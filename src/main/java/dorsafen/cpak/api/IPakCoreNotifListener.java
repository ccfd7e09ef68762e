package dorsafen.cpak.api;

/**
 * Told when the state it was registered for changes; it reads the new state itself.
 */
public interface IPakCoreNotifListener {
    void onNotification();
}
