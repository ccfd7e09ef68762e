package dorsafen.cpak.api;

/**
 * DRM session behind a descrambling session: its access rights and status.
 */
public abstract class PakCoreDrmSession {

    /**
     * Access rights of the session to the content.
     */
    public enum EDRMAccess {
        GRANTED,
        DENIED,
        DENIED_INVALID_ENTITLEMENT,
    }

    /**
     * Status of the session.
     */
    public enum EDRMSessionStatus {
        WAITING_FOR_ENTITLEMENT,
    }

    public abstract EDRMAccess getAccess();

    public abstract EDRMSessionStatus getStatus();

    public abstract PakCoreDrmEntitlement getRelatedDrmEntitlement();

    public abstract boolean isActive();

    public abstract String getPrivateData();

    /**
     * The listener is notified when getAccess changes.
     */
    public abstract boolean addAccessChangedListener(final IPakCoreNotifListener aListener);

    public abstract void removeAccessChangedListener(final IPakCoreNotifListener aListener);
}
