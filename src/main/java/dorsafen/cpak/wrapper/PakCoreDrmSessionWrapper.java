package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;

/**
 * A Java shell over one native DRM session, identified by nativeReference.
 */
class PakCoreDrmSessionWrapper extends PakCoreDrmSession {
    
    /**
     * Returns teh session DRM access status, Allowed or Denied.
     * @return Denied if the Drm agent is not the owner of the decoded data
     *         Allowed if the Drm agent is the owner of the decoded data
     *         Unknown if the Drm agent can't determine if the decoded data belongs to it or not
     */
    public native EDRMAccess getAccess();
    
    /**
     * Returns teh session status.
     * @return EDRMSessionStatus
     */
    public native EDRMSessionStatus getStatus();

    /**
     * Get the entitlement used for this session, in case it was the one used, or failed a license request with.
     * @return PakDrmEntitlement
     */
    public native PakCoreDrmEntitlement getRelatedDrmEntitlement();
    
    /**
     * Returns whether the Session is on/off from a server perspective.
     * @return true if on, false if off
     */
    public native boolean isActive();

    /**
     * Returns the session private data
     * @return the session private data
     */
    public native String getPrivateData();
    
    /**
     * Add listener for access changes of the concerned DRM Session.
     * @param aListener Listener to be added
     * @retval true The listener was added
     *         false The listener was already present
     */
    public native boolean addAccessChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Remove listener for access changes of the concerned DRM Session.
     * @param aListener Listener to be removed
     */
    public native void removeAccessChangedListener(final IPakCoreNotifListener aListener);

    
    // This releases the natively allocated memory
    public native void releaseJniResource();

    /**
     * The native memory is released before the superclass finalize runs.
     */
    protected void finalize() {
        // Errors are printed and dropped, since no exception can be allowed to leave a finalizer.
        try {
            // Must run only once per native handle.
            releaseJniResource();
            // Runs after the release.
            super.finalize();
        } catch (Throwable e) {
            // The error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The handle is stored without any check.
     */
    public PakCoreDrmSessionWrapper(final long nativePakCoreDrmSession) {
        // Native methods read this field.
        nativeReference = nativePakCoreDrmSession;
    }
    
    // Holds the C++ Instance a Java object
    // Not used by Shim
    private long nativeReference;
}
